/*
 * Parses the URL-encoded result of a client signing request and matches it to the request data
 * kept in the HTTP session. It then checks the signature, the certificate and the encrypted
 * fields. parse splits retdata into a Hashtable, adds the Nonce and RemoteAddress taken from the
 * session's MOASignData, and removes that session entry, so each request is consumed once. verify
 * checks the signature over the nonce, and decryptData derives a SEED key and IV from the same
 * nonce. verifyCert follows settings from a configuration file, loaded into a static property set
 * that all instances share and reloaded when the file's modification time grows.
 */
package com.lordara.moasign.sdk;

import com.lordara.asn1.ASN1OID;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.util.Base64Util;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.moasign.server.MOASignData;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.PolicyInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * 전자서명 검증을 위한 클래스
 * <pre>
 * 1. 개요 - MOASign 클라이언트 전자서명 API 및 전자서명 검증을 위한 클래스이다.
 * 2. 동작 - 전자서명 검증을 요청을 하고 결과값을 받기 위한 데이터 처리기능을 제공한다.
 *          Constructor 생성 시 검증을 요청할 파라미터를 전달 받는다.
 * </pre>
 *
 */
public class MoaSign {
    /**
     * Set only by the three-argument constructor, which is also the only path that runs load().
     */
    private String confPath = null;
    private String retdata = null;
    private HttpSession session = null;
    /**
     * Holds the parsed parameters by name, plus Nonce and RemoteAddress copied from the session;
     * every getter reads from here.
     */
    private Hashtable ht = new Hashtable();
    /**
     * Shared by all instances and set only in loadProperties, so verifyCert needs some instance to
     * have been built with a configuration path.
     */
    private static MoaSignProperty prop = null;
    private Logger logger = Logger.getLogger(MoaSign.class);
    /**
     * Used to decode the whole retdata and each value in parse, and to read decrypted text; it
     * must be set before parse runs.
     */
    private String charset = "UTF-8";
    /**
     * Modification time of the last loaded configuration. Starting at -1 makes the first load run
     * even when lastModified reports 0.
     */
    private static long oldModifyTime = -1L;

    /**
     * java bean 스타일로 Constructor를 동작 시키기 위해 필요하다.
     */
    public MoaSign() {
    }

    /**
     * conf파일을 등록하지 않고 코드 내부에서 생성하는 경우 필요하다.
     *
     * @param retdata
     * @param session
     * @throws Exception
     */
    public MoaSign(String retdata, HttpSession session) throws Exception {
        this.retdata = retdata;
        this.session = session;

        // Parses at once with the default UTF-8 charset; configuration loading and the license
        // check are skipped.
        parse();
    }

    /**
     * @param confPath
     * @param retdata
     * @param session
     * @throws Exception
     */
    public MoaSign(String confPath, String retdata, HttpSession session) throws Exception {
        this.confPath = confPath;
        this.retdata = retdata;
        this.session = session;

        // load must come before parse. It reloads configuration, which also configures logging,
        // and aborts on a failed license check before any data is read.
        load();
        parse();
    }

    /**
     * Rechecks the time before rebuilding. oldModifyTime is updated only after the property set
     * and logging configuration are built, so an exception leaves the old time and the next call
     * tries again.
     */
    private synchronized void loadProperties() throws Exception {
        File file = new File(confPath);
        long nowTime = file.lastModified();

        if (oldModifyTime < nowTime) {
            prop = new MoaSignProperty(confPath);
            PropertyConfigurator.configure(prop);
            oldModifyTime = nowTime;
        }
    }

    private void load() throws Exception {
        File file = new File(confPath);
        long nowTime = file.lastModified();

        // When the file is unchanged, the existing static prop is reused without entering the
        // synchronized method.
        if (oldModifyTime < nowTime) {
            this.loadProperties();
        }

        String licenseKeyPath = (String) prop.get("LicenseKeyPath");
        logger.info("LicenseKeyPath: " + licenseKeyPath);

        try {
            // Any LicenseException is logged and turned into a plain Exception, so the constructor
            // fails.
            LicenseManager.getVerifier(licenseKeyPath, "MoaSignSDK(J)").doVerify();
        } catch (LicenseException e) {
            logger.fatal("License check fail", e);
            throw new Exception("License check fail");
        }
        logger.info("License check pass!");
    }

