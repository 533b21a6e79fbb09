/*
 * Test helper that builds plugin jars at test time and drives a gateway with them. compile writes
 * source strings to disk and runs the system Java compiler. jar packs a package subtree plus an
 * optional plugin-manifest.json. manifest, markerPluginSource and writeConfig produce the JSON,
 * Java and IFP text the tests need. The signing helpers make a PKCS12 key with keytool, copy its
 * certificate into a JKS trust store and sign a jar through the JarSigner API, all with one shared
 * password. runAndReadMarkerOutput and configureExpectingFailure are the two ways a test ends:
 * waiting for the marker plugin's first output line, or capturing what configuration threw.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.impl.GatewayImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import jdk.security.jarsigner.JarSigner;

/**
 * Builds plugin jars at test time the way a plugin author does (compile, jar with
 * plugin-manifest.json at the root, optionally sign: keys from the JDK's keytool, signing as jarsigner does), and runs a gateway from a
 * JSON configuration whose IFP sends each message of a periodic ingress to one plugin.
 */
final class PluginJars {

    /**
     * One password serves the key stores, their keys and the trust store, so sign and
     * makeTrustStore can open what makeSigningKey created.
     */
    static final String STOREPASS = "changeit";

    private PluginJars() {
    }

    /** A plugin that appends "prefix + message ID" to the file named by its outputFile setting. */
    static String markerPluginSource(String packageName, String simpleName, String prefixExpression) {
        // The generated class reads outputFile in configure and appends one line per message in
        // handleMessage. prefixExpression is spliced in as Java code, so passing another class's
        // prefix() call makes lines start with that class's name and forces that class to be
        // linked. For example, simpleName OtherPlugin with prefix() writes OtherPlugin: followed
        // by the message ID.
        return "package " + packageName + ";\n"
                + "import java.nio.file.*;\n"
                + "@com.bbn.roger.annotation.Plugin(author = \"tester\", description = \"Writes message IDs\", version = \"2.0.0\")\n"
                + "public class " + simpleName + " extends com.bbn.roger.plugin.example.LoggingPlugin {\n"
                + "  private Path out;\n"
                + "  public static String prefix() { return \"" + simpleName + ":\"; }\n"
                + "  @Override public void configure(java.util.Map<String, Object> a, com.bbn.roger.plugin.PluginContext c) {\n"
                + "    out = Paths.get((String) a.get(\"outputFile\"));\n"
                + "  }\n"
                + "  @Override public void handleMessage(com.bbn.roger.message.Message m) {\n"
                + "    try {\n"
                + "      Files.write(out, (" + prefixExpression + " + m.getMessageID() + \"\\n\").getBytes(),\n"
                + "          StandardOpenOption.CREATE, StandardOpenOption.APPEND);\n"
                + "    } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }\n"
                + "  }\n"
                + "}\n";
    }

