package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TLS with mutual authentication on both sides of the gateway: TcpNettyServerPlugin takes lines
 * from clients that present a trusted certificate, TcpNettyClientPlugin presents its own when it
 * connects to the destination. The key stores are made here with keytool.
 */
public class TlsGatewayTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static final String PASS = "changeit";
    private static File keyStore;
    private static File trustStore;

    @BeforeClass
    public static void makeKeyStores() throws Exception {
        keyStore = TMP.newFile("gateway.p12");
        trustStore = TMP.newFile("trust.p12");
        File cert = TMP.newFile("gateway.crt");
        keyStore.delete();
        trustStore.delete();
        keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=gateway", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", "gateway", "-keystore", keyStore.getPath(),
                "-storepass", PASS, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASS);
    }

    @Test
    public void linesCrossTheGatewayOverMutualTlsAndUncertifiedClientsAreRefused() throws Exception {
        int in = freePort();
        int out = freePort();
        SSLServerSocket listener = (SSLServerSocket) context(true).getServerSocketFactory()
                .createServerSocket(out, 50, InetAddress.getLoopbackAddress());
        listener.setNeedClientAuth(true);
        try (TcpSink sink = new TcpSink(listener);
             GatewayRunner gw = new GatewayRunner("tls.json", Map.of("IN", "" + in, "OUT", "" + out,
                     "KEYSTORE", keyStore.getPath(), "TRUSTSTORE", trustStore.getPath(), "PASS", PASS))) {
            try (SSLSocket client = (SSLSocket) context(true).getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), in)) {
                client.getOutputStream().write(bytes("secret line\n"));
                client.getOutputStream().flush();
                assertEquals("secret line\n", sink.awaitText("secret line\n"));
            }

            // a client without a certificate gets no line through
            try (SSLSocket client = (SSLSocket) context(false).getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), in)) {
                client.setSoTimeout(5000);
                client.getOutputStream().write(bytes("anonymous line\n"));
                client.getOutputStream().flush();
                client.getInputStream().read();
            } catch (IOException e) {
                // the handshake or the read fails: refused
            }
            Thread.sleep(500);
            assertFalse(sink.text().contains("anonymous"));
        }
    }

    /** TLS context trusting the gateway certificate; with the key store if withKey. */
    private static SSLContext context(boolean withKey) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }
}