    /**
     * 리턴되는 전자서명 데이터의 인코딩 타입에 따라 인코딩을 지정한다.
     *
     * @param charset
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * 전자서명 결과값을 설정한다. 세션이 이미 설정되어 있으면 결과값을 분석한다.
     *
     * @param retdata
     * @throws Exception
     */
    public void setRetdata(String retdata) throws Exception {
        this.retdata = retdata;
        // Parsing happens once both retdata and session are set, whichever setter runs last
        // triggers it.
        if (session != null) parse();
    }

    /**
     * javax.servlet.http.HttpSession 을 설정함. 결과값이 이미 설정되어 있으면 결과값을 분석한다.
     *
     * @param session
     * @throws Exception
     */
    public void setSession(HttpSession session) throws Exception {
        this.session = session;
        // Same rule as setRetdata: parse runs only when the other half is already present.
        if (retdata != null) parse();
    }


    private void parse() throws Exception {
        //리턴받은 파라메터들을 분석해서 HashTable에 저장 해놓고 필요할때마다 파라메터 사용
        String data = URLDecoder.decode(retdata, charset);
        // The whole string is decoded once above and each value again below. For example,
        // reqID=7&sg=ab%252Bc becomes reqID=7&sg=ab%2Bc, then sg is stored as ab+c.
        logger.debug("data: " + data);
        System.out.println("#######################################");
        System.out.println(data);
        System.out.println("#######################################");

        String[] dataes = data.split("&");
        int dataSize = dataes.length;

        for (int i = 0; i < dataSize; i++) {
            logger.debug("data[" + i + "]: " + dataes[i]);
            String[] values = dataes[i].split("=");

            // A piece with exactly one '=' keeps its decoded value, a bare name or name= gets an
            // empty string, and a piece with more than one '=' is not stored. A repeated name
            // keeps its last value.
            if (values.length == 2) {
                ht.put(values[0], URLDecoder.decode(values[1], charset));
            } else if (values.length == 1) {
                ht.put(values[0], "");
            }
        }

        // The request data must still be in the session under MoaSignReqID plus the reqID
        // parameter. If it was already consumed or never stored, msd is null and the next line
        // throws.
        MOASignData msd = (MOASignData) session.getAttribute("MoaSignReqID" + ht.get("reqID"));
        ht.put("Nonce", msd.getNonce());
        ht.put("RemoteAddress", msd.getRemoteAddr());

        //사용한 요청 정보를 세션에서 삭제
        removeSession();
    }

    private void removeSession() {
        String reqID = (String) ht.get("reqID");
        session.removeAttribute("MoaSignReqID" + reqID);
    }

    private String getNonce() {
        return (String) ht.get("Nonce");
    }

