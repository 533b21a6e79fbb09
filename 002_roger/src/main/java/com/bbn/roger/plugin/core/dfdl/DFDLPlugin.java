package com.bbn.roger.plugin.core.dfdl;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.daffodil.japi.Daffodil;
import org.apache.daffodil.japi.DataProcessor;
import org.apache.daffodil.japi.Diagnostic;
import org.apache.daffodil.japi.InvalidUsageException;
import org.apache.daffodil.japi.ParseResult;
import org.apache.daffodil.japi.ProcessorFactory;
import org.apache.daffodil.japi.ValidationMode;
import org.apache.daffodil.japi.infoset.JsonInfosetOutputter;
import org.apache.daffodil.japi.io.InputSourceDataInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class uses Daffodil to parse binary data into a JSON Payload.
 */
@Plugin(author = "Alex Example, Sam Sample", description = "This class uses Daffodil to parse binary data into a JSON Payload.", dependencies = {
        "commons-io-2.8.0.jar",
        "daffodil-core_2.12-3.0.0.jar",
        "daffodil-io_2.12-3.0.0.jar",
        "daffodil-japi_2.12-3.0.0.jar",
        "daffodil-lib_2.12-3.0.0.jar",
        "daffodil-runtime1_2.12-3.0.0.jar",
        "daffodil-runtime1-unparser_2.12-3.0.0.jar",
        "daffodil-udf_2.12-3.0.0.jar",
        "icu4j-67.1.jar",
        "jdom2-2.0.6.jar",
        "jline-2.14.6.jar",
        "scala-library-2.12.11.jar",
        "scala-parser-combinators_2.12-1.1.2.jar",
        "scala-xml_2.12-1.3.0.jar",
        "stax2-api-4.2.1.jar",
        "woodstox-core-6.2.3.jar",
        "xercesImpl-2.12.0.jar",
        "xml-apis-1.4.01.jar",
        "xml-resolver-1.2.jar",
        "link16-schemas-1.2.jar",
        "geoutil-udf-1.1.jar",
        "rig.udf-no-jackson-1.3.jar"})
public class DFDLPlugin implements com.bbn.roger.plugin.Plugin {


    private static final Logger log = LoggerFactory.getLogger(DFDLPlugin.class);

    /**
     * Attribute for the name of the DFDL XML file or name of the file within the JAR file
     */
    public static final String SCHEMA_ATTRIBUTE = "schema";
    /**
     * The type of schema, either "file" or "jar"
     */
    public static final String SCHEMA_TYPE_ATTRIBUTE = "schema_type";
    /**
     * The (optional) classloader to attempt to use to find the schema to load
     */
    public static final String SCHEMA_CLASS_LOADER_ATTRIBUTE = "schema_class_loader";
    /**
     * Byte input stream to read from
     */
    private InputSourceDataInputStream dis;
    /**
     * Byte Stream containing the JSON Payload after processing has finished
     */
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    /**
     * Serializes infoset to JSON Payload
     */
    private final JsonInfosetOutputter outputter = new JsonInfosetOutputter(baos, false);
    /**
     * Data processor from Daffodil
     */
    private DataProcessor dataProcessor;
    /**
     * A URI pointing to the DFDL schema
     */
    private URI dfdlSchema;
    /**
     * The set of parameters that this plugin requires
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

    static {
        // Schema and schema type are required. The class loader is optional and is a ClassLoader
        // object, not a string.
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(SCHEMA_ATTRIBUTE, "DFDL schema (dfdl.xsd file)", true, String.class));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(SCHEMA_TYPE_ATTRIBUTE, "DFDL schema type (file | jar)", true, String.class));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(SCHEMA_CLASS_LOADER_ATTRIBUTE, "(Optional) The class loader to use to find the schema. If not provided, the schema should be the absolute path of the file/jar", false, ClassLoader.class));
    }

    /**
     * If there is a current input stream
     */
    private AtomicBoolean hasCurrentStream = new AtomicBoolean(false);
    /**
     * Any warnings received during compilation
     */
    List<Diagnostic> compilationWarnings;

    /**
     * An exception type to wrap any compilation errors
     */
    static class CompileFailure extends Exception {
        List<Diagnostic> diags;

        CompileFailure(List<Diagnostic> diagnostics) {
            super("DFDL Schema Compile Failure");
            this.diags = diagnostics;
        }
    }

    /**
     * The result type of the parse
     */
    public static class Result {
        public String message;
        public List<Diagnostic> diags;
        public boolean isProcessingError;
        public boolean isValidationError;
        public boolean isEOD;

        /**
         * message holds the JSON from one parse call. isEOD is true when the input position after
         * that parse is at end of data.
         */
        Result(String jsonDocument, List<Diagnostic> diagnostics, boolean isProcErr, boolean isValidationErr, boolean isEnd) {
            this.message = jsonDocument;
            this.diags = diagnostics;
            this.isProcessingError = isProcErr;
            this.isValidationError = isValidationErr;
            this.isEOD = isEnd;
        }
    }

