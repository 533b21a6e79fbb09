/*
 * Checks that a gateway started from a JSON configuration loads plugins from jars in
 * pluginDirectories under both class loading modes. It also covers manifest dependencies resolved
 * from a dependencyDirectory, the runtime's own classpath manifest, and the rejection of bad
 * manifests or unknown classes through a PluginLoaderException listing its causes. Most tests
 * compile marker plugins into a temporary folder with PluginJars, jar them with a
 * plugin-manifest.json, and write a configuration plus IFP. They then either run the gateway until
 * the marker plugin writes a line or configure it expecting failure. The prefix on the written
 * line shows which class supplied prefix(), and therefore what the loader could resolve.
 */
package com.bbn.roger.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.plugin.exception.PluginLoaderException;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plugins from jars in the configured pluginDirectories, loaded and run by a gateway started from a
 * JSON configuration.
 */
public class PluginJarLoadingTest {

    /**
     * Each test gets its own temporary root, so the fixed names used by the helpers (classes,
     * plugins, config.json, out.txt) cannot collide between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Path dir() {
        return temp.getRoot().toPath();
    }

    /**
     * Yields two top-level JSON members, each ending with a comma, because writeConfig pastes them
     * in before ifpConfigurationFile.
     */
    private static String pluginSettings(Path pluginDir, String classLoading) {
        return "  \"pluginDirectories\": [ " + PluginJars.quote(pluginDir.toString()) + " ],\n"
                + "  \"pluginClassLoading\": \"" + classLoading + "\",\n";
    }

    @Test
    public void pluginFromAJarIsLoadedAndRuns() throws Exception {
        Path classes = dir().resolve("classes");
        PluginJars.compile(dir().resolve("src"), classes, "jarplugin/one/MarkerPlugin.java",
                PluginJars.markerPluginSource("jarplugin.one", "MarkerPlugin", "prefix()"));
        Path pluginDir = dir().resolve("plugins");
        // The manifest lists the marker class with version 2.0.0 so the loader can match it to the
        // class named in the configuration.
        PluginJars.jar(pluginDir.resolve("marker.jar"), classes, "jarplugin",
                PluginJars.manifest("jarplugin.one.MarkerPlugin"));

        // The compiled classes live only in the temporary folder, not on the test class path, so
        // any written line means the class was loaded from the jar.
        Path config = PluginJars.writeConfig(dir(),
                pluginSettings(pluginDir, "ONE_CLASS_LOADER_PER_PLUGIN_JAR"), "jarplugin.one.MarkerPlugin");
        String line = PluginJars.runAndReadMarkerOutput(config);

        assertNotNull("the jar plugin handled no message", line);
        assertTrue(line, line.startsWith("MarkerPlugin:"));
    }

    /** One loader per directory: a plugin sees classes of the other jars loaded from its directory. */
    @Test
    public void directoryLoaderSharesClassesBetweenJars() throws Exception {
        Path classes = dir().resolve("classes");
        // UserPlugin's prefix expression calls HelperPlugin.prefix(), so its lines start with
        // HelperPlugin: and it links only if HelperPlugin's class is visible to its loader.
        PluginJars.compile(dir().resolve("src"), classes,
                "jarplugin/a/HelperPlugin.java", PluginJars.markerPluginSource("jarplugin.a", "HelperPlugin", "prefix()"),
                "jarplugin/b/UserPlugin.java",
                PluginJars.markerPluginSource("jarplugin.b", "UserPlugin", "jarplugin.a.HelperPlugin.prefix()"));
        Path pluginDir = dir().resolve("plugins");
        // The two packages go into separate jars of one directory; b.jar holds no HelperPlugin
        // class.
        PluginJars.jar(pluginDir.resolve("a.jar"), classes, "jarplugin/a", PluginJars.manifest("jarplugin.a.HelperPlugin"));
        PluginJars.jar(pluginDir.resolve("b.jar"), classes, "jarplugin/b", PluginJars.manifest("jarplugin.b.UserPlugin"));

        // HelperPlugin is also configured as a base plugin named helper; its output goes to
        // unused.txt, which the test never reads.
        Path config = PluginJars.writeConfig(dir(), pluginSettings(pluginDir, "ONE_CLASS_LOADER_PER_PLUGIN_DIRECTORY"),
                "jarplugin.b.UserPlugin",
                "{ \"name\": \"helper\", \"className\": \"jarplugin.a.HelperPlugin\", \"outputFile\": "
                        + PluginJars.quote(dir().resolve("unused.txt").toString()) + " }");
        String line = PluginJars.runAndReadMarkerOutput(config);

        assertNotNull("the jar plugin handled no message", line);
        assertTrue(line, line.startsWith("HelperPlugin:"));
    }

