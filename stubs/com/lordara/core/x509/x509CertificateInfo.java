// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.core.x509;

import com.lordara.core.util.Base64Util;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.PolicyInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;

/**
 * Stand-in for the vendor's certificate library: loading (DER, PEM, Base64 DER) and path
 * validation with java.security.cert, policy OIDs and the identity check (VID) with BouncyCastle.
 * <pre>
 * cpv properties read by validate: &lt;category&gt;.CACerts = '|'-separated paths of the trusted
 * CA certificates (DER or PEM) of that category. No revocation check.
 * </pre>
 */
public class x509CertificateInfo {

    /** id-kisa-identifyData: the subjectAltName otherName that holds the VID */
    private static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
    private static final ASN1ObjectIdentifier ID_VID = IDENTIFY_DATA.branch("1");
    private static final String SHA1 = "SHA-1";

    public static X509Certificate loadCertificate(byte[] cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert));
    }

    /** PEM text, or the Base64 text of the DER bytes */
    public static X509Certificate loadCertificate(String cert) throws Exception {
        if (cert.indexOf("-----BEGIN") >= 0) {
            return loadCertificate(cert.getBytes("US-ASCII"));
        }
        return loadCertificate(Base64Util.decode(cert.getBytes("US-ASCII")));
    }

    public static X509Certificate loadCertificateFromFile(String path) throws Exception {
        return loadCertificate(Files.readAllBytes(Paths.get(path)));
    }

    /** certificatePolicies OIDs, an empty array when the certificate has none */
    public static String[] getCertOIDs(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue("2.5.29.32");
        if (ext == null) {
            return new String[0];
        }
        List oids = new ArrayList();
        Enumeration e = new CertificatePolicies(ext).elements();
        while (e.hasMoreElements()) {
            oids.add(((PolicyInfo) e.nextElement()).getPolicyID().getName());
        }
        return (String[]) oids.toArray(new String[0]);
    }

    /** the first certificatePolicies OID, or null */
    public static String getCertOID(X509Certificate cert) {
        String[] oids = getCertOIDs(cert);
        return oids.length > 0 ? oids[0] : null;
    }

    /** PKIX path validation of cert against the CA certificates of category in cpvPropertiesPath */
    public static boolean validate(X509Certificate cert, String cpvPropertiesPath, String category) throws Exception {
        Properties cpv = new Properties();
        try (FileInputStream fis = new FileInputStream(cpvPropertiesPath)) {
            cpv.load(fis);
        }
        String caCerts = cpv.getProperty(category + ".CACerts");
        if (caCerts == null) {
            throw new Exception("no " + category + ".CACerts in " + cpvPropertiesPath);
        }
        Set anchors = new HashSet();
        String[] paths = caCerts.split("\\|");
        for (int i = 0; i < paths.length; i++) {
            anchors.add(new TrustAnchor(loadCertificateFromFile(paths[i].trim()), null));
        }
        PKIXParameters params = new PKIXParameters(anchors);
        params.setRevocationEnabled(false);
        try {
            CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert)), params);
            return true;
        } catch (CertPathValidatorException e) {
            return false;
        }
    }

    /**
     * Identity check: the VID of the identifyData otherName must equal
     * h(h(DER SEQUENCE { PrintableString ssn, BIT STRING random })), h from the VID's hashAlg, SHA-1
     * when absent. IdentifyData ::= SEQUENCE { realName, userInfos SEQUENCE OF
     * SEQUENCE { id-VID, VID } }, VID ::= SEQUENCE { hashAlg OPTIONAL, virtualID OCTET STRING }.
     */
    public boolean checkVID(X509Certificate cert, String ssn, byte[] base64Random) throws Exception {
        byte[] san = cert.getExtensionValue("2.5.29.17");
        if (san == null) {
            return false;
        }
        GeneralName[] names = GeneralNames.getInstance(ASN1OctetString.getInstance(san).getOctets()).getNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].getTagNo() != GeneralName.otherName) {
                continue;
            }
            OtherName other = OtherName.getInstance(names[i].getName());
            if (!IDENTIFY_DATA.equals(other.getTypeID())) {
                continue;
            }
            ASN1Sequence userInfos = ASN1Sequence.getInstance(ASN1Sequence.getInstance(other.getValue()).getObjectAt(1));
            for (int j = 0; j < userInfos.size(); j++) {
                ASN1Sequence userInfo = ASN1Sequence.getInstance(userInfos.getObjectAt(j));
                if (ID_VID.equals(userInfo.getObjectAt(0))) {
                    return matchVID(ASN1Sequence.getInstance(userInfo.getObjectAt(1)), ssn, Base64Util.decode(base64Random));
                }
            }
        }
        return false;
    }

    private static boolean matchVID(ASN1Sequence vid, String ssn, byte[] random) throws Exception {
        String hashAlg = SHA1;
        byte[] virtualID = null;
        for (int i = 0; i < vid.size(); i++) {
            ASN1Encodable item = vid.getObjectAt(i);
            if (item instanceof ASN1TaggedObject) {
                item = ((ASN1TaggedObject) item).getExplicitBaseObject();
            }
            if (item instanceof ASN1OctetString) {
                virtualID = ((ASN1OctetString) item).getOctets();
            } else {
                hashAlg = AlgorithmIdentifier.getInstance(item).getAlgorithm().getId();
            }
        }
        byte[] hashContent = new DERSequence(new ASN1Encodable[] {
            new DERPrintableString(ssn), new DERBitString(random) }).getEncoded();
        MessageDigest md = MessageDigest.getInstance(hashAlg);
        return virtualID != null && MessageDigest.isEqual(virtualID, md.digest(md.digest(hashContent)));
    }
}
