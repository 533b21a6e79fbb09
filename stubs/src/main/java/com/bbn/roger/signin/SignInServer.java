package com.bbn.roger.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in server (a Keycloak server), which is not rebuilt here. It answers the
 * token request that the Keycloak client library makes for the client-credentials grant:
 * {@code POST /realms/<realm>/protocol/openid-connect/token} with a form holding
 * {@code grant_type=client_credentials} and the client id and secret (in the form or as HTTP
 * Basic credentials). For the configured realm, client id and secret it answers with a new
 * opaque bearer token ({@code access_token}, {@code expires_in} ...); anything else gets an
 * OAuth error. It listens on 127.0.0.1 only.
 *
 * <pre>java -cp stubs/target/stubs-1.0.0.jar com.bbn.roger.signin.SignInServer &lt;port&gt; &lt;realm&gt; &lt;clientId&gt; &lt;clientSecret&gt;</pre>
 */
public class SignInServer implements AutoCloseable {

    /** Seconds a token is valid for, as told to the client. */
    public static final int EXPIRES_IN = 300;

    private final HttpServer server;
    private final String realm;
    private final String clientId;
    private final String clientSecret;
    private final List<String> issuedTokens = new ArrayList<>();

    public SignInServer(int port, String realm, String clientId, String clientSecret) throws IOException {
        this.realm = realm;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/realms/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the tokens issued so far, oldest first */
    public synchronized List<String> getIssuedTokens() {
        return new ArrayList<>(issuedTokens);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().equals("/realms/" + realm + "/protocol/openid-connect/token")) {
                reply(exchange, 404, "{\"error\":\"not_found\"}");
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                        StandardCharsets.UTF_8).split(":", 2);
                form.put("client_id", URLDecoder.decode(credentials[0], StandardCharsets.UTF_8));
                form.put("client_secret", credentials.length > 1 ? URLDecoder.decode(credentials[1], StandardCharsets.UTF_8) : "");
            }
            if (!"client_credentials".equals(form.get("grant_type"))) {
                reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                reply(exchange, 401, "{\"error\":\"unauthorized_client\",\"error_description\":\"Invalid client credentials\"}");
            } else {
                String token = UUID.randomUUID().toString();
                synchronized (this) {
                    issuedTokens.add(token);
                }
                reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":" + EXPIRES_IN
                        + ",\"refresh_expires_in\":0,\"token_type\":\"Bearer\",\"not-before-policy\":0,\"scope\":\"profile\"}");
            }
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: SignInServer <port> <realm> <clientId> <clientSecret>");
            System.exit(2);
        }
        SignInServer signIn = new SignInServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Sign-in stand-in on http://127.0.0.1:" + signIn.getPort() + "/realms/" + args[1]);
    }
}
