/*
 * Command-line tool that loads plugin jars, finds classes carrying the @Plugin annotation through
 * Reflections, and reports each one as text, CSV rows or a JSON manifest. main parses the flags,
 * sets the static outstream, and calls handleJar for each jar. handleJar scans the jar with its
 * own class loader and passes the found types to a fresh instance's printResults, which sends each
 * class to one format printer. The static PROCESSED_PLUGINS and CATEGORY_TO_CLASSES persist across
 * jars, so a simple name is reported once per run and CSV rows build up per-category counts.
 * printManifest is a separate entry point that writes a manifest file from a given class loader.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.config.AttributeDescription;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.reflections.Reflections;

public final class PluginAnalyzer {

    /**
     * Simple names treated as categories. getCategoryHelper returns the first of these names it
     * meets while walking a plugin's type hierarchy. The lookup only uses contains, so the order
     * of this list does not affect the result.
     */
    private static final List<String> CATEGORY_LEVEL_NAMES = Arrays.asList(
            "StartablePlugin",
            "Combiner",
            "CustomBackgroundPlugin",
            "DataStorePlugin",
            "EventListenerPlugin",
            "FederationFilterPlugin",
            "MatchEndpointToGroupsPlugin",
            "AuthorizationPlugin",
            "BasePlugin",
            "FilterPlugin",
            "GatewayChainingPlugin",
            "MessageDisposalPlugin",
            "MessageSynchronizationPlugin",
            "ProgrammaticOutputPlugin",
            "QueuePlugin",
            "StreamPlugin",
            "ValidationPlugin",
            "NotifierPlugin",
            "ProgrammaticInputPlugin",
            "ReplacementGroupManager",
            "ScheduledBackgroundPlugin",
            "SerializationPlugin",
            "DataStorePlugin",
            "NetworkCommunicationPlugin",
            "SelfSchedulingPlugin",
            "TerminationCondition",
            "ValidationPlugin",
            // subsuming plugins
            "UIPlugin",
            "FederationManagerPlugin",
            "RoutingPlugin"
    );

    /**
     * Simple names already reported in this run, shared across all jars. Two classes with the same
     * simple name in different packages are therefore reported only once.
     */
    private static final List<String> PROCESSED_PLUGINS = new ArrayList<>();
    /**
     * Maps a category to the simple names of its classes. Only printCSV fills it, and main prints
     * it as a summary at the end.
     */
    private static final Map<String, List<String>> CATEGORY_TO_CLASSES = new HashMap<>();

    private static final String PLUGIN_ANNOTATION_NULL = "Plugin annotation should not be null";
    private static final String DESC = "description";

    /**
     * Created by this instance's first printManifestEntry call. A non-null value tells
     * printResults to close the JSON array and object.
     */
    private JsonGenerator generator;
    /**
     * Destination for text and CSV output; --outputFile replaces it. Manifest JSON and the
     * category summary still go to System.out.
     */
    private static PrintStream outstream = System.out;

    private PluginAnalyzer() {
    }

    public static void main(final String[] args) {
        if (args.length < 2) {
            System.out.println(
                    "Flags:\n"
                            + "\t(required) --jarFile [path to jar to analyze]\n"
                            + "\t(optional) --className [class name to filter by]\n"
                            + "\t(optional) --outputMode [text, csv, csv-append, manifest]\n"
                            + "\t(optional) --outputFile [path to file to write to]"
            );
            return;
        }

        final List<String> jarPaths = new ArrayList<>();
        String className = null;
        String outputMode = "text";

        // Each index is read as a possible flag with the next argument as its value, so a flag
        // given last with no value is ignored. --jarFile may repeat and its paths build up, while
        // the other flags keep their last value. For example, --jarFile a.jar --jarFile b.jar
        // --outputMode csv gives two jar paths and mode csv.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equalsIgnoreCase("--jarFile")) {
                jarPaths.add(args[i + 1]);
            } else if (args[i].equalsIgnoreCase("--outputMode")) {
                outputMode = args[i + 1];
            } else if (args[i].equalsIgnoreCase("--className")) {
                className = args[i + 1];
            } else if (args[i].equalsIgnoreCase("--outputFile")) {
                final String outfilePath = args[i + 1];
                try {
                    // The append flag uses outputMode as parsed so far, so --outputMode csv-append
                    // must come before --outputFile, or the file is truncated. If the file cannot
                    // be opened, outstream stays System.out.
                    outstream = new PrintStream(new FileOutputStream(outfilePath, "csv-append".equalsIgnoreCase(outputMode)));
                } catch (final FileNotFoundException e) {
                    System.out.println("Unable to write to file " + outfilePath + ". Error: " + e.getMessage());
                }
            }
        }

        // Reached when at least two arguments were given but none of them was --jarFile.
        if (jarPaths.isEmpty()) {
            System.out.println(
                    "Flags:\n"
                            + "\t(required) --jarFile [path to jar to analyze]\n"
                            + "\t(optional) --className [class name to filter by]\n"
                            + "\t(optional) --outputMode [text, csv, manifest]"
            );
            return;
        }

        // Only plain csv writes the header row; csv-append skips it so the new rows continue an
        // existing file.
        if ("csv".equalsIgnoreCase(outputMode)) {
            outstream.println("Name, Author, Description, Version, Fully Qualified Name, Dependencies, Category, Config Attrs");
        }

        for (final String jarPath : jarPaths) {
            handleJar(jarPath, className, outputMode);
        }

        // Counts come only from printCSV, so text mode prints just a total of 0.
        if (!"manifest".equalsIgnoreCase(outputMode)) {
            int total = 0;
            for (final Map.Entry<String, List<String>> entry : CATEGORY_TO_CLASSES.entrySet()) {
                total += entry.getValue().size();
                System.out.println(entry.getKey() + " : " + entry.getValue().size());
                final List<String> classesInCategory = entry.getValue();
                for (final String clazz : classesInCategory) {
                    System.out.println("\t\t" + clazz);
                }
            }
            System.out.println("Total number of plugins: " + total);
        }

        // When no --outputFile was given, outstream is System.out and this closes it.
        outstream.flush();
        outstream.close();
    }

    /**
     * Scans one jar and prints its plugins. An exception during the scan or the printing is
     * reported, and main goes on with the next jar.
     */
    private static void handleJar(final String jarPath, final String className, final String outputMode) {
        System.err.println("Handling jar: " + jarPath);

        final URLClassLoader urlClassLoader = createClassLoader(jarPath);

        // The real System.out is restored on both the success path and the exception path. Without
        // that, all later console output would go into the discarded buffer.
        final PrintStream realOut = System.out;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // silence the scanner's console output while it runs
            System.setOut(new PrintStream(baos));

            Reflections reflections =
                    new Reflections(urlClassLoader);

            Set<Class<?>> types;
            types = reflections.getTypesAnnotatedWith(
                    com.bbn.roger.annotation.Plugin.class);
            // This count is written into the silenced buffer, because System.out is restored only
            // on the next line.
            System.out.println("Number of classes annotated with @Plugin: " + types.size());
            System.setOut(realOut);
            // A new instance is made for each jar, so each jar in manifest mode writes its own
            // complete top-level JSON object one after another.
            new PluginAnalyzer().printResults(className, outputMode, types);
        } catch (final Exception e) {
            System.setOut(realOut);
            System.out.println("Error occured while searching for plugins");
            e.printStackTrace();
        }
    }

    private void printResults(final String className, final String outputMode, final Set<Class<?>> types) {
        for (final Class<?> pluginClass : types) {
            // Shouldn't have to do this, but adding in a safety check so we don't print the same annotated class
            // multiple times and cause confusion
            if (!PROCESSED_PLUGINS.contains(pluginClass.getSimpleName())) {
                PROCESSED_PLUGINS.add(pluginClass.getSimpleName());
                // className may match either the fully qualified name or the simple name; null
                // reports every class.
                if (className != null
                        && !className.equals(pluginClass.getName())
                        && !className.equals(pluginClass.getSimpleName())) {
                    // they specified that they only wanted _this_ class and this isn't it
                    // so, ignore it
                    continue;
                }
                // The mode is matched case-sensitively here, unlike the equalsIgnoreCase checks in
                // main. A value such as CSV prints the header in main but falls into the default
                // text branch here.
                switch (outputMode) {
                    case "text":
                        printSimpleHumanReadable(pluginClass);
                        break;
                    case "csv":
                    case "csv-append":
                        printCSV(pluginClass);
                        break;
                    case "manifest":
                        try {
                            printManifestEntry(pluginClass);
                        } catch (final IOException e) {
                            System.out.println("Unable to generate manifest: " + e.getMessage());
                            // Returning here leaves this jar's remaining classes unprinted and
                            // skips the closing of the JSON array and object below.
                            return;
                        }
                        break;
                    default:
                        System.out.println("Unsupported output mode, will use text mode");
                        printSimpleHumanReadable(pluginClass);
                        break;
                }
            }
        }
        // done writing entries
        if (generator != null) {
            // Closes the array and object that printManifestEntry opened; only manifest mode sets
            // generator, so other modes skip this.
            try {
                generator.writeEndArray();
                generator.writeEndObject();
                generator.flush();

            } catch (final IOException e) {
                System.out.println("Unable to generate manifest: " + e.getMessage());
            }
        }
    }

    /**
     * Prints plugin and its annotation, for populating a manifest.
     *
     * @param pluginClass to print.
     * @throws IOException if the manifest entry cannot be written
     */
    private void printManifestEntry(final Class<?> pluginClass) throws IOException {
        // The first call opens the top-level object, writes the container name and description,
        // and starts the plugins array. Later calls only append entries.
        if (generator == null) {
            final JsonFactory factory = new JsonFactory();
            // The manifest is written to System.out, not outstream, so --outputFile does not
            // capture it.
            generator = factory.createGenerator(System.out, JsonEncoding.UTF8);
            generator.useDefaultPrettyPrinter();
            generator.writeStartObject();
            generator.writeStringField("pluginContainerName", "ROGER Core Plug-ins");
            generator.writeStringField(DESC, "A collection of general-purpose plug-ins for building a ROGER gateway.");
            generator.writeArrayFieldStart("plugins");
        }
        generator.writeStartObject();
        // requireNonNull throws NullPointerException with PLUGIN_ANNOTATION_NULL if the class
        // lacks the annotation.
        final com.bbn.roger.annotation.Plugin annotation =
                Objects.requireNonNull(pluginClass.getAnnotation(com.bbn.roger.annotation.Plugin.class),
                        PLUGIN_ANNOTATION_NULL);
        generator.writeStringField("className", pluginClass.getName());
        generator.writeStringField("author", annotation.author());
        generator.writeStringField(DESC, annotation.description());
        generator.writeStringField("version", annotation.version());

        generator.writeArrayFieldStart("dependencies");
        for (final String dependency : annotation.dependencies()) {
            generator.writeString(dependency);
        }
        generator.writeEndArray();

        generator.writeEndObject();
        // Progress goes to stderr so it does not mix with the JSON on stdout.
        System.err.println("Completed writing new entry...");
    }

    /**
     * If the path cannot form a URL, the whole process exits with status -1. The loader's parent
     * is the system class loader, so classes in the jar resolve the Roger types through this
     * tool's classpath.
     */
    private static URLClassLoader createClassLoader(final String jarPath) {
        final File jarFile = new File(jarPath);

        URL fileURL = null;
        try {
            fileURL = jarFile.toURI().toURL();
        } catch (final MalformedURLException e) {
            System.out.println("Unable to find plug-in container JAR file: " + jarPath);
            System.exit(-1);
        }

        return new URLClassLoader(new URL[]{fileURL});
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void printManifest(final ClassLoader classLoader, final String manifestFile) throws FileNotFoundException {
        final JsonFactory factory = new JsonFactory();
        try (JsonGenerator generator = factory.createJsonGenerator(new FileOutputStream(manifestFile), JsonEncoding.UTF8)) {
            generator.useDefaultPrettyPrinter();
            generator.writeStartObject();
            generator.writeStringField("pluginContainerName", "ROGER Core Plug-ins");
            generator.writeStringField(DESC, "A collection of general-purpose plug-ins for building a ROGER gateway.");
            generator.writeArrayFieldStart("plugins");

            final Reflections reflections = new Reflections(classLoader);

            final Set<Class<?>> plugins = reflections.getTypesAnnotatedWith(com.bbn.roger.annotation.Plugin.class);

            for (final Class<?> pluginClass : plugins) {
                generator.writeStartObject();
                final com.bbn.roger.annotation.Plugin annotation =
                        Objects.requireNonNull(pluginClass.getAnnotation(com.bbn.roger.annotation.Plugin.class),
                                PLUGIN_ANNOTATION_NULL);
                generator.writeStringField("className", pluginClass.getName());
                generator.writeStringField("author", annotation.author());
                generator.writeStringField(DESC, annotation.description());
                generator.writeStringField("version", annotation.version());

                generator.writeArrayFieldStart("dependencies");
                for (final String dependency : annotation.dependencies()) {
                    generator.writeString(dependency);
                }
                generator.writeEndArray();

                generator.writeEndObject();
            }

            generator.writeEndArray();
            generator.writeEndObject();
        } catch (final IOException e) {
            System.out.println(e.getLocalizedMessage());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void printSimpleHumanReadable(final Class<?> pluginClass) {
        outstream.println(pluginClass.getSimpleName());
        final com.bbn.roger.annotation.Plugin annotation =
                Objects.requireNonNull(pluginClass.getAnnotation(com.bbn.roger.annotation.Plugin.class),
                        PLUGIN_ANNOTATION_NULL);
        outstream.println("\tAuthor: " + annotation.author());
        outstream.println("\tDescription: " + annotation.description());
        outstream.println("\tVersion: " + annotation.version());
        outstream.println("\tFully Qualified Name: " + pluginClass.getName());
        outstream.println("\tDependencies: " + Arrays.asList(annotation.dependencies()));
        outstream.println("\tCategory: " + getCategory(pluginClass));

        try {
            Plugin plugin;
            // newInstance needs an accessible no-arg constructor and loadable dependencies. Any
            // Throwable, including a linkage error or a failed cast to Plugin, only skips the
            // attribute list, and the notice goes to System.out.
            plugin = (Plugin) pluginClass.newInstance();
            outstream.println("\tConfiguration attributes:");
            for (final AttributeDescription configAttr : plugin.getConfigurationAttributes()) {
                outstream.println("\t\t" + configAttr);
            }
        } catch (final Throwable e) {
            System.out.println("Unable to access plug-in details without dependencies (not supported currently), "
                    + "will not report additional information on this plug-in");
        }
    }

    /**
     * Falls back to "Plugin" when no type in the hierarchy has a category name.
     */
    private static String getCategory(final Class<?> pluginClass) {
        final String category = getCategoryHelper(pluginClass);
        return category != null ? category : "Plugin";
    }

    /**
     * Depth-first search: each directly implemented interface is checked by name, then its
     * super-interfaces, in getInterfaces order, before moving to the superclass. A type's own name
     * is checked only when getSuperclass is null, as for Object or an interface. For example, a
     * class that implements FilterPlugin returns FilterPlugin at once. A class that implements
     * only an interface X extending BasePlugin returns BasePlugin through the recursion into X.
     */
    private static String getCategoryHelper(final Class<?> pluginClass) {
        for (final Class<?> iface : pluginClass.getInterfaces()) {
            String label;
            label = getLabel(iface);
            if (label != null) {
                return label;
            } else {
                label = getCategoryHelper(iface);
                if (label != null) {
                    return label;
                }
            }
        }

        final Class clz = pluginClass.getSuperclass();
        if (clz == null) {
            return getLabel(pluginClass);
        }
        return getCategoryHelper(clz);
    }

    /**
     * Recursively looks through interfaces and superclasses for an interface whose simple name is
     * Plugin. Any interface called Plugin counts, whatever its package or class loader. Null or
     * Object ends a branch with false.
     */
    public static boolean implementsPlugin(final Class clz) {
        if (clz == null || clz.equals(Object.class)) {
            return false;
        } else {
            final Class[] clzs = clz.getInterfaces();
            for (final Class ifcClass : clzs) {
                if (ifcClass.getSimpleName().equals("Plugin")) {
                    return true;
                } else if (implementsPlugin(ifcClass)) {
                    return true;
                }
            }
            return implementsPlugin(clz.getSuperclass());
        }
    }

    private static String getLabel(final Class clz) {
        if (isCategoryLevel(clz)) {
            return clz.getSimpleName();
        }
        return null;
    }

    /**
     * Matching is by simple name, so a type from any package with a listed name counts as a
     * category.
     */
    private static boolean isCategoryLevel(final Class clz) {
        return CATEGORY_LEVEL_NAMES.contains(clz.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static void printCSV(final Class<?> pluginClass) {
        outstream.print(pluginClass.getSimpleName() + ",");
        final com.bbn.roger.annotation.Plugin annotation =
                Objects.requireNonNull(pluginClass.getAnnotation(com.bbn.roger.annotation.Plugin.class),
                        PLUGIN_ANNOTATION_NULL);
        outstream.print(annotation.author() + ",");
        // get rid of commas and newlines in text so the columns stay intact
        outstream.print(annotation.description().replaceAll(",", "").replaceAll("\n", "  --  ") + ",");
        outstream.print(annotation.version() + ",");
        outstream.print(pluginClass.getName() + ",");
        // List.toString gives "[a, b]", and each comma becomes " - ", giving "[a -  b]", so the
        // list stays in one column.
        outstream.print(Arrays.asList(annotation.dependencies()).toString().replaceAll(",", " - ") + ",");

        final String category = getCategory(pluginClass);
        // Creates the category's list the first time the category is seen.
        if (!CATEGORY_TO_CLASSES.containsKey(category)) {
            CATEGORY_TO_CLASSES.put(category, new ArrayList<String>());
        }
        CATEGORY_TO_CLASSES.get(category).add(pluginClass.getSimpleName());

        outstream.print(category + ",");

        try {
            Plugin plugin;
            plugin = (Plugin) pluginClass.newInstance();
            final Set<AttributeDescription> attrs = plugin.getConfigurationAttributes();
            // A null attribute set gives an empty last column. Commas and newlines are stripped as
            // in the description. If instantiation fails, "Unable to access" is written, so the
            // row still ends with a line break.
            outstream.println(attrs == null ? "" : attrs.toString().replaceAll(",", "").replaceAll("\n", "  --  "));
        } catch (final Throwable e) {
            outstream.println("Unable to access");
        }
    }

}
