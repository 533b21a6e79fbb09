/*
 * Forwards a message to each URI destination as a plain HTTP request and replaces the message's
 * payload with the response body. The "method" metadata value, compared case-insensitively,
 * chooses GET or POST; any other value sends nothing for that destination and leaves the message
 * as it was. After a request completes, the payload becomes the response bytes and the
 * destinations are cleared. isApplicableTo accepts any message with at least one destination, and
 * main runs one GET by hand against a local address.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Sample",
    description = "A HTTP/HTTPS Netty client plugin. This plugin can be configured with a number of" +
        " different connection strategies," +
        " including one connection per source and one connection per message." +
        " It support HTTPS with or without mutual authentication.",
     dependencies = "netty-all-4.1.6.Final.jar"
)
public class HttpSidecarPlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(HttpSidecarPlugin.class);

  /**
   * Every destination entity must be a URI; any other type throws ClassCastException. The first
   * failure skips the remaining destinations and reaches the caller as a TransformFailedException.
   */
  @Override public void handleMessage(Message message) throws AbstractPluginException {
    try {
      URI dest = null;
      Set<AddressableEntity<?>> destinations = message.getDestinations();
      for (AddressableEntity ae : destinations) {
        dest = (URI) ae.getEntity();
        LOGGER.info(dest.toString());
        sendMessageToDestination(message, dest);
      }
    } catch (Exception e) {
      throw new TransformFailedException("Unable to forward message " + message.getMessageID(), e);
    }
  }

  private void sendMessageToDestination(Message message, URI destination) throws IOException {
    // If the metadata is absent, method is null and equalsIgnoreCase throws, which handleMessage
    // turns into TransformFailedException.
    String method = (String) message.getMetadata("method");
    if (method.equalsIgnoreCase("GET")) {
      sendMessageToDestinationGet(message, destination);
    } else if (method.equalsIgnoreCase("POST")) {
      sendMessageToDestinationPost(message, destination);
    }
  }

  /**
   * The outgoing payload is not sent; only the response matters, and it replaces the payload.
   */
  private void sendMessageToDestinationGet(Message message, URI destination) throws IOException {
    LOGGER.info(destination.toString());
    URL url = destination.toURL();
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Content-Language", "en-US");
    connection.setUseCaches(false);
    connection.setDoOutput(true);

    //Get Response
    String responseBody = readResponse(connection);
    LOGGER.info(responseBody);
    // The response text is turned into bytes with the platform default charset.
    Payload payload = new ByteArrayPayload(responseBody.getBytes());
    message.setPayload(payload);
    message.clearDestinations();
  }

  /**
   * Sends the current payload as the JSON request body, then replaces it with the response.
   */
  private void sendMessageToDestinationPost(Message message, URI destination) throws IOException {
    LOGGER.info(destination.toString());
    URL url = destination.toURL();
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type","application/json");
    connection.setRequestProperty("Content-Language", "en-US");
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    // The payload bytes are decoded and encoded again with the platform default charset.
    String body = new String(message.getPayload().getBytes());
    LOGGER.info(body);
    //Send request
    OutputStream wr = connection.getOutputStream();
    wr.write(body.getBytes());
    wr.close();

    //Get Response
    String responseBody = readResponse(connection);
    LOGGER.info(responseBody);
    Payload payload = new ByteArrayPayload(responseBody.getBytes());
    message.setPayload(payload);
    message.clearDestinations();
  }

  /**
   * Lines are joined with a carriage return after each, so "a\nb\n" becomes "a\rb\r". For a 4xx or
   * 5xx status getInputStream throws IOException; the connection is disconnected either way.
   */
  private static String readResponse(HttpURLConnection connection) throws IOException {
    StringBuilder response = new StringBuilder();
    try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
      String line;
      while ((line = rd.readLine()) != null) {
        response.append(line);
        response.append('\r');
      }
    } finally {
      connection.disconnect();
    }
    return response.toString();
  }

  @Override public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Only the destination count is checked, not whether each one is a URI or the method metadata
    // is set.
    return message.getDestinations().size() > 0;
  }

  @Override public Set<AttributeDescription> getRequiredMessageAttributes() {
    return new HashSet<>();
  }

  @Override public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return new HashSet<>();
  }

  /**
   * Takes and produces ByteArrayPayload, the type the response is stored as.
   */
  @Override public Map<Class<? extends Payload>, Class<? extends  Payload>> getPayloadMap() {
    return new HashMap<Class<? extends Payload>, Class<? extends  Payload>>() {{
      put(ByteArrayPayload.class, ByteArrayPayload.class);
    }};
  }

  /**
   * Declares no goals.
   */
  @Override public PluginGoal[] getGoals() {
    return new PluginGoal[0];
  }

  @Override public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {

  }

  @Override public void initialize() throws RogerInstantiationException {

  }

  /**
   * Returns null rather than an empty set.
   */
  @Override public java.util.Set<AttributeDescription> getConfigurationAttributes() {
    return null;
  }

  /**
   * Manual check: one GET message to a local port; any failure surfaces as
   * TransformFailedException.
   */
  public static void main(String[] args) throws URISyntaxException, AbstractPluginException {
    HttpSidecarPlugin plugin = new HttpSidecarPlugin();
    Message msg = new Message();
    msg.setMetadataValue("method","GET");
    msg.addDestination(new URI("http://localhost:9099"));
    plugin.handleMessage(msg);
  }
}
