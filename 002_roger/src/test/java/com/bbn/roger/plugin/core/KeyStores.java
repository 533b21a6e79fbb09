/*
 * Makes test TLS material by running the JDK's keytool three times in order. It generates a
 * self-signed key pair into a PKCS12 key store, exports the certificate to a file, then imports
 * that file into a separate trust store. context needs both store files, so construction must
 * finish first.
 */
package com.bbn.roger.plugin.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A key store with one key pair (CN=gateway, for 127.0.0.1) and a trust store holding its
 * certificate, made with keytool in a folder given at test time; every TLS party of a test uses
 * them.
 */
public class KeyStores {

    /**
     * One password protects both stores and the key; load and context depend on it matching what
     * keytool was given.
     */
    public static final String PASS = "changeit";

    public final File keyStore;
    public final File trustStore;

    public KeyStores(File dir) throws Exception {
        keyStore = new File(dir, "gateway.p12");
        trustStore = new File(dir, "trust.p12");
        File cert = new File(dir, "gateway.crt");
        // The IP subject alternative name lets hostname checks pass for connections to 127.0.0.1.
        keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=gateway", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", "gateway", "-keystore", keyStore.getPath(),
                "-storepass", PASS, "-file", cert.getPath());
        // -noprompt keeps keytool from waiting on stdin for a trust confirmation. Nothing is ever
        // written to the process, so it would hang.
        keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASS);
    }

    /** A TLS context trusting the certificate; it presents the key pair if withKey. */
    public SSLContext context(boolean withKey) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore));
        SSLContext ctx = SSLContext.getInstance("TLS");
        // With null key managers the context presents no certificate. The null SecureRandom
        // selects the default source.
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
        // keytool is taken from the running JVM's java.home, not from PATH.
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read fully before waitFor so a full pipe cannot block the process. With stderr
        // merged in, that output becomes the assertion message when the exit code is nonzero.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }
}
