package com.lordara.moasign.sdk;

import static com.lordara.moasign.TestGateway.enc;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Builds what the signing client posts as returnValue for a nonce. */
class TestSigner {

    /** SEED/CBC with the nonce's first 16 bytes as key and the next 16 as IV, Base64 */
    static String seed(byte[] nonce, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
        // The nonce must be at least 32 bytes: bytes 0-15 become the 128-bit SEED key and bytes
        // 16-31 the IV, and a shorter array throws IllegalArgumentException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(nonce, 0, 16, "SEED"), new IvParameterSpec(nonce, 16, 16));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * "ret=1" and the URL-encoded fields: sg (signature over the nonce with key), cert, er (the
     * encrypted VID random), Encrypted_name, devinfo and userID.
     */
    static String returnValue(byte[] nonce, PrivateKey key, X509Certificate cert, String random) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // Only the raw nonce bytes are signed, not their Base64 text.
        signature.update(nonce);
        String fields = "&sg=" + enc(Base64.getEncoder().encodeToString(signature.sign()))
            + "&cert=" + enc(Base64.getEncoder().encodeToString(cert.getEncoded()))
            + "&er=" + enc(seed(nonce, random))
            + "&Encrypted_name=" + enc(seed(nonce, "홍길동"))
            + "&devinfo=" + enc("Encrypted_os=" + enc(seed(nonce, "Linux")) + "&Encrypted_model=" + enc(seed(nonce, "X1")))
            + "&userID=kim";
        // enc runs again over the whole field string, so each value is encoded twice and the
        // devinfo values three times.
        return "ret=1" + enc(fields);
    }
}
