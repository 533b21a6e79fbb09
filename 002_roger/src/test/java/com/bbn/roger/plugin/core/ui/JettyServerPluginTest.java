/*
 * Starts a gateway from jetty.json whose network plug-in serves a UI plug-in's servlet and files,
 * with the port and an optional security fragment filled in. One test asks over plain HTTP; the
 * other creates a self-signed keystore with the JDK's keytool, turns on TLS and authentication,
 * and checks that Shiro answers 401 without or with wrong credentials and 200 for user roger. Each
 * HTTPS request trusts the same keystore the server uses.
 */
package com.bbn.roger.plugin.core.ui;

import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.ui.Http.body;
import static com.bbn.roger.plugin.core.ui.Http.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JettyServerPlugin (a network plug-in) serves the servlet and the files of a UI plug-in of the
 * utility service named under "servlets" (jetty.json): over HTTP, and over HTTPS with the Shiro
 * configuration shipped in the plug-in container (HTTP Basic, user roger).
 */
public class JettyServerPluginTest {

    /**
     * Used both as the keystore and key password when keytool creates the store and when https
     * loads it as a trust store.
     */
    private static final String PASSWORD = "changeit";

    /**
     * Holds the generated keystore; JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesTheServletAndFilesOfAUIPlugin() throws Exception {
        int port = freePort();
        // An empty SECURITY adds no keys, so the server runs plain HTTP without authentication.
        try (GatewayRunner gw = new GatewayRunner("jetty.json", Map.of("PORT", "" + port, "SECURITY", ""))) {
            // No connections exist in this gateway, so the table is empty.
            assertEquals("{\"connectionTable\":[]}", get("http://127.0.0.1:" + port + "/Network/connections"));
            String page = get("http://127.0.0.1:" + port + "/Network/files/network.html");
            assertTrue(page, page.contains("fetch('/Network/connections')"));
        }
    }

    @Test
    public void overTlsShiroAsksForTheUserOfItsConfiguration() throws Exception {
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-keyalg", "EC", "-validity", "2").directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so keytool cannot block on a full pipe; it
        // becomes the assertion message if the exit code is not 0.
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, keytool.waitFor());
        File keystore = new File(tmp.getRoot(), "server.p12");
        int port = freePort();
        // Starts with a comma because it is placed after other fields inside the configuration's
        // JSON object.
        String security = ", \"use_tls\": true, \"keystore_path\": \"" + keystore.getPath()
                + "\", \"keystore_password\": \"" + PASSWORD + "\", \"use_auth\": true";
        try (GatewayRunner gw = new GatewayRunner("jetty.json", Map.of("PORT", "" + port, "SECURITY", security))) {
            String url = "https://127.0.0.1:" + port + "/Network/connections";
            // No Authorization header and a wrong password both get 401; only the user of the
            // shipped Shiro configuration gets the table.
            assertEquals(401, https(url, keystore, null).getResponseCode());
            assertEquals(401, https(url, keystore, "roger:wrong").getResponseCode());
            assertEquals("{\"connectionTable\":[]}", body(https(url, keystore, "roger:change-me"), 200));
        }
    }

    /**
     * Builds a connection that trusts only the self-signed certificate in the keystore; null key
     * managers mean no client certificate is sent.
     */
    private static HttpsURLConnection https(String url, File keystore, String credentials) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        if (credentials != null) {
            // HTTP Basic sends "user:password" in Base64, for example "roger:change-me".
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }
}