    /**
     * userSignature(전자서명)이 적용된 Data에 대한 검증을 한다.
     *
     * @return Signed Data 검증 결과
     * @throws Exception
     */
    public boolean verify() throws Exception {
        // The signature is checked against the decoded session nonce, which ties it to this
        // request.
        byte[] nonce = Base64Util.decode(getNonce().getBytes());
        String sg = (String) ht.get("sg");
        String cert = (String) ht.get("cert");
        X509Certificate x509 = x509CertificateInfo.loadCertificate(cert);
        // the hash part of the algorithm name, e.g. "SHA256" of "SHA256withRSA"
        String hashalg = x509.getSigAlgName().split("(?i)with")[0];

        logger.debug("#sg : " + sg);
        logger.debug("#hashalg : " + hashalg);

        try {
            boolean result = new INISignature().doVerify(x509.getPublicKey(), nonce, Base64Util.decode(sg.getBytes()), x509.getSigAlgName());
            logger.debug("#result : " + result);
        } catch (Exception e) {
        }

        // Nonzero only when a policy OID matches one of the two prefixes in getGPKIClass. Such
        // certificates are verified with KCDSA paired with the certificate's hash name.
        int gpkiClass = getGPKIClass(x509);

        if (gpkiClass != 0) {
            boolean signResult = false;
            INISignature iniSig = new INISignature();
            PublicKey key = x509.getPublicKey();

            // For example, SHA256withRSA gives hashalg SHA256 and the check uses SHA256withKCDSA.
            // Any other hash name throws instead of returning false.
            if (hashalg.equalsIgnoreCase("HAS160")) {
                signResult = iniSig.doVerify(key, nonce, "HAS160withKCDSA", Base64Util.decode(sg.getBytes()));
            } else if (hashalg.equalsIgnoreCase("SHA1")) {
                signResult = iniSig.doVerify(key, nonce, "SHA1withKCDSA", Base64Util.decode(sg.getBytes()));
            } else if (hashalg.equalsIgnoreCase("SHA256")) {
                signResult = iniSig.doVerify(key, nonce, "SHA256withKCDSA", Base64Util.decode(sg.getBytes()));
            } else {
                throw new Exception("지원하지 않는 알고리즘 입니다. hashalg=[" + hashalg + "]");
            }

            return signResult;
        } else {
            // Other certificates are verified with the full signature algorithm name that the
            // certificate itself carries.
            return new INISignature().doVerify(x509.getPublicKey(), nonce, Base64Util.decode(sg.getBytes()), x509.getSigAlgName());
        }
    }

    private boolean checkRemoteAddress(String ipAdd) {
        return false;
    }