    /** A plugin's manifest "dependencies" are jars of the configured dependencyDirectory, put on its loader. */
    @Test
    public void dependencyJarsComeFromTheDependencyDirectory() throws Exception {
        Path classes = dir().resolve("classes");
        PluginJars.compile(dir().resolve("src"), classes,
                "jarplugin/a/HelperPlugin.java", PluginJars.markerPluginSource("jarplugin.a", "HelperPlugin", "prefix()"),
                "jarplugin/b/UserPlugin.java",
                PluginJars.markerPluginSource("jarplugin.b", "UserPlugin", "jarplugin.a.HelperPlugin.prefix()"));
        Path dependencyDir = dir().resolve("deps");
        // The helper jar in the dependency directory has no plugin manifest, so it is only a plain
        // class library.
        PluginJars.jar(dependencyDir.resolve("helper.jar"), classes, "jarplugin/a", null);
        Path pluginDir = dir().resolve("plugins");
        // helper.jar is given as a bare file name; UserPlugin links only if the loader finds that
        // jar in dependencyDir.
        PluginJars.jar(pluginDir.resolve("b.jar"), classes, "jarplugin/b", "{ \"plugins\": [ { \"className\": "
                + "\"jarplugin.b.UserPlugin\", \"dependencies\": [ \"helper.jar\" ] } ] }");

        // The dependencyDirectory member is appended after the plugin settings and keeps the
        // trailing comma that writeConfig's layout needs.
        Path config = PluginJars.writeConfig(dir(), pluginSettings(pluginDir, "ONE_CLASS_LOADER_PER_PLUGIN_JAR")
                + "  \"dependencyDirectory\": " + PluginJars.quote(dependencyDir.toString()) + ",\n",
                "jarplugin.b.UserPlugin");
        String line = PluginJars.runAndReadMarkerOutput(config);

        assertNotNull("the jar plugin handled no message", line);
        assertTrue(line, line.startsWith("HelperPlugin:"));
    }

    /** loadPluginsFromClasspath: the runtime's own plugin-manifest.json supplies plugins that are not built in. */
    @Test
    public void classpathManifestSuppliesTheRuntimePlugins() throws Exception {
        Path ifp = dir().resolve("ifp.xml");
        // A hand-written IFP is used because writeConfig's IFP requests a marker plugin that this
        // configuration does not have.
        Files.write(ifp, ("<ifp xmlns=\"http://www.vendor.example/roger/ifp\"><startNode id=\"start\"><action>"
                + "<request><task taskType=\"goal\" value=\"SEND\"/></request></action></startNode></ifp>")
                .getBytes(StandardCharsets.UTF_8));
        Path config = dir().resolve("config.json");
        // No pluginDirectories are set, so ExampleClientPlugin can get its descriptor only through
        // loadPluginsFromClasspath; the gateway is never started, so nothing uses the loopback
        // address and port.
        Files.write(config, ("{ \"name\": \"classpath\", \"loadPluginsFromClasspath\": true,\n"
                + "  \"ifpConfigurationFile\": " + PluginJars.quote(ifp.toString()) + ",\n"
                + "  \"serviceConfigurations\": [ { \"serviceType\": \"NetworkCommunication\", \"pluginConfigurations\": [\n"
                + "    { \"name\": \"egress\", \"className\": \"com.bbn.roger.plugin.example.ExampleClientPlugin\",\n"
                + "      \"protocol\": \"tcp\", \"ip_address\": \"127.0.0.1\", \"port\": 9 } ] } ] }\n")
                .getBytes(StandardCharsets.UTF_8));

        GatewayImpl gateway = new GatewayImpl();
        try {
            gateway.loadConfigurationFile(config.toString());
            gateway.configureAndInitializeComponents();
            // The container name and version come from the runtime's classpath manifest, which is
            // how the test tells that the descriptor came from there.
            InProcessJavaPluginClassDescriptor descriptor = gateway.getInProcessJavaPluginLoader()
                    .getPluginClassDescriptor("com.bbn.roger.plugin.example.ExampleClientPlugin");
            assertEquals("ROGER runtime plugins", descriptor.getPluginContainerName());
            assertEquals("1.0.0", descriptor.getVersion());
        } finally {
            // The gateway is shut down even when an assertion fails.
            gateway.shutdown();
        }
    }

