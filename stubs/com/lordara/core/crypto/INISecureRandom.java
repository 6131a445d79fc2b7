// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.core.crypto;

import java.security.SecureRandom;

/**
 * Stand-in for the vendor's random generator: java.security.SecureRandom.
 */
public class INISecureRandom {

    private static final SecureRandom RANDOM = new SecureRandom();

    public byte[] doSecureRandom(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
