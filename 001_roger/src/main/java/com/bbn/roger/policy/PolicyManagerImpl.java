/*
 * Keeps a registry of named policy documents and reads, parses and rewrites them on request. Each
 * name lives in one of three concurrent maps, chosen by where the policy is held: a class path
 * resource, a file on disk, or a URL. configure fills the maps from the configuration's policy
 * list and the optional IFP file, and updateIndex adds entries later, both classifying a name by
 * class loader setting first, then the file pattern, then the URL pattern. Read and update methods
 * look a name up in the class path map, then the file map, then the URL map. Every successful
 * update ends by publishing a policy-update event, so configure must have supplied the event
 * manager before any update runs.
 */
package com.bbn.roger.policy;

import com.bbn.roger.config.ConfigurationManager;
import com.bbn.roger.config.Policy;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.orchestration.ifp.InformationFlowPolicy;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PolicyManagerImpl implements PolicyManager {

   private static final Logger LOGGER = LoggerFactory.getLogger(PolicyManagerImpl.class);

   // indices for policies
   private final Map<String, ClassPolicyDescriptor> classLoaderPolicyIndex = new ConcurrentHashMap<>();
   /**
    * File policies are keyed by the configured path string; Paths.get keeps a relative name
    * relative, so it resolves against the process working directory when the file is opened.
    */
   private final Map<String, FilePolicyDescriptor> filePolicyIndex = new ConcurrentHashMap<>();
   /**
    * Entries are only ever added or replaced: no method in this class removes a name, and clear
    * leaves the maps as they are.
    */
   private final Map<String, UrlPolicyDescriptor> urlPolicyIndex = new ConcurrentHashMap<>();

   // allow the policy manager to determine if a policy is a file or a URL based on the policy name
   private static final String SCHEME_PATTERN_STR = "(([A-Za-z]+)://)?";
   /**
    * Domain part: letters, digits, dots and hyphens, so "host" and "a.b-c.org" both qualify.
    */
   private static final String DOMAIN_PATTERN_STR = "([a-zA-Z0-9.-]+)";
   private static final String PORT_PATTERN_STR = "([0-9]+)?";
   private static final String FILE_PATTERN_STR = "(/|\\\\)|((/|\\\\)?([-.A-Za-z0-9_]+(/|\\\\))*([-.A-Za-z0-9_]+)(/|\\\\)?)";
   /**
    * Query and fragment allow only letters, digits, '.', '=' and '-', so "?v=2" matches but
    * "?a=1&b=2" does not because of the '&'.
    */
   private static final String QUERY_PATTERN_STR = "(\\?[A-Za-z0-9.=-]+)?";
   private static final String FRAG_PATTERN_STR = "(#[A-Za-z0-9.=-]+)?";

   private static final String URL_PATTERN_STR = SCHEME_PATTERN_STR + DOMAIN_PATTERN_STR + PORT_PATTERN_STR
            + "(" + FILE_PATTERN_STR + ")?" + QUERY_PATTERN_STR + FRAG_PATTERN_STR;
   /**
    * Both patterns are used with matches(), so the whole name must fit; since a bare "host.org"
    * also fits FILE_PATTERN, callers test the file pattern first and such a name is indexed as a
    * file.
    */
   private static final Pattern FILE_PATTERN = Pattern.compile(FILE_PATTERN_STR);
   private static final Pattern URL_PATTERN = Pattern.compile(URL_PATTERN_STR);

   /**
    * Set only by configure and read by publishEvent; it is null until configure runs.
    */
   private EventManager eventManager;

   /**
    * Configures the policy manager with information from the config object. Each configured policy is indexed by its
    * name as a class path, file or URL policy; the IFP configuration, if given, is indexed as a translation policy.
    *
    * @throws InsufficientConfigurationException if a policy source is not recognized or cannot be loaded
    */
   public void configure(final ConfigurationManager manager, final EventManager eventManager)
            throws InsufficientConfigurationException {
      this.eventManager = eventManager;

      final List<Policy> policies = manager.getConfiguration().getPolicies();
      try {
         // Policies are indexed one at a time, so if a later one fails, the ones before it stay in
         // the maps.
         for (final Policy policy : policies) {
            // required fields
            final String policyName = Objects.requireNonNull(policy.getPolicyName(), "Policy name cannot be null");
            LOGGER.info("Loading policy '{}'", policyName);
            // valueOf needs the exact, case-sensitive constant name; an unknown type throws
            // IllegalArgumentException, which the catch below does not handle, so it leaves
            // configure unwrapped.
            final PolicyType policyType = PolicyType.valueOf(Objects.requireNonNull(policy.getPolicyType(),
                     "Policy type cannot be null"));

            // optional fields
            final int refreshRate = (policy.getRefreshRate() == null) ? 0 : policy.getRefreshRate();
            // A class loader setting takes precedence: when present, the name is never tested
            // against the file or URL patterns.
            final String policyClassLoader = policy.getClassLoader();

            // now that we know the policy is not null, decide on the appropriate kind of policy descriptor
            if (policyClassLoader != null) {
               // the policy will be loaded as a class resource
               final Class<?> clazz = Class.forName(policyClassLoader);
               // The stored class serves later only as the anchor for getResource(name), so the
               // policy name is the resource path, resolved relative to that class's package
               // unless it starts with '/'.
               classLoaderPolicyIndex.put(policyName, new ClassPolicyDescriptor(clazz, policyType));
            } else {
               // Tested before the URL pattern because many plain names match both; for example
               // "policy.json" fits the domain part of the URL pattern too but is indexed here as
               // a file.
               if (FILE_PATTERN.matcher(policyName).matches()) {
                  // determine a path to the file
                  final Path path = Paths.get(policyName);
                  // The refresh rate is 0 when the configuration gives none.
                  filePolicyIndex.put(policyName, new FilePolicyDescriptor(path, policyType, refreshRate));
               } else if (URL_PATTERN.matcher(policyName).matches()) {
                  // Names that reach here without a scheme, such as "host?v=1" (rejected by the
                  // file pattern because of '?'), make new URL throw MalformedURLException, which
                  // the catch below turns into InsufficientConfigurationException.
                  final URL policyUrl = new URL(policyName);
                  final String policyQuery = policy.getPolicyQuery();
                  UrlPolicyDescriptor descriptor;
                  // The query is optional; either constructor keeps the same name, type and
                  // refresh rate.
                  if (policyQuery != null) {
                     descriptor = new UrlPolicyDescriptor(policyQuery, policyUrl, policyType, refreshRate);
                     urlPolicyIndex.put(policyName, descriptor);
                  } else {
                     descriptor = new UrlPolicyDescriptor(policyUrl, policyType, refreshRate);
                     urlPolicyIndex.put(policyName, descriptor);
                  }
               } else {
                  // Reached for names with characters outside both patterns, for example "my
                  // policy.xml" because of the space.
                  throw new InsufficientConfigurationException("Policy source was not recognized as a file or URL");
               }
            }
         }

         // load the IFP configuration, from the class path if it is there, otherwise as a file
         final String ifpConfig = manager.getConfiguration().getIfpConfigurationFile();
         // The IFP configuration is optional; when absent, only the listed policies are indexed.
         if (ifpConfig != null) {
            // getResource resolves relative to InformationFlowPolicy's package; storing that same
            // class makes later reads resolve the name the same way.
            if (InformationFlowPolicy.class.getResource(ifpConfig) != null) {
               // the ifp config was found on the class path
               LOGGER.info("Loading policy from classpath '{}'", ifpConfig);
               // Indexed under the configuration string itself with type TRANSLATION, so
               // listPoliciesByType(TRANSLATION) returns it.
               classLoaderPolicyIndex.put(ifpConfig, new ClassPolicyDescriptor(InformationFlowPolicy.class,
                        PolicyType.TRANSLATION));
            } else {
               // the ifp config was not found on the class path, TODO get its refresh rate and watch it
               LOGGER.info("Loading policy '{}'", ifpConfig);
               final Path path = Paths.get(ifpConfig);
               // Indexed as a file even if nothing exists at that path; a missing file surfaces
               // only when it is read.
               filePolicyIndex.put(ifpConfig, new FilePolicyDescriptor(path, PolicyType.TRANSLATION, 0));
            }
         }
      } catch (final MalformedURLException | ClassNotFoundException e) {
         // Only these two checked exceptions are wrapped, keeping the cause;
         // IllegalArgumentException and NullPointerException from the checks above propagate as
         // they are.
         throw new InsufficientConfigurationException(e.getLocalizedMessage(), e);
      }
   }

   @Override
   public void initialize() throws RogerInstantiationException {
      // noop
   }

   @Override
   public void clear() {
      // noop
   }

   @Override
   public SortedSet<String> listAllPolicies() {
      // A skip-list set returns names in natural string order and collapses a name indexed in more
      // than one map into one entry; it is a new set, so changing it does not touch the indices.
      final SortedSet<String> policyNames = new ConcurrentSkipListSet<>();
      for (final Map.Entry<String, FilePolicyDescriptor> entry : filePolicyIndex.entrySet()) {
         policyNames.add(entry.getKey());
      }
      for (final Map.Entry<String, UrlPolicyDescriptor> entry : urlPolicyIndex.entrySet()) {
         policyNames.add(entry.getKey());
      }
      for (final Map.Entry<String, ClassPolicyDescriptor> entry : classLoaderPolicyIndex.entrySet()) {
         policyNames.add(entry.getKey());
      }
      return policyNames;
   }

   @Override
   public SortedSet<String> listPoliciesByType(final PolicyType type) {
      // Same snapshot rules as listAllPolicies, keeping only entries whose stored type equals the
      // given one.
      final SortedSet<String> policyNamesByType = new ConcurrentSkipListSet<>();
      for (final Map.Entry<String, FilePolicyDescriptor> entry : filePolicyIndex.entrySet()) {
         final FilePolicyDescriptor descriptor = entry.getValue();
         final String name = entry.getKey();
         if (descriptor.getPolicyType().equals(type)) {
            policyNamesByType.add(name);
         }
      }
      for (final Map.Entry<String, UrlPolicyDescriptor> entry : urlPolicyIndex.entrySet()) {
         final UrlPolicyDescriptor descriptor = entry.getValue();
         final String name = entry.getKey();
         if (descriptor.getPolicyType().equals(type)) {
            policyNamesByType.add(name);
         }
      }
      for (final Map.Entry<String, ClassPolicyDescriptor> entry : classLoaderPolicyIndex.entrySet()) {
         final ClassPolicyDescriptor descriptor = entry.getValue();
         final String name = entry.getKey();
         if (descriptor.getPolicyType().equals(type)) {
            policyNamesByType.add(name);
         }
      }
      return policyNamesByType;
   }

   @Override
   public boolean containsPolicy(final String name) {
      // ConcurrentHashMap rejects null keys, so a null name throws NullPointerException here
      // rather than returning false.
      return filePolicyIndex.containsKey(name) || urlPolicyIndex.containsKey(name)
               || classLoaderPolicyIndex.containsKey(name);
   }

   @Override
   public File getPolicyAsFile(final String name) throws IOException, URISyntaxException {
      // some policies can't be retrieved as a File
      if (classLoaderPolicyIndex.containsKey(name)) {
         // Lookup order, class path then file then URL, is the same in every read and update
         // method, so a name in several maps is always served from the earliest one.
         final Class<?> clazz = classLoaderPolicyIndex.get(name).getPolicyClass();
         // URL.getPath keeps percent escapes, so a resource under "/opt/my dir" yields a File path
         // containing "my%20dir".
         return new File(clazz.getResource(name).getPath());
      }
      else if (filePolicyIndex.containsKey(name)) {
         // A null stored path fails fast with NullPointerException carrying POLICY_NONNULL_MSG;
         // every file branch below does the same.
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         return path.toFile();
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         // Unknown names throw FileNotFoundException in every read and update method, distinct
         // from a null return.
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public String getPolicyAsString(final String name) throws IOException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> clazz = classLoaderPolicyIndex.get(name).getPolicyClass();
         final StringBuilder builder = new StringBuilder();
         // getResourceAsStream returns null for a resource that is absent, and the reader below
         // then fails with NullPointerException.
         try (InputStream inputStream = clazz.getResourceAsStream(name);) {
            int ch;
            // Decodes with the platform default charset one character at a time; closing the
            // wrapped stream at the end of the try also releases the reader.
            final InputStreamReader reader = new InputStreamReader(inputStream, Charset.defaultCharset());
            while ((ch = reader.read()) != -1) {
               builder.append((char) ch);
            }
         }
         return builder.toString();
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         // Reads the whole file into memory and decodes it with the same default charset as the
         // class path branch.
         return new String(Files.readAllBytes(path), Charset.defaultCharset());
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public byte[] getPolicyAsBytes(final String name) throws IOException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> clazz = classLoaderPolicyIndex.get(name).getPolicyClass();
         // Copies the resource byte by byte into an in-memory buffer, whose content is returned
         // before the try closes both streams.
         try (InputStream inputStream = clazz.getResourceAsStream(name); 
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            int b;
            while ((b = inputStream.read()) != -1) {
               baos.write(b);
            }
            return baos.toByteArray();
         }
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         // The whole file is loaded into memory at once.
         return Files.readAllBytes(path);
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public Document getPolicyAsXml(final String name) throws IOException, ParserConfigurationException, SAXException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> clazz = classLoaderPolicyIndex.get(name).getPolicyClass();
         // A new factory is built on every call, so these feature settings never leak into other
         // parsers.
         final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // do not resolve external entities
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         final DocumentBuilder builder = factory.newDocumentBuilder();
         try (InputStream inputStream = clazz.getResourceAsStream(name);) {
            return builder.parse(inputStream);
         }
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // do not resolve external entities
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         final DocumentBuilder builder = factory.newDocumentBuilder();
         return builder.parse(path.toFile());
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public Document getPolicyAsXml(final String name, final DocumentBuilder builder)
            throws SAXException, IOException {
      // The caller's builder is used as given, so its own features govern entity handling; none
      // are set here.
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> clazz = classLoaderPolicyIndex.get(name).getPolicyClass();
         try (InputStream inputStream = clazz.getResourceAsStream(name);) {
            return builder.parse(inputStream);
         }
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         // Parsing from a File lets the parser know the document's location.
         return builder.parse(path.toFile());
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public JsonNode getPolicyAsJsonNode(final String name)
            throws IOException, URISyntaxException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> classLoader = classLoaderPolicyIndex.get(name).getPolicyClass();
         // A new ObjectMapper per call; readTree(URL) opens and closes the resource itself.
         final ObjectMapper objectMapper = new ObjectMapper();
         return objectMapper.readTree(classLoader.getResource(name));
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         final ObjectMapper objectMapper = new ObjectMapper();
         return objectMapper.readTree(path.toFile());
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public <T> T getPolicyAsJsonObject(final String name, final Class<T> clazz)
            throws IOException, URISyntaxException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> classLoader = classLoaderPolicyIndex.get(name).getPolicyClass();
         final ObjectMapper objectMapper = new ObjectMapper();
         // Jackson's default mapper fails on JSON properties that clazz does not declare.
         return objectMapper.readValue(classLoader.getResource(name), clazz);
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         final ObjectMapper objectMapper = new ObjectMapper();
         return objectMapper.readValue(path.toFile(), clazz);
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public <T> T getPolicyAsYamlObject(final String name, final Class<T> clazz)
            throws IOException, URISyntaxException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> classLoader = classLoaderPolicyIndex.get(name).getPolicyClass();
         ObjectMapper objectMapper;
         // The YAMLFactory makes the same mapping code read YAML instead of JSON.
         objectMapper = new ObjectMapper(new YAMLFactory());
         return objectMapper.readValue(classLoader.getResource(name), clazz);
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         ObjectMapper objectMapper;
         objectMapper = new ObjectMapper(new YAMLFactory());
         return objectMapper.readValue(path.toFile(), clazz);
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
         return null;
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
   }

   @Override
   public boolean updatePolicyAsString(final String name, final String newContent) throws IOException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         final Class<?> classLoader = classLoaderPolicyIndex.get(name).getPolicyClass();
         // PrintWriter(File) creates or truncates the file at the resource URL's path before
         // writing.
         try (PrintWriter writer = new PrintWriter(new File(classLoader.getResource(name).getPath()));) {
            writer.write(newContent);
            publishEvent(name, classLoaderPolicyIndex.get(name).getPolicyType());
            return true;
         }
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         // With no open options, newBufferedWriter creates the file or truncates an existing one.
         try (BufferedWriter writer = Files.newBufferedWriter(path, Charset.defaultCharset());) {
            writer.write(newContent);
            // Flushing before publishEvent puts the new content on disk before listeners are told
            // about it.
            writer.flush();
            publishEvent(name, filePolicyIndex.get(name).getPolicyType());
            return true;
         }
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
      // Reached only for URL names; every other branch returns true or throws.
      return false;
   }

   @Override
   public boolean updatePolicyAsBytes(final String name, final byte[] newContent) throws IOException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         // Class path names return false here without writing anything.
         LOGGER.warn("Updating policy as bytes from class loader is not yet supported");
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         // FileOutputStream truncates the existing file before the new bytes are written.
         try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path.toFile()));) {
            out.write(newContent);
            // Flushed before publishing so listeners that reread the file see the new bytes.
            out.flush();
            publishEvent(name, filePolicyIndex.get(name).getPolicyType());
            return true;
         }
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
      return false;
   }

   @Override
   public boolean updatePolicyAsXml(final String name, final Document newContent)
            throws IOException, TransformerException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         LOGGER.warn("Updating policy as xml from class loader is not yet supported");
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         final File file = path.toFile();
         // canWrite also returns false when the file does not exist, so a missing file is never
         // created; the method logs and returns false.
         if (file.canWrite()) {
            // write the file finally
            final TransformerFactory factory = TransformerFactory.newInstance();
            // A transformer made without a stylesheet copies the DOM unchanged into the output.
            final Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            final DOMSource source = new DOMSource(newContent);
            // The StreamResult overwrites the file in place.
            final StreamResult result = new StreamResult(path.toFile());
            transformer.transform(source, result);
            // The event is published only after transform returns, so a transform failure throws
            // before any listener hears of it.
            publishEvent(name, filePolicyIndex.get(name).getPolicyType());
            return true;
         } else {
            LOGGER.warn("File {} was not writable", name);
         }
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
      return false;
   }

   @Override
   public <T> boolean updatePolicyAsJson(final String name, final T newContent) throws IOException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         LOGGER.warn("Updating policy as JSON from classloader is not yet supported");
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         final File file = path.toFile();
         // As in updatePolicyAsXml, a missing or read-only file yields false rather than an
         // exception.
         if (file.canWrite()) {
            // write the file finally
            final ObjectMapper objectMapper = new ObjectMapper();
            // Pretty-printed output; writeValue opens and closes the file itself.
            objectMapper.writer(new DefaultPrettyPrinter()).writeValue(file, newContent);
            publishEvent(name, filePolicyIndex.get(name).getPolicyType());
            return true;
         } else {
            LOGGER.warn("File {} was not writable", name);
         }
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
      return false;
   }

   @Override
   public <T> boolean updatePolicyAsYaml(final String name, final T newContent) throws IOException {
      if (classLoaderPolicyIndex.containsKey(name)) {
         LOGGER.warn("Updating policy as YAML from classloader is not yet supported");
      } else if (filePolicyIndex.containsKey(name)) {
         final Path path = Objects.requireNonNull(filePolicyIndex.get(name).getPath(), POLICY_NONNULL_MSG);
         final File file = path.toFile();
         if (file.canWrite()) {
            // write the file finally
            final ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
            // The YAML mapper writes the object as YAML; the event follows the completed write.
            objectMapper.writer(new DefaultPrettyPrinter()).writeValue(file, newContent);
            publishEvent(name, filePolicyIndex.get(name).getPolicyType());
            return true;
         } else {
            LOGGER.warn("File {} was not writable", name);
         }
      } else if (urlPolicyIndex.containsKey(name)) {
         LOGGER.warn(NOT_YET_IMPLEMENTED);
      } else {
         throw new FileNotFoundException("Could not find policy with name " + name);
      }
      return false;
   }

   @Override
   public void updateIndex(final String policyName, final PolicyType policyType,
                           final String policyQuery, final Class clazz) throws IOException {
      final int refreshRate = 0; // TODO do something with this

      // A given class wins over any pattern match, as the class loader setting does in configure.
      if (clazz != null) {
         // this is a class path policy
         classLoaderPolicyIndex.put(policyName, new ClassPolicyDescriptor(clazz, policyType));
      } else if (FILE_PATTERN.matcher(policyName).matches()) {
         // this is a file policy
         final Path path = Paths.get(policyName);
         // put replaces an earlier file entry under the same name; entries under that name in the
         // other maps stay and, for class path ones, still win on lookup.
         filePolicyIndex.put(policyName, new FilePolicyDescriptor(path, policyType, refreshRate));
      } else if (URL_PATTERN.matcher(policyName).matches()) {
         // this is a URL policy
         final URL policyUrl = new URL(policyName);
         // With no query, the descriptor holds only the URL, type and refresh rate.
         if (policyQuery != null) {
            final UrlPolicyDescriptor descriptor = new UrlPolicyDescriptor(policyQuery, policyUrl, policyType,
                     refreshRate);
            urlPolicyIndex.put(policyName, descriptor);
         } else {
            final UrlPolicyDescriptor descriptor = new UrlPolicyDescriptor(policyUrl, policyType, refreshRate);
            urlPolicyIndex.put(policyName, descriptor);
         }
      } else {
         // Unlike configure, an unrecognised name here throws unchecked IllegalArgumentException;
         // a malformed URL instead throws MalformedURLException, which is the declared
         // IOException.
         throw new IllegalArgumentException("The given policy file " + policyName + " was not a URL");
      }
   }

   private void publishEvent(final String name, final PolicyType policyType) {
      // Capacity is the base key length plus the two extra parts appended below.
      final List<String> eventKeyAsList = new ArrayList<String>(EventName.POLICY_UPDATE.getEventKey().length + 2);
      eventKeyAsList.addAll(Arrays.asList(EventName.POLICY_UPDATE.getEventKey()));
      // The type part is the lowercased constant name, for example TRANSLATION becomes
      // "translation".
      eventKeyAsList.add(policyType.name().toLowerCase());
      // The policy name comes last, so the full key is the POLICY_UPDATE base key, then the type,
      // then the name, letting listeners subscribe by type or by single policy.
      eventKeyAsList.add(name);
      final String[] eventKey = eventKeyAsList
               .toArray(new String[EventName.POLICY_UPDATE.getEventKey().length + 2]);
      // Published with a null payload; if configure has not run, eventManager is null and this
      // throws NullPointerException.
      eventManager.publishEvent(null, eventKey);
   }

   private static final String POLICY_NONNULL_MSG = "Policy cannot be null";
   private static final String NOT_YET_IMPLEMENTED = "Support for URLs not yet implemented";

}
