/*
 * Chooses a gateway-chaining service request for a message by looking up the URI of its source
 * connection in a table. configure builds that table from the serviceMapping list, keying each
 * GatewayChainingServiceRequest by its entry's uri. isApplicableTo accepts every message.
 * determineGatewayChainingServiceForMessage reads the source metadata, takes the entity of its
 * ROGER id and returns the matching request or null. configure must run before any lookup, or
 * every lookup sees an empty table and returns null.
 */
package com.bbn.roger.plugin.core.gateway_chaining;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.gateway_chaining.GatewayChainingServiceRequest;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.GatewayChainingPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
      author = "ROGER Developer",
      description = "Determine if a message should be sent to gateway chaining " + "based on the meta-data 'source' on " + "the message"
)
public class GatewayChainingMessageProcessingBasedOnRogerUriPlugin implements GatewayChainingPlugin
{
   private static final Logger LOGGER = LoggerFactory.getLogger(GatewayChainingMessageProcessingBasedOnRogerUriPlugin.class);

   /**
    * The value under this key is a list of maps, each with the string keys serviceType,
    * serviceName, protocol, format, version and uri.
    */
   private static final String SERVICE_MAPPING = "serviceMapping";

   private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

   private static final Set<AttributeDescription> REQUIRED_MESSAGE_ATTRIBUTES = new HashSet<>();

   /**
    * Left empty, so the plugin declares that it adds no message attributes.
    */
   private static final Set<AttributeDescription> GENERATED_MESSAGE_ATTRIBUTES = new HashSet<>();

   /**
    * Keyed by the parsed uri; configure fills it, and lookups only read it.
    */
   private Map<URI, GatewayChainingServiceRequest> serviceMapping = new HashMap<>();

   static
   {
      CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(
                  SERVICE_MAPPING,
                  "List of service mapping from ROGER uri to service information",
                  true,
                  List.class,
                  false
            )
      );
      REQUIRED_MESSAGE_ATTRIBUTES.add(
            new AttributeDescription(
                  "source",
                  "The source of the messages",
                  false,
                  RogerConnection.class,
                  false
            )
      );
   }

   @Override
   public boolean isApplicableTo(Message msg) throws MalformedMetadataException
   {
      // I handle all the messages
      return true;
   }

   @Override
   public Set<AttributeDescription> getConfigurationAttributes()
   {
      return CONFIGURATION_ATTRIBUTES;
   }

   @Override
   public Set<AttributeDescription> getRequiredMessageAttributes()
   {
      return REQUIRED_MESSAGE_ATTRIBUTES;
   }

   @Override
   public Set<AttributeDescription> getGeneratedMessageAttributes()
   {
      return GENERATED_MESSAGE_ATTRIBUTES;
   }

   @Override
   public PluginGoal[] getGoals()
   {
      return new PluginGoal[]{
            PluginGoal.GATEWAY_CHAINING
      };
   }

   @Override
   public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException
   {
      // The cast is unchecked, and an empty list leaves the table empty.
      List<Map<String, String>> mappings = (List<Map<String, String>>) configurationOptions.get(SERVICE_MAPPING);
      GatewayChainingServiceRequest request;
      for (Map<String, String> m : mappings)
      {
         // Absent keys are passed to the request as null fields; only uri is checked.
         request = new GatewayChainingServiceRequest(
               m.get("serviceType"),
               m.get("serviceName"),
               m.get("protocol"),
               m.get("format"),
               m.get("version")
         );
         try
         {
            // A later entry with the same uri replaces the earlier one, so for duplicates the last
            // entry wins.
            serviceMapping.put(
                  new URI(m.get("uri")),
                  request
            );
         }
         catch (URISyntaxException e)
         {
            // Entries processed before the bad one stay in the table. A missing uri key makes new
            // URI throw NullPointerException instead of reaching this.
            throw new InsufficientConfigurationException(
                  "In serviceMapping, the uri must be an valid URI",
                  "serviceMapping"
            );
         }
      }

   }

   @Override
   public void initialize() throws RogerInstantiationException
   {
      // nothing to initialize
   }

   @Override
   public GatewayChainingServiceRequest determineGatewayChainingServiceForMessage(Message msg)
   {
      // Retrieve the meta-data 'source' from msg
      RogerConnection conn = (RogerConnection) msg.getMetadata("source");
      // get the URI from the source
      Object addrEntity = conn.getRogerId().getEntity();
      // Sources whose entity is some other type have no mapping and get null.
      if (!(addrEntity instanceof URI))
      {
         // do nothing
         return null;
      }
      URI uri = (URI) addrEntity;
      // check my mapping
      return serviceMapping.get(uri);
   }

   @Override
   public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
   {
      Map<Class<? extends Payload>, Class<? extends Payload>> payloadMap = new HashMap<>();
      // A new map on each call, mapping the base Payload class to itself.
      payloadMap.put(Payload.class, Payload.class);
      return payloadMap;
   }
}
