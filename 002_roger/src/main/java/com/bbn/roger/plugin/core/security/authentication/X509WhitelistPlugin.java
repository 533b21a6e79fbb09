package com.bbn.roger.plugin.core.security.authentication;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.security.ValidationPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Performs authentication through a whitelist of X509 certificates.
 * Provided a configuration copy of a truststore file, holds a cached instance of the provided truststore.
 * Has validate message determines if the provided certificates for a message holding a subject field is in the truststore
 */
@Plugin(description = "Accepts a message whose subject's X.509 certificate chain the configured trust store trusts")
public class X509WhitelistPlugin implements ValidationPlugin {

  // configuration parameters
  private Map<String, Object> configurationOptions;
  /**
   * Nothing in this class adds to these sets, and the getters return these shared instances.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  // message metadata requirements
  private static final Set<AttributeDescription> REQUIRED_MESSAGE_ATTRIBUTES = new HashSet<>();
  private static final Set<AttributeDescription> GENERATED_MESSAGE_ATTRIBUTES = new HashSet<>();

  // Configuration Option Names
  public static final String KEYSTORE_FILENAME = "keystoreFilename"; // Name of provided truststore file
  public static final String KEYSTORE_PASSWORD = "keystorePassword";
  public static final String KEYSTORE_TYPE = "keystoreType";
  public static final String AUTH_TYPE = "authType";
  public static final String USE_DEFAULT = "useDefault";
  public static final String SIGNATURE_ALGORITHM = "sigAlgorithm";

  // trust manager
  protected TrustManagerFactory trustManagerFactory; // Source of the X509TrustManagers used for
  // validation.

  // Booleans
  protected boolean isStarted = false;


  private static final Logger LOGGER = LoggerFactory.getLogger(X509WhitelistPlugin.class);

  /*
   * For a given message, returns a boolean indicating if the certificates held by the subject
   * are trusted
   */
  @Override
  public boolean validate(Message message) {

    // extract certificates from message
    X509Certificate[] certsToValidate = getCertsFromSubject(message.getSubject());
    // Error checking
    if (certsToValidate == null || certsToValidate.length < 1) {
      // No certs present to validate
      LOGGER.info("Provided with an empty or null list of certificates to validate");
      // A missing or empty chain is rejected here as well, even though isApplicableTo already
      // screens such messages out.
      return false;
    }

    // Every X509TrustManager from the factory must accept the chain, and the first
    // CertificateException rejects it. Before start() has initialized the factory,
    // getTrustManagers throws IllegalStateException. AUTH_TYPE, or the key algorithm of the first
    // certificate when it is absent, is passed as the authType argument of checkClientTrusted.
    try {
      for (TrustManager trustManager : trustManagerFactory.getTrustManagers()
      ) {
        if (trustManager instanceof X509TrustManager) {
          X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
          x509TrustManager
              .checkClientTrusted(
                  certsToValidate,
                  configurationOptions.get(AUTH_TYPE) != null
                      ? configurationOptions.get(AUTH_TYPE).toString()
                      : certsToValidate[0].getPublicKey().getAlgorithm());
        }
      }


    } catch (CertificateException ce) {
      LOGGER.info("CertificateException in certificate validation test");
      LOGGER.error(ce.toString());
      return false;
    }
    return true;
  }

  /*
   * Configures the plugin with a given set of configuration options
   */
  @Override
  public void configure(Map<String, Object> map,
      PluginContext context) throws InsufficientConfigurationException {
    // Set configuration options
    this.configurationOptions = map;

    // This writes into the caller's map itself. It is reset to false first, so a value left by an
    // earlier configure call does not carry over.
    configurationOptions.put(USE_DEFAULT, false);

    // The keys are checked in this order, and the first missing one switches to the default
    // truststore; the remaining keys are not checked. Only key presence is tested, so a key mapped
    // to null passes.
    if (!configurationOptions.containsKey(KEYSTORE_FILENAME)) {
      // If unable to get Keystore filename, must use default Truststore.
      configurationOptions.put(USE_DEFAULT, true);
      LOGGER.warn(
          "X509WhitelistFromFilePlugin didn't receive " + KEYSTORE_FILENAME + ", using default "
              + "Truststore.");
    } else if (!configurationOptions.containsKey(KEYSTORE_TYPE)) {
      // If unable to get Keystore type, must use default Truststore.
      configurationOptions.put(USE_DEFAULT, true);
      LOGGER.warn(
          "X509WhitelistFromFilePlugin didn't receive " + KEYSTORE_TYPE + ", using default "
              + "Truststore.");
    } else if (!configurationOptions.containsKey(AUTH_TYPE)) {
      // If unable to get authentication type, must use default Truststore.
      configurationOptions.put(USE_DEFAULT, true);
      LOGGER.warn(
          "X509WhitelistFromFilePlugin didn't receive " + AUTH_TYPE + ", using default " +
              "Truststore.");
    } else if (!configurationOptions.containsKey(SIGNATURE_ALGORITHM)) {
      // If unable to get signature algorithm, must use default Truststore.
      configurationOptions.put(USE_DEFAULT, true);
      LOGGER.warn(
          "X509WhitelistFromFilePlugin didn't receive " + SIGNATURE_ALGORITHM + ", using default " +
              "Truststore.");
    } else if (!configurationOptions.containsKey(KEYSTORE_PASSWORD)) {
      // If unable to get keystore password, must use default truststore
      configurationOptions.put(USE_DEFAULT, true);
      LOGGER.warn(
          "X509WhitelistFromFilePlugin didn't receive " + KEYSTORE_PASSWORD + ", using default " +
              "Truststore.");
    }

  }

