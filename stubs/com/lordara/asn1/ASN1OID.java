// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.asn1;

/**
 * Stand-in for the vendor's ASN.1 object identifier: holds the dotted OID text.
 */
public class ASN1OID {

    private final String name;

    public ASN1OID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
