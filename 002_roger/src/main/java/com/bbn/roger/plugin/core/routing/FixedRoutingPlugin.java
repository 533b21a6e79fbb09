package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.SupportedProtocolNames;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.attribute.BasicClientConfigAttributes;
import com.bbn.roger.plugin.routing.RoutingFailedException;
import com.bbn.roger.plugin.routing.RoutingPlugin;
import com.bbn.roger.plugin.routing.federation.FederateIdentity;
import com.bbn.roger.registry.NetworkIdentity;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an example of a plugin that can route messages. It shows how a routing plugin can
 * add message metadata.
 *
 * This plugin does the following: 1. Accepts any kind of message from any address 2. Routes
 * messages from the device running Roger to a configurable destination
 */
@Plugin(
    author = "Alex Example",
    description = "Adds exactly one destination to messages.",
    dependencies = { "netty-all-4.1.6.Final.jar" }
)
public class FixedRoutingPlugin implements RoutingPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(FixedRoutingPlugin.class);

  // Plugin specific constants
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  // Optional option key. When it is absent, isGroup stays false and the destination is a single
  // endpoint.
  private static final String IS_GROUP_ATTR = "is_group";

  static {
    // Declared as Object because the real type of the destination value depends on
    // destination_class.
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
          RequiredArguments.DESTINATION.toString(),
          "A remote node that this routing plugin will route to.",
          true,
          Object.class,
          false
        )
    );
    // configure compares this value with fully qualified class names such as "java.lang.String".
    // It also accepts the NetworkIdentity class name.
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            RequiredArguments.DESTINATION_CLASS.toString(),
            "The actual Java class associated with the destination. Can be " +
            "one of: String, URI, Integer, Long, Float, Double, FederateIdentity",
            true,
            String.class,
            false
        )
    );
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            IS_GROUP_ATTR,
            "Whether this endpoint is a group (default = false)",
            false,
            Boolean.class,
            false
        )
    );
    // Only read when destination_class names NetworkIdentity.
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            BasicClientConfigAttributes.OptionalArguments.RESOLVE_HOSTNAME_ATTR.toString(),
            "Whether hostnames should be resolved immediately",
            false,
            Boolean.class,
            false
        )
    );
  }

  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();
  // Set once by configure. The same instance is then added to every handled message.
  private AddressableEntity destination;

  // ******* Methods that are part of the Plugin interface
  // *******************************************************

  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    try {
      // isGroup must be set before any newEndpoint call below, because newEndpoint chooses Group
      // or AddressableEntity from it.
      if(configurationOptions.containsKey(IS_GROUP_ATTR)) {
          isGroup = (Boolean) configurationOptions.get(IS_GROUP_ATTR);
      }
      // The value must be a fully qualified class name. If it is absent, the equals call throws
      // NullPointerException, which is not wrapped.
      String destinationClass = (String) configurationOptions.get(RequiredArguments.DESTINATION_CLASS.toString());
      if(destinationClass.equals(URI.class.getName())) {
          URI uriDestination = new URI((String) configurationOptions.get(RequiredArguments.DESTINATION.toString()));
          if (!validateURI(uriDestination)) {
              throw new InsufficientConfigurationException("Malformed URIS");
          }
          if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Registered server: (hostname: " + uriDestination.getHost() + ", port: " + uriDestination.getPort()
                  + ", scheme: " + uriDestination.getScheme() + ")");
          }
          destination = newEndpoint(uriDestination);
      } else if(destinationClass.equals(String.class.getName())) {
          String stringDestination = (String) configurationOptions.get(RequiredArguments.DESTINATION.toString());
          destination = newEndpoint(stringDestination);
      } else if(destinationClass.equals(Integer.class.getName())) {
          // Each numeric branch casts the configured value directly, so it must already be that
          // boxed type. For example, an Integer configured under Long throws ClassCastException,
          // and that exception is not wrapped.
          Integer integerDestination = (Integer) configurationOptions.get(RequiredArguments.DESTINATION.toString());
          destination = newEndpoint(integerDestination);
      } else if(destinationClass.equals(Float.class.getName())) {
          Float floatDestination = (Float) configurationOptions.get(RequiredArguments.DESTINATION.toString());
          destination = newEndpoint(floatDestination);
      } else if(destinationClass.equals(Double.class.getName())) {
          Double doubleDestination = (Double) configurationOptions.get(RequiredArguments.DESTINATION.toString());
          destination = newEndpoint(doubleDestination);
      } else if (destinationClass.equals(Long.class.getName())) {
          Long longDestination = (Long) configurationOptions.get(RequiredArguments.DESTINATION.toString());
          destination = newEndpoint(longDestination);
      } else if (destinationClass.equals(FederateIdentity.class.getName())) {
          FederateIdentity federateIdentity = new FederateIdentity((String) configurationOptions.get(
                  RequiredArguments.DESTINATION.toString()));
          destination = newEndpoint(federateIdentity);
      } else if (destinationClass.equals(NetworkIdentity.class.getName())) {
          NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
          // The flag is applied before readAttributesFromURI so it is already in place when the
          // URI is read.
          if(configurationOptions.containsKey(BasicClientConfigAttributes.OptionalArguments.RESOLVE_HOSTNAME_ATTR.toString())) {
              builder.setResolveHostnames((Boolean) configurationOptions.get(BasicClientConfigAttributes.OptionalArguments.RESOLVE_HOSTNAME_ATTR.toString()));
          }
          builder.readAttributesFromURI(new URI((String) configurationOptions.get(RequiredArguments.DESTINATION.toString())));
          destination = newEndpoint(builder.getResult());
      } else {
          throw new InsufficientConfigurationException("Cannot configure routing plugin with destination of "
          + "class " + destinationClass);
      }
      LOGGER.debug("Configured to route to destination: {}", destination);
    } catch (URISyntaxException | RogerInstantiationException e) {
      // Only URISyntaxException and RogerInstantiationException are converted here. Cast and null
      // errors from option values pass through unchanged.
      throw new InsufficientConfigurationException(
          "Error configuring plugin with config: " + configurationOptions, e);
    }
  }

  /**
   * Returns a new `AddressableEntity` depending on whether this endpoint should be a group
   * or a singular endpoint.
   *
   * @param data Data to send to a group/endpoint
   * @return new `AddressableEntity` depending on if this endpoint is a group or not.
   */
  private AddressableEntity<?> newEndpoint(Object data) {
      // Relies on configure having already set isGroup. data becomes the entity of the returned
      // destination.
      return isGroup ? new Group<>(data) : new AddressableEntity<>(data);
  }
  // Defaults to false when is_group is not configured.
  private boolean isGroup = false;

  @Override
  public void initialize() throws RogerInstantiationException {
  }

  /**
   * Routes to a constant destination. The destination is constant regardless of where the message
   * came from. The POST body is identical regardless of where the message came from.
   *
   * @param message The message to modify
   */
  @Override
  public void handleMessage(Message message) throws RoutingFailedException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Adding destination {}", destination.toString());
    }
    // The destination is added whatever the message source is. Only URI destinations get the
    // additional Host handling below.
    message.addDestination(destination);

    if(destination.getType().equals(URI.class.getName())) {
        URI uriDestination = (URI) destination.getEntity();
        // Routing HTTP -> HTTP
        if (sourceIsURI(message)) {
            String sourceProtocol = ((URI) message.getSource().getPeerId().getEntity()).getScheme();
            String destProtocol = uriDestination.getScheme();
            LOGGER.trace("Source protocol: {}, dest protocol: {}", sourceProtocol, destProtocol);
            if ((sourceProtocol.equals(SupportedProtocolNames.HTTP.toString())
                    || sourceProtocol.equals(SupportedProtocolNames.HTTPS.toString()))
                    && (destProtocol.equals(SupportedProtocolNames.HTTP.toString())
                    || destProtocol.equals(SupportedProtocolNames.HTTPS.toString()))) {
                routeHttp2Http(message, uriDestination);
            }
        }
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Result: {}", message.toString());
    }
  }

    /**
     * Helper method that returns true if the source entity of a message is a URI.
     * @param message Source entity of this message is checked
     * @return true if the source entity of the message is a URI
     */
    private boolean sourceIsURI(Message message) {
        // A missing source or peer id counts as "not a URI", so the message skips the HTTP
        // handling.
        RogerConnection source = message.getSource();
        if(source == null) {
            return false;
        }
        AddressableEntity<?> externalSource = source.getPeerId();
        if(externalSource == null) {
            return false;
        }
        return URI.class.isInstance(externalSource.getEntity());
    }

    /**
     * Helper method that routes HTTP to HTTP
     * @param message Message to be routed
     */
    private void routeHttp2Http(Message message, URI uriDestination) throws RoutingFailedException {
        // This message arrived over HTTP and will be sent over HTTP
        LOGGER.debug(
                "Message arrived over http and will be sent over http. Transforming message accordingly...");
        // Add the hostname and port of the remote destination to the
        // message metadata in order to correctly route the message by
        // updating the `Host` header to the destination address and port
        message.setMetadataValue(HttpHeaderNames.HOST.toString(),
                uriDestination.getHost() + ":" + uriDestination.getPort());
    }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return ATTRIBUTES_READ_FROM_MESSAGE;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ATTRIBUTES_WRITTEN_TO_MESSAGE;
  }

  @Override
  public PluginGoal[] getGoals() {
    // A new array is built on each call, so callers cannot change the plugin's goals.
    return new PluginGoal[]{ PluginGoal.ADD_METADATA, PluginGoal.ROUTING };
  }

  // ************** End methods that are part of the Plugin interface
  // ************************************
  private boolean validateURI(URI uri) {
    // -1 is what URI returns when no port was given, so a destination must name its port
    // explicitly.
    return !(uri.getScheme() == null || uri.getHost() == null || uri.getPort() == -1);
  }

  // toString returns the configuration key. That key is used both in the attribute descriptions
  // and in the option lookups in configure, so changing it changes what configurations must
  // contain.
  public enum RequiredArguments {
    DESTINATION("destination"),
    DESTINATION_CLASS("destination_class");

    private String name;

    RequiredArguments(String str) {
      name = str;
    }

    public String toString() { return name; }
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // The Payload-to-Payload entry accepts any payload type. A fresh map is returned on each call.
    Map<Class<? extends Payload>, Class<? extends Payload>> m = new HashMap<>();
    m.put(Payload.class, Payload.class);
    return m;
  }
}