  /*
   * Initialize plugin- gathering and setting up trust manager
   */
  @Override
  public void initialize() throws RogerInstantiationException {
    // Set up TrustManager
    if (((Boolean) configurationOptions.get(USE_DEFAULT))) {
      // This only creates the factory. It is loaded in start(), so configure, initialize and start
      // must run in that order.
      setupDefaultTrustManager();
    } else {
      setupConfiguredTrustManager();
    }
  }

  /*
   * Initialize plugin- starting Validation
   */
  public void start() {
    // USE_DEFAULT is always set by configure; calling start before configure unboxes a missing
    // value and throws NullPointerException.
    if ((Boolean) configurationOptions.get(USE_DEFAULT)) {
      // Load default truststore
      try {
        // A null KeyStore makes the factory fall back to the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);
        isStarted = true;
      } catch (KeyStoreException kse) {
        LOGGER.error("Could not load KeyStore into TrustManager", kse);
      }
    } else {
      // Load keystore from file
      try {
        loadKeyStoreFromFile();
        // isStarted stays false when loading fails; the failure is logged, not thrown.
        isStarted = true;
      } catch (RogerInstantiationException ie) {
        LOGGER.error("Could not load Keystore into TrustManager", ie);
      }
    }
  }

  public void stop() {
    // Nothing necessary here
  }

  /*
   * Determines if plugin is started
   */
  @Override
  public boolean isStarted() {
    return isStarted;
  }

  /*
   * Determines if plugin is applicable to message- requires Message argument to have Subject
   */
  @Override
  public boolean isApplicableTo(Message message) {
    // Get certificate chain
    X509Certificate[] certs = getCertsFromSubject(message.getSubject());

    // Check for null or empty list
    return !(certs == null || certs.length <= 0);
  }

  /*
   * Returns configuration attributes
   */
  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  /*
   * Returns required message attributes
   */
  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQUIRED_MESSAGE_ATTRIBUTES;
  }

  /*
   * Returns generated message attributes
   */
  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GENERATED_MESSAGE_ATTRIBUTES;
  }

  /*
   * Goal of the plugin- Subject validation
   */
  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.SUBJECT_VALIDATION};
  }

  /*
   * Type of plugin- Whitelist
   */
  @Override
  public PluginType getType() {
    return PluginType.WhiteList;
  }

  protected void setupDefaultTrustManager() throws RogerInstantiationException {
    try {
      trustManagerFactory = TrustManagerFactory
          .getInstance(TrustManagerFactory.getDefaultAlgorithm());
    } catch (NoSuchAlgorithmException nsae) {
      throw new RogerInstantiationException("Unable to set up default TrustManagerFactory.");
    }
  }

  protected void setupConfiguredTrustManager() throws RogerInstantiationException {
    // Create configured trust manager
    try {
      // The sigAlgorithm option names the TrustManagerFactory algorithm, such as "PKIX", rather
      // than a certificate signature algorithm.
      trustManagerFactory =
          TrustManagerFactory.getInstance(configurationOptions.get(SIGNATURE_ALGORITHM).toString());
    } catch (NoSuchAlgorithmException nsae) {
      throw new RogerInstantiationException(
          "Unable to set up TrustManager Factory, given" + "algorithm " +
              configurationOptions.get(SIGNATURE_ALGORITHM).toString() + "was not found");
    }
  }

  /**
   * This needs keystoreFilename, keystoreType and keystorePassword; configure already switched to
   * the default truststore if any of them was missing.
   */
  protected void loadKeyStoreFromFile() throws RogerInstantiationException {
    // -> Try to catch a bunch of file exceptions here
    try (FileInputStream fileInputStream = new FileInputStream(
        configurationOptions.get(KEYSTORE_FILENAME).toString())) {
      // Get keystore from file
      KeyStore keyStore = KeyStore.getInstance(configurationOptions.get(KEYSTORE_TYPE).toString());
      // The password is used to check the keystore's integrity; a wrong password surfaces as an
      // IOException.
      keyStore
          .load(fileInputStream, configurationOptions.get(KEYSTORE_PASSWORD).toString().toCharArray());

      // Set up TrustManager to use Keystore
      trustManagerFactory.init(keyStore);

    } catch (FileNotFoundException fnfe) {
      // Could not find given file
      throw new RogerInstantiationException(
          "Could not find given KeyStore file:" +
              configurationOptions.get(KEYSTORE_FILENAME).toString());
    } catch (KeyStoreException kse) {
      // Could not load the given keystore file
      throw new RogerInstantiationException(
          "Could not load the given KeyStore file:" +
              configurationOptions.get(SIGNATURE_ALGORITHM).toString());
    } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
      throw new RogerInstantiationException("Error loading TrustManager: " + e.toString());
    }
  }

  protected X509Certificate[] getCertsFromSubject(Subject subject) {
    // Get public credentials from subject as a set
    for (Object credential : subject.getPublicCredentials()) {
      // Every credential inspected is logged at info level, including those that are not
      // certificates.
      LOGGER.info("Credential: {}", credential);
      LOGGER.info("Credential is of type {}", credential.getClass());

      if (credential instanceof X509Certificate[]) {
        return (X509Certificate[]) credential;
      }
      if (credential instanceof X509Certificate) {
        // only one certificate in chain. Convert into array and return
        return new X509Certificate[]{(X509Certificate) credential};
      }
    }

    // Didn't find certificates in subject
    LOGGER.info("No certificates found for subject: {}", subject);
    return null;
  }

  /**
   * A new map is built on each call, with Payload as its only key and value.
   */
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(Payload.class, Payload.class);
    return map;
  }

}
