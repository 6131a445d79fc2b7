// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.license;

/**
 * Stand-in for the vendor's licence library. No licence can be had here, so every check
 * refuses: doVerify always throws LicenseException.
 */
public class LicenseManager {

    private final String licenseKeyPath;
    private final String product;

    private LicenseManager(String licenseKeyPath, String product) {
        this.licenseKeyPath = licenseKeyPath;
        this.product = product;
    }

    public static LicenseManager getVerifier(String licenseKeyPath, String product) {
        return new LicenseManager(licenseKeyPath, product);
    }

    public void doVerify() throws LicenseException {
        throw new LicenseException("licence refused for " + product + " (" + licenseKeyPath + ")");
    }
}
