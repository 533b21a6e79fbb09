/*
 * For messages that arrive from an http source, sets the Host metadata to the host and port of the
 * message's first destination URI. An existing Host value is replaced. If there is none, the value
 * is added and the header name is also appended to the http_headers metadata array. A destination
 * that is not a URI, or a missing http_headers array when Host has to be created, fails the
 * message with RoutingFailedException.
 */
package com.bbn.roger.plugin.core.protocolTranslation;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.routing.RoutingFailedException;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Sam Sample",
    description = "Adds proxy information to an HTTP request"
)
public class HttpProxyHeaderAdder implements BasePlugin {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(HttpProxyHeaderAdder.class.getName());

  /**
   * Declares Host as the attribute this plugin generates; the static block fills it once and
   * getGeneratedMessageAttributes returns it.
   */
  private static final Set<AttributeDescription> GENERATED = new HashSet<>();

  static {
    GENERATED.add(new AttributeDescription(HttpHeaderNames.HOST.toString(),
        "The host field for this HTTP/1.1 request", false, String.class, false));
  }

  @Override
  public void handleMessage(Message message)
      throws AbstractPluginException {
    LOGGER.debug(
        "Message arrived over http and will be sent over http. "
            + "Transforming message accordingly...");
    // Only the first destination in the collection's iteration order is used; any others are
    // ignored.
    AddressableEntity addressableEntity = message.getDestinations()
        .toArray(new AddressableEntity[1])[0];
    if (!(addressableEntity.getEntity() instanceof URI)) {
      throw new RoutingFailedException("Addressable entity was not a URI");
    }
    URI endpoint = (URI) addressableEntity.getEntity();
    if (message.containsMetadata(HttpHeaderNames.HOST.toString())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Replacing '{}' with '{}'", message
            .getMetadata(HttpHeaderNames.HOST.toString()), endpoint);
      }
      // Port -1 means the URI has no explicit port, so only the host is written; a URI with host h
      // and port 8080 gives h:8080.
      message.setMetadataValue(HttpHeaderNames.HOST.toString(), endpoint
          .getHost() + (endpoint.getPort() == -1 ? "" : ":" + endpoint.getPort()));
    } else {
      LOGGER.warn("Creating a new host field for this HTTP/1.1 request, "
          + "because none existed");
      message.setMetadataValue(HttpHeaderNames.HOST.toString(), endpoint.getHost()
          + (endpoint.getPort() == -1 ? "" : ":" + endpoint.getPort()));
      // Copies the old header names and adds Host at the end, so an array of two names becomes
      // three.
      if (message.containsMetadata("http_headers")) {
        String[] oldHeaders =
            (String[]) message.getMetadata("http_headers");
        String[] headers = new String[oldHeaders.length + 1];
        for (int i = 0; i < oldHeaders.length; i++) {
          headers[i] = oldHeaders[i];
        }
        headers[oldHeaders.length] = HttpHeaderNames.HOST.toString();
        message.setMetadataValue("http_headers", headers);
      } else {
        // The Host value has already been written by this point, so the message keeps Host set but
        // not listed in http_headers.
        throw new RoutingFailedException("Failed to update metadata with new Host field");
      }
    }
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // The scheme comparison is exact and case-sensitive, so only "http" qualifies and "https"
    // sources are skipped.
    return (message.getSource().getPeerId().getEntity() instanceof URI
        && ((URI) message.getSource().getPeerId().getEntity())
        .getScheme().equals("http"));
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    // A new empty set on each call, because no message attributes are required.
    return new HashSet<>();
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GENERATED;
  }

  @Override
  public PluginGoal[] getGoals() {
    // A new array on each call, so callers cannot change it.
    return new PluginGoal[] {PluginGoal.ADD_METADATA};
  }

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {
    // This plugin does not need to be configured
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // This plugin does not need to be initialized
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    // A new empty set on each call, because the plugin takes no configuration options.
    return new HashSet<>();
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(Payload.class, Payload.class);
    return map;
  }
}
