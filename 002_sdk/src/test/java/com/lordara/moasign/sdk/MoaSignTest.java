/*
 * Tests MoaSign without a server. Certificates are made once for the class. Each test writes into
 * its own attribute map the MOASignData that the gateway would leave after getFunc, and a proxy
 * HttpSession reads that map. retdata builds a signed return value over the test's nonce, with
 * reqID 1 appended. conf installs the SDK configuration directly through reflection, because the
 * configuration constructor stops at the licence check.
 */
package com.lordara.moasign.sdk;

import static com.lordara.moasign.TestGateway.enc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.moasign.TestCerts;
import com.lordara.moasign.server.MOASignData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MoaSign on certificates made by the test, with a session that holds the gateway's MOASignData. */
public class MoaSignTest {

    private static final String OID = "1.2.410.200004.5.2.1.2";
    private static final String SSN = "8001011234567";
    private static final String RANDOM = "vid-random-0123456789";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static KeyPair caKey;
    private static KeyPair userKey;
    private static X509Certificate user;
    private static X509Certificate otherCAUser;
    private static X509Certificate expired;
    private static String oidsPath;
    private static File caFile;

    /**
     * JUnit makes a new instance for each test, so every test signs a fresh 32-byte nonce and
     * starts with an empty map.
     */
    private final byte[] nonce = new SecureRandom().generateSeed(32);
    private final Map<String, Object> attributes = new HashMap<>();

    @BeforeClass
    public static void certificates() throws Exception {
        caKey = TestCerts.keyPair();
        userKey = TestCerts.keyPair();
        KeyPair otherKey = TestCerts.keyPair();
        X509Certificate ca = TestCerts.ca("CA", caKey);
        // The only certificate with a VID, built from SSN and RANDOM; checkVID depends on it.
        user = TestCerts.user(ca, caKey.getPrivate(), userKey.getPublic(), OID, SSN, RANDOM.getBytes(StandardCharsets.UTF_8), 30);
        otherCAUser = TestCerts.user(TestCerts.ca("Other CA", otherKey), otherKey.getPrivate(), userKey.getPublic(), "1.2.3.4", null, null, 30);
        // validDays of -1 makes it already expired, but it is otherwise like user.
        expired = TestCerts.user(ca, caKey.getPrivate(), userKey.getPublic(), OID, null, null, -1);
        caFile = tmp.newFile("ca.der");
        Files.write(caFile.toPath(), ca.getEncoded());
        // The OIDs file lists only OID.
        oidsPath = write("CertOIDs.properties", OID + "=범용 개인\n");
    }

    private static String write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** the session as the gateway leaves it after getFunc with a policy, and the page's retdata */
    private String retdata(KeyPair signer) throws Exception {
        return retdata(signer, user);
    }

    private String retdata(KeyPair signer, X509Certificate cert) throws Exception {
        // The entry the gateway keeps for a registered request; only the nonce and the address are
        // set here.
        MOASignData data = new MOASignData("sign", 1, 0, "");
        data.setNonce(Base64.getEncoder().encodeToString(nonce));
        data.setRemoteAddr("127.0.0.1");
        // The attribute name for reqID 1, the ID appended to the retdata below.
        attributes.put("MoaSignReqID1", data);
        // The signed value followed by an encoded &reqID=1, in the form getResult hands to the
        // page.
        return TestSigner.returnValue(nonce, signer.getPrivate(), cert, RANDOM) + enc("&reqID=1");
    }

    private HttpSession session() {
        return (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
            (proxy, method, args) -> {
                // Only attribute reads, removal and name listing use the map. Any other method
                // answers "test-session", which fits only methods that return a String or an
                // Object.
                switch (method.getName()) {
                    case "getAttribute": return attributes.get(args[0]);
                    case "removeAttribute": return attributes.remove(args[0]);
                    case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                    default: return "test-session";
                }
            });
    }

    /** the conf state that the licence check guards, set up by the test itself */
    private static void conf(String rfc3280Mode) throws Exception {
        // The cpv file maps the default policy to the single CA file, and Rfc3280Mode picks the
        // kind of check verifyCert makes.
        String cpv = write("cpv.properties", "default.CACerts=" + caFile.getPath() + "\n");
        String conf = write("MoaSignSDK.properties", "Rfc3280Mode=" + rfc3280Mode + "\ncpvPropertiesPath=" + cpv + "\n");
        // prop is static, so the value set here stays in place for later tests in this class.
        Field prop = MoaSign.class.getDeclaredField("prop");
        prop.setAccessible(true);
        prop.set(null, new MoaSignProperty(conf));
    }

