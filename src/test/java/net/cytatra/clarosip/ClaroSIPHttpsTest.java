/*
 * Runs ClaroSIPHttps against a local HTTPS server in every test. startServer builds a TLS context
 * from a keystore resource, makes it the default for HttpsURLConnection and points CLARO_URL at
 * the server. The handler records each request and answers with whatever status and reply the test
 * has set. The fields request, status and reply are shared between the test thread and the
 * server's handler.
 */
package net.cytatra.clarosip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The provisioning call, against an HTTPS server on 127.0.0.1 with the test's own certificate. */
public class ClaroSIPHttpsTest {

    private HttpsServer server;
    private String request;
    private int status;
    private String reply;

    @Before
    public void startServer() throws Exception {
        char[] password = "cambiame".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/localhost.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client accepts the server's own
        // certificate without a certificate authority.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // This default is process-wide: every HttpsURLConnection opened afterwards in the JVM uses
        // this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port, which getAddress reads back below.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL is a static field, so it stays pointed at this server until the next test
        // replaces it.
        ClaroSIPHttps.CLARO_URL = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsTheCredentialsAndParsesTheReply() throws IOException {
        status = 200;
        reply = "SipUser=+5712345678\nSipDomain=ims.exampletel.example\n";
        ResponseClaroSIP response = ClaroSIPHttps.getResponseClaroSIP("+5712345678", "c&ve");
        // The form encoding turns the plus into %2B and the ampersand into %26, and the empty
        // fields are still sent.
        assertEquals("POST application/x-www-form-urlencoded &DisplayName=&Username=%2B5712345678"
                + "&AuthorizationUser=&Password=c%26ve", request);
        assertEquals(200, response.getResponseCode());
        assertEquals("+5712345678", response.getValueByProperty("SipUser"));
        assertEquals("ims.exampletel.example", response.getValueByProperty("SipDomain"));
    }

    @Test
    public void errorStatusThrows() {
        status = 403;
        reply = "Error=credenciales";
        // A 403 status must surface as an IOException rather than as a parsed response.
        assertThrows(IOException.class, () -> ClaroSIPHttps.getResponseClaroSIP("+5712345678", "mala"));
    }

    @Test
    public void replyParsingRules() {
        ResponseClaroSIP response = new ResponseClaroSIP("a=1\n\n  b=2  \na=3\nc=\nd=e=f\n", 200, "OK");
        // The expected keys come in first-seen order, with the blank line skipped and the spaces
        // trimmed; the repeated a keeps its last value, 3, and both c= and d=e=f give an empty
        // value.
        assertEquals(Arrays.asList("a", "b", "c", "d"), Arrays.asList(response.getRespMap().keySet().toArray()));
        assertEquals(Arrays.asList("3", "2", "", ""), Arrays.asList(response.getRespMap().values().toArray()));
    }
}
