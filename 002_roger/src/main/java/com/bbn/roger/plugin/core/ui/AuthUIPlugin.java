/*
 * Collects messages that failed authentication or authorization from a security event topic and
 * serves them as one JSON document from a servlet. configure keeps the option map and the plugin
 * context, and it requires a files path, a base URL and a servlet URL. The URL getters read from
 * that map. initialize uses the stored context to register a listener that files each event's
 * message into one or both failure sets. service reads those sets on every request and writes the
 * report. The private helpers build sample failure messages carrying the metadata keys that
 * service reads.
 */
package com.bbn.roger.plugin.core.ui;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.ServletUIPlugin;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI Plugin that collects messages which failed authentication or authorization and reports
 * them as JSON from its servlet.
 */
@Plugin(author = "Pat Sample",
    description = "An authentication failure reporting UI plugin",
    dependencies = {"jackson-core-asl-1.9.13.jar", "jackson-mapper-asl-1.9.13.jar"})
public class AuthUIPlugin implements ServletUIPlugin {

  // Held by reference from configure. The URL getters dereference it, so calling them before
  // configure throws NullPointerException.
  private Map<String, Object> configurationOptions;
  private PluginContext pluginContext;
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  protected static final String FILE_URL_PATH = "fileUrlPath";
  // Resolved once, at class loading, from the classpath. It is kept as an external URL string,
  // such as a file: or jar: URL, and used as the base directory for the static UI files.
  protected static final String FILE_BASE_DIRECTORY = AuthUIPlugin.class.getClassLoader()
      .getResource("ui-plugins/AuthUIPlugin/www").toExternalForm();
  protected static final String BASE_URL = "baseUrl";
  protected static final String SERVLET_URL = "servletUrl";
  // IS_VALID and IS_AUTHORIZED are metadata keys expected to hold Boolean results. A message is
  // filed as failed only when the key exists and holds false.
  protected static final String IS_VALID = "isValid";
  protected static final String IS_AUTHORIZED = "isAuthorized";

  // Backed by ConcurrentHashMap, so the event listener can add while service iterates. Iteration
  // gives a weakly consistent view and does not throw ConcurrentModificationException. No
  // insertion order is kept, so entries appear in the report in no fixed order.
  private Set<Message> authenticationFailedMessages = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private Set<Message> authorizationFailedMessages = Collections.newSetFromMap(new ConcurrentHashMap<>());

