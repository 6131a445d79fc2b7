// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.core.util;

import java.util.Base64;

/**
 * Stand-in for the vendor's Base64 utility: java.util.Base64, byte[] to byte[]; decoding skips
 * line breaks (MIME decoder).
 */
public class Base64Util {

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
