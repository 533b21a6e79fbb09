package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * An HTTP request to HttpNettyServerPlugin becomes a message, is routed to a back end and sent
 * there by HttpNettyClientPlugin; the back end's response comes back into the gateway as a
 * message addressed to the requester and HttpNettyServerPlugin sends it back as the response.
 */
public class HttpGatewayTest {

    @Test
    public void aRequestIsForwardedAndTheResponseComesBack() throws Exception {
        int in = freePort();
        int backendPort = freePort();
        AtomicReference<String> backendSaw = new AtomicReference<>();
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), backendPort), 0);
        backend.createContext("/", exchange -> {
            backendSaw.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "answer".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        backend.start();
        try (GatewayRunner gw = new GatewayRunner("http.json", Map.of("IN", "" + in, "BACKEND", "" + backendPort))) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + in + "/front").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "text/plain");
            c.getOutputStream().write("question".getBytes(StandardCharsets.UTF_8));
            assertEquals(201, c.getResponseCode());
            assertEquals("answer", read(c.getInputStream()));
            // the request keeps its path and body on its way to the back end
            assertEquals("POST /front question", backendSaw.get());
        } finally {
            backend.stop(0);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