  static {
    // All three are declared with the required flag set, matching the checks in configure.
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(FILE_URL_PATH, "", true,
        String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(BASE_URL, "", true, String.class,
        false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(SERVLET_URL, "", true, String.class,
        false));
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthUIPlugin.class);

  @Override
  public String getServletURLPath() {
    LOGGER.debug("Returning: " + configurationOptions.get(SERVLET_URL));
    return (String) configurationOptions.get(SERVLET_URL);
  }

  public String getBaseURLPath() {
    LOGGER.debug("Returning: " + configurationOptions.get(BASE_URL));
    return (String) configurationOptions.get(BASE_URL);
  }

  @Override
  public String getFilesURLPath() {
    return (String) configurationOptions.get(FILE_URL_PATH);
  }

  @Override
  public String getFilesBaseDirectory() {
    return FILE_BASE_DIRECTORY;
  }

  /************************** Plugin Methods **************************/
  @Override
  public void configure(Map<String, Object> map,
      PluginContext pluginContext) throws InsufficientConfigurationException {

    // The map and context are stored before the checks, so a configuration that fails still leaves
    // both fields assigned.
    this.configurationOptions = map;
    this.pluginContext = pluginContext;

    // Only the presence of the keys is checked, not their values, so a key mapped to null passes.
    if (!configurationOptions.containsKey(FILE_URL_PATH)) {
      throw new InsufficientConfigurationException("Configuration did not contain required "
          + "attribute: " + FILE_URL_PATH);
    }
    if (!configurationOptions.containsKey(BASE_URL)) {
      throw new InsufficientConfigurationException("Configuration did not contain required "
          + "attribute: " + BASE_URL);
    }
    if (!configurationOptions.containsKey(SERVLET_URL)) {
      throw new InsufficientConfigurationException("Configuration did not contain required "
          + "attribute: " + SERVLET_URL);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Each event is cast to Message, so any other object published on the topic throws
    // ClassCastException. A missing key is skipped, while a present non-Boolean value throws
    // ClassCastException. A message that fails both checks lands in both sets and appears in both
    // report arrays.
    EventListener eventListener = new EventListener() {
      @Override
      public void eventReceived(String[] topic, Object event) {
        Message messageReceived = (Message) event;
        // check if message was valid
        if(messageReceived.containsMetadata(IS_VALID) && !(Boolean)messageReceived.getMetadata(IS_VALID)){
          authenticationFailedMessages.add(messageReceived);
        }
        if(messageReceived.containsMetadata(IS_AUTHORIZED) && !(Boolean)messageReceived.getMetadata(IS_AUTHORIZED)){
          authorizationFailedMessages.add(messageReceived);
        }
      }
    };
    // Subscribes on the topic path com, bbn, roger, security. pluginContext is the one saved by
    // configure, so initialize must run after configure.
    pluginContext.getDefaultEventManager().registerListener(eventListener, new String[]{
        "com", "bbn", "roger", "security"});
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  /************************** Servlet Methods **************************/
  @Override
  public void init(ServletConfig config) throws ServletException {

  }

  @Override
  public ServletConfig getServletConfig() {
    // init keeps nothing, so there is no config to return.
    return null;
  }

  @Override
  public void service(ServletRequest req, ServletResponse res)
      throws ServletException, IOException {
    // Writes {"authNFailures":[...],"authZFailures":[...]}. Each entry holds messageSubject,
    // messageSource, its destination arrays and date. An empty set produces an empty array.
    JsonFactory factory = new JsonFactory();
    JsonGenerator jsonGenerator = factory.createGenerator(res.getOutputStream(),
        JsonEncoding.UTF8);
    jsonGenerator.writeStartObject();
    jsonGenerator.writeArrayFieldStart("authNFailures");
    for (Message failedMessage : authenticationFailedMessages) {
      jsonGenerator.writeStartObject();

      jsonGenerator.writeFieldName("messageSubject");
      // The principals set is written in its collection string form, a bracketed, comma-separated
      // list of principal names.
      jsonGenerator.writeString(failedMessage.getSubject().getPrincipals().toString());

      jsonGenerator.writeFieldName("messageSource");
      jsonGenerator.writeString(failedMessage.getSource().toString());

      jsonGenerator.writeArrayFieldStart("messageDestinations");
      for (AddressableEntity destination : failedMessage.getDestinations()) {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeFieldName("destination");
        jsonGenerator.writeString(destination.toString());
        jsonGenerator.writeEndObject();
      }
      jsonGenerator.writeEndArray();

      // The failure time metadata must be present, or toString throws NullPointerException. A
      // ZonedDateTime value prints in its ISO-8601 form.
      jsonGenerator.writeStringField("date", failedMessage.getMetadata("securityFailureTime").toString());
      jsonGenerator.writeEndObject();
    }
    jsonGenerator.writeEndArray();
    jsonGenerator.writeArrayFieldStart("authZFailures");
    for (Message failedMessage : authorizationFailedMessages) {
      jsonGenerator.writeStartObject();

      jsonGenerator.writeFieldName("messageSubject");
      jsonGenerator.writeString(failedMessage.getSubject().getPrincipals().toString());

      jsonGenerator.writeFieldName("messageSource");
      jsonGenerator.writeString(failedMessage.getSource().toString());

      // The message's own destinations are reported as passed. The failed list that follows comes
      // from the unauthorizedDestinations metadata instead.
      jsonGenerator.writeArrayFieldStart("passedMessageDestinations");
      for (AddressableEntity destination : failedMessage.getDestinations()) {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeFieldName("destination");
        jsonGenerator.writeString(destination.toString());
        jsonGenerator.writeEndObject();
      }
      jsonGenerator.writeEndArray();

      jsonGenerator.writeArrayFieldStart("failedMessageDestinations");
      // The security service stores an AddressableEntity[] here, setFailedMessageDestination a
      // URI[]; absent metadata throws NullPointerException.
      for (Object destination : (Object[])failedMessage.getMetadata("unauthorizedDestinations")){
        jsonGenerator.writeStartObject();
        jsonGenerator.writeFieldName("destination");
        jsonGenerator.writeString(destination.toString());
        jsonGenerator.writeEndObject();
      }
      jsonGenerator.writeEndArray();

      jsonGenerator.writeStringField("date", failedMessage.getMetadata("securityFailureTime").toString());
      jsonGenerator.writeEndObject();
    }
    jsonGenerator.writeEndArray();
    jsonGenerator.writeEndObject();
    // Neither the generator nor the stream is closed, so this flush is what pushes the buffered
    // JSON into the response. Without it, output can be left in the generator's buffer.
    jsonGenerator.flush();
  }

  @Override
  public String getServletInfo() {
    // Returns the fully qualified class name, "com.bbn.roger.plugin.core.ui.AuthUIPlugin".
    return AuthUIPlugin.class.getName();
  }

  @Override
  public void destroy() {

  }

  /**
   * Populate the lists with test data
   */
  private void populateLists() throws Exception {
    // Each builder call creates a fresh Message, so each set gets three distinct objects rather
    // than sharing instances.
    authenticationFailedMessages.add(getFailTestMessage1());
    authorizationFailedMessages.add(getFailTestMessage1());

    authenticationFailedMessages.add(getFailTestMessage2());
    authorizationFailedMessages.add(getFailTestMessage2());

    authenticationFailedMessages.add(getFailTestMessage3());
    authorizationFailedMessages.add(getFailTestMessage3());

  }

  private Message getFailTestMessage1() throws Exception {
    // Builds a message that fails both checks, with one unauthorized destination URI and the
    // current time as the failure time. The three builders differ only in the principal's UID.
    Subject testSubject = new Subject();
    testSubject.getPrincipals().add(new X500Principal("C=US, OU=Example, UID=atak_1"));
    Message testMessage = new Message();
    testMessage.setSubject(testSubject);
    testMessage.setSource(makeSourceConn());
    setFailedMessageDestination(testMessage, new URI("urn:example:tak_server"));
    testMessage.setMetadataValue(IS_VALID, false);
    testMessage.setMetadataValue(IS_AUTHORIZED, false);
    testMessage.setMetadataValue("securityFailureTime", ZonedDateTime.now());
    return testMessage;
  }

  private Message getFailTestMessage2() throws Exception {
    Subject testSubject = new Subject();
    testSubject.getPrincipals().add(new X500Principal("C=US, OU=Example, UID=atak_2"));
    Message testMessage = new Message();
    testMessage.setSubject(testSubject);
    testMessage.setSource(makeSourceConn());
    setFailedMessageDestination(testMessage, new URI("urn:example:tak_server"));
    testMessage.setMetadataValue(IS_VALID, false);
    testMessage.setMetadataValue(IS_AUTHORIZED, false);
    testMessage.setMetadataValue("securityFailureTime", ZonedDateTime.now());
    return testMessage;
  }

  private Message getFailTestMessage3() throws Exception {
    Subject testSubject = new Subject();
    testSubject.getPrincipals().add(new X500Principal("C=US, OU=Example, UID=atak_3"));
    Message testMessage = new Message();
    testMessage.setSubject(testSubject);
    testMessage.setSource(makeSourceConn());
    setFailedMessageDestination(testMessage, new URI("urn:example:tak_server"));
    testMessage.setMetadataValue(IS_VALID, false);
    testMessage.setMetadataValue(IS_AUTHORIZED, false);
    testMessage.setMetadataValue("securityFailureTime", ZonedDateTime.now());
    return testMessage;
  }

  /**
   * Adds a new failed Authentication & Authorization message
   */
  private void addAdditionalFailureMessage() throws IOException {
    // Unlike populateLists, this adds one Message instance to both sets. Any failure, including a
    // URISyntaxException, is rethrown as an IOException with fixed text and no cause.
    try {
      Subject testSubject = new Subject();
      testSubject.getPrincipals().add(new X500Principal("C=US, OU=Example, UID=bandit"));
      Message testMessage = new Message();
      testMessage.setSubject(testSubject);
      testMessage.setSource(makeSourceConn());
      setFailedMessageDestination(testMessage, new URI("urn:example:tak_server"));
      testMessage.setMetadataValue(IS_VALID, false);
      testMessage.setMetadataValue(IS_AUTHORIZED, false);
      testMessage.setMetadataValue("securityFailureTime", ZonedDateTime.now());
      authorizationFailedMessages.add(testMessage);
      authenticationFailedMessages.add(testMessage);
    }catch (Exception e){
      throw new IOException("Test Method failed");
    }
  }

  private RogerConnection makeSourceConn() throws Exception {
    // The URI constructor throws the checked URISyntaxException, hence the throws clause. The
    // source is a RogerConnection between two fixed URNs.
    URI peerURI = new URI("urn:stuff");
    return new RogerConnection(new URI("urn:example:roger"), peerURI);
  }

  private void setFailedMessageDestination(Message message, URI failedDestination){
    // Appends by copying the existing array into a list and storing a new array, so [a] plus b
    // gives [a, b]. The existing value must be a URI[], or the cast throws ClassCastException. The
    // first call stores a one-element array, which service reads back through its Object[] cast.
    if (message.containsMetadata("unauthorizedDestinations")){
      List<URI> unauthorizedList = new ArrayList<>(
          Arrays.asList((URI[])message.getMetadata("unauthorizedDestinations")));
      unauthorizedList.add(failedDestination);
      message.setMetadataValue("unauthorizedDestinations", unauthorizedList.toArray(new URI[0]));
    } else {
      message.setMetadataValue("unauthorizedDestinations", new URI[]{failedDestination});
    }
  }
}
