/*
 * Checks that, with requireSignedPluginContainers set, the gateway loads a plugin jar only when
 * its signer is a key in the configured trust store or is certified by one. Two signing keys are
 * made once for the class, and the shared trust store holds only the "trusted" one. Before each
 * test the marker plugin is compiled into a per-test classes folder. Each test then packs it into
 * a jar in its own plugins directory, optionally signs it, and writes a configuration naming that
 * directory and a trust store. It either runs the gateway and expects an output line starting
 * "MarkerPlugin:", or expects configuration to fail with an untrusted-file error.
 */
package com.bbn.roger.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.exception.PluginLoaderException;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * requireSignedPluginContainers: only jars signed by a key in the configured trust store are loaded.
 */
public class SignedPluginJarTest {

    /**
     * Fully qualified name of the compiled class, matching the source path
     * jarplugin/signed/MarkerPlugin.java given to compile; both the jar manifest and the
     * configuration name it.
     */
    private static final String MARKER = "jarplugin.signed.MarkerPlugin";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();

    private static Path trustedKey;
    private static Path strangerKey;
    private static Path trustStore;

    private Path dir;
    private Path classes;

    /** Two keys made with keytool (in parallel, as each run starts a JVM); the trust store holds the first. */
    @BeforeClass
    public static void makeKeys() throws Exception {
        Path keyDir = keys.getRoot().toPath();
        CompletableFuture<Path> stranger = CompletableFuture.supplyAsync(() -> {
            try {
                return PluginJars.makeSigningKey(keyDir, "stranger");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        trustedKey = PluginJars.makeSigningKey(keyDir, "trusted");
        strangerKey = stranger.get();
        // Only the trusted certificate goes in, so a jar signed with strangerKey has no anchor and
        // must be refused.
        trustStore = PluginJars.makeTrustStore(keyDir, trustedKey, "trusted");
    }

    @Before
    public void setUp() throws Exception {
        dir = temp.getRoot().toPath();
        classes = dir.resolve("classes");
        PluginJars.compile(dir.resolve("src"), classes, "jarplugin/signed/MarkerPlugin.java",
                PluginJars.markerPluginSource("jarplugin.signed", "MarkerPlugin", "prefix()"));
    }

    /**
     * The configuration is written one level above the plugin directory, e.g. dir/trusted for
     * dir/trusted/plugins, so each case keeps its own config next to its own jar.
     */
    private Path configFor(Path pluginDir) throws Exception {
        return PluginJars.writeConfig(pluginDir.getParent(),
                "  \"pluginDirectories\": [ " + PluginJars.quote(pluginDir.toString()) + " ],\n"
                        + "  \"requireSignedPluginContainers\": true,\n"
                        + "  \"pluginTrustStore\": " + PluginJars.quote(trustStore.toString()) + ",\n"
                        + "  \"pluginTrustStorePassword\": \"" + PluginJars.STOREPASS + "\",\n",
                MARKER);
    }

    private Path jarIn(String name) throws Exception {
        // Each case gets its own dir/<name>/plugins/marker.jar, so the unsigned and foreign jars
        // of one test never share a scanned directory.
        return PluginJars.jar(dir.resolve(name).resolve("plugins").resolve("marker.jar"), classes, "jarplugin",
                PluginJars.manifest(MARKER));
    }

    @Test
    public void jarSignedByATrustedKeyIsLoadedAndRuns() throws Exception {
        Path jar = jarIn("trusted");
        // The jar is signed in place after it is built and before the gateway reads it.
        PluginJars.sign(jar, trustedKey, "trusted");

        String line = PluginJars.runAndReadMarkerOutput(configFor(jar.getParent()));

        assertNotNull("the signed jar plugin handled no message", line);
        assertTrue(line, line.startsWith("MarkerPlugin:"));
    }

    /** The key is issued by a CA for code signing only; the trust store holds the CA. */
    @Test
    public void jarSignedByACodeSigningKeyOfATrustedCaIsLoadedAndRuns() throws Exception {
        // Builds a chain: coder's certificate request is issued by the CA with eku=codeSigning and
        // 2 days' validity. The CA certificate is imported into coder's keystore before coder's
        // own issued certificate, so keytool can chain the reply to its issuer when it replaces
        // the self-signed entry.
        Path keyDir = temp.newFolder("ca").toPath();
        Path ca = PluginJars.makeSigningKey(keyDir, "ca");
        Path coder = PluginJars.makeSigningKey(keyDir, "coder");
        String csr = keyDir.resolve("coder.csr").toString();
        PluginJars.jdkTool("keytool", "-certreq", "-alias", "coder", "-file", csr,
                "-keystore", coder.toString(), "-storepass", PluginJars.STOREPASS);
        PluginJars.jdkTool("keytool", "-gencert", "-alias", "ca", "-infile", csr,
                "-outfile", keyDir.resolve("coder.cer").toString(), "-ext", "eku=codeSigning", "-validity", "2",
                "-keystore", ca.toString(), "-storepass", PluginJars.STOREPASS);
        PluginJars.jdkTool("keytool", "-exportcert", "-alias", "ca", "-file", keyDir.resolve("ca.cer").toString(),
                "-keystore", ca.toString(), "-storepass", PluginJars.STOREPASS);
        for (String alias : new String[] {"ca", "coder"}) {
            PluginJars.jdkTool("keytool", "-importcert", "-noprompt", "-alias", alias,
                    "-file", keyDir.resolve(alias + ".cer").toString(),
                    "-keystore", coder.toString(), "-storepass", PluginJars.STOREPASS);
        }
        // This trust store holds only the CA, not coder's certificate, so loading succeeds only
        // through the chain.
        Path caTrustStore = PluginJars.makeTrustStore(keyDir, ca, "ca");
        Path jar = jarIn("issued");
        PluginJars.sign(jar, coder, "coder");

        // Written inline rather than with configFor, which always names the shared trust store
        // instead of caTrustStore.
        String line = PluginJars.runAndReadMarkerOutput(PluginJars.writeConfig(jar.getParent().getParent(),
                "  \"pluginDirectories\": [ " + PluginJars.quote(jar.getParent().toString()) + " ],\n"
                        + "  \"requireSignedPluginContainers\": true,\n"
                        + "  \"pluginTrustStore\": " + PluginJars.quote(caTrustStore.toString()) + ",\n"
                        + "  \"pluginTrustStorePassword\": \"" + PluginJars.STOREPASS + "\",\n",
                MARKER));

        assertNotNull("the jar signed by the CA's code-signing key handled no message", line);
        assertTrue(line, line.startsWith("MarkerPlugin:"));
    }

    @Test
    public void unsignedJarAndJarOfAnUnknownSignerAreRefused() throws Exception {
        Path unsigned = jarIn("unsigned");
        Path foreign = jarIn("foreign");
        PluginJars.sign(foreign, strangerKey, "stranger");

        // Both jars must fail the same way: an unsigned jar and one signed by a key outside the
        // trust store get the same "Untrusted file" refusal.
        for (Path jar : new Path[] {unsigned, foreign}) {
            Exception thrown = PluginJars.configureExpectingFailure(configFor(jar.getParent()));
            assertTrue(jar + ": " + thrown, thrown instanceof PluginLoaderException);
            assertTrue(jar + ": " + thrown, ((PluginLoaderException) thrown).getList().stream()
                    .anyMatch(p -> p instanceof SecuredJarVerifierException && p.getMessage().contains("Untrusted file")));
        }
    }
}
