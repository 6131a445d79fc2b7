package com.lordara.moasign.server.init;

import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.moasign.server.CACertStore;
import com.lordara.moasign.util.StringUtil;
import com.lordara.moasign.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <PRE>
 * 서비스 정보 및 설정 값을 제공한다.
 * </PRE>
 */
public class PropertyManager {

    private Logger logger = Logger.getLogger(PropertyManager.class);

    private static String path;

    /**
     * 설정 파일의 문자 인코딩.
     */
    private static String propCharSet = "UTF-8";

    /**
     * 설정 파일을 다시 읽어 오는 주기
     */
    private static long reloadTime = 60 * 60 * 1000;

    /**
     * hotDeploy 사용여부에 대한 값
     */
    private static boolean hotDeploy = false;

    /**
     * 설정 파일의 마지막 수정(갱신) 시간.
     */
    private static long lastModifiedTime = -1;

    /**
     * 검증 옵션 사용 여부
     */
    private static boolean verifyOption = false;

    /**
     * 세션 아이디 이름
     */
    private static String sessionIDName = "JSESSIONID";

    /**
     * 세션 처리 방식 (오직 세션아이디인지 쿠키 전체를 사용하지 여부)
     */
    private static boolean onlySessionID = false;

    /**
     * MandatoryCookieName (쿠키에서 확인 할 필수 값들)
     */
    private static String[] mandatoryCookieName = null;

    /**
     * 부하분산시 쿠키에 대한 처리 (쿠키를 사용할 것인지 말것인지에 대한 처리)
     */
    private static boolean useCookie = false;

    /**
     * 부하분산시 세션 처리 방식
     */
    private static String sessionClusterMode = null;

    /**
     * 부하분산시 세션 처리에 사용하는 파라미터
     */
    private static String sessionClusterParam = null;

    /**
     * 추적할 IP 목록
     */
    private static String[] traceIp = null;

    /**
     * 허용 도메인 목록
     */
    private static HashMap allowDomainMap = new HashMap();

    /**
     * 현재 서비스 가능한지 여부를 판단한다. 모든 설정값이 로딩이 완료되면 true를 설정한다.
     */
    private static boolean access = false;

    /**
     * 프로그램이 가동 중인지 여부를 판단한다. 프로그램을 가동 시킨 시점에서 true로 설정하고 Thread를 종료한 
     * 시점에서 false로 설정한다.
     */
    private static boolean isLoading = false;

    /**
     * 속성값을 로딩하기 위해서 동작하는 Thread
     */
    private PropertyLoader loader = null;


    /**
     * Stores the path and charset in statics. A loader thread starts only when none is marked as
     * loading, and it is marked at once; otherwise only the path and charset change. The running
     * loop picks up the new path on its next pass, because it builds a new File from path every time.
     */
    public void load(String confPath, String charSet) {
        path = confPath;
        propCharSet = StringUtil.isNullEmpty(charSet, propCharSet);
        if (!isLoading) {
            isLoading = true;
            loader = new PropertyLoader(this);
            // Daemon, so this thread never keeps the JVM alive on its own.
            loader.setDaemon(true);
            loader.start();
        }
    }

    /**
     * Clears isLoading only when a loader exists, so that a later load() can start a fresh thread.
     */
    public void close() {
        if (loader != null) {
            try {
                loader.interrupt();
            } catch (Exception ignore) {}
            isLoading = false;
        }
    }

    private String getSingleAttribute(String key) {
        return ServerAttributes.getSingleAttribute(key);
    }

    private HashMap getGroupAttribute(String key) {
        return ServerAttributes.getGroupAttribute(key);
    }

    public String getSessionClusterMode() {
        checkIngState();
        return sessionClusterMode;
    }

    public boolean getOnlySessionID() {
        checkIngState();
        return onlySessionID;
    }

    public boolean getUseCookie() {
        checkIngState();
        return useCookie;
    }


    public String getSessionIDName() {
        checkIngState();
        return sessionIDName;
    }


    public boolean getVerifyOption() {
        checkIngState();
        return verifyOption;
    }

    public HashMap getAllowDomainMap() {
        checkIngState();
        return allowDomainMap;
    }

    public String[] getMandatoryCookieName() {
        checkIngState();
        return mandatoryCookieName;
    }

    public String getSessionClusterParam() {
        checkIngState();
        return sessionClusterParam;
    }


