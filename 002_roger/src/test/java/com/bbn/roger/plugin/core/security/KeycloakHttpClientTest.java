/*
 * Two tests start a loopback destination listener, a sign-in server and a gateway built from a
 * JSON config whose placeholders get the ports, then push one message in, either an HTTP POST or a
 * TCP line. Each test checks that the destination received "Bearer " followed by the last token
 * the sign-in server issued. The listener records headers in a blocking queue that the test polls
 * with a timeout.
 */
package com.bbn.roger.plugin.core.security;

import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.signin.SignInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * HTTP server in (answering each request at once), fixed route, KeycloakHttpClientPlugin out: the
 * client gets a token from the sign-in stand-in (client-credentials grant) and the loopback HTTP
 * listener at the destination sees it in the Authorization header.
 */
public class KeycloakHttpClientTest {

    /** A loopback HTTP listener that records each request's Authorization header. */
    private static HttpServer destination(BlockingQueue<String> authorizations) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; backlog 0
        // means the system default.
        HttpServer destination = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        destination.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // LinkedBlockingQueue rejects null elements, so a missing header is recorded as
            // "(none)" and shows up in the failed assertion.
            authorizations.add(authorization == null ? "(none)" : authorization);
            // no reply: with the HTTP-in IFP a reply would come back in and be routed here again
        });
        destination.start();
        return destination;
    }

    @Test
    public void theForwardedRequestCarriesTheSignInServersToken() throws Exception {
        int in = freePort();
        BlockingQueue<String> authorizations = new LinkedBlockingQueue<>();
        // HttpServer is not AutoCloseable, so it stays outside the try-with-resources and is
        // stopped with no delay in the finally block.
        HttpServer destination = destination(authorizations);
        try (SignInServer signIn = new SignInServer(0, "roger", "gateway", "gateway-secret");
             GatewayRunner gw = new GatewayRunner("security-keycloak.json", Map.of("IN", "" + in,
                     "OUT", "" + destination.getAddress().getPort(), "SIGNIN", "" + signIn.getPort()))) {
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + in + "/").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            // Without a read timeout, a gateway that never answers would hang the test instead of
            // failing it.
            post.setReadTimeout((int) GatewayRunner.WAIT_MILLIS);
            try (OutputStream body = post.getOutputStream()) {
                body.write("hello".getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the body and blocks for the gateway's reply, so the message is
            // on its way before the queue is polled.
            assertEquals(200, post.getResponseCode());
            // poll returns null after WAIT_MILLIS if nothing reached the destination, which fails
            // the assertion below.
            String authorization = authorizations.poll(GatewayRunner.WAIT_MILLIS, TimeUnit.MILLISECONDS);
            List<String> tokens = signIn.getIssuedTokens();
            // Compares with the most recent token; if none was issued, get(-1) throws instead.
            assertEquals("Bearer " + tokens.get(tokens.size() - 1), authorization);
        } finally {
            destination.stop(0);
        }
    }

    @Test
    public void aLineFromTcpIsForwardedWithTheSignInServersToken() throws Exception {
        int in = freePort();
        BlockingQueue<String> authorizations = new LinkedBlockingQueue<>();
        HttpServer destination = destination(authorizations);
        try (SignInServer signIn = new SignInServer(0, "roger", "gateway", "gateway-secret");
             GatewayRunner gw = new GatewayRunner("security-keycloak-tcp.json", Map.of("IN", "" + in,
                     "OUT", "" + destination.getAddress().getPort(), "SIGNIN", "" + signIn.getPort()))) {
            // a TCP line carries no HTTP header list
            GatewayRunner.sendTcp(in, GatewayRunner.bytes("hello\n"));
            String authorization = authorizations.poll(GatewayRunner.WAIT_MILLIS, TimeUnit.MILLISECONDS);
            List<String> tokens = signIn.getIssuedTokens();
            assertEquals("Bearer " + tokens.get(tokens.size() - 1), authorization);
        } finally {
            destination.stop(0);
        }
    }
}
