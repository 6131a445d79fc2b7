/*
 * Runs the gateway and MoaSignExample in one Jetty context so that they share a session. It walks
 * the gateway flow from registFunc to getResult as a page would, posts the result to the example
 * and checks its three output lines. The user certificate has no VID, and its CA is the only file
 * in the default policy's CA directory.
 */
package com.lordara.moasign.sdk;

import static com.lordara.moasign.TestGateway.fields;
import static com.lordara.moasign.TestGateway.enc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.moasign.TestCerts;
import com.lordara.moasign.TestGateway;
import com.lordara.moasign.sdk.example.MoaSignExample;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The gateway and the SDK example in one web application: the page's whole round trip. */
public class MoaSignExampleTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exampleChecksTheResultOfTheGatewayFlow() throws Exception {
        KeyPair caKey = TestCerts.keyPair();
        KeyPair userKey = TestCerts.keyPair();
        X509Certificate ca = TestCerts.ca("CA", caKey);
        X509Certificate user = TestCerts.user(ca, caKey.getPrivate(), userKey.getPublic(), "1.2.410.200004.5.2.1.2", null, null, 30);
        File caDir = tmp.newFolder("ca");
        Files.write(new File(caDir, "ca.der").toPath(), ca.getEncoded());
        TestGateway server = new TestGateway(TestGateway.writeConfig(tmp.getRoot(), caDir),
                                             new ServletHolder("MoaSignExample", MoaSignExample.class));
        try {
            TestGateway.Client page = server.client();
            assertTrue(page.gateway("Action=registFunc&funcName=sign").endsWith("&reqID=1"));
            // getFunc with the policy makes the gateway store a nonce, and the signed value must
            // cover that same nonce.
            String policy = fields(page.gateway("Action=getFunc&reqID=1&PolicyName=default")).get("PolicyList");
            byte[] nonce = Base64.getDecoder().decode(fields(policy).get("Nonce"));
            page.gateway("Action=setResult&reqID=1&returnValue="
                         + enc(TestSigner.returnValue(nonce, userKey.getPrivate(), user, "r")));
            // retdata is the stored returnValue with the reqID appended.
            String retdata = page.gateway("Action=getResult&reqID=1");

            String out = page.request("/MoaSignExample", "field=Encrypted_name&retdata=" + enc(retdata));
            // The gateway calls and this POST all come from localhost, so checkIP matches the
            // address recorded for the request.
            assertEquals("verify=true\ncheckIP=true\nEncrypted_name=홍길동\n", out);
            // Building the MoaSign consumed the session entry for reqID 1, so the gateway no
            // longer finds it.
            assertTrue(page.gateway("Action=getResult&reqID=1").startsWith("errCode=205&"));
        } finally {
            server.stop();
        }
    }
}
