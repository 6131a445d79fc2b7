// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.core.crypto;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Stand-in for the vendor's signature verifier: java.security.Signature. KCDSA has no served
 * provider, so a KCDSA algorithm fails with NoSuchAlgorithmException.
 */
public class INISignature {

    public boolean doVerify(PublicKey key, byte[] data, byte[] signature, String algorithm) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    public boolean doVerify(PublicKey key, byte[] data, String algorithm, byte[] signature) throws Exception {
        return doVerify(key, data, signature, algorithm);
    }
}
