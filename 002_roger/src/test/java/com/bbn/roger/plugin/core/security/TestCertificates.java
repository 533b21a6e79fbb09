/*
 * Builds PKCS12 stores by running the JDK's keytool in four rounds of concurrent processes, each
 * round using files the one before wrote. Round one makes EC key pairs, round two exports the CA
 * certificates and writes signing requests, round three has the CAs sign them and starts the trust
 * stores, and round four installs each signed chain in its key's own store. clientContext then
 * loads these stores for a TLS client.
 */
package com.bbn.roger.plugin.core.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key stores made with keytool at test time (PKCS12, password "changeit"), in a new temporary
 * folder: two CAs ("trusted" and "other"); server.p12 (CA trusted), alice.p12 (CA trusted) and
 * mallory.p12 (CA other), each holding its key with its two-certificate chain;
 * tls-trust.p12 trusting both CAs; whitelist.p12 trusting only the trusted CA.
 */
public final class TestCertificates {

    /**
     * One password for every store; keytool gets it as -storepass, and clientContext uses it for
     * the key as well.
     */
    public static final String PASSWORD = "changeit";

    private final Path dir;

    public TestCertificates() throws IOException, InterruptedException {
        dir = Files.createTempDirectory("roger-certs");
        // Pairs of alias and distinguished name, which is why the loop steps by two.
        String[] keys = { "ca-a", "CN=Trusted Test CA", "ca-b", "CN=Other Test CA", "server", "CN=127.0.0.1",
                "alice", "CN=alice,OU=trusted", "mallory", "CN=mallory,OU=other" };
        List<List<String>> round = new ArrayList<>();
        for (int i = 0; i < keys.length; i += 2) {
            List<String> command = keytool("-genkeypair", "-alias", keys[i], "-dname", keys[i + 1], "-keyalg", "EC",
                    "-validity", "2", "-keystore", keys[i] + ".p12");
            if (keys[i].startsWith("ca-")) {
                // The basic-constraints CA flag lets these keys sign the other certificates in
                // round three.
                command.addAll(Arrays.asList("-ext", "bc:c"));
            }
            round.add(command);
        }
        run(round);
        round.clear();
        for (String ca : new String[] { "ca-a", "ca-b" }) {
            round.add(keytool("-exportcert", "-rfc", "-alias", ca, "-keystore", ca + ".p12", "-file", ca + ".pem"));
        }
        for (String user : new String[] { "server", "alice", "mallory" }) {
            round.add(keytool("-certreq", "-alias", user, "-keystore", user + ".p12", "-file", user + ".csr"));
        }
        run(round);
        round.clear();
        // Leaf and issuer: server and alice are signed by ca-a, mallory by ca-b.
        String[][] issued = { { "server", "ca-a" }, { "alice", "ca-a" }, { "mallory", "ca-b" } };
        for (String[] pair : issued) {
            round.add(keytool("-gencert", "-rfc", "-alias", pair[1], "-keystore", pair[1] + ".p12",
                    "-infile", pair[0] + ".csr", "-outfile", pair[0] + ".pem"));
        }
        // Each command in a round writes a different store, because commands in one round run at
        // the same time; ca-b goes into tls-trust.p12 only in round four for that reason.
        round.add(keytool("-importcert", "-noprompt", "-alias", "ca-a", "-file", "ca-a.pem", "-keystore", "tls-trust.p12"));
        round.add(keytool("-importcert", "-noprompt", "-alias", "ca-a", "-file", "ca-a.pem", "-keystore", "whitelist.p12"));
        run(round);
        round.clear();
        for (String[] pair : issued) {
            // The chain file is the leaf certificate, written in round three, followed by its
            // issuer's certificate.
            Files.writeString(dir.resolve(pair[0] + "-chain.pem"),
                    Files.readString(dir.resolve(pair[0] + ".pem")) + Files.readString(dir.resolve(pair[1] + ".pem")));
            // Importing under the key's own alias installs the signed two-certificate chain over
            // the self-signed one.
            round.add(keytool("-importcert", "-noprompt", "-alias", pair[0], "-file", pair[0] + "-chain.pem",
                    "-keystore", pair[0] + ".p12"));
        }
        round.add(keytool("-importcert", "-noprompt", "-alias", "ca-b", "-file", "ca-b.pem", "-keystore", "tls-trust.p12"));
        run(round);
    }

    public Path dir() {
        return dir;
    }

    /** A TLS client context presenting the given user's key store and trusting tls-trust.p12. */
    public SSLContext clientContext(String user) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(user + ".p12"), PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // tls-trust.p12 holds both CAs, so the client accepts the server's ca-a certificate.
        trust.init(load("tls-trust.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve(name).toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static List<String> keytool(String... arguments) {
        List<String> command = new ArrayList<>();
        // The keytool of the JVM running the tests, not one found on the PATH.
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(arguments));
        command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
        return command;
    }

    /** Runs the commands of one round at the same time, in the folder; all must succeed. */
    private void run(List<List<String>> commands) throws IOException, InterruptedException {
        List<Process> processes = new ArrayList<>();
        for (List<String> command : commands) {
            // All commands of the round start before any is waited on; stderr is merged into
            // stdout.
            processes.add(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start());
        }
        for (int i = 0; i < processes.size(); i++) {
            // Reading all the output before waitFor keeps a full pipe from blocking the process,
            // and the text goes into the exception.
            String output = new String(processes.get(i).getInputStream().readAllBytes());
            if (processes.get(i).waitFor() != 0) {
                throw new IOException(commands.get(i) + " failed: " + output);
            }
        }
    }
}