    /**
     * Provides the plugin with the requisite configuration information to load the schema file
     *
     * @param configurationOptions The configuration options to use to find the json parameters
     * @param pluginContext        The plugin context
     * @throws InsufficientConfigurationException If the schema file could not be found
     */
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext pluginContext) throws InsufficientConfigurationException {
        if (pluginContext == null) {
            throw new InsufficientConfigurationException("Plugin context cannot be null");
        }
        // Find the schema options
        String filenameOrJarURL = (String) configurationOptions.getOrDefault(SCHEMA_ATTRIBUTE, null);
        // The schema is checked before the type, so a missing schema fails with "Schema file
        // required" even when the type is also missing.
        if (null == filenameOrJarURL) {
            throw new InsufficientConfigurationException("Schema file required");
        }
        // Find the optional classloader
        ClassLoader optionalLoader = (ClassLoader) configurationOptions.getOrDefault(SCHEMA_CLASS_LOADER_ATTRIBUTE, null);
        // find the schema type field
        String schemaType = (String) configurationOptions.getOrDefault(SCHEMA_TYPE_ATTRIBUTE, null);
        // A missing schema type falls through to the unknown case
        switch (String.valueOf(schemaType)) {
            // String.valueOf turns a null type into "null", which matches neither case and lands
            // in default.
            case "file" -> dfdlSchema = findSchemaFile(filenameOrJarURL, optionalLoader);
            case "jar" -> dfdlSchema = findSchemaJar(filenameOrJarURL, optionalLoader);
            // The unknown case - we didn't get a proper input type
            default -> {
                log.error("Error. Unknown Schema Type: {}", schemaType);
                throw new InsufficientConfigurationException("Unable to find schema file");
            }
        }
    }

    /**
     * Attempts to find the schema within the JAR using the optionally provided classloader
     *
     * @param jarPath The path to the schema within the jar
     * @param loader  The (optional) class loader to use to find the resource
     * @return The URI pointing to the resource if found
     * @throws InsufficientConfigurationException If no resource could be found
     */
    protected URI findSchemaJar(String jarPath, ClassLoader loader) throws InsufficientConfigurationException {
        // With a loader, jarPath is a resource name searched along the loader and its parents.
        // Without one, it is a plain file system path.
        if (null != loader) {
            // Try and find in our jar
            URL resource = getResourceWithLoader(jarPath, loader);
            if (null == resource) {
                throw new InsufficientConfigurationException("Unable to find schema jar file at " + jarPath);
            }
            try {
                // The resource is a jar: URL pointing to an entry inside the jar
                JarURLConnection jarURLconn = (JarURLConnection) resource.openConnection();
                // try-with-resources closes the JarFile once the URI string is built, because the
                // returned URI does not need it open.
                try (JarFile jarFile = new JarFile(new File(jarURLconn.getJarFileURL().toURI()))) {
                    // Search for the entry within the JAR
                    ZipEntry entry = jarFile.getEntry(jarURLconn.getEntryName());
                    String resolvedJarFileWithEntry = "jar:" + jarURLconn.getJarFileURL().toURI() + "!/" + entry.getName();
                    return new URI(resolvedJarFileWithEntry);
                }
            } catch (URISyntaxException | IOException e) {
                throw new InsufficientConfigurationException("Unable to find schema jar file", e);
            }
        } else {
            // Only existence is checked here, not readability as in findSchemaFile.
            File f = new File(jarPath);
            if (f.exists()) {
                return f.toURI();
            } else {
                throw new InsufficientConfigurationException("Unable to find schema jar file", jarPath);
            }
        }
    }

    /**
     * Finds a resource using the class loader
     *
     * @param filename The filename to load
     * @param loader   The class loader
     * @return The URL to the pointed resource
     */
    private URL getResourceWithLoader(String filename, ClassLoader loader) {
        // Walks up the parent chain, so the first loader holding the resource wins. A null loader
        // returns null at once.
        while (null != loader) {
            URL resource = loader.getResource(filename);
            if (null != resource) {
                return resource;
            }
            loader = loader.getParent();
        }
        return null;
    }

    /**
     * Finds a schema using the provided classloader or falls back to attempting to load from a file.
     *
     * @param filename The filename of the schema to find
     * @param loader   The class loader
     * @return A reference to the DFDL schema file.
     * @throws InsufficientConfigurationException If the schema cannot be loaded within a jar or cannot be found as a file.
     */
    protected URI findSchemaFile(String filename, ClassLoader loader) throws InsufficientConfigurationException {
        // Falls back to this class's loader, so the resource lookup is always tried before the
        // file path.
        if (null == loader) {
            // We weren't given an override loader - use ours
            loader = this.getClass().getClassLoader();
        }
        // A missing resource and a bad resource URI both surface as
        // InsufficientConfigurationException, which the catch below turns into a retry as a file
        // path.
        try {
            // Try and find as a resource
            URL resource = getResourceWithLoader(filename, loader);
            if (null == resource) {
                throw new InsufficientConfigurationException("Unable to find schema file at " + filename);
            }
            log.info("Found schema: {}", resource);
            // Found it, try and return it
            try {
                return resource.toURI();
            } catch (URISyntaxException e) {
                // Unlike below, which can use File, we can't check if URI or URL can read
                throw new InsufficientConfigurationException("Unable to read existing schema file at " + resource, e);
            }

        } catch (InsufficientConfigurationException e) {
            // Then try and find as a real [absolute] path
            File schema = new File(filename);
            // The message says "read" when the file exists but cannot be read, and "find" when it
            // does not exist.
            if (schema.canRead()) {
                log.info("Found schema as file: {}", schema);
                return schema.toURI();
            } else {
                log.warn("Can't read file: {}", schema);
                throw new InsufficientConfigurationException(String.format("Unable to %s schema file %s", (schema.exists() ? "read" : "find"), filename));
            }
        }
    }


    /**
     * Takes the data in the binary format that is currently loaded in the input stream and produces a JSON payload.
     *
     * @return The JSON Payload for the binary data
     */
    public Result parse() {
        // Uses the same monitor as setInputStream and clearInputStream, so the stream cannot be
        // swapped or cleared during a parse.
        synchronized (this) {
            // clearInputStream nulls dis, so calling parse after a clear also fails here.
            if (dis == null) {
                throw new IllegalStateException("Input stream must be provided by setInputStream() call.");
            }
            ParseResult res = dataProcessor.parse(dis, outputter);
            boolean procErr = res.isProcessingError();
            boolean validationErr = res.isValidationError();
            List<Diagnostic> diags = res.getDiagnostics();
            boolean atEnd = res.location().isAtEnd();
            // The JSON is taken from baos before the resets below. Resetting first would give an
            // empty message.
            Result r = new Result(baos.toString(), diags, procErr, validationErr, atEnd);
            // Both are reset so the next parse does not append to this document's JSON.
            outputter.reset();
            baos.reset();
            return r;
        }
    }


    /**
     * Initializes the DFDL Processor and compiles the schema
     *
     * @throws RogerInstantiationException If there was an issue compiling or loading the schema
     */
    @Override
    public void initialize() throws RogerInstantiationException {
        try {
            org.apache.daffodil.japi.Compiler c = Daffodil.compiler();
            // Skip validating the DFDL schema itself
            c.setValidateDFDLSchemas(false);
            // dfdlSchema is set only by configure, so initialize must run after it.
            ProcessorFactory pf = c.compileSource(this.dfdlSchema); // Compile
            List<Diagnostic> pfDiags = pf.getDiagnostics(); // Any compilation warnings
            // Errors stop setup before onPath, while warnings let it continue.
            if (pf.isError()) {
                // There was a compilation error
                throw new CompileFailure(pfDiags);
            }
            // Create the runnable Daffodil executable - target '/'
            dataProcessor = pf.onPath("/");
            // InvalidUsageException is rethrown as Error, which escapes the
            // RogerInstantiationException wrapping below.
            try {
                // Use limited validation of parsed data
                dataProcessor = dataProcessor.withValidationMode(ValidationMode.Limited);
            } catch (InvalidUsageException e) {
                // Treated as unrecoverable
                throw new Error(e);
            }
            List<Diagnostic> dpDiags = dataProcessor.getDiagnostics(); // Get any warnings from Limited
            // Errors from the data processor are reported the same way as compile errors from the
            // factory.
            if (dataProcessor.isError()) {
                // There was a compilation error - getting ready to process
                throw new CompileFailure(dpDiags);
            }
            // Store any compilation warnings for future access
            if (!pfDiags.isEmpty()) {
                // The processor's diagnostics are appended onto the list the factory returned, so
                // warnings from both stages end up together.
                compilationWarnings = pfDiags;
                compilationWarnings.addAll(dpDiags);
            } else {
                compilationWarnings = dpDiags;
            }
        } catch (IOException | CompileFailure e) {
            // IOException comes from compileSource reading the schema.
            throw new RogerInstantiationException("error setting up DFDLPlugin", e);
        }
    }

    /**
     * Sets the current input stream to parse
     *
     * @param is The input stream to parse
     */
    public void setInputStream(InputStream is) {
        synchronized (this) {
            // getAndSet both marks a stream as present and reports whether one already was.
            // Replacing a stream without clearInputStream only logs a warning.
            if (hasCurrentStream.getAndSet(true)) {
                log.warn("This plugin still has the previous inputstream ({}). Overwriting it...", dis);
            }
            dis = new InputSourceDataInputStream(is);
            // Clears partial output left by the previous stream so it does not leak into the next
            // parse result.
            outputter.reset();
            baos.reset();
        }
    }

    /**
     * Clears all current input streams
     */
    public void clearInputStream() {
        synchronized (this) {
            dis = null;
            outputter.reset();
            baos.reset();
            // The flag is cleared inside the lock, so the next setInputStream does not warn.
            hasCurrentStream.set(false);
        }
    }

    /**
     * Gets the attributes required by this plugin
     *
     * @return The set of required parameters for this plugin
     */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        // The shared static set itself is returned to every caller.
        return CONFIGURATION_ATTRIBUTES;
    }

}