    /**
     * When a reload has cleared access, the caller polls up to 50 times at 100 ms, about 5
     * seconds. After the loop, access is set true whether or not the reload finished. An interrupt
     * returns at once and leaves access as it was.
     */
    private static void checkIngState() {
        if (!access) {
            int chk = 0;
            try {
                do {
                    chk++;
                    System.out.println("access wait : " + chk);
                    Thread.sleep(100);
                } while (!access && chk < 50);
                access = true;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The "SKIP" marker makes the CACerts entry drop out of the result.
     */
    public String getPolicyList(String policy, HttpServletRequest request,
                                HttpServletResponse response, HttpSession session)
        throws Exception {
        return getPolicyList(policy, request, response, session,
                             new String[]{"SKIP"});
    }

    @SuppressWarnings("unchecked")
    public String getPolicyList(String policy, HttpServletRequest request,
                                HttpServletResponse response, HttpSession session,
                                String[] caIDs) throws Exception {

        checkIngState();

        HashMap hmPolicy = ServerAttributes.getGroupAttribute(policy);

        if (hmPolicy == null)
            throw new Exception("No such policyName : " + policy);

        // A null caIDs means the CA list is not skipped. A non-null array must hold at least one
        // element, or caIDs[0] throws.
        boolean caCertSkip = (caIDs == null) ? false : caIDs[0].equals("SKIP");

        StringBuffer bufPolicy = new StringBuffer();

        Iterator iterPolicy = hmPolicy.keySet().iterator();

        while (iterPolicy.hasNext()) {

            String policyNm = (String) iterPolicy.next();

            Object value = hmPolicy.get(policyNm);

            // Builds "name=value&" for each entry and keeps a trailing '&'. Order follows HashMap
            // iteration, e.g. {A=1, B=2} can give "B=2&A=1&".
            if ("CACerts".equalsIgnoreCase(policyNm) && caCertSkip) {
                System.out.println("CA 목록 SKIP");
                continue;
            } else if ("CACerts".equalsIgnoreCase(policyNm)) {
                // complete() stored CACerts as a CACertStore, so the cast holds only for published
                // policy groups. The text is URL-encoded with the response encoding.
                value = ((CACertStore) value).toString(caIDs);
                value = URLEncoder.encode(value.toString(),
                                          ServerAttributes.getResponseEncording());
            } else if ("CertOIDs".equalsIgnoreCase(policyNm)) {
                // complete() stored CertOIDs as a CertOIDStore, whose text is the OID names.
                value = URLEncoder.encode(value.toString(),
                                          ServerAttributes.getResponseEncording());
            } else {
                // Other values get placeholder substitution, then are URL-encoded like the others,
                // so a substituted '&' or '=' stays inside the value.
                value = URLEncoder.encode(rebuildProperty(request, response, session,
                                        value.toString()), ServerAttributes.getResponseEncording());
            }

            bufPolicy.append(policyNm)
                .append("=")
                .append(value.toString())
                .append("&");
        }

		return bufPolicy.toString();
	}



    public String getRequestEncording() {

        checkIngState();

        return ServerAttributes.getRequestEncording();
    }

    public String getResponseEncording() {

        checkIngState();

        return ServerAttributes.getResponseEncording();
    }


    /**
     * TraceIp 필터 처리	
     * @return String[]
     */
    public String[] getTraceIp() {
        checkIngState();
        return traceIp;
    }

    /**
     * 값 안의 {$범위.종류.이름} 패턴을 요청 또는 세션의 값으로 치환한다.
     * @param value
     * @return value
     */
    @SuppressWarnings("unchecked")
    private String rebuildProperty(HttpServletRequest request,
                                   HttpServletResponse response,
                                   HttpSession session,
                                   String value) {

        // With no request, placeholders are left as they are, even session ones.
        if (request == null || value == null || value.equals(""))
            return value;

        boolean more = false;

        int spos = 0;
        int epos = 0;

        int pre_spos = 0;
        int pre_epos = 0;

        int start = 0;

        do {

            pre_spos = spos;
            pre_epos = epos;

            // "{$" and "}" are searched separately from the same start. If a '}' comes before the
            // next "{$", the loop ends. For example, "a}{$request.headers.X}" gives spos 2 and
            // epos 1, so nothing is replaced.
            spos = value.indexOf("{$", start);
            epos = value.indexOf("}", start);

            // 동일 포지션이 반환되면 패턴 처리 안됨으로 보고 그 뒤부터 찾는다.
            if (spos == pre_spos && epos == pre_epos) {
                start = epos + 1;
            } else if (spos >= 0 && spos < epos) {
                more = true;

                // After a replacement the search goes on after the inserted text, so text
                // substituted from a request or session that itself holds "{$...}" stays as it is.
                String sname = value.substring(spos + 2, epos);
                String[] strArr = Util.split(sname, '.');

                if (strArr.length >= 3) {

                    // Parts after the second dot are joined back into the name, so
                    // "{$request.parameters.a.b}" looks up parameter "a.b".
                    if (strArr.length > 3) {
                        for (int i = 3; i < strArr.length; i++) {
                            strArr[2] += "." + strArr[i];
                        }
                    }

                    // Scope and kind are case-insensitive. The name keeps its case.
                    strArr[0] = strArr[0].toLowerCase();
                    strArr[1] = strArr[1].toLowerCase();

                    String svalue = null;

                    if (strArr[0].equals("request")) {
                        if (strArr[1].equals("parameters"))
                            svalue = request.getParameter(strArr[2]);
                        else if (strArr[1].equals("attributes")) {
                            Object obj = request.getAttribute(strArr[2]);
                            if (obj != null)
                                svalue = obj.toString();
                            else
                                svalue = null;
                        } else if (strArr[1].equals("headers"))
                            svalue = request.getHeader(strArr[2]);
                    } else if (strArr[0].equals("session") && session != null) {
                        Object obj = session.getAttribute(strArr[2]);
                        if (obj != null)
                            svalue = obj.toString();
                        else
                            svalue = null;
                    }

                    // A missing value, an unknown scope or kind, or a null session all turn into
                    // an empty string.
                    if (svalue == null || svalue.equals(""))
                        svalue = "";

                    // For example, "id={$session.x.uid}" with session attribute uid = "u1" becomes
                    // "id=u1". The kind is not checked for session.
                    value = value.substring(0, spos) + svalue +
                        value.substring(epos + 1);
                    start = spos + svalue.length();
                }
            } else {
                more = false;
            }

        } while (more);

        return value;
    }




    /**
     * 설정 파일을 읽어 속성을 반영한다.
      */
    private class PropertyReader {

        private File file;

        /**
         * 설정 파일로 로거를 설정한다.
         */
        private PropertyReader(File file) {
            // The logger is configured again from the same file on every reload, before the
            // attributes are read.
            this.file = file;
            FileInputStream fInStream = null;
            try {
                fInStream = new FileInputStream(file);
                Properties prop = new Properties();
                prop.load(fInStream);
                PropertyConfigurator.configure(prop);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fInStream != null) {
                    try {
                        fInStream.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }

        /**
         * 설정 파일을 읽는 동안 서비스를 막고, 완료되면 다시 허용한다.
         */
        private void read() {
            // While access is false, the getters wait in checkIngState.
            access = false;
            logger.debug("MoaSignServer.properties를 담기 전에 초기화 한다.");
            // Order matters. The temporary maps are refilled, then published by complete(), and
            // only then does initProperty read the published values through getSingleAttribute.
            ServerAttributes.initialize();
            logger.debug("MoaSignServer.properties를 읽어 임시 영역에 담는다.");
            // A failed read publishes nothing, so the earlier settings stay in service.
            if (readProperty()) {
                logger.debug("임시 영역에 값을 복사하여 완료 한다.");
                ServerAttributes.complete();
                logger.debug("설정 값을 바탕으로 초기화 한다.");
                initProperty();
            }
            // Set true even when initProperty stopped early, because it catches its own
            // exceptions.
            access = true;
        }

        /**
         * 읽어 온 설정 값으로 각 항목을 초기화한다.
         */
        private void initProperty() {
            try {
                logger.info(" == [환경 설정 로딩 시작] ==");

                // 01. LicenseManager를 사용하여 license.key를 검증.
                // 01-01. 설정 파일의 LicenseKeyPath에 License 파일 위치가 정의되어 있음
                String licenseKeyPath = getSingleAttribute("LicenseKeyPath");
                logger.info("01. LicenseKeyPath: " + licenseKeyPath);

                try {
                    // A license failure throws into the outer catch. All later steps are skipped
                    // and their fields keep their earlier values.
                    LicenseManager.getVerifier(licenseKeyPath, "MoaSignSGatewayServer(J)").doVerify();
                } catch (LicenseException e) {
                    logger.fatal("License check fail", e);
                    throw new ServletException("License check fail");
                }

                // 02. 허용 도메인 설정
                String domainList = StringUtil.isNullEmpty(getSingleAttribute("AllowDomainList"), "");
                // Each read fills a new map and then publishes it, so a domain removed from the
                // file is dropped on reload. Entries are split on a literal '|'.
                HashMap domainMap = new HashMap();
                if (!StringUtil.isNullEmpty(domainList)) {
                    String[] tmp = domainList.split("\\|");
                    int listSize = tmp.length;

                    for (int i=0; i< listSize; i++) {
                        logger.info("02. allowDomain[" + i + "]: " + tmp[i]);
                        domainMap.put(tmp[i], tmp[i]);
                    }
                }
                allowDomainMap = domainMap;

                // 03. 검증 옵션 설정
                String vfOpt = StringUtil.isNullEmpty(getSingleAttribute("VerifyOption"), "false");
                // Any value other than "false" (any case) turns the option on; "no" gives true.
                // The same rule applies to OnlySessionID and UseCookie.
                if ("false".equalsIgnoreCase(vfOpt)) {
                    verifyOption = false;
                } else {
                    verifyOption = true;
                }

                logger.info("03. VerifyOption: " + verifyOption);

                // 04. 세션아이디 이름 설정
                sessionIDName = StringUtil.isNullEmpty(getSingleAttribute("SessionIDName"), "JSESSIONID");
                logger.info("04. SessionIDName: " + sessionIDName);

                // 05. 세션아이디가 모든 값인지 세션아이디와 필수값들만 검증하는지에 대한 설정
                String osid = StringUtil.isNullEmpty(getSingleAttribute("OnlySessionID"), "false");
                if ("false".equalsIgnoreCase(osid)) {
                    onlySessionID = false;
                } else {
                    onlySessionID = true;
                }

                logger.info("05. OnlySessionID: " + onlySessionID);

                // mandatoryCookieName is assigned only here. With OnlySessionID false, or an empty
                // list, it keeps its earlier value, which is null before the first successful
                // read.
                if (onlySessionID) {
                    logger.debug("onlySessionID is true");

                    // 필수쿠키 설정
                    String cookieNames = StringUtil.isNullEmpty(getSingleAttribute("MandatoryCookieName"), "");
                    logger.debug("cookieNames: " + cookieNames);
                    if (!StringUtil.isNullEmpty(cookieNames)) {
                        mandatoryCookieName = cookieNames.split("\\|");
                        int len = mandatoryCookieName.length;
                        for (int i=0; i < len; i++) {
                            logger.info("mandatory cookieName[" + i + "]: " + mandatoryCookieName[i]);
                        }
                    }
                }

                // 06. 쿠키사용에 대한 설정
                String uc = StringUtil.isNullEmpty(getSingleAttribute("UseCookie"), "false");
                if ("false".equalsIgnoreCase(uc)) {
                    useCookie = false;
                } else {
                    useCookie = true;
                }
                logger.info("06. UseCookie: " + useCookie);

                // 07. 클러스터링 쿠키처리 방식
                sessionClusterMode = StringUtil.isNullEmpty(getSingleAttribute("SessionClusterMode"), "0");
                logger.info("07. SessionClusterMode: " + sessionClusterMode);

                // No default, so this may be null.
                sessionClusterParam = getSingleAttribute("SessionClusterParam");
                logger.info("08. SessionClusterParam: " + sessionClusterParam);

                // 09. 설정 파일 재로딩 여부 및 주기
                try {
                    // hotDeploy is set before the parse. A non-numeric reload time still keeps the
                    // new hotDeploy and falls back to one hour (3600000 ms).
                    hotDeploy = "true".equalsIgnoreCase(getSingleAttribute("PropertyHotDeplocy"));
                    String tmp = StringUtil.isNullEmpty(getSingleAttribute("PropertyReloadTime"), "3600000");
                    reloadTime = Long.parseLong(tmp);
                } catch (Exception e) {
                    reloadTime = 60*60*1000;
                }
                logger.info("09. PropertyReloadTime: " + reloadTime);


                // 10. 추적할 IP 목록
                try {
                    String filterIp = StringUtil.isNullEmpty(getSingleAttribute("TraceIp"), null);
                    logger.info("10. TraceIp: " + filterIp);

                    if (filterIp != null && !filterIp.equals("")) {
                        // "[|]" is a literal '|', the same as "\\|". An empty or missing list
                        // leaves the earlier traceIp unchanged.
                        traceIp = filterIp.split("[|]");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                logger.info(" == [환경 설정 로딩 완료] ==");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 설정 파일의 항목을 읽어 임시 영역에 담는다.
          */
        private boolean readProperty() {

            FileInputStream fis = null;

            try {

                fis = new FileInputStream(file);
                Properties prop = new Properties();
                prop.load(fis);
                Enumeration enu = prop.keys();

                while (enu.hasMoreElements()) {
                    String key = (String) enu.nextElement();
                    String val = prop.getProperty(key);
                    // Properties.load reads the file as ISO-8859-1. Turning each char back into
                    // its byte and decoding with propCharSet recovers multibyte text. For example,
                    // the three UTF-8 bytes of one Hangul syllable arrive as three chars and come
                    // back as one.
                    ServerAttributes.analyzeAttributes(key, new String(val.getBytes("ISO-8859-1"), propCharSet));
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {}
                }
            }
        }
    }

    // 설정 파일을 읽고, hotDeploy 시 주기적으로 다시 읽는 Thread
    private static class PropertyLoader extends Thread {

        private final PropertyManager propertyManager;

        private final String PRODUCT_NAME;

        private final String PRODUCT_UPDATE_DATE;

        private final String PRODUCT_VERSION;

        /**
         *
         * @param propertyManager
         */
        private PropertyLoader(PropertyManager propertyManager) {
            this.propertyManager = propertyManager;
            this.PRODUCT_NAME = "INISAFE MoaSign S GatewayServer";
            this.PRODUCT_UPDATE_DATE = "2014/08/13";
            this.PRODUCT_VERSION = "1.0.15";
        }


        /**
         * 제품 정보를 출력한다.
         */
        private void printProductInfo() {
            StringBuffer sb = new StringBuffer();
            sb.append("\n");
            sb.append("\n***************************************************");
            sb.append("\n* EXAMPLESOFT PRODUCT INFO");
            sb.append("\n***************************************************");
            sb.append("\n- Product : ").append(PRODUCT_NAME);
            sb.append("\n- Version : ").append(PRODUCT_VERSION).append(" release");
            sb.append("\n- Build Date :").append(PRODUCT_UPDATE_DATE);
            sb.append("\n***************************************************");
            sb.append("\n* Copyright(c) 1997-2014 by EXAMPLESOFT");
            sb.append("\n===================================================");
            sb.append("\n\n");
            System.out.println(sb.toString());
        }


        /**
         * 설정 파일이 변경되었으면 다시 읽는다.
         */
        public void run() {
            try {
                isLoading = true;
                do {
                    File file = new File(path);
                    // A missing file is only reported. The thread still sleeps and, with hotDeploy
                    // on, checks again.
                    if (file.isFile() && file.exists()) {
                        long modifiedTime = file.lastModified();
                        // lastModifiedTime is static and starts at -1, so the first pass always
                        // reads. After that, a reload happens only when the file's timestamp is
                        // newer.
                        if (lastModifiedTime < modifiedTime) {
                            propertyManager.logger.info("[설정로드] 이전 설정 파일 : " + lastModifiedTime +
                                                        ", 현재 설정 파일 : " + modifiedTime);
                            //현재 버전 정보를 출력한다.
                            printProductInfo();
                            PropertyReader reader = propertyManager.new PropertyReader(file);
                            reader.read();
                            lastModifiedTime = modifiedTime;
                        }
                    } else {
                        System.out.println("MoaSignServer.properties 파일이 존재하지 않습니다.");
                    }
                    // Sleeps even when hotDeploy is off. The thread reads once, waits reloadTime,
                    // then ends. A normal end clears isLoading, so a later load() starts a thread.
                    Thread.sleep(reloadTime);
                } while (hotDeploy && !Thread.interrupted());
                System.out.println("Properties Load Thread를 종료합니다.");
                isLoading = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt, normally from close(), clears isLoading too.
                isLoading = false;
            }
        }
    }
}
