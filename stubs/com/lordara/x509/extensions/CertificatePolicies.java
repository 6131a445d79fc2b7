// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1OID;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * Stand-in for the vendor's certificatePolicies extension (2.5.29.32), parsed with BouncyCastle
 * from the value that X509Certificate.getExtensionValue returns.
 */
public class CertificatePolicies {

    private final Vector policies = new Vector();

    public CertificatePolicies(byte[] extValue) {
        PolicyInformation[] infos = org.bouncycastle.asn1.x509.CertificatePolicies
            .getInstance(ASN1OctetString.getInstance(extValue).getOctets()).getPolicyInformation();
        for (int i = 0; i < infos.length; i++) {
            policies.addElement(new PolicyInfo(new ASN1OID(infos[i].getPolicyIdentifier().getId())));
        }
    }

    public Enumeration elements() {
        return policies.elements();
    }
}