    /**
     * 서명 요청 시 저장된 원격 주소와 현재 원격 주소가 같은지 확인한다.
     *
     * @param remoteAddress
     * @return Remote Address(IP 주소) 일치 여부
     * @throws Exception
     */
    public boolean checkIP(String remoteAddress) throws Exception {
        // Exact string comparison with the address stored when the request was created; the
        // logging block below runs only when checkRemoteAddress reports true.
        String remoteAddr = (String) ht.get("RemoteAddress");
        boolean exist = remoteAddr.equals(remoteAddress);

        if (this.checkRemoteAddress(remoteAddress) || this.checkRemoteAddress(remoteAddr)) {
            StringBuffer bufLog = new StringBuffer();
            bufLog.append("\n Compare : " + exist);
            bufLog.append("\n now[" + remoteAddress + "]before[" + remoteAddr + "] #WAS JSESSIONID = " + session.getId());

            try {
                Enumeration enu = session.getAttributeNames();

                while (enu.hasMoreElements()) {
                    String name = (String) enu.nextElement();

                    try {
                        Object value = session.getAttribute(name);

                        if (value instanceof MOASignData) {
                            bufLog.append("\n" + remoteAddress + " #Session MoaSignData[" + name + "]=" + value.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error(remoteAddress + "/" + session.getId(), e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(remoteAddress + "/" + session.getId(), e);
            }

            logger.error("[INFO]" + bufLog.toString());
        }

        return exist;
    }

    private byte[] decryptData(String encData) throws Exception {
        // The nonce must be at least 32 bytes. Bytes 0 to 15 become the SEED key and bytes 16 to
        // 31 the IV, and later bytes are ignored; a shorter nonce makes arraycopy throw. The
        // ciphertext is Base64 text read with the configured charset.
        byte[] nonce = Base64Util.decode(getNonce().getBytes());
        byte[] key = new byte[16];
        byte[] iv = new byte[16];

        System.arraycopy(nonce, 0, key, 0, 16);
        System.arraycopy(nonce, 16, iv, 0, 16);

        byte[] result = new INICipher().Symmetric_decrypt(key, iv, "SEED/CBC/PKCS5Padding", Base64Util.decode(encData.getBytes(charset)));

        return result;
    }

    /**
     * 전자서명 클라이언트에서 요청하는 데이터에 해당하는 값을 반환한다.
     * Credential값은 vefiryCert() 메소드로 검증 후 필요하다.
     *
     * @param key
     * @return 요청변수에 요한 값
     * @throws Exception
     */
    public String getParameter(String key) throws Exception {
        logger.info("getParamter key: " + key);
        String param = (String) ht.get(key);

        // A missing key yields null. devinfo and keys starting with Encrypted are decrypted, and
        // every other key is returned as parsed.
        if (param == null) {
        } else {
            // devinfo holds its own name=value&... list. Each value is URL-decoded and decrypted,
            // and Encrypted_ is removed from the names, so Encrypted_model=X becomes
            // model=<plaintext of X>. The pairs are joined with & in their original order.
            if (key.equals("devinfo")) {
                StringBuffer result = new StringBuffer();
                String[] infos = param.split("&");
                int size = infos.length;

                for (int i = 0; i < size; i++) {
                    String[] tmp = infos[i].split("=");
                    String j = tmp[0];
                    String k = "";

                    try {
                        k = new String(decryptData(URLDecoder.decode(tmp[1], charset)));
                    } catch (UnsupportedEncodingException uee) {
                        k = new String(decryptData(URLDecoder.decode(tmp[1])));
                    }

                    result.append(j.replaceAll("Encrypted_", "")).append("=").append(k);

                    if (i != size - 1) {
                        result.append("&");
                    }
                }

                param = result.toString();
            } else if (key.startsWith("Encrypted")) {
                if (param == null) {
                    return null;
                } else {
                    String decData = "";

                    try {
                        // The whole value is decrypted and the plaintext bytes read with charset,
                        // falling back to the platform default if charset is unsupported.
                        decData = new String(decryptData(param), charset);
                    } catch (UnsupportedEncodingException uee) {
                        decData = new String(decryptData(param));
                    }

                    param = decData;
                }
            }
        }

        logger.debug("parameter: " + param);

        return param;
    }

    /**
     * 서명 데이터의 Credential(인증서)에 대한 검증 수행
     * 클라이언트에서 받은 값에 대한 검증은 컨피그 파일에 지정한 기준에 대해서 수행한다.
     *
     * @return Credential Data 검증 결과
     * @throws Exception
     */
    public boolean vefiryCert() throws Exception {
        // Validates the certificate sent with the signed data, as stored under cert.
        String cert = (String) ht.get("cert");

        return verifyCert(x509CertificateInfo.loadCertificate(cert));
    }

    /**
     * 지정한 인증서에 대한 검증 수행
     * conf파일에 지정한 기준에 대해 수행
     *
     * @param cert
     * @return 입력받은 Certificate에 대한 Validation 여부
     * @throws Exception
     */
    public boolean verifyCert(X509Certificate cert) throws Exception {
        // Rfc3280Mode defaults to 1, meaning full validation through x509CertificateInfo.validate
        // with cpvPropertiesPath and cpvCategory (default "default"). Any other value only checks
        // the validity period against now, returning false when the certificate has expired or is
        // not yet valid.
        String rfc3280Mode = prop.getProperty("Rfc3280Mode", "1");
        String cpvPropertiesPath = prop.getProperty("cpvPropertiesPath");
        String cpvCategory = prop.getProperty("cpvCategory", "default");

        if (rfc3280Mode.equals("1")) {
            return x509CertificateInfo.validate(cert, cpvPropertiesPath, cpvCategory);
        } else {
            try {
                cert.checkValidity(new Date());
            } catch (Exception e) {
                e.printStackTrace();

                return false;
            }

            return true;
        }
    }

    /**
     * 주민번호에 대한 가입자 검증을 진행한다.
     *
     * @param ssn
     * @return RandomCode가 Value(VID)에 포함되어 있는지에 대한 결과
     * @throws Exception
     */
    public boolean checkVID(String ssn) throws Exception {
        String cert = (String) ht.get("cert");
        String erStr = (String) ht.get("er");
        // er holds random data encrypted with the nonce-derived key. It is decrypted and
        // re-encoded to Base64 before the identity check against ssn.
        byte[] random = decryptData(erStr);

        X509Certificate x509 = x509CertificateInfo.loadCertificate(cert);

        return new x509CertificateInfo().checkVID(x509, ssn, Base64Util.encode(random));
    }

    public String toString() {
        // One "key : value" line per parameter, in Hashtable order, which need not match the order
        // they arrived in.
        StringBuffer sb = new StringBuffer();
        Enumeration keys = ht.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            sb.append(key).append(" : ").append(ht.get(key)).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns null rather than throwing when the stored certificate cannot be loaded.
     */
    public X509Certificate getCertificate() {
        X509Certificate x509 = null;

        if (ht != null) {
            String cert = (String) ht.get("cert");

            try {
                x509 = x509CertificateInfo.loadCertificate(cert);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return x509;
    }

    /**
     * Raw value of the signature parameter, or null if the client sent none.
     */
    public String getSignature() {
        String signature = null;

        if (ht != null) {
            signature = (String) ht.get("signature");
        }

        return signature;
    }

    /**
     * Returns er as received. getDecR decrypts it with the nonce-derived key and, unlike
     * getCertificate, lets failures propagate.
     */
    public String getEncR() {
        String er = null;

        if (ht != null) {
            er = (String) ht.get("er");
        }

        return er;
    }

    public byte[] getDecR() throws Exception {
        if (ht != null) {
            String erStr = (String) ht.get("er");

            return decryptData(erStr);
        }

        return null;
    }

    /**
     * Uses this request's cert parameter. Each checkOID overload builds a fresh CertOIDUtil, so
     * the OID file is read again on every call.
     */
    public boolean checkOID(String confPath) throws Exception {
        X509Certificate x509 = this.toX509Cert(this.getParameter("cert"));

        return this.checkOID(confPath, x509);
    }

    public boolean checkOID(String confPath, X509Certificate cert) throws Exception {
        logger.info("checkOID confPath: " + confPath);
        CertOIDUtil cou = new CertOIDUtil(confPath);

        return cou.checkOID(cert);
    }

    public boolean checkOID(String confPath, String cert) throws Exception {
        logger.info("checkOID confPath: " + confPath);
        logger.info("checkOID cert: " + cert);

        X509Certificate x509 = this.toX509Cert(cert);

        return this.checkOID(confPath, x509);
    }

    /**
     * The cert value passes through getParameter, which logs the lookup and returns it unchanged
     * since its name does not start with Encrypted.
     */
    public String getCertOID() throws Exception {
        X509Certificate x509 = this.toX509Cert(this.getParameter("cert"));

        return x509CertificateInfo.getCertOID(x509);
    }

    public String[] getCertOIDs() throws Exception {
        X509Certificate x509 = this.toX509Cert(this.getParameter("cert"));

        return x509CertificateInfo.getCertOIDs(x509);
    }

    public String getCertOID(X509Certificate cert) {
        return x509CertificateInfo.getCertOID(cert);
    }

    public String getCertOID(String cert) throws Exception {
        X509Certificate x509 = this.toX509Cert(cert);

        return x509CertificateInfo.getCertOID(x509);
    }

    public String[] getCertOIDs(X509Certificate cert) {
        return x509CertificateInfo.getCertOIDs(cert);
    }

    public String[] getCertOIDs(String cert) throws Exception {
        X509Certificate x509 = this.toX509Cert(cert);

        return x509CertificateInfo.getCertOIDs(x509);
    }

    private X509Certificate toX509Cert(String pemCert) throws Exception {
        return x509CertificateInfo.loadCertificate(pemCert);
    }

    /**
     * Reads the certificate policies extension and returns 1 or 2 for the first policy OID that
     * starts with the matching prefix, otherwise 0. Any exception while parsing also yields 0.
     */
    private int getGPKIClass(X509Certificate cert) {
        byte[] certPolicies = cert.getExtensionValue("2.5.29.32");

        try {
            CertificatePolicies policies = new CertificatePolicies(certPolicies);

            Enumeration enumeration = policies.elements();

            while (enumeration.hasMoreElements()) {
                PolicyInfo policyInfo = (PolicyInfo) enumeration.nextElement();
                ASN1OID oid = policyInfo.getPolicyID();
                String useroid = oid.getName().trim();

                if (useroid != null) {
                    if (useroid.startsWith("1.2.410.100001.2.1.")) {
                        return 1;
                    }

                    if (useroid.startsWith("1.2.410.100001.2.2.")) {
                        return 2;
                    }
                }
            }
        } catch (Exception e) {
            return 0;
        }

        return 0;
    }
}