    /** Compiles the given sources (file name relative to the source root, e.g. a/B.java) into classesDir. */
    static void compile(Path sourceDir, Path classesDir, String... namesAndSources) throws IOException {
        List<String> files = new ArrayList<>();
        // Arguments alternate file name and source text; an odd count makes the last name's source
        // index run past the array and throw.
        for (int i = 0; i < namesAndSources.length; i += 2) {
            Path file = sourceDir.resolve(namesAndSources[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, namesAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
            files.add(file.toString());
        }
        Files.createDirectories(classesDir);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // -proc:none turns off annotation processing, and the test JVM's class path lets the
        // sources see the plugin base class and the Plugin annotation.
        List<String> args = new ArrayList<>(Arrays.asList("-proc:none", "-classpath", System.getProperty("java.class.path"),
                "-d", classesDir.toString()));
        args.addAll(files);
        // Null streams send diagnostics to the default output; a nonzero result means compilation
        // failed.
        if (compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("Compilation of the test plugin failed");
        }
    }

    /** Jars the classes under classesDir whose path starts with packagePath, with the manifest at the root. */
    static Path jar(Path jarFile, Path classesDir, String packagePath, String manifestJson) throws IOException {
        Files.createDirectories(jarFile.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jarFile))) {
            // A null manifest gives a jar of classes only.
            if (manifestJson != null) {
                out.putNextEntry(new JarEntry("plugin-manifest.json"));
                out.write(manifestJson.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            List<Path> classes;
            // packagePath is a directory under classesDir, such as jarplugin/a for one package or
            // jarplugin for all; the walk takes every file below it, and a missing directory makes
            // walk throw.
            try (Stream<Path> walk = Files.walk(classesDir.resolve(packagePath))) {
                classes = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : classes) {
                // Entry names are relative to classesDir and use forward slashes on every
                // platform, so jarplugin/a/HelperPlugin.class keeps its package path inside the
                // jar.
                out.putNextEntry(new JarEntry(classesDir.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return jarFile;
    }

    static String manifest(String... classNames) {
        StringBuilder plugins = new StringBuilder();
        for (String className : classNames) {
            if (plugins.length() > 0) {
                plugins.append(", ");
            }
            // Each class becomes one entry with version 2.0.0; two names are joined by a comma,
            // and no names give an empty plugins array.
            plugins.append("{ \"className\": \"").append(className).append("\", \"version\": \"2.0.0\" }");
        }
        return "{ \"pluginContainerName\": \"test plugins\", \"plugins\": [ " + plugins + " ] }";
    }

    /** Runs a JDK tool (keytool, jarsigner) from the running JDK. */
    static void jdkTool(String tool, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", tool).toString());
        command.addAll(Arrays.asList(args));
        // Error output is merged so a failure message includes it, and all output is read before
        // waiting so the tool cannot block on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output;
        try (InputStream in = process.getInputStream()) {
            output = in.readAllBytes();
        }
        // The short-circuit skips exitValue when the wait timed out, a case in which exitValue
        // would throw.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException(tool + " failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    /** Makes a PKCS12 key store holding one self-signed RSA key under the given alias. */
    static Path makeSigningKey(Path dir, String alias) throws IOException, InterruptedException {
        Path keyStore = dir.resolve(alias + ".p12");
        // The certificate is valid for 2 days and has the alias as its common name; the store file
        // is named after the alias, so alias signer gives signer.p12.
        jdkTool("keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + alias, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", STOREPASS, "-keypass", STOREPASS);
        return keyStore;
    }

    /** Makes a JKS trust store holding the certificate of the given key. */
    static Path makeTrustStore(Path dir, Path keyStore, String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, STOREPASS.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("JKS");
        // load with nulls initialises an empty store, which must happen before any entry is added.
        trust.load(null, null);
        // Only the certificate is copied, not the private key, so the trust store can verify
        // signatures but cannot sign.
        trust.setCertificateEntry(alias, keys.getCertificate(alias));
        Path trustStore = dir.resolve("trust.jks");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, STOREPASS.toCharArray());
        }
        return trustStore;
    }

    /** Signs the jar in place with the key of the given alias, as jarsigner does. */
    static void sign(Path jar, Path keyStore, String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, STOREPASS.toCharArray());
        }
        // The cast relies on the alias holding a private key entry, which is what makeSigningKey
        // creates.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keys.getEntry(alias,
                new KeyStore.PasswordProtection(STOREPASS.toCharArray()));
        // The signed copy goes to a sibling file while the original is still open for reading; the
        // move then replaces the original.
        Path signed = jar.resolveSibling(jar.getFileName() + ".signed");
        try (ZipFile zip = new ZipFile(jar.toFile()); OutputStream out = Files.newOutputStream(signed)) {
            new JarSigner.Builder(entry).build().sign(zip, out);
        }
        Files.move(signed, jar, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes a configuration (name, IFP, a periodic ingress sending one message, the plugin under test named
     * "marker" in the base service) plus any extra top-level settings, and the IFP that runs "marker".
     */
    static Path writeConfig(Path dir, String extraSettings, String markerClass, String... extraBasePlugins)
            throws IOException {
        Path ifp = dir.resolve("ifp.xml");
        // The IFP has only a start node, whose action requests the plugin named marker, the name
        // given to markerClass below.
        Files.write(ifp, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\">\n"
                + "  <startNode id=\"start\">\n"
                + "    <action>\n"
                + "      <request><task taskType=\"plugin name\" value=\"marker\"/></request>\n"
                + "    </action>\n"
                + "  </startNode>\n"
                + "</ifp>\n").getBytes(StandardCharsets.UTF_8));
        // The marker always writes to out.txt in dir, the file that runAndReadMarkerOutput polls.
        StringBuilder basePlugins = new StringBuilder("{ \"name\": \"marker\", \"className\": \"" + markerClass
                + "\", \"outputFile\": " + quote(dir.resolve("out.txt").toString()) + " }");
        // Extra plugin objects are appended as raw JSON after marker, separated by commas, inside
        // the BaseService list.
        for (String plugin : extraBasePlugins) {
            basePlugins.append(",\n        ").append(plugin);
        }
        // extraSettings is pasted in verbatim, so it must be zero or more complete members, each
        // ending with a comma. messageCountToSend 1 limits the ingress to a single message, sent
        // on a 100 ms period.
        String json = "{\n"
                + "  \"name\": \"plugin-loading-test\",\n"
                + extraSettings
                + "  \"ifpConfigurationFile\": " + quote(ifp.toString()) + ",\n"
                + "  \"serviceConfigurations\": [\n"
                + "    { \"serviceType\": \"BaseService\", \"pluginConfigurations\": [\n        " + basePlugins + "\n    ] },\n"
                + "    { \"serviceType\": \"NetworkCommunication\", \"pluginConfigurations\": [\n"
                + "        { \"name\": \"ingress\", \"className\": \"com.bbn.roger.plugin.example.PeriodicMessageIngressAdapter\",\n"
                + "          \"messageDestination\": \"tcp://127.0.0.1:9\", \"period\": 100, \"messageCountToSend\": 1 }\n"
                + "    ] }\n"
                + "  ]\n"
                + "}\n";
        Path config = dir.resolve("config.json");
        Files.write(config, json.getBytes(StandardCharsets.UTF_8));
        return config;
    }

    static String quote(String text) {
        // Backslashes are escaped before quotes so the added escapes are not doubled; a path
        // C:\tmp becomes the JSON string "C:\\tmp".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Starts a gateway from the configuration and returns the first line the marker plugin wrote. */
    static String runAndReadMarkerOutput(Path config) throws Exception {
        // out.txt sits next to the configuration because writeConfig puts both in the same
        // directory.
        Path out = config.getParent().resolve("out.txt");
        GatewayImpl gateway = new GatewayImpl();
        try {
            gateway.loadConfigurationFile(config.toString());
            gateway.configureAndInitializeComponents();
            gateway.start();
            // Polls every 50 ms for up to 10 seconds; the file can exist while still empty, so an
            // empty list keeps waiting, and null means no line arrived in time.
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline) {
                if (Files.exists(out)) {
                    List<String> lines = Files.readAllLines(out);
                    if (!lines.isEmpty()) {
                        return lines.get(0);
                    }
                }
                Thread.sleep(50);
            }
            return null;
        } finally {
            // Shutdown runs whether a line was found, time ran out, or a step threw.
            gateway.shutdown();
        }
    }

    /** Configures a gateway that is expected to fail while loading plugins, and returns what it threw. */
    static Exception configureExpectingFailure(Path config) throws Exception {
        GatewayImpl gateway = new GatewayImpl();
        try {
            gateway.loadConfigurationFile(config.toString());
            gateway.configureAndInitializeComponents();
        } catch (Exception e) {
            return e;
        } finally {
            gateway.shutdown();
        }
        // Null means configuration succeeded; callers then fail on their instanceof check, which
        // is false for null.
        return null;
    }

}
