// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.license;

/**
 * Stand-in for the vendor's licence exception.
 */
public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
