package com.lordara.moasign;

import com.lordara.moasign.server.MOASignServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** The gateway servlet in an embedded Jetty on a free localhost port, and a cookie-keeping client. */
public class TestGateway {

    /**
     * Public so tests can call methods such as removeSession on the very instance Jetty runs.
     */
    public final MOASignServer gateway = new MOASignServer();
    /**
     * Port 0 lets the system pick a free port. client() reads the real port after start.
     */
    private final Server server = new Server(new InetSocketAddress("localhost", 0));
    /**
     * Session support is on. The gateway answers with a JSESSIONID cookie.
     */
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    /** Starts the gateway at /MoaSignServer with configPath; each extra holder is mapped at /name. */
    public TestGateway(String configPath, ServletHolder... extra) throws Exception {
        ServletHolder holder = new ServletHolder(gateway);
        holder.setInitParameter("MOASignServerConfig", configPath);
        holder.setInitParameter("MOASignServerCharSet", "UTF-8");
        // A non-negative init order makes the gateway's init() run during server.start() instead
        // of at the first request.
        holder.setInitOrder(1);
        context.addServlet(holder, "/MoaSignServer");
        for (ServletHolder h : extra) {
            // Each holder is mapped by its name, so every extra holder needs one, e.g. "remove".
            context.addServlet(h, "/" + h.getName());
        }
        server.setHandler(context);
        server.start();
    }

    public Client client() {
        return new Client("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Writes a CertOIDs file and a gateway config (no encoding keys, so the defaults apply; a
     * domain list and VerifyOption that the refused licence check never reaches) with
     * the policy "default" (enabled, CACerts = caDir, a {$request.parameters.userID} field) and
     * the disabled policy "off"; returns the config path.
     */
    public static String writeConfig(File dir, File caDir) throws IOException {
        File oids = new File(dir, "CertOIDs.properties");
        Files.write(oids.toPath(), "1.2.410.200004.5.2.1.2=범용 개인\n".getBytes(StandardCharsets.UTF_8));
        // license.key is never written, so the licence check refuses.
        String conf = "LicenseKeyPath=" + new File(dir, "license.key").getPath() + "\n"
            + "AllowDomainList=allowed.example\nVerifyOption=true\n"
            + "CertPolicy.1.Name=default\nCertPolicy.1.Enabled=1\n"
            + "CertPolicy.1.CACerts=" + caDir.getPath() + "\n"
            + "CertPolicy.1.CertOIDs=" + oids.getPath() + "\n"
            + "CertPolicy.1.UserID={$request.parameters.userID}\n"
            + "CertPolicy.2.Name=off\nCertPolicy.2.Enabled=0\nCertPolicy.2.UserID=x\n"
            + "inilog4j.rootLogger=WARN, stdout\n"
            + "inilog4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
            + "inilog4j.appender.stdout.layout=org.apache.log4j.SimpleLayout\n";
        File file = new File(dir, "MoaSignServer.properties");
        Files.write(file.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** the name=value pairs of a reply, values URL-decoded */
    public static Map<String, String> fields(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** URL-encodes in UTF-8 */
    public static String enc(String text) {
        // Spaces become '+', which URLDecoder turns back into spaces.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * One client keeps one cookie and so one session. A new client starts a new session.
     */
    public static class Client {
        private final String base;
        private String cookie;
        public String contentType;
        public final Map<String, String> headers = new HashMap<>();

        Client(String base) {
            this.base = base;
        }

        /** GET of the gateway with the query string */
        public String gateway(String query) throws IOException {
            return request("/MoaSignServer?" + query, null);
        }

        /** GET, or a form POST when body is not null; keeps the session cookie */
        public String request(String path, String body) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            // Sent after the kept cookie, so a "Cookie" entry here replaces it.
            headers.forEach(c::setRequestProperty);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the header sends the request. Only "name=value" before the first ';' is
            // kept, so the header must have at least one attribute.
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) {
                cookie = set.substring(0, set.indexOf(';'));
            }
            contentType = c.getContentType();
            // From status 400 on, the error stream is read, so the body comes back instead of an
            // IOException.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        public String cookie() {
            return cookie;
        }
    }
}