    @Test
    public void manifestFailingTheSchemaIsRefused() throws Exception {
        Path classes = dir().resolve("classes");
        PluginJars.compile(dir().resolve("src"), classes, "jarplugin/one/MarkerPlugin.java",
                PluginJars.markerPluginSource("jarplugin.one", "MarkerPlugin", "prefix()"));
        Path pluginDir = dir().resolve("plugins");
        // "plugins" must be an array of objects with a className.
        PluginJars.jar(pluginDir.resolve("marker.jar"), classes, "jarplugin",
                "{ \"pluginContainerName\": \"bad\", \"plugins\": [ { \"name\": \"jarplugin.one.MarkerPlugin\" } ] }");

        // Two causes are expected in the list: the manifest's schema failure, and the marker class
        // also being reported as a missing required plugin.
        Exception thrown = PluginJars.configureExpectingFailure(PluginJars.writeConfig(dir(),
                pluginSettings(pluginDir, "ONE_CLASS_LOADER_PER_PLUGIN_JAR"), "jarplugin.one.MarkerPlugin"));

        assertTrue(String.valueOf(thrown), thrown instanceof PluginLoaderException);
        List<Throwable> problems = ((PluginLoaderException) thrown).getList();
        // ProcessingException is the JSON schema validator's exception type, so its presence shows
        // the manifest reached validation.
        assertTrue(problems.toString(), problems.stream().anyMatch(p -> p instanceof ProcessingException));
        assertTrue(problems.toString(), problems.stream().anyMatch(p -> p instanceof RequiredPluginNotFoundException));
    }

    @Test
    public void unknownPluginClassEndsInRequiredPluginNotFound() throws Exception {
        Path classes = dir().resolve("classes");
        PluginJars.compile(dir().resolve("src"), classes, "jarplugin/one/MarkerPlugin.java",
                PluginJars.markerPluginSource("jarplugin.one", "MarkerPlugin", "prefix()"));
        Path pluginDir = dir().resolve("plugins");
        PluginJars.jar(pluginDir.resolve("marker.jar"), classes, "jarplugin",
                PluginJars.manifest("jarplugin.one.MarkerPlugin"));

        // The jar and its manifest are valid, but the configuration asks for a class the jar does
        // not contain.
        Exception thrown = PluginJars.configureExpectingFailure(PluginJars.writeConfig(dir(),
                pluginSettings(pluginDir, "ONE_CLASS_LOADER_PER_PLUGIN_JAR"), "jarplugin.one.NoSuchPlugin"));

        assertTrue(String.valueOf(thrown), thrown instanceof PluginLoaderException);
        List<Throwable> problems = ((PluginLoaderException) thrown).getList();
        // Exactly one problem: the valid manifest adds none of its own, and the missing class is
        // reported once, with its name in the message.
        assertEquals(problems.toString(), 1, problems.size());
        assertTrue(problems.get(0) instanceof RequiredPluginNotFoundException);
        assertTrue(problems.get(0).getMessage(), problems.get(0).getMessage().contains("jarplugin.one.NoSuchPlugin"));
    }
}
