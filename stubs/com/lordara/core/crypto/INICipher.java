// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.core.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the vendor's symmetric cipher: javax.crypto with the BouncyCastle provider, which
 * serves SEED ("SEED/CBC/PKCS5Padding").
 */
public class INICipher {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String transformation, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
        String algorithm = transformation.split("/")[0];
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
