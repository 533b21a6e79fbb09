/*
 * Finds, loads and registers plugin classes for in-process use, keeping them in one process-wide
 * instance that maps each class name to its descriptor. initInstance must run first, since it sets
 * the class-loading mode, the optional jar-signature check and the built-in serialization
 * descriptors. Built-in and test plugins can then be registered so that loadPlugins does not look
 * for them. loadPlugins builds a set of required class names from the configuration and reads
 * plugin-manifest.json from the classpath and from every jar in each plugin directory. It loads
 * only the manifest entries whose class is still required, removing each name as it is found.
 * Later calls to getPluginClassDescriptor reuse the same maps, jar list and per-directory class
 * loaders to load one more class on demand.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.config.ConfigurationManager;
import com.bbn.roger.config.DisruptionToleranceConfiguration;
import com.bbn.roger.config.Network;
import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ROGERConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.plugin.example.ArrayBlockingQueuePlugin;
import com.bbn.roger.plugin.example.CommonStoreViewerPlugin;
import com.bbn.roger.plugin.example.CoreReportingUIPlugin;
import com.bbn.roger.plugin.example.EchoEgressAdapter;
import com.bbn.roger.plugin.example.IntentionalMessageDisposalPlugin;
import com.bbn.roger.plugin.example.LoggingPlugin;
import com.bbn.roger.plugin.example.MessageDisposalCounterPlugin;
import com.bbn.roger.plugin.example.MessageDisposalWriteToFilePlugin;
import com.bbn.roger.plugin.example.PeriodicMessageGeneratorPlugin;
import com.bbn.roger.plugin.example.PeriodicMessageIngressAdapter;
import com.bbn.roger.plugin.example.ProvenanceEventViewerPlugin;
import com.bbn.roger.plugin.example.RecvPresetMessagesPlugin;
import com.bbn.roger.plugin.example.SendPresetMessagesPlugin;
import com.bbn.roger.plugin.exception.MultiException;
import com.bbn.roger.plugin.exception.PluginLoaderException;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.plugin.serialization.AddressableEntitySerializationPlugin;
import com.bbn.roger.plugin.serialization.ArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ByteArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ListSerializationPlugin;
import com.bbn.roger.plugin.serialization.MimeTypeSerializationPlugin;
import com.bbn.roger.plugin.serialization.PayloadSerializationPlugin;
import com.bbn.roger.plugin.serialization.PluginExecutionRecordSerializationPlugin;
import com.bbn.roger.plugin.serialization.RogerConnectionSerializationPlugin;
import com.bbn.roger.plugin.serialization.SetSerializationPlugin;
import com.bbn.roger.plugin.serialization.SubjectSerializationPlugin;
import com.bbn.roger.plugin.serialization.UUIDSerializationPlugin;
import com.bbn.roger.plugin.serialization.UriSerializationPlugin;
import com.bbn.roger.plugin.serialization.ZonedDateTimeSerializationPlugin;
import com.bbn.roger.services.ServiceType;
import com.bbn.roger.testutils.BasicDisruptionHealerPlugin;
import com.bbn.roger.testutils.BasicMessageSyncPlugin;
import com.bbn.roger.testutils.EventListenerClientPlugin;
import com.bbn.roger.testutils.XthTrySucceedsClientPlugin;
import com.bbn.roger.validation.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.main.JsonSchema;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InProcessJavaPluginLoader {

  /**
   * Created eagerly when the class initializes, so getInstance never returns null, and every
   * caller shares this one loader and its maps.
   */
  private static InProcessJavaPluginLoader instance = new InProcessJavaPluginLoader();
  /**
   * Matched case-insensitively against file names in each plugin directory, so a file named
   * Plugins.JAR counts as a container too.
   */
  public static final String PLUGIN_CONTAINER_EXTENSION = ".jar";
  private static final Logger LOGGER = LoggerFactory.getLogger(InProcessJavaPluginLoader.class);
  /**
   * Set from the configuration by loadPluginsFromDirectory and used by getDependencyURLs to build
   * the file URLs of dependencies.
   */
  private String pathToDependencies;
  /**
   * Starts true and is lowered by loadPluginsFromDirectory when the dependency directory is null
   * or not a directory; only reset raises it again. While it is false, a plugin that lists
   * dependencies fails unless classpath loading is on.
   */
  private boolean existsPathToDependencies = true;

  /**
   * Filled by initInstance and kept apart from the class-name map, so these descriptors never
   * count as already loaded when required plugins are worked out.
   */
  private final Set<InProcessJavaPluginClassDescriptor> builtInSerializationPlugins;

  /**
   * Keyed by plugin name and filled only through addPluginDescriptor.
   */
  private final Map<String, PluginDescriptor> pluginDescriptorsByPluginName;
  /**
   * Every registered plugin class, keyed by class name; a later registration under the same name
   * replaces the earlier one. Presence in this map is what marks a required plugin as satisfied.
   */
  private final Map<String, InProcessJavaPluginClassDescriptor> pluginClassDescriptorsByClassName;

  private SecuredJarVerifier securedJarVerifier; // Used to check if jar file containing the plugins has been signed
  /**
   * When true, each container is checked with securedJarVerifier before its manifest is read;
   * initInstance creates the verifier in the same step that sets this flag, so the verifier is
   * non-null whenever the flag is true.
   */
  private boolean requireSignedPluginContainers;

  /**
   * Null until initInstance runs. It is compared with ONE_CLASS_LOADER_PER_PLUGIN_JAR to choose
   * between a fresh loader per manifest and the shared loader of the jar's directory.
   */
  private ROGERConfiguration.PluginClassLoading classLoaderConfig;
  /**
   * One loader per plugin directory, keyed by the directory's absolute path;
   * getPluginClassDescriptor finds a jar's loader again through the absolute path of the jar's
   * parent.
   */
  private final Map<String, RogerUrlClassLoader> classloadersByDirectory = new HashMap<>();
  /**
   * Jars whose manifest was read without an IOException; getPluginClassDescriptor searches them,
   * in this order, for classes asked for later.
   */
  private final List<File> loadedJarFiles = new ArrayList<>();

  /**
   * Set by loadPlugins when classpath loading is configured; it turns missing or malformed
   * dependency files from recorded errors into warnings.
   */
  private boolean loadFromClasspath = false;

  private InProcessJavaPluginLoader() {
    pluginDescriptorsByPluginName = new HashMap<>();
    pluginClassDescriptorsByClassName = new HashMap<>();
    securedJarVerifier = null;
    requireSignedPluginContainers = false;
    builtInSerializationPlugins = new HashSet<>();
  }

  /**
   * Should be invoked once per ROGER instance before other invocations.
   */
  public static InProcessJavaPluginLoader initInstance(ROGERConfiguration.PluginClassLoading classLoaderConfig,
      boolean isSecureJarLoaderRequired, String keyStoreFile, String keyStorePass, String trustStoreType,
      String algorithm) throws SecuredJarVerifierException, InstantiationException {

    // Stored first, because getPluginClassDescriptor and loadAllReqPluginsFromJar read it to pick
    // a class loader.
    instance.classLoaderConfig = classLoaderConfig;
    // Without this flag the verifier stays null and no container is checked. A failure to build
    // the verifier propagates out, and the serialization descriptors are then not loaded.
    if (isSecureJarLoaderRequired) {
      instance.securedJarVerifier =
        new SecuredJarVerifier(keyStoreFile, keyStorePass, trustStoreType, algorithm);
      instance.requireSignedPluginContainers = true;
    }
    instance.loadDefaultSerializationPlugins();
    return instance;
  }

  /**
   * Returns the shared instance whether or not initInstance has run; before that call,
   * classLoaderConfig is null and the serialization set is empty.
   */
  public static InProcessJavaPluginLoader getInstance() {
    return instance;
  }

  /**
   * Returns the live map, not a copy, so changes made by callers are seen by the loader.
   */
  public Map<String, PluginDescriptor> getPluginDescriptors() {
    return pluginDescriptorsByPluginName;
  }

  /**
   * Returns the live map of known plugin classes (built-in, test and loaded), keyed by class name.
   */
  public Map<String, InProcessJavaPluginClassDescriptor> getPluginClassDescriptors() {
    return pluginClassDescriptorsByClassName;
  }

  /**
   * Returns the InProcessJavaPluginClassDescriptor associated with the given plugin class
   * name. If a descriptor with this plugin class name was previously loaded,
   * the previously loaded descriptor is returned. If it was not previously
   * loaded, then this method looks for the plugin descriptor in the available
   * jar files and then returns it.
   *
   * @throws com.bbn.roger.plugin.exception.RequiredPluginNotFoundException
   */
  public InProcessJavaPluginClassDescriptor getPluginClassDescriptor(String pluginClassName)
    throws RequiredPluginNotFoundException {
    // A hit returns without touching any jar; only a miss leads to a search of the recorded jars.
    if (pluginClassDescriptorsByClassName.containsKey(pluginClassName)) {
      return pluginClassDescriptorsByClassName.get(pluginClassName);
    }

    // With no recorded jars, for example before loadPlugins or when only the classpath was used,
    // control falls through to the not-found exception at the end.
    if (!getLoadedJarFiles().isEmpty()) {
      // Per-jar loaders are not kept, so there is no loader to add another class to; the method
      // warns and then ends in the not-found exception below.
      if (ROGERConfiguration.PluginClassLoading.ONE_CLASS_LOADER_PER_PLUGIN_JAR.equals(classLoaderConfig)) {
        LOGGER.warn("Cannot load additional plugins from jar with selected Class Loader Configuration: {}",
          classLoaderConfig);
      } else {
        LOGGER.info("Looking for plugin class {} in available jars {}", pluginClassName, getLoadedJarFiles());
        List<Throwable> exceptions = new ArrayList<>();
        // Each jar gets a fresh one-name required set, because loadClassesFromJson removes the
        // name once a manifest lists it. After the class is registered, later jars drop the name
        // at once as already loaded.
        for (File file : getLoadedJarFiles()) {
          LOGGER.debug("Looking for plugin class {} in {}", pluginClassName, file);
          try {
            String availablePluginsAsJson = extractManifest(file);

            Set<String> requiredPlugin = new HashSet<>();

            requiredPlugin.add(pluginClassName);
            // Serves both as the plugin path on the new descriptor and as the key of the
            // directory's shared class loader stored by loadPluginsFromDirectory.
            String parentPath = file.getParentFile().getAbsolutePath();
            LOGGER.debug("Parent file: {}", parentPath);

            loadClassesFromJson(availablePluginsAsJson, file.toURI().toURL(), parentPath,
              requiredPlugin, classloadersByDirectory.get(parentPath), exceptions);

          } catch (SecuredJarVerifierException | IOException e) {
            // Read and trust errors are only logged, not collected, so a broken jar contributes
            // nothing and the search goes on with the next jar.
            LOGGER.error("Error loading file {}", file, e);
          }
        }
        // Problems collected from manifests or class loading in any jar end the lookup, even when
        // another jar did supply the class.
        if (!exceptions.isEmpty()) {
          throw new RequiredPluginNotFoundException(MultiException.getMessage(exceptions));
        }

        // A jar whose manifest does not list the class records no problem, so a name that no jar
        // offers ends here rather than at the check above.
        InProcessJavaPluginClassDescriptor pcd = pluginClassDescriptorsByClassName.get(pluginClassName);
        if (pcd == null) {
          LOGGER.error("Plugin class descriptor for name '{}' is still null after loading, but no errors were recorded.",
            pluginClassName);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Plugin class descriptors: {}", pluginClassDescriptorsByClassName);
          }
          throw new RequiredPluginNotFoundException("Plugin class descriptor '" + pluginClassName + "' is still null after loading");
        }

        return pcd;
      }
    }

    throw new RequiredPluginNotFoundException("Could not find a plugin descriptor with the name '" + pluginClassName + "'");
  }

  /**
   * Loads all the plugins available in the plugin manifest(s) in the jar
   * files in the directories specified in the configuration. Also loads
   * plugins from the classpath, if specified in the configuration.
   *
   * @param configMgr contains the list of directories containing plugin containers to search plugins manifests for
   * @throws com.bbn.roger.plugin.exception.PluginLoaderException
   */
  public void loadPlugins(ConfigurationManager configMgr)
    throws PluginLoaderException {
    // Names of built-in or test plugins that are already registered are left out of this set.
    Set<String> requiredPlugins = createRequiredPluginsSet(configMgr);
    LOGGER.debug("loadPlugins(): existsPathToDependencies: {} ({})", existsPathToDependencies, pathToDependencies);
    List<String> pathsToPluginDirectories = configMgr.getConfiguration().getPluginDirectories();
    LOGGER.info("Will load plug-ins from the following " + pathsToPluginDirectories.size() + " directories: "
      + pathsToPluginDirectories);
    List<Throwable> exceptions = new LinkedList<>();
    // A null setting counts as false.
    if (configMgr.getConfiguration().getLoadPluginsFromClasspath() != null
      && configMgr.getConfiguration().getLoadPluginsFromClasspath()) {
      loadFromClasspath = true;
      LOGGER.debug("loadPluginsFromClasspath: " + requiredPlugins);
      try {
        // The manifest at the classpath root is read with this class's own loader, and its classes
        // load through that same loader, because no jar URL is passed below.
        ClassLoader urlClassLoader = this.getClass().getClassLoader();
        // Load the plugin manifest from the root of the classpath
        String availablePluginsAsJSON;
        try (InputStream inputStream = urlClassLoader.getResourceAsStream("plugin-manifest.json")) {
          // A missing manifest is recorded as an IOException, and the directory search below still
          // runs.
          if (inputStream == null) {
            throw new IOException("plugin-manifest.json was not found on the classpath");
          }
          availablePluginsAsJSON = IOUtils.toString(inputStream);
        }
        // Runs before the directories, so any class loaded here is removed from requiredPlugins
        // and not searched for again in the jars. The empty string becomes the plugin path of the
        // descriptors created here.
        loadClassesFromJson(availablePluginsAsJSON, null, "", requiredPlugins, null, exceptions);
      } catch (IOException e) {
        exceptions.add(e);
      }
    }
    // An untrusted container stops only the rest of its own directory; the exception is recorded
    // and the next directory is searched.
    for (String path : pathsToPluginDirectories) {
      try {
        LOGGER.info("Loading plugins from {}....", path);
        loadPluginsFromDirectory(requiredPlugins, configMgr, path, exceptions);
        LOGGER.debug("Done loading plugin container {}", path);
      } catch (SecuredJarVerifierException e) {
        exceptions.add(e);
      }
    }
    // Whatever is left was listed by no manifest. Example: required {A, B, C}; the classpath
    // manifest lists A and a jar lists B and D, so A and B are removed, D is ignored, and C is
    // reported here.
    if (!requiredPlugins.isEmpty()) {
      exceptions.add(new RequiredPluginNotFoundException("Unable to find plugins that would satisfy the following"
        + " referenced plugin configuration class names: " + requiredPlugins));
    }
    // All problems leave together in one exception, and plugins already registered during this
    // call stay registered.
    if (!exceptions.isEmpty()) {
      throw new PluginLoaderException(exceptions);
    }
  }

  /**
   * Loads all the plugins available in the plugin manifest(s) in the jar
   * files in the specified directory
   * (but not its sub-directories). Required plugins that are found are removed
   * from requiredPlugins; problems are added to exceptions.
   *
   * @throws SecuredJarVerifierException if a jar file is not trusted
   */
  private void loadPluginsFromDirectory(Set<String> requiredPlugins, ConfigurationManager configMgr, final String pathToPlugins, List<Throwable> exceptions)
    throws SecuredJarVerifierException {

    File directory = new File(pathToPlugins);
    // A missing or non-directory path is recorded and the method returns, leaving the other
    // directories to be searched.
    if (!directory.isDirectory()) {
      LOGGER.error("Path given is not a directory: " + pathToPlugins);
      exceptions.add(new FileNotFoundException("Path given does not exist or is not a directory: " + pathToPlugins));
      return;
    }

    // Each call reads the dependency directory from the configuration again and may lower
    // existsPathToDependencies for all later dependency checks.
    pathToDependencies = configMgr.getConfiguration().getDependencyDirectory();
    LOGGER.debug("Path to dependencies: {}", pathToDependencies);

    // A missing dependency directory is not an error at this point; it only becomes one in
    // getDependencyURLs, for a plugin that lists dependencies.
    if (pathToDependencies == null) {
      existsPathToDependencies = false;
      LOGGER.warn("Could not locate the dependencies directory because it was null. Plugins may not have dependencies, so we'll proceed...");
    } else {
      File depsDir = new File(pathToDependencies);
      if (!depsDir.isDirectory()) {
        existsPathToDependencies = false;
        LOGGER.warn("Could not locate the dependencies directory: " + pathToDependencies + ". Plugins may not have dependencies, so we'll proceed...");
      }
    }

    // listFiles returns null when the directory cannot be read; nothing is then loaded and nothing
    // is recorded. Entries are not recursed into.
    File[] files = directory.listFiles();

    if (files != null) {
      LOGGER.info("Files in Plugin Directory: " + Arrays.asList(files));
      ClassLoader loaderThatLoadedThisClass = getClass().getClassLoader();
      // Starts with no URLs. The jars and dependencies of each container in this directory are
      // added to it as they are processed, so in the shared mode all of them load through this one
      // loader.
      RogerUrlClassLoader classLoader = new RogerUrlClassLoader(new URL[]{}, loaderThatLoadedThisClass);
      // Registered even when no jar follows, so getPluginClassDescriptor can find it by a jar's
      // parent path; a later call for the same directory replaces it.
      classloadersByDirectory.put(directory.getAbsolutePath(), classLoader);

      for (File file : files) {
        if (file.getName().toLowerCase().endsWith(PLUGIN_CONTAINER_EXTENSION)) {
          loadPluginsFromContainer(directory, requiredPlugins, file, classLoader, exceptions);
        }
      }
    }
  }

  private void loadPluginsFromContainer(File directory, Set<String> requiredPlugins, File container,
                                        RogerUrlClassLoader rogerClassLoader, List<Throwable> exceptions)
    throws SecuredJarVerifierException {
    LOGGER.info("Loading plugin container [" + container.getName() + "]");
    LOGGER.debug("loadPluginsFromFile: " + requiredPlugins);

    // A jar that fails verification is logged and rethrown, which ends the loop over the remaining
    // files of this directory in loadPluginsFromDirectory.
    if (requireSignedPluginContainers) {
      try {
        boolean isTrustedJar = securedJarVerifier.isTrustedJarFile(container.getAbsolutePath());
        if (!isTrustedJar) {
          throw new SecuredJarVerifierException("Untrusted file: " + container.getAbsolutePath());
        }
        LOGGER.info("Verified plugin container [" + container.getName() + "]");
      } catch (SecuredJarVerifierException e) {
        LOGGER.warn("File {} was not loaded since it is untrusted, exception message: {}", container.getAbsolutePath(), e.getMessage(), e);
        throw e;
      }
    }
    try {
      // extractManifest repeats the trust check, which is the only check on the
      // getPluginClassDescriptor path.
      String availablePluginsAsJSON = extractManifest(container);
      loadClassesFromJson(availablePluginsAsJSON, container.toURI().toURL(), directory.getAbsolutePath(),
        requiredPlugins, rogerClassLoader, exceptions);
      LOGGER.debug("Done loading plugins from plugin manifest");
      // Added only after the manifest was read; class-loading problems are recorded inside
      // loadClassesFromJson and do not keep the jar off the list.
      loadedJarFiles.add(container);
    } catch (IOException e) {
      exceptions.add(e);
    }
  }

  /**
   * Returns the text of plugin-manifest.json from the given jar, after a trust check when signed
   * containers are required.
   */
  private String extractManifest(File container) throws SecuredJarVerifierException, IOException {
    if (requireSignedPluginContainers) {
      try {
        boolean isTrustedJar = securedJarVerifier.isTrustedJarFile(container.getAbsolutePath());
        if (!isTrustedJar) {
          throw new SecuredJarVerifierException("Untrusted file: " + container.getAbsolutePath());
        }
        LOGGER.info("Verified plugin container [" + container.getName() + "]");
      } catch (SecuredJarVerifierException e) {
        LOGGER.warn("File {} was not loaded since it is untrusted, exception message: {}", container.getAbsolutePath(), e.getMessage(), e);
        throw e;
      }
    }

    URL fileURL = container.toURI().toURL();

    LOGGER.debug("File URL: {}", fileURL);

    // A short-lived loader over just this jar is used to find the manifest. findResource on a
    // URLClassLoader searches only its own URLs, so a manifest reachable through the parent loader
    // is not picked up at this step.
    try (URLClassLoader manifestClassLoader = new URLClassLoader(new URL[]{fileURL}, this.getClass().getClassLoader())) {
      URL manifestUrl = manifestClassLoader.findResource("plugin-manifest.json");
      LOGGER.debug("UrlClassLoader's findResource(plugin-manifest.json): {}", manifestUrl);
      if (manifestUrl == null) {
        manifestClassLoader.close();
        // Fallback: Class.getResource with a relative name resolves against this class's package,
        // so a plugin-manifest.json found there is used for a jar that has none of its own.
        manifestUrl = this.getClass().getResource("plugin-manifest.json");
        if (manifestUrl == null) {
          throw new IOException("plugin-manifest url is null for container: " + container.getName());
        }
      }
      // The whole manifest is read into a string before the loader is closed.
      try (InputStream inputStream = manifestUrl.openStream()) {
        String availablePluginsAsJSON = IOUtils.toString(inputStream);

        LOGGER.trace("-----------availablePluginsAsJSON:" + availablePluginsAsJSON);
        return availablePluginsAsJSON;
      }
    }
  }

  private static void logLookForPlugin(String pluginClass) {
    LOGGER.debug("\tWill look for plugin with class '{}' in plugin manifest", pluginClass);
  }

  /**
   * Collects class names in a TreeSet, so the logged list is sorted and a name shared by several
   * networks or services is kept once.
   */
  private Set<String> createRequiredPluginsSet(ConfigurationManager configMgr) {
    Set<String> requiredPlugins = new TreeSet<>();

    LOGGER.debug("Required plugins: ");

    DisruptionToleranceConfiguration disruptionToleranceConfiguration
      = configMgr.getConfiguration().getDisruptionToleranceConfiguration();

    if (disruptionToleranceConfiguration != null) {
      List<Network> networkConfigs = disruptionToleranceConfiguration.getNetworks();

      if (networkConfigs != null) {
        // Each network's four condition and scheduler class names are added without checking
        // whether they are already registered, because loadClassesFromJson drops such names later.
        // The notifier is optional and is added only when set.
        for (Network networkConfig : networkConfigs) {
          String cleanCacheConditionStr = networkConfig.getCleanCacheCondition();
          String cleanConnectionConditionStr = networkConfig.getCleanConnectionCondition();
          String disruptionSchedulerStr = networkConfig.getDisruptionScheduler();
          String normalSchedulerStr = networkConfig.getNormalScheduler();

          logLookForPlugin(cleanCacheConditionStr);
          logLookForPlugin(cleanConnectionConditionStr);
          logLookForPlugin(disruptionSchedulerStr);
          logLookForPlugin(normalSchedulerStr);

          requiredPlugins.add(cleanCacheConditionStr);
          requiredPlugins.add(cleanConnectionConditionStr);
          requiredPlugins.add(disruptionSchedulerStr);
          requiredPlugins.add(normalSchedulerStr);

          String disruptionNotifierStr = networkConfig.getDisruptionNotifier();
          if (disruptionNotifierStr != null) {
            logLookForPlugin(disruptionNotifierStr);
            requiredPlugins.add(disruptionNotifierStr);
          }
        }
      }
    }

    // Used only to number the log lines, starting at 0.
    int serviceCount = 0;
    for (ServiceType serviceType : ServiceType.values()) {
      LOGGER.info("Service " + serviceCount++ + ": " + serviceType.name());
      // Services without a configuration are skipped.
      ServiceConfiguration serviceConfig = configMgr.getConfigurationForService(serviceType);
      if (serviceConfig != null) {
        List<PluginConfiguration> pluginConfigurations = serviceConfig.getPluginConfigurations();
        for (PluginConfiguration pluginConfiguration : pluginConfigurations) {
          // Only in-process plugins are loaded by class here; other deployment models are ignored.
          if (pluginConfiguration.getDeploymentModel() == PluginConfiguration.DeploymentModel.IN_PROCESS) {
            // Skips classes registered before loadPlugins, such as those from loadBuiltInPlugins
            // or loadTestPlugins.
            if (pluginClassDescriptorsByClassName.containsKey(pluginConfiguration.getClassName())) {
              LOGGER.debug("\tNo external loading required for plugin with class '"
                + pluginConfiguration.getClassName() + "', as it is already loaded.");
            } else {
              logLookForPlugin(pluginConfiguration.getClassName());
              requiredPlugins.add(pluginConfiguration.getClassName());
            }
          }
        }
      }
    }

    // The orchestrator's queue plugin is named by class outside the services; loaded here with the
    // others, as with one class loader per jar it cannot be looked up later.
    String queuePlugin = configMgr.getConfiguration().getOrchestratorQueuePlugin();
    if (queuePlugin != null && !pluginClassDescriptorsByClassName.containsKey(queuePlugin)) {
      requiredPlugins.add(queuePlugin);
    }

    LOGGER.info("The following plugins are required: {}", requiredPlugins.toString());

    return requiredPlugins;
  }

  /**
   * @param requiredPluginClassNames the set of required plugins; plugins that get loaded are removed from it
   * @param rogerClassLoader The URLClassLoader used to load classes from the jar at the specified location.
   * @param exceptions collects the problems encountered while loading
   */
  private void loadClassesFromJson(String availablePluginsAsJSON, URL jarFileURL, String absolutePathToPlugins,
                                   Set<String> requiredPluginClassNames, RogerUrlClassLoader rogerClassLoader, List<Throwable> exceptions) {
    // A manifest that fails to parse, or an error from the schema step, is recorded in exceptions;
    // such a manifest then adds no plugins.
    try {
      ObjectMapper mapper = new ObjectMapper();
      JsonNode json = mapper.readTree(availablePluginsAsJSON);
      // The schema is looked up on this class's loader, not in the jar, so every manifest is held
      // to the same schema.
      URL schemaFile = this.getClass().getClassLoader().getResource("ROGERPlugin-manifest.schema");
      JsonSchema jsonSchemaNode = JsonUtils.getSchemaNode(schemaFile);
      JsonUtils.validateJson(jsonSchemaNode, json);
      // The container name and description are optional; className is read as a required field for
      // each plugin in loadAllReqPluginsFromJar.
      String pluginContainerName = JsonUtils.getField(json, "pluginContainerName", false);
      String pluginContainerDescription = JsonUtils.getField(json, "description", false);
      JsonNode arrayOfAvailablePlugins = json.get("plugins");
      boolean foundRequiredPlugin = false;
      // Check if any of the required plugins were already loaded
      Iterator<String> reqPluginIter = requiredPluginClassNames.iterator();
      // Names registered since the set was built, for example by an earlier jar, are removed first
      // so they are not loaded a second time.
      while (reqPluginIter.hasNext()) {
        String requiredPluginClass = reqPluginIter.next();
        foundRequiredPlugin = pluginClassDescriptorsByClassName.containsKey(requiredPluginClass);
        if (foundRequiredPlugin) {
          LOGGER.debug("\tRequired plugin {} was already loaded.", requiredPluginClass);
          reqPluginIter.remove();
        }
      }
      LOGGER.debug("Attempting to load {} required plugins", requiredPluginClassNames.size());
      LOGGER.debug("\tAttempting to find plugin classes {}", requiredPluginClassNames);

      loadAllReqPluginsFromJar(requiredPluginClassNames, arrayOfAvailablePlugins, jarFileURL,
        pluginContainerName, absolutePathToPlugins, pluginContainerDescription, rogerClassLoader, exceptions);
    } catch (ProcessingException | IOException e) {
      exceptions.add(e);
    }
  }

  // Holds the manifest data of a plugin until its class has been loaded
  private static class TemporaryPluginClassDescriptor {
    private final String description;
    private final String author;
    private final String pluginContainerName;
    private final String version;
    private final String pathToPlugin;
    private final String pluginContainerDescription;
    private final List<String> dependencies;

    protected TemporaryPluginClassDescriptor(String description, String author, String pluginContainerName,
                                             String version, String absolutePathToPlugins, String pluginContainerDescription,
                                             List<String> dependencyNames) {
      this.description = description;
      this.author = author;
      this.pluginContainerName = pluginContainerName;
      this.version = version;
      this.pathToPlugin = absolutePathToPlugins;
      this.pluginContainerDescription = pluginContainerDescription;
      this.dependencies = dependencyNames;
    }

    /**
     * Called only after the class has loaded, so a manifest entry whose class fails to load never
     * becomes a descriptor; an InstantiationException from the descriptor is recorded by the
     * caller.
     */
    private InProcessJavaPluginClassDescriptor makeInProcessJavaPluginClassDescriptor(
      Class<? extends Plugin> clazz) throws InstantiationException {
      return new InProcessJavaPluginClassDescriptor(clazz, description, author, pluginContainerName, version,
        pathToPlugin, pluginContainerDescription, dependencies);
    }
  }

  /**
   * Matches manifest entries against the required names, gathers their dependency URLs, picks one
   * class loader for all of them, and then loads and registers each class.
   */
  private void loadAllReqPluginsFromJar(final Set<String> requiredPluginClasses,
                                        final JsonNode arrayOfAvailablePlugins, final URL jarFileURL, final String pluginContainerName,
                                        final String absolutePathToPlugins, final String pluginContainerDescription,
                                        RogerUrlClassLoader rogerClassLoader, List<Throwable> exceptions) {

    // Manifest data of the entries to load, keyed by class name, plus the union of every chosen
    // entry's dependency URLs and the jar URL, since one loader serves all of them.
    HashMap<String, TemporaryPluginClassDescriptor> pluginClassesToLoad = new HashMap<>();
    Set<URL> allDependentURLs = new HashSet<>();

    LOGGER.debug("Looking for required plugins {} in jar: {}", requiredPluginClasses, jarFileURL);
    for (JsonNode plugin : arrayOfAvailablePlugins) { //for each element in the array of plugins
      String className = JsonUtils.getField(plugin, "className", true); //get the field with the key: className
      LOGGER.trace("\tAvailable plugin: {}", className);
      // The name is removed as soon as a manifest lists it, before its class is loaded. A class
      // that then fails to load is reported through exceptions, not as a missing plugin. If a
      // manifest lists a class twice, the second entry is not matched, because the name is already
      // gone.
      if (requiredPluginClasses.contains(className)) {
        requiredPluginClasses.remove(className); //gets rid of the name of the plugin that we are interested in
        // Filled by getDependencyURLs with the raw dependency names, which end up on the
        // descriptor.
        List<String> dependencyNames = new ArrayList<>();

        //gets the dependencies for the given plugin
        final JsonNode dependencies = plugin.get("dependencies");
        List<URL> depURLs = getDependencyURLs(dependencyNames, dependencies, jarFileURL, className, exceptions);
        LOGGER.info("\t\t" + className + " will use dependencies (including jar File containing plugin): " + depURLs);
        allDependentURLs.addAll(depURLs);
        String version = JsonUtils.getField(plugin, "version", false); //gets the version used for a specific plugin
        String description = JsonUtils.getField(plugin, "description", false);
        String author = JsonUtils.getField(plugin, "author", false);

        pluginClassesToLoad.put(className,
          new TemporaryPluginClassDescriptor(description, author, pluginContainerName, version,
            absolutePathToPlugins, pluginContainerDescription, dependencyNames));
      }
    }

    // ClassLoader used for loading the pluginLoader class
    ClassLoader loaderThatLoadedThisClass = this.getClass().getClassLoader();


    final ClassLoader loader;

    // The classpath call from loadPlugins passes no jar URL, and in that case the gathered URLs go
    // unused.
    if (jarFileURL == null) {
      // No jar file: the plugins come from the classpath
      LOGGER.debug("Loading from the classpath");
      loader = this.getClass().getClassLoader();
    } else if (ROGERConfiguration.PluginClassLoading.ONE_CLASS_LOADER_PER_PLUGIN_JAR.equals(classLoaderConfig)) {
      // Creates a new loader per manifest, holding the jar and the dependencies of all its chosen
      // plugins. The loader is not stored, which is why getPluginClassDescriptor cannot add to it
      // later.
      LOGGER.debug("Creating new class loader for this jar");
      loader = new URLClassLoader(allDependentURLs.toArray(new URL[allDependentURLs.size()]), loaderThatLoadedThisClass);
    } else {
      LOGGER.debug("Using plugin directory class loader");
      // Adds this manifest's URLs to the loader shared by every jar of the directory, so classes
      // from earlier jars there and these ones go through the same loader.
      rogerClassLoader.addURLs(allDependentURLs);
      loader = rogerClassLoader;
    }

    LOGGER.trace("Class loader for plugins: {}, it's parent: {}", loader, loader.getParent());

    LOGGER.trace("Class loader that loaded the pluginLoader: {}, its parent: {}",
      loaderThatLoadedThisClass, loaderThatLoadedThisClass.getParent());


    for (Map.Entry<String, TemporaryPluginClassDescriptor> entry : pluginClassesToLoad.entrySet()) {
      final String className = entry.getKey();
      final TemporaryPluginClassDescriptor tempDescriptor = entry.getValue();

      LOGGER.info("\tLoading plugin class: '{}'", className);

      try {
        // The true flag runs each class's static initializers now, so their failures surface here.
        // NoClassDefFoundError is caught as well, because it is an Error, for instance when a
        // class it refers to is in none of the loader's URLs.
        @SuppressWarnings("unchecked")
        Class<? extends Plugin> clazz = (Class<? extends Plugin>) Class.forName(className, true, loader);

        // Only a class that loaded is registered; a failure is recorded and the loop goes on with
        // the next entry.
        addPluginClassDescriptor(tempDescriptor.makeInProcessJavaPluginClassDescriptor(clazz));
        LOGGER.debug("\tAdding plugin class {} to plugin class descriptors", className);
      } catch (ClassCastException cce) {
        LOGGER.error("\tTried to load class that doesn't extend class Plugin: {} ", className);
        exceptions.add(cce);
      } catch (NoClassDefFoundError | ClassNotFoundException | InstantiationException e) {
        LOGGER.error("Plugin loading exception occurred: {}", e.getLocalizedMessage(), e);
        exceptions.add(e);
      }
    }
  }

  /**
   * Returns the file URLs of a plugin's dependencies followed by the jar URL, and appends every
   * dependency name to dependencyNames.
   */
  private List<URL> getDependencyURLs(List<String> dependencyNames, JsonNode dependencies,
                                      URL jarFileURL, String requiredPluginClassName, List<Throwable> exceptions) {
    List<URL> depURLs = new ArrayList<>();

    // A missing, non-array or empty dependencies field means that only the jar URL is returned.
    if (dependencies != null && dependencies.isArray() && dependencies.size() > 0) {
      // Without a dependency directory, and with classpath loading off, a plugin with dependencies
      // is recorded as an error, and an empty list is returned that also lacks the jar URL.
      if (!existsPathToDependencies && !loadFromClasspath) {
        exceptions.add(new FileNotFoundException("Dependencies directory not found, but plugin '" + requiredPluginClassName +
          "' has dependencies"));
        return depURLs;
      }
      for (JsonNode dep : dependencies) {
        String depName = dep.asText();
        LOGGER.info("Will load external dependency: " + depName);
        dependencyNames.add(depName);
        try {
          // Example on a system whose separator is /: dependency directory deps and name util.jar
          // give file:deps/util.jar, and getFile then yields deps/util.jar, which File resolves
          // against the working directory.
          URL dependencyURL = new URL("file:" + pathToDependencies + File.separator + depName);
          //check that the dependency actually exists before adding it
          File depFile = new File(dependencyURL.getFile());
          // A missing file is never added to the URLs. With classpath loading on, it only produces
          // a warning; otherwise a FileNotFoundException is recorded. The name stays in
          // dependencyNames either way.
          if (!depFile.exists()) {
            if (loadFromClasspath) {
              LOGGER.warn("Dependency " + dependencyURL.getFile() + " was specified for " +
                requiredPluginClassName + ", but was not found. This gateway is using classpath" +
                " based loading, so not failing since dependencies may be available via classpath.");
            } else {
              LOGGER.error("Dependency file {}, required by {}, does not exist!", dependencyURL.getFile(),
                requiredPluginClassName);
              exceptions.add(new FileNotFoundException("Dependency file " + dependencyURL.getFile()
                + ", required by plugin " + requiredPluginClassName + ", does not exist"));
            }
            continue;
          }
          depURLs.add(dependencyURL);
        } catch (MalformedURLException e) {
          // The same rule as for a missing file: with classpath loading on the dependency is
          // skipped with a warning, otherwise the error is recorded.
          if (loadFromClasspath) {
            LOGGER.warn("Malformed URL for dependency found, but ignoring since classpath loading is enabled and dependencies may be available on classpath. Dependency: " + depName);
          } else {
            LOGGER.error("Malformed URL:", e);
            exceptions.add(e);
          }
        }
      }
    }
    // The jar comes last, after its dependencies; on the classpath path this value is null.
    depURLs.add(jarFileURL); // Jar file with the plugin class is the last one in the list

    return depURLs;
  }

  /**
   * Registers the descriptor under its plugin name and also registers its class under the class
   * name, so the plugin counts as loaded for later required-plugin checks.
   */
  public void addPluginDescriptor(PluginDescriptor descriptor) {
    LOGGER.debug("Added addPluginDescriptor {} ", descriptor.getPluginName());
    pluginDescriptorsByPluginName.put(descriptor.getPluginName(), descriptor);
    addPluginClassDescriptor(descriptor.getPluginClassDescriptor());
  }

  /**
   * Replaces any descriptor already held under the same class name.
   */
  public void addPluginClassDescriptor(InProcessJavaPluginClassDescriptor descriptor) {
    pluginClassDescriptorsByClassName.put(descriptor.getClassName(), descriptor);
  }

  /**
   * Registers the built-in plugins. Calling this before loadPlugins() keeps plugins that are already
   * registered from being required from the plugin jars.
   *
   * @throws InstantiationException
   */
  public void loadBuiltInPlugins() throws InstantiationException {
    // Each descriptor gets a fixed author and version 1.0.0. The container name BuiltIn is also
    // used as the plugin path and the container description, and no dependencies are set.
    String company = "ExampleCorp";
    String pluginContainer = "BuiltIn";
    String version = "1.0.0";

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(PeriodicMessageIngressAdapter.class,
        "An example IngressPlugin adapter that is used for testing. It periodically sends new self generated messages.",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(ArrayBlockingQueuePlugin.class,
        "A queue plug-in based on Java's ArrayBlockingQueue implementation",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(CoreReportingUIPlugin.class,
        "A reporting user interface plug-in",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(CommonStoreViewerPlugin.class,
        "A Common Store viewer plug-in",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(ProvenanceEventViewerPlugin.class,
        "A Provenance Event viewer plug-in",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(MessageDisposalWriteToFilePlugin.class,
        "Message Disposal that writes to out.txt",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(IntentionalMessageDisposalPlugin.class,
        "NO-OP message disposer",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(MessageDisposalCounterPlugin.class,
        "Message Disposal plug-in that counts types of message disposals",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(EchoEgressAdapter.class,
        "An example EgressPlugin adapter that is used for testing. It echoes back all messages sent to it.",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(LoggingPlugin.class,
        "A logging plug-in",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(RecvPresetMessagesPlugin.class,
        "Receives a preset list of messages",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(SendPresetMessagesPlugin.class,
        "Sends a preset list of messages",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(PeriodicMessageGeneratorPlugin.class,
        "Periodically generates a configurable message",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));
  }

  /**
   * Called by initInstance. It fills only the separate serialization set, not the class-name map,
   * so these classes are not seen by getPluginClassDescriptor or by the required-plugin checks.
   */
  private void loadDefaultSerializationPlugins() throws InstantiationException {
    String company = "ExampleCorp";
    String pluginContainer = "BuiltIn";
    String version = "1.0.0";

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(ArraySerializationPlugin.class,
        "Serializes arrays",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(ByteArraySerializationPlugin.class,
        "Serializes byte arrays",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(ListSerializationPlugin.class,
        "Serializes lists",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(SetSerializationPlugin.class,
        "Serializes sets",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(MimeTypeSerializationPlugin.class,
        "Serializes MIME types",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(RogerConnectionSerializationPlugin.class,
        "Serializes ROGER connections",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(SubjectSerializationPlugin.class,
        "Serializes subjects",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(UriSerializationPlugin.class,
        "Serializes URIs",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(UUIDSerializationPlugin.class,
        "Serializes UUIDs",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(ZonedDateTimeSerializationPlugin.class,
        "Serializes zoned datetime objects",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(AddressableEntitySerializationPlugin.class,
        "Serializes destinations",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(PayloadSerializationPlugin.class,
        "Serializes payloads",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    builtInSerializationPlugins.add(
      new InProcessJavaPluginClassDescriptor(PluginExecutionRecordSerializationPlugin.class,
        "Serializes PluginExecutionRecords",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    LOGGER.debug("Built in serialization plugins: {}", builtInSerializationPlugins.size());
  }

  /**
   * Uses the same fixed fields as the built-ins, but under the container TestPlugins.
   * EchoEgressAdapter is also registered by loadBuiltInPlugins, and since addPluginClassDescriptor
   * stores by class name, whichever of the two methods runs later leaves its descriptor.
   */
  public void loadTestPlugins() throws InstantiationException {
    String company = "ExampleCorp";
    String pluginContainer = "TestPlugins";
    String version = "1.0.0";

    // Disruption tolerance plugins
    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(EventListenerClientPlugin.class,
        "Listens to an event to see if it should act connected or not",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(XthTrySucceedsClientPlugin.class,
        "A network communication plugin that will successfully 'send' every Xth message attempted to send to each destination.",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(BasicDisruptionHealerPlugin.class,
        " ",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(BasicMessageSyncPlugin.class,
        "Basic Message Synchronization Plugin (uses a map, not a datastore, for testing only)",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));

    addPluginClassDescriptor(
      new InProcessJavaPluginClassDescriptor(EchoEgressAdapter.class,
        "EchoEgressAdapter",
        company, pluginContainer, version, pluginContainer, pluginContainer, null));
  }

  /**
   * Returns a new set, so callers can change it freely; the descriptors inside are the loader's
   * own.
   */
  public Set<InProcessJavaPluginClassDescriptor> getBuiltInSerializationPlugins() {
    return new HashSet<>(builtInSerializationPlugins);
  }

  /**
   * Looks only at classes already registered and leaves out unknown names instead of searching
   * jars, unlike getPluginClassDescriptor. Example: {A, X} with only A registered gives a map
   * holding just A.
   */
  public Map<String, InProcessJavaPluginClassDescriptor> getPluginsClassDescriptors(Set<String> pluginClassNames) {

    Map<String, InProcessJavaPluginClassDescriptor> queriedClassDescriptors = new HashMap<>();

    for (String name : pluginClassNames) {
      InProcessJavaPluginClassDescriptor classDescriptor = pluginClassDescriptorsByClassName.get(name);
      if (classDescriptor != null) {
        queriedClassDescriptors.put(name, classDescriptor);
      }
    }

    return queriedClassDescriptors;
  }

  /**
   * Clears the registries, the jar list, the directory loaders and the signature settings. The
   * serialization set is emptied too, so initInstance must run again to refill it.
   * classLoaderConfig, pathToDependencies and loadFromClasspath keep their values.
   */
  public void reset() {
    existsPathToDependencies = true;
    pluginDescriptorsByPluginName.clear();
    pluginClassDescriptorsByClassName.clear();
    builtInSerializationPlugins.clear();
    loadedJarFiles.clear();
    classloadersByDirectory.clear();
    securedJarVerifier = null;
    requireSignedPluginContainers = false;
  }

  /**
   * Returns the live list that getPluginClassDescriptor searches; loadPluginsFromContainer appends
   * jars to it.
   */
  public List<File> getLoadedJarFiles() {
    return loadedJarFiles;
  }

}
