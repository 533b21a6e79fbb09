/*
 * Each test starts a loopback back end with backend(), which records the last request as one
 * string and answers 201 "answer". It then starts a gateway from a JSON configuration and POSTs to
 * it with post(). The back end's status and body must come back through the gateway, and its
 * recorded string shows what the gateway forwarded. The HTTPS tests make key stores with KeyStores
 * in a temporary folder. Each back end is stopped in a finally block, so it is stopped even if the
 * gateway fails to start.
 */
package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.KeyStores;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An HTTP request to HttpNettyServerPlugin becomes a message, is routed to a back end and sent
 * there by HttpNettyClientPlugin; the back end's response comes back into the gateway as a
 * message addressed to the requester and HttpNettyServerPlugin sends it back as the response.
 * The same over HTTPS on both sides; a multipart form keeps its parts; a server in proxy mode
 * takes no request in.
 */
public class HttpGatewayTest {

    /**
     * The folder is created once for the class and deleted after all tests run.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * The same boundary goes in the Content-Type header and in the form body; the two must match
     * for the parts to be found.
     */
    private static final String BOUNDARY = "gatewayBoundary";

    @Test
    public void requestsAreForwardedWithTheirPartsAndTheResponseComesBackButNotInProxyMode() throws Exception {
        // The three ports are the normal server, the proxy-mode server and the back end.
        int in = freePort();
        int proxy = freePort();
        int backendPort = freePort();
        // The back end's handler thread sets this and the test thread reads it; AtomicReference
        // makes the write visible across threads.
        AtomicReference<String> backendSaw = new AtomicReference<>();
        HttpServer backend = backend(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                backendPort), 0), backendSaw);
        try (GatewayRunner gw = new GatewayRunner("http.json",
                Map.of("IN", "" + in, "PROXY", "" + proxy, "BACKEND", "" + backendPort))) {
            // post() has already written the body; getResponseCode sends the request and blocks
            // until the response arrives through the gateway.
            HttpURLConnection c = post(new URL("http://127.0.0.1:" + in + "/front"), "text/plain", "question");
            // 201 is the status the back end chose, so it shows the back end's own status passed
            // back through the gateway.
            assertEquals(201, c.getResponseCode());
            assertEquals("answer", read(c.getInputStream()));
            // the request keeps its path and body on its way to the back end
            assertEquals("POST /front text/plain question", backendSaw.get());

            // The form has two parts, a plain field and a file upload, and ends with the closing
            // boundary followed by "--".
            String form = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue1\r\n"
                    + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nfile content\r\n--" + BOUNDARY + "--\r\n";
            c = post(new URL("http://127.0.0.1:" + in + "/form"), "multipart/form-data; boundary=" + BOUNDARY, form);
            assertEquals(201, c.getResponseCode());
            // The checks use prefix and substring matching, so a forwarded request with a
            // different boundary or byte layout still passes as long as the parts survive.
            String saw = backendSaw.get();
            assertTrue(saw, saw.startsWith("POST /form multipart/form-data"));
            assertTrue(saw, saw.contains("name=\"field\"") && saw.contains("value1"));
            assertTrue(saw, saw.contains("filename=\"a.txt\"") && saw.contains("file content"));

            // proxy mode is not implemented: the request goes nowhere and gets no answer
            backendSaw.set(null);
            // A 1000 ms read timeout keeps the wait for the missing response short.
            c = post(new URL("http://127.0.0.1:" + proxy + "/front"), "text/plain", "via proxy", 1000);
            try {
                // Only a read timeout counts as success; any other IOException propagates and
                // fails the test.
                c.getResponseCode();
                fail("a response came from the proxy-mode server");
            } catch (SocketTimeoutException e) {
                // no response
            }
            // Resetting to null beforehand shows that the proxy request never reached the back
            // end.
            assertNull(backendSaw.get());
        } finally {
            // stop(0) closes the back end at once, without waiting for open exchanges.
            backend.stop(0);
        }
    }

    @Test
    public void requestAndResponseCrossTheGatewayOverHttps() throws Exception {
        // context(true) is the context that presents a certificate, the same one the TLS test uses
        // for a trusted client.
        KeyStores stores = new KeyStores(TMP.getRoot());
        SSLContext tls = stores.context(true);
        int in = freePort();
        int backendPort = freePort();
        AtomicReference<String> backendSaw = new AtomicReference<>();
        // The back end itself speaks HTTPS here, so the gateway's client plug-in has to trust it
        // through TRUSTSTORE.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), backendPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // backend() works for HttpsServer because HttpsServer extends HttpServer.
        HttpServer backend = backend(server, backendSaw);
        try (GatewayRunner gw = new GatewayRunner("https.json", Map.of("IN", "" + in, "BACKEND", "" + backendPort,
                "KEYSTORE", stores.keyStore.getPath(), "TRUSTSTORE", stores.trustStore.getPath(),
                "PASS", KeyStores.PASS))) {
            // The body is null so that the socket factory can be set first; getOutputStream opens
            // the connection, and the factory must already be in place by then.
            HttpsURLConnection c = (HttpsURLConnection) post(new URL("https://127.0.0.1:" + in + "/secure"),
                    "text/plain", null);
            // context(false) is the context the TLS test uses for a client without a certificate;
            // it still trusts the gateway's certificate.
            c.setSSLSocketFactory(stores.context(false).getSocketFactory());
            c.getOutputStream().write("secret question".getBytes(StandardCharsets.UTF_8));
            assertEquals(201, c.getResponseCode());
            assertEquals("answer", read(c.getInputStream()));
            assertEquals("POST /secure text/plain secret question", backendSaw.get());
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void theResponseReachesAClientOfAServerThatRequiresClientCertificates() throws Exception {
        // newFolder gives this test key stores in a directory separate from the other HTTPS
        // test's.
        KeyStores stores = new KeyStores(TMP.newFolder());
        int in = freePort();
        int backendPort = freePort();
        AtomicReference<String> backendSaw = new AtomicReference<>();
        // The back end is plain HTTP; only the gateway's listening side requires client
        // certificates.
        HttpServer backend = backend(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                backendPort), 0), backendSaw);
        try (GatewayRunner gw = new GatewayRunner("https-mutual.json", Map.of("IN", "" + in,
                "BACKEND", "" + backendPort, "KEYSTORE", stores.keyStore.getPath(),
                "TRUSTSTORE", stores.trustStore.getPath(), "PASS", KeyStores.PASS))) {
            HttpsURLConnection c = (HttpsURLConnection) post(new URL("https://127.0.0.1:" + in + "/secure"),
                    "text/plain", null);
            // context(true) presents the client certificate that https-mutual.json's server
            // demands.
            c.setSSLSocketFactory(stores.context(true).getSocketFactory());
            c.getOutputStream().write("certified question".getBytes(StandardCharsets.UTF_8));
            assertEquals(201, c.getResponseCode());
            assertEquals("answer", read(c.getInputStream()));
            assertEquals("POST /secure text/plain certified question", backendSaw.get());
        } finally {
            backend.stop(0);
        }
    }

    /** The back end records "method path content-type body" and answers 201 "answer". */
    private static HttpServer backend(HttpServer server, AtomicReference<String> saw) {
        // The "/" context matches every request path.
        server.createContext("/", exchange -> {
            // A request with no Content-Type header is recorded with "null" in that position.
            saw.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "answer".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The headers and fixed length must be sent before anything is written to the response
            // body.
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        // The server is started before it is returned, so it is listening before the gateway can
        // forward anything.
        server.start();
        return server;
    }

    /** A POST connection; the body is written unless null. */
    private static HttpURLConnection post(URL url, String contentType, String body) throws Exception {
        // The default read timeout is 10 s.
        return post(url, contentType, body, 10000);
    }

    private static HttpURLConnection post(URL url, String contentType, String body, int readTimeout)
            throws Exception {
        // The properties below must be set before getOutputStream connects; setRequestProperty
        // throws IllegalStateException once the connection is open.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(5000);
        c.setReadTimeout(readTimeout);
        c.setRequestProperty("Content-Type", contentType);
        // When the body is null, the caller sets up the connection further and writes the body
        // itself.
        if (body != null) {
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo reads until the end of the stream.
        in.transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
