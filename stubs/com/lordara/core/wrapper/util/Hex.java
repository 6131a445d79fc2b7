// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.core.wrapper.util;

import java.util.HexFormat;

/**
 * Stand-in for the vendor's hex utility: plain lowercase hex, no separators.
 */
public class Hex {

    public static String dumpHex(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
