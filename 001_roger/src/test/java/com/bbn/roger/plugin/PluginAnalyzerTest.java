/*
 * Runs PluginAnalyzer end to end. setUp compiles two annotated plugin classes and one plain class
 * into a temporary classes directory. Each test then jars them and launches the analyzer in a
 * separate JVM with command-line options. The text and CSV checks read the file named by
 * --outputFile. The manifest check instead takes the JSON printed on standard output, packs it
 * into a new jar, and confirms that a gateway loading that jar runs the plugin. The child's
 * standard error is discarded, so only standard output reaches the assertions.
 */
package com.bbn.roger.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PluginAnalyzer run as a user runs it (its own JVM, with --jarFile, --className, --outputMode and
 * --outputFile) on a jar of compiled plugins.
 */
public class PluginAnalyzerTest {

    /**
     * Each test gets a fresh directory, deleted after the test, so the fixed names used below
     * cannot collide.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Path dir;
    private Path classes;

    @Before
    public void setUp() throws Exception {
        dir = temp.getRoot().toPath();
        classes = dir.resolve("classes");
        // Both plugin classes come from the same marker template with a prefix() call of their
        // own; NotAPlugin has no plugin annotation and must not appear in any listing.
        PluginJars.compile(dir.resolve("src"), classes,
                "jarplugin/analyzed/MarkerPlugin.java", PluginJars.markerPluginSource("jarplugin.analyzed", "MarkerPlugin", "prefix()"),
                "jarplugin/analyzed/OtherPlugin.java", PluginJars.markerPluginSource("jarplugin.analyzed", "OtherPlugin", "prefix()"),
                "jarplugin/analyzed/NotAPlugin.java", "package jarplugin.analyzed; public class NotAPlugin { }");
    }

    /** Runs PluginAnalyzer in its own JVM and returns what it printed on standard output. */
    private static String analyze(String... args) throws Exception {
        // The child uses the test JVM's own java binary and class path, so the compiled plugins'
        // base class and annotation resolve in it.
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PluginAnalyzer.class.getName()));
        command.addAll(Arrays.asList(args));
        // With standard error discarded, no unread error pipe can stall the child, and the
        // returned text is standard output alone.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            // Reading to end of stream happens before waitFor, so the child never blocks on a full
            // output pipe; the read ends when the child closes its output.
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue("PluginAnalyzer did not end", process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    @Test
    public void listsTheJarsPluginsAsTextAndCsv() throws Exception {
        // A null manifest leaves the jar without plugin-manifest.json, so the analyzer has to find
        // the plugins from the classes alone.
        Path jar = PluginJars.jar(dir.resolve("plugins.jar"), classes, "jarplugin", null);
        Path text = dir.resolve("plugins.txt");
        Path csv = dir.resolve("plugins.csv");

        analyze("--jarFile", jar.toString(), "--outputMode", "text", "--outputFile", text.toString());
        String listing = new String(Files.readAllBytes(text), StandardCharsets.UTF_8);
        assertTrue(listing, listing.contains("Fully Qualified Name: jarplugin.analyzed.MarkerPlugin"));
        assertTrue(listing, listing.contains("Fully Qualified Name: jarplugin.analyzed.OtherPlugin"));
        assertTrue(listing, listing.contains("Author: tester"));
        assertTrue(listing, listing.contains("Category: BasePlugin"));
        assertFalse(listing, listing.contains("NotAPlugin"));

        // --className narrows the CSV to a single plugin, hence exactly one header row and one
        // data row.
        analyze("--jarFile", jar.toString(), "--className", "OtherPlugin", "--outputMode", "csv",
                "--outputFile", csv.toString());
        List<String> rows = Files.readAllLines(csv);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Name, Author, Description"));
        // The values are the annotation's author, description and version from markerPluginSource,
        // then the fully qualified class name, with more columns after it.
        assertTrue(rows.get(1), rows.get(1).startsWith("OtherPlugin,tester,Writes message IDs,2.0.0,jarplugin.analyzed.OtherPlugin,"));
    }

    @Test
    public void printedManifestIsAcceptedByTheLoader() throws Exception {
        Path bare = PluginJars.jar(dir.resolve("bare.jar"), classes, "jarplugin", null);

        String output = analyze("--jarFile", bare.toString(), "--outputMode", "manifest");
        // Text printed before the first brace is dropped, keeping only the JSON manifest; if no
        // brace was printed, indexOf gives -1 and substring throws.
        String manifest = output.substring(output.indexOf('{'));
        assertTrue(manifest, manifest.contains("\"className\" : \"jarplugin.analyzed.MarkerPlugin\""));

        Path pluginDir = dir.resolve("plugins");
        // The printed manifest is reused verbatim as plugin-manifest.json of a new jar in the
        // directory the gateway loads plugins from.
        PluginJars.jar(pluginDir.resolve("analyzed.jar"), classes, "jarplugin", manifest);
        // writeConfig makes MarkerPlugin the plugin the IFP runs, so a first line with its prefix
        // shows the loader accepted the printed manifest.
        String line = PluginJars.runAndReadMarkerOutput(PluginJars.writeConfig(dir,
                "  \"pluginDirectories\": [ " + PluginJars.quote(pluginDir.toString()) + " ],\n",
                "jarplugin.analyzed.MarkerPlugin"));

        assertNotNull("the plugin listed by the printed manifest handled no message", line);
        assertTrue(line, line.startsWith("MarkerPlugin:"));
    }
}
