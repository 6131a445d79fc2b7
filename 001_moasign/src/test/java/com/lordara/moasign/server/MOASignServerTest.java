/*
 * Runs the gateway servlet once for the whole class in embedded Jetty and drives it over HTTP. The
 * config's CA directory holds two CA certificates. A "remove" servlet in the same context calls
 * the gateway's removeSession, so tests can drop a session from another page. Each test gets a new
 * client and so a new session, which is why request IDs start again at 1. The tests cover the
 * registFunc, getFunc, setStatus, setResult and getResult cycle, policy publication, error codes
 * and session removal.
 */
package com.lordara.moasign.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lordara.moasign.TestGateway.enc;
import static com.lordara.moasign.TestGateway.fields;

import com.lordara.moasign.TestCerts;
import com.lordara.moasign.TestGateway;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The gateway servlet in Jetty, through HTTP, with a config that has no encoding keys. */
public class MOASignServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static so that the anonymous servlet below can reach the gateway once start has assigned it.
     */
    private static TestGateway server;
    private static X509Certificate ca1;
    private static X509Certificate ca2;
    private TestGateway.Client client;

    @BeforeClass
    public static void start() throws Exception {
        File caDir = tmp.newFolder("ca");
        ca1 = TestCerts.ca("CA One", TestCerts.keyPair());
        ca2 = TestCerts.ca("CA Two", TestCerts.keyPair());
        // Both CA certificates are written as DER files into the directory that the "default"
        // policy names as CACerts.
        Files.write(new File(caDir, "ca1.der").toPath(), ca1.getEncoded());
        Files.write(new File(caDir, "ca2.der").toPath(), ca2.getEncoded());
        // a page of the same web application that calls removeSession
        HttpServlet page = new HttpServlet() {
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
                // This page runs in the same web application, so the client's session cookie
                // reaches the session the gateway filled.
                server.gateway.removeSession(request, response);
            }
        };
        server = new TestGateway(TestGateway.writeConfig(tmp.getRoot(), caDir), new ServletHolder("remove", page));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void newClient() {
        // A new client has no cookie, so its first gateway call opens a new session.
        client = server.client();
    }

    @Test
    public void registFuncGetFuncSetStatusSetResultGetResult() throws Exception {
        String regist = client.gateway("Action=registFunc&funcName=sign&paramCount=2&param1=a&param2=b");
        // The reply returns the session as SESSION=JSESSIONID%3D..., the cookie pair URL-encoded,
        // followed by reqID 1, the first ID in the session.
        assertTrue(regist, regist.matches("SESSION=JSESSIONID%3D[^&]+&reqID=1"));
        assertTrue(client.cookie().startsWith("JSESSIONID="));
        // The result goes from NULL (registered) to ING (after setStatus) and then to the stored
        // returnValue.
        assertEquals("NULL", client.gateway("Action=getResult&reqID=1"));
        assertEquals("", client.gateway("Action=setStatus&reqID=1"));
        assertEquals("ING", client.gateway("Action=getResult&reqID=1"));
        // getFunc without a policy replays the registration: funcName, paramCount and each paramN.
        assertEquals("funcName=sign&paramCount=2&param1=a&param2=b", client.gateway("Action=getFunc&reqID=1"));
        assertEquals("", client.gateway("Action=setResult&reqID=1&returnValue=" + enc("ret=1%26sg%3Dxyz")));
        // The returnValue starts with ret=1, so getResult appends &reqID=1 to it, encoded as
        // %26reqID%3D1.
        assertEquals("ret=1%26sg%3Dxyz%26reqID%3D1", client.gateway("Action=getResult&reqID=1"));
        // A second registration in the same session gets the next ID.
        assertTrue(client.gateway("Action=registFunc&funcName=next").endsWith("&reqID=2"));
    }

    @Test
    public void setResultAppendsReqIDOnlyForRetOne() throws Exception {
        client.gateway("Action=registFunc&funcName=sign");
        client.gateway("Action=setResult&reqID=1&returnValue=" + enc("ret=0%26err%3D9"));
        // With ret=0 the value comes back unchanged, with no reqID added.
        assertEquals("ret=0%26err%3D9", client.gateway("Action=getResult&reqID=1"));
    }

    @Test
    public void getFuncPublishesPolicyNonceAndCAList() throws Exception {
        client.gateway("Action=registFunc&funcName=sign");
        Map<String, String> reply = fields(client.gateway(
            "Action=getFunc&reqID=1&PolicyName=default&userID=kim&CACertIDs=" + TestCerts.caID(ca1).toLowerCase()));
        assertEquals("sign", reply.get("funcName"));
        assertEquals("0", reply.get("paramCount"));
        Map<String, String> policy = fields(reply.get("PolicyList"));
        // PolicyList is itself a name=value string inside the reply. When CACertIDs is given, it
        // holds exactly these five keys.
        assertEquals(Set.of("UserID", "CertOIDs", "CACerts", "Nonce", "ServerTime"), policy.keySet());
        // UserID takes the userID request parameter through the policy's
        // {$request.parameters.userID} field.
        assertEquals("kim", policy.get("UserID"));
        assertEquals("1.2.410.200004.5.2.1.2", policy.get("CertOIDs"));
        String ca2Base64 = Base64.getEncoder().encodeToString(ca2.getEncoded());
        // CACerts joins its entries with '|'. ca1, which the client named, comes back as its
        // uppercase ID, while ca2 comes back as its Base64 DER.
        assertEquals(Set.of(TestCerts.caID(ca1), ca2Base64), Set.of(policy.get("CACerts").split("\\|")));
        // The nonce is 32 bytes, sent in Base64.
        assertEquals(32, Base64.getDecoder().decode(policy.get("Nonce")).length);
        // ServerTime is the Base64 of decimal Unix seconds and must be within 60 seconds of the
        // test clock.
        long serverTime = Long.parseLong(new String(Base64.getDecoder().decode(policy.get("ServerTime"))));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - serverTime) < 60);

        policy = fields(fields(client.gateway("Action=getFunc&reqID=1&PolicyName=default")).get("PolicyList"));
        // Without the userID parameter the field resolves to an empty string.
        assertEquals("", policy.get("UserID"));
        // A value that holds & and another placeholder comes back as it was sent. It is encoded
        // inside PolicyList, not split into a second Nonce, and the placeholder is not expanded.
        String inserted = "k&Nonce={$request.headers.Host}";
        policy = fields(fields(client.gateway(
            "Action=getFunc&reqID=1&PolicyName=default&userID=" + enc(inserted))).get("PolicyList"));
        assertEquals(inserted, policy.get("UserID"));
        // Without CACertIDs, each CA is sent as Base64 DER.
        assertEquals(Set.of(Base64.getEncoder().encodeToString(ca1.getEncoded()), ca2Base64),
                     Set.of(policy.get("CACerts").split("\\|")));
    }

    @Test
    public void disabledOrUnknownPolicyIs303() throws Exception {
        client.gateway("Action=registFunc&funcName=sign");
        // Code 303 covers both a disabled policy ("off") and an unknown one ("none"), for getFunc
        // and for moasignEX alike.
        assertTrue(client.gateway("Action=getFunc&reqID=1&PolicyName=off").startsWith("errCode=303&"));
        assertTrue(client.gateway("Action=getFunc&reqID=1&PolicyName=none").startsWith("errCode=303&"));
        assertTrue(client.gateway("Action=moasignEX&PolicyName=off").startsWith("errCode=303&"));
    }

    @Test
    public void moasignEXRegistersWithPolicyWithoutCAList() throws Exception {
        // moasignEX registers a request and returns its reqID together with the policy in one
        // call.
        Map<String, String> reply = fields(client.gateway("Action=moasignEX&PolicyName=default&userID=lee"));
        assertEquals("1", reply.get("reqID"));
        Map<String, String> policy = fields(reply.get("PolicyList"));
        // This PolicyList has no CACerts entry.
        assertEquals(Set.of("UserID", "CertOIDs", "Nonce", "ServerTime"), policy.keySet());
        assertEquals("lee", policy.get("UserID"));
        assertEquals("NULL", client.gateway("Action=getResult&reqID=1"));
    }

    @Test
    public void pingRepliesEmptyInTheDefaultEncoding() throws Exception {
        assertEquals("", client.gateway("Action=ping"));
        // The charset comes from the MOASignServerCharSet init parameter; the comparison ignores
        // spaces and case.
        assertEquals("text/plain;charset=utf-8", client.contentType.replace(" ", "").toLowerCase());
        // An unknown Action gives 102, and the reply shows [null] in the place of the action.
        assertEquals("errCode=102&errMsg=알 수 없는 Action 입니다. [null]", client.gateway("Action=헬로"));
    }

    @Test
    public void settingsBehindTheRefusedLicenceCheckKeepTheirDefaults() throws Exception {
        // The Referer is outside AllowDomainList and the user agent is a mobile one. Because the
        // licence check is refused, these settings keep their defaults and the call still goes
        // through.
        client.headers.put("Referer", "http://other.example/page");
        client.headers.put("User-Agent", "Mobile");
        client.gateway("Action=registFunc&funcName=sign");
        assertEquals("funcName=sign&paramCount=0", client.gateway("Action=getFunc&reqID=1"));
    }

    @Test
    public void removeSessionDropsEveryRequest() throws Exception {
        client.gateway("Action=registFunc&funcName=a");
        client.gateway("Action=registFunc&funcName=b");
        // The page receives the same cookie, so removeSession acts on this client's session.
        client.request("/remove", null);
        assertTrue(client.gateway("Action=getResult&reqID=1").startsWith("errCode=205&"));
        assertTrue(client.gateway("Action=getResult&reqID=2").startsWith("errCode=205&"));
        // After removal, numbering starts again at 1.
        assertTrue(client.gateway("Action=registFunc&funcName=c").endsWith("&reqID=1"));
    }

    @Test
    public void errorCodes() throws Exception {
        // Each pair is an expected code and a query. A missing or non-numeric reqID gives 300, 400
        // or 500 depending on the action. An unknown reqID gives 302 for getFunc, 402 for
        // setResult, 205 for getResult and 600 for setStatus.
        String[][] cases = {
            { "102", "" },
            { "200", "Action=registFunc" },
            { "201", "Action=registFunc&funcName=f&paramCount=x" },
            { "202", "Action=registFunc&funcName=f&paramCount=2&param1=a" },
            { "300", "Action=getFunc" },
            { "300", "Action=getFunc&reqID=x" },
            { "302", "Action=getFunc&reqID=7" },
            { "400", "Action=setResult&reqID=x" },
            { "402", "Action=setResult&reqID=7&returnValue=r" },
            { "500", "Action=getResult" },
            { "205", "Action=getResult&reqID=7" },
            { "500", "Action=setStatus&reqID=x" },
            { "600", "Action=setStatus&reqID=7" },
        };
        for (String[] c : cases) {
            String reply = client.gateway(c[1]);
            assertTrue(c[1] + " -> " + reply, reply.startsWith("errCode=" + c[0] + "&errMsg="));
        }
        // {0} takes the declared count and {1} takes the name of the first missing parameter.
        assertEquals("errCode=202&errMsg=paramCount(2)만큼의 파라미터가 없습니다. [param2]",
                     client.gateway("Action=registFunc&funcName=f&paramCount=2&param1=a"));
        client.gateway("Action=registFunc&funcName=f");
        // setResult on a valid reqID without returnValue gives 401.
        assertTrue(client.gateway("Action=setResult&reqID=1").startsWith("errCode=401&"));
        // An unregistered code takes the fallback text, and the reply still names 777.
        assertFalse(new MOASignError().getMessage("777", null).indexOf("777", 8) < 0);
    }
}
