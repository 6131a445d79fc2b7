// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.core.crypto;

import java.security.MessageDigest;

/**
 * Stand-in for the vendor's message digest: java.security.MessageDigest ("MD5", "SHA1", ...).
 */
public class INIMessageDigest {

    public byte[] doDigest(byte[] data, String algorithm) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(data);
    }
}
