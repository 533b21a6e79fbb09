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
        trustStore = PluginJars.makeTrustStore(keyDir, trustedKey, "trusted");
    }

    @Before
    public void setUp() throws Exception {
        dir = temp.getRoot().toPath();
        classes = dir.resolve("classes");
        PluginJars.compile(dir.resolve("src"), classes, "jarplugin/signed/MarkerPlugin.java",
                PluginJars.markerPluginSource("jarplugin.signed", "MarkerPlugin", "prefix()"));
    }

    private Path configFor(Path pluginDir) throws Exception {
        return PluginJars.writeConfig(pluginDir.getParent(),
                "  \"pluginDirectories\": [ " + PluginJars.quote(pluginDir.toString()) + " ],\n"
                        + "  \"requireSignedPluginContainers\": true,\n"
                        + "  \"pluginTrustStore\": " + PluginJars.quote(trustStore.toString()) + ",\n"
                        + "  \"pluginTrustStorePassword\": \"" + PluginJars.STOREPASS + "\",\n",
                MARKER);
    }

    private Path jarIn(String name) throws Exception {
        return PluginJars.jar(dir.resolve(name).resolve("plugins").resolve("marker.jar"), classes, "jarplugin",
                PluginJars.manifest(MARKER));
    }

    @Test
    public void jarSignedByATrustedKeyIsLoadedAndRuns() throws Exception {
        Path jar = jarIn("trusted");
        PluginJars.sign(jar, trustedKey, "trusted");

        String line = PluginJars.runAndReadMarkerOutput(configFor(jar.getParent()));

        assertNotNull("the signed jar plugin handled no message", line);
        assertTrue(line, line.startsWith("MarkerPlugin:"));
    }

    @Test
    public void unsignedJarAndJarOfAnUnknownSignerAreRefused() throws Exception {
        Path unsigned = jarIn("unsigned");
        Path foreign = jarIn("foreign");
        PluginJars.sign(foreign, strangerKey, "stranger");

        for (Path jar : new Path[] {unsigned, foreign}) {
            Exception thrown = PluginJars.configureExpectingFailure(configFor(jar.getParent()));
            assertTrue(jar + ": " + thrown, thrown instanceof PluginLoaderException);
            assertTrue(jar + ": " + thrown, ((PluginLoaderException) thrown).getList().stream()
                    .anyMatch(p -> p instanceof SecuredJarVerifierException && p.getMessage().contains("Untrusted file")));
        }
    }
}
