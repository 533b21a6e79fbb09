/*
 * Generates three EC key pairs with the JDK's keytool in a per-test folder. It builds a server
 * trust store holding both client certificates, and a whitelist file holding only the allowed
 * client's subject DN. It then starts a gateway from ui-ssl.json with its ports and store folder
 * filled in. Each request uses a fresh TLS context, presenting one client's key and trusting the
 * server's key store. The allowed client must get 200 and the unknown client 403.
 */
package com.bbn.roger.services.ui;

import static org.junit.Assert.assertEquals;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.services.GatewayRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The UI service over HTTPS with client certificates: both client certificates are trusted, but
 * only the one whose subject DN is in certWhiteListFile gets through UIServiceAuthFilter.
 */
public class UIServiceClientCertificateTest {

  /**
   * One password for every key store and key entry made here.
   */
  private static final String PASSWORD = "changeit";

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  private GatewayImpl gateway;

  @After
  public void stopGateway() {
    if (gateway != null) {
      gateway.shutdown();
    }
  }

  @Test
  public void whiteListRefusesUnknownCertificate() throws Exception {
    File dir = tmp.getRoot();
    // keytool makes the three keys at once. server.p12 also serves the client as trust store; the
    // server's trust store holds both client certificates.
    List<Process> keytools = Arrays.asList(
        keytool("server", "CN=localhost", "-ext", "SAN=ip:127.0.0.1"),
        keytool("allowed", "CN=allowed,O=roger"),
        keytool("unknown", "CN=unknown,O=roger"));
    // Each process's merged output is read to its end before waitFor, so a full pipe cannot stall
    // keytool. That output becomes the failure message on a nonzero exit code.
    for (Process process : keytools) {
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(output, 0, process.waitFor());
    }
    KeyStore trust = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty store.
    trust.load(null, null);
    trust.setCertificateEntry("allowed", load("allowed.p12").getCertificate("allowed"));
    trust.setCertificateEntry("unknown", load("unknown.p12").getCertificate("unknown"));
    try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
      trust.store(out, PASSWORD.toCharArray());
    }

    X509Certificate allowed = (X509Certificate) load("allowed.p12").getCertificate("allowed");
    // The allowed certificate's subject DN, as getSubjectDN renders it, on one line.
    Files.write(new File(dir, "whitelist.txt").toPath(),
        (allowed.getSubjectDN().toString() + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));

    // Two separate free ports: one for plain HTTP, one for HTTPS.
    int port = GatewayRunner.freePort();
    int sslPort = GatewayRunner.freePort();
    String config = new String(Files.readAllBytes(Paths.get("src/test/resources/ui/ui-ssl.json")),
        StandardCharsets.UTF_8).replace("SSL_PORT", Integer.toString(sslPort))
        .replace("UI_PORT", Integer.toString(port)).replace("STORE_DIR", dir.getPath());
    File configFile = new File(dir, "ui-ssl.json");
    Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));

    gateway = new GatewayImpl();
    gateway.loadConfigurationFile(configFile.getPath());
    gateway.configureAndInitializeComponents();
    gateway.start();

    String url = "https://127.0.0.1:" + sslPort + "/CommonStoreViewer/query";
    // Both certificates are trusted, so the TLS handshake succeeds for both. A 403 rather than a
    // handshake error shows that the whitelist refuses the unknown client after TLS.
    assertEquals(200, status(url, "allowed"));
    assertEquals(403, status(url, "unknown"));
  }

  /**
   * A new SSLContext per call, so only the named client's key is offered.
   */
  private int status(String url, String clientAlias) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(load(clientAlias + ".p12"), PASSWORD.toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(load("server.p12"));
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setSSLSocketFactory(context.getSocketFactory());
    // getResponseCode makes the connection and performs the handshake.
    return connection.getResponseCode();
  }

  private KeyStore load(String name) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(tmp.getRoot(), name))) {
      store.load(in, PASSWORD.toCharArray());
    }
    return store;
  }

  /**
   * Runs the keytool of the current JDK in the temporary folder, so alias.p12 is written there
   * with a two-day validity. The extra arguments are appended, such as the server's SAN extension.
   */
  private Process keytool(String alias, String dname, String... extra) throws IOException {
    List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", alias, "-dname", dname, "-keystore", alias + ".p12", "-storetype", "PKCS12",
        "-storepass", PASSWORD, "-keypass", PASSWORD, "-keyalg", "EC", "-validity", "2"));
    command.addAll(Arrays.asList(extra));
    return new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
  }
}
