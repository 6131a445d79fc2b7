/*
 * Loads a properties file whose keys are policy OIDs and reports whether a certificate carries any
 * of them. The path constructor reads the file at once; checkOID then gets the certificate's OIDs
 * from x509CertificateInfo and tests each one as a key.
 */
package com.lordara.moasign.sdk;

import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;

import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class CertOIDUtil {
    private Logger logger = Logger.getLogger(CertOIDUtil.class);
    private String mConfPath = null;
    /**
     * Set only by the path constructor. With the no-argument constructor it stays null, so
     * checkOID ends in its catch and returns false.
     */
    private Properties mProperties = null;

    private void loadProperty() throws Exception {
        try (FileInputStream fis = new FileInputStream(mConfPath)) {
            mProperties = new Properties();
            mProperties.load(fis);

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }

    public CertOIDUtil() {
    }

    public CertOIDUtil(String confPath) throws Exception {
        this.mConfPath = confPath;
        logger.debug("confPath: " + confPath);
        loadProperty();
    }

    /**
     * 인증서의 정책 OID 중 하나라도 설정 파일에 등록되어 있는지 확인한다.
     *
     * @return 등록되어 있으면 true, 아니면 false
     */
    public boolean checkOID(X509Certificate cert) {
        String[] useroids = null;
        int len = -1;
        try {
            useroids = x509CertificateInfo.getCertOIDs(cert);
            len = useroids.length;
            for (int i = 0; i < len; i++) {
                // Only keys are tested and values are ignored, so a line such as OID= is enough to
                // register that OID.
                if (mProperties.containsKey(useroids[i])) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