    @Test
    public void confConstructorStopsAtTheLicenceCheck() throws Exception {
        String conf = write("licensed.properties", "LicenseKeyPath=" + new File(tmp.getRoot(), "license.key") + "\n");
        try {
            // Given a conf path, the constructor fails with this message before it reads the
            // session.
            new MoaSign(conf, retdata(userKey), session());
            fail("licence check passed");
        } catch (Exception e) {
            assertEquals("License check fail", e.getMessage());
        }
        // The session entry is still present after the failure.
        assertNotNull(attributes.get("MoaSignReqID1"));
    }

    @Test
    public void parseTakesNonceAndAddressFromTheSessionAndRemovesTheEntry() throws Exception {
        MoaSign moaSign = new MoaSign(retdata(userKey), session());
        // Construction consumed the session entry.
        assertTrue(attributes.isEmpty());
        assertEquals("kim", moaSign.getParameter("userID"));
        assertTrue(moaSign.checkIP("127.0.0.1"));
        assertFalse(moaSign.checkIP("127.0.0.2"));

        MoaSign bean = new MoaSign();
        // With setRetdata and then setSession, the bean consumes the entry just as the constructor
        // does.
        bean.setRetdata(retdata(userKey));
        bean.setSession(session());
        assertTrue(attributes.isEmpty());
        assertEquals("kim", bean.getParameter("userID"));
    }

    @Test
    public void verifyChecksTheSignatureOverTheNonce() throws Exception {
        assertTrue(new MoaSign(retdata(userKey), session()).verify());
        // A signature made with caKey does not match the public key in user's certificate, so
        // verify fails.
        assertFalse(new MoaSign(retdata(caKey), session()).verify());
        // a government certificate: the hash of its algorithm name picks the KCDSA form, which
        // has no provider here
        X509Certificate government = TestCerts.user(TestCerts.ca("GPKI", caKey), caKey.getPrivate(),
            userKey.getPublic(), "1.2.410.100001.2.1.1", null, null, 30);
        try {
            // When the algorithm has no provider, verify throws instead of returning false.
            new MoaSign(retdata(userKey, government), session()).verify();
            fail("KCDSA verified");
        } catch (NoSuchAlgorithmException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SHA256withKCDSA"));
        }
    }

    @Test
    public void getParameterDecryptsEncryptedFieldsAndDevinfo() throws Exception {
        MoaSign moaSign = new MoaSign(retdata(userKey), session());
        // Encrypted_ fields come back decrypted and devinfo comes back as name=value pairs; an
        // encrypted field that is absent gives null.
        assertEquals("홍길동", moaSign.getParameter("Encrypted_name"));
        assertEquals("os=Linux&model=X1", moaSign.getParameter("devinfo"));
        assertNull(moaSign.getParameter("Encrypted_none"));
    }

    @Test
    public void verifyCertValidatesThePathOrTheDates() throws Exception {
        MoaSign moaSign = new MoaSign(retdata(userKey), session());
        // Mode 1 validates the path to the CA named in the cpv file: user passes, while
        // otherCAUser and expired fail.
        conf("1");
        assertTrue(moaSign.vefiryCert());
        assertFalse(moaSign.verifyCert(otherCAUser));
        assertFalse(moaSign.verifyCert(expired));
        // Mode 0 checks only the validity dates, so otherCAUser now passes while expired still
        // fails.
        conf("0");
        assertTrue(moaSign.verifyCert(otherCAUser));
        assertFalse(moaSign.verifyCert(expired));
    }

    @Test
    public void checkVIDMatchesOnlyTheRightSSN() throws Exception {
        MoaSign moaSign = new MoaSign(retdata(userKey), session());
        // Only the SSN used to build the VID matches; changing its last digit fails.
        assertTrue(moaSign.checkVID(SSN));
        assertFalse(moaSign.checkVID("8001011234568"));
    }

    @Test
    public void checkOIDAndCertOIDs() throws Exception {
        MoaSign moaSign = new MoaSign(retdata(userKey), session());
        assertTrue(moaSign.checkOID(oidsPath));
        assertFalse(moaSign.checkOID(oidsPath, otherCAUser));
        // CertOIDUtil accepts the expired certificate, because its policy is listed.
        assertTrue(new CertOIDUtil(oidsPath).checkOID(expired));
        assertEquals(OID, moaSign.getCertOID());
        assertArrayEquals(new String[] { OID }, moaSign.getCertOIDs());
        // getCertOID also reads a certificate given as a Base64 DER string.
        assertEquals("1.2.3.4", moaSign.getCertOID(Base64.getEncoder().encodeToString(otherCAUser.getEncoded())));
    }
}
