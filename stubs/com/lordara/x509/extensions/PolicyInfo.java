// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1OID;

/**
 * Stand-in for the vendor's PolicyInformation of the certificatePolicies extension.
 */
public class PolicyInfo {

    private final ASN1OID policyID;

    public PolicyInfo(ASN1OID policyID) {
        this.policyID = policyID;
    }

    public ASN1OID getPolicyID() {
        return policyID;
    }
}
