package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.routing.RoutingFailedException;
import com.bbn.roger.plugin.routing.RoutingPlugin;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides routing on a static table.
 *
 * If 'isUsingCustomRouting' is set to 'true', non-uri entities can be used, read from
 * a routing policy file. The local and peer ID fields of a message are then used as
 * the lookup entity for the routing table: the local ID is tried first, then the peer ID.
 * IF THE ROUTING TABLE DOES NOT CONTAIN AN ENTRY FOR EITHER ADDRESS,
 * THIS PLUGIN WILL THROW AN EXCEPTION.
 */
@Plugin( author="Jordan Pell",
         description="Routes messages based on a static table.",
         dependencies = {"gson-2.8.2.jar"}
)
public class StaticIpRoutingPlugin implements RoutingPlugin {
   
   private static final Logger LOGGER = LoggerFactory.getLogger(StaticIpRoutingPlugin.class);
   private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
   private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE;
   private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE;

   private static final String ROUTING_POLICY_FILE = "routingPolicyFile";
   private static final String ROUTING_TABLE = "routingTable";
   private static final String IS_USING_CUSTOM_ROUTING = "isUsingCustomRouting";
   private static final String KEY_TYPE = "keyType";

   // One destination entry from the policy file. Gson fills the fields by name, so they must match
   // the JSON keys "value", "type" and "isgroup". type is a fully qualified class name.
   private static class Wrapper {
      Object value;
      String type;
      Boolean isgroup;

      Wrapper (Object value, String type) {
         this.value=value;
         this.type=type;
         isgroup = false;
      }
      Wrapper (Object value, String type, Boolean isgroup) {
         this.value=value;
         this.type=type;
         this.isgroup=isgroup;
      }
   }

   // Shape of the policy file: {"keytype": "<class>", "map": {"<key>": [ {"value": ..., "type":
   // "<class>", "isgroup": true|false}, ... ]}}. Map keys are JSON object names, so they arrive as
   // strings.
   private static class RoutingPolicyMap {
      String keytype;
      Map<Object, List<Wrapper>> map;

      RoutingPolicyMap(String keytype, Map<Object, List<Wrapper>> map) {
         this.keytype=keytype;
         this.map=map;
      }
      @Override
      public String toString() {
         return "Key type: " + keytype + ", Map: " + map.toString();
      }
   }


   // Only one of the two tables is filled: ipRoutingTable when custom routing is off, routingTable
   // when it is on.
   private Map<URI, List<URI>> ipRoutingTable = new HashMap<>();
   private Map<AddressableEntity, List<AddressableEntity>> routingTable = new HashMap<>();
   private boolean isUsingCustomRouting = false;

   static {

      CONFIGURATION_ATTRIBUTES = new HashSet<>();
      CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            ROUTING_POLICY_FILE,
            "A file that specifies the routing table",
            false,
            Map.class,
            false));
      CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            ROUTING_TABLE,
            "The routing table that this plugin will use to decide where "
                  + "messages should go. By default," +
                  "this represents a mapping from URIs to lists of URIs. However, the "
                  + "behavior can be overridden.",
            false,
            Map.class,
            false));
      CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            IS_USING_CUSTOM_ROUTING,
            "Set this value to 'true' if the entries in the routing table may contain entries other than URIs." +
                    "If 'true', then the configuration file must also contain information about the class of each entry in the table.",
            false, 
            Map.class,
            false));
      CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
              KEY_TYPE,
              "If custom routing is enabled, then the 'key type' parameter is type of key used in the routing table.",
              false, 
              String.class,
              false));

      ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
      
      ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();
   }

   @Override
   public void configure(Map<String, Object> map,PluginContext pluginContext)
         throws InsufficientConfigurationException {
      try {

         if (map.containsKey(IS_USING_CUSTOM_ROUTING)) {
            // The value must be a Boolean object, and it decides which of the two configuration
            // paths below runs.
            this.isUsingCustomRouting = (Boolean) map.get(IS_USING_CUSTOM_ROUTING);
         }

         if (isUsingCustomRouting) {

            try {

               // The policy file path is required in custom mode. ROUTING_TABLE is not read on
               // this path.
               File routingPolicyFile = new File(
                       Objects.requireNonNull((String) map.get(ROUTING_POLICY_FILE), "Routing policy file cannot be null"));

               /* Create the 'JsonReader' that will read in the routing policy file. */
               RoutingPolicyMap routingPolicyMap;
               try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(routingPolicyFile)))) {
                  /* Initialize the gson parser. */
                  Gson gson = new Gson();
                  /* Attempt to parse the file. */
                  routingPolicyMap = gson.fromJson(reader, RoutingPolicyMap.class);
               }
               LOGGER.warn("MAP: {}", routingPolicyMap.toString());

               /* Parse the file and instantiate the objects. */
               for (Map.Entry<Object, List<Wrapper>> entry : routingPolicyMap.map.entrySet()) {

                  LOGGER.info("Key '" + entry.getKey() + "', Value '" + entry.getValue() + "'");

                  /* Build the source address for this routing entry. */
                  Object entity = null;
                  // JSON object keys always parse as String, so for the four other listed types
                  // the key is converted with that type's valueOf(String) before the cast. Any
                  // other keytype is built reflectively.
                  if (routingPolicyMap.keytype.equals(String.class.getName())
                          || routingPolicyMap.keytype.equals(Integer.class.getName())
                          || routingPolicyMap.keytype.equals(Boolean.class.getName())
                          || routingPolicyMap.keytype.equals(Double.class.getName())
                          || routingPolicyMap.keytype.equals(Long.class.getName())) {
                     Object rawKey = entry.getKey();
                     if (rawKey instanceof String && !routingPolicyMap.keytype.equals(String.class.getName())) {
                        rawKey = Class.forName(routingPolicyMap.keytype).getMethod("valueOf", String.class).invoke(null, rawKey);
                     }
                     entity = Class.forName(routingPolicyMap.keytype).cast(rawKey);
                  } else {
                     // getConstructor matches the parameter type exactly against the parsed key's
                     // runtime class. For example, keytype java.net.URI works with a string key
                     // through URI(String).
                     entity = Class.forName(routingPolicyMap.keytype)
                             .getConstructor(entry.getKey().getClass())
                             .newInstance(entry.getKey());
                  }
                  AddressableEntity key = new AddressableEntity(entity);
                  // Each key starts with an empty list, so a key whose list is empty still matches
                  // and adds no destinations.
                  routingTable.put(key, new ArrayList<>());
                  /* Iterate over all destinations accepted by this routing entry. */
                  for (Wrapper wrapper : entry.getValue()) {
                     Object valueEntity = null;
                     if (wrapper.type.equals(String.class.getName())
                             || wrapper.type.equals(Integer.class.getName())
                             || wrapper.type.equals(Boolean.class.getName())
                             || wrapper.type.equals(Double.class.getName())
                             || wrapper.type.equals(Long.class.getName())) {
                        // The five listed types are cast, and any other type needs a public
                        // one-argument constructor for the value's exact class. Gson parses every
                        // number as a Double, so a number for an Integer or Long type is converted
                        // before the cast.
                        Object rawValue = wrapper.value;
                        if (rawValue instanceof Double && wrapper.type.equals(Integer.class.getName())) {
                           rawValue = ((Double) rawValue).intValue();
                        } else if (rawValue instanceof Double && wrapper.type.equals(Long.class.getName())) {
                           rawValue = ((Double) rawValue).longValue();
                        }
                        valueEntity = Class.forName(wrapper.type).cast(rawValue);
                     } else {
                        valueEntity = Class.forName(wrapper.type)
                                .getConstructor(wrapper.value.getClass())
                                .newInstance(wrapper.value);
                     }
                     AddressableEntity<?> value = newEndpoint(valueEntity, wrapper);
                     routingTable.get(key).add(value);
                  }
               }
            }
               /* Handle errors associated with building the routing table. */
            catch (IOException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException | ClassCastException e) {
               // Unreadable files, failed casts and reflective construction failures are reported as
               // configuration errors.
               throw new InsufficientConfigurationException(e.getLocalizedMessage(), e);
            }
         } else {
            Map<String, List<String>> rawIpRoutingTable = (Map<String, List<String>>) map.get(ROUTING_TABLE);
            if (rawIpRoutingTable == null) {
               throw new InsufficientConfigurationException("Routing table cannot be null");
            }

            for (Map.Entry<String, List<String>> entry : rawIpRoutingTable.entrySet()) {
               LOGGER.info("Key '" + entry.getKey() + "', Value '" + entry.getValue() + "'");

               URI source = new URI(entry.getKey());
               List<URI> dest = new ArrayList<>();

               for(String val : entry.getValue()) {
                  dest.add(new URI(val));
               }

               ipRoutingTable.put(source, dest);
            }
         }
      } 
      catch (ClassNotFoundException | URISyntaxException e) {
         throw new InsufficientConfigurationException(e.getLocalizedMessage(), e);
      }
   }

   // isgroup selects a Group endpoint; otherwise a plain AddressableEntity is built.
   private AddressableEntity<?> newEndpoint(Object data, Wrapper wrapper) {
      return Boolean.TRUE.equals(wrapper.isgroup) ? new Group(data) : new AddressableEntity(data);
   }

   @Override
   public void initialize() throws RogerInstantiationException {
      
   }

   @Override
   public void handleMessage(Message message) throws RoutingFailedException {

      LOGGER.trace("Handling message");
      if (isUsingCustomRouting) {
         /* If custom behavior is enabled, the local roger id of the message
          * source is looked up first, then its peer id. */
         AddressableEntity local = message.getSource().getRogerId();
         // The roger id takes precedence. The peer id is consulted only when the roger id has no
         // entry, and the two lists are never merged.
         AddressableEntity peer = message.getSource().getPeerId();

         if (routingTable.containsKey(local)) {
            /* Retrieve the AddressableEntity objects from the dest list and add
             * them to the message. */
            for (AddressableEntity dest : routingTable.get(local)) {
               LOGGER.trace("Adding destination {}...", dest);
               message.addDestination(dest);
            }
         } else if (routingTable.containsKey(peer)) {
            /* Retrieve the AddressableEntity objects from the dest list and add
             * them to the message. */
            for (AddressableEntity dest : routingTable.get(peer)) {
               LOGGER.trace("Adding destination {}...", dest);
               message.addDestination(dest);
            }
         }
         else {
            /* If we get to this point, then the local ID and peer ID were not
             * found in the routing table (i.e., there is no way to get a
             * destination from this message). In this case, we must throw
             * an exception. */
            LOGGER.error("Routing table does not contain an entry for local id '{}' or peer id '{}'.", local, peer);
            throw new RoutingFailedException("Routing table does not contain an entry for local id '" +
                    local.toString() + "' or peer id '" + peer.toString() + "'.");
         }
      } else {

         // Only the source's roger id is used here, with no peer-id fallback, and its entity must
         // be a URI.
         URI rogerUri = (URI)message.getSource().getRogerId().getEntity();

         try {
            if (!ipRoutingTable.containsKey(rogerUri)) {
               LOGGER.error("The routing table does not contain an entry for uri {}. Entries:\n", rogerUri);
               for (Map.Entry<URI, List<URI>> entry : ipRoutingTable.entrySet()) {
                  LOGGER.error("'{}':\t'{}'", entry.getKey().toString(), entry.getValue().toString());
               }
               throw new RoutingFailedException("Routing table does not contain an entry for uri '"
                       + rogerUri.toString() + "'");
            }

            List<URI> destinations = ipRoutingTable.get(rogerUri);
            if (LOGGER.isTraceEnabled()) {
               LOGGER.trace("Adding destination(s): {}", destinations.toString());
            }

            for(URI dest : destinations) {
               message.addDestination(dest);
            }
         } catch (Exception e) {
            throw new RoutingFailedException(e);
         }
      }
   }

   @Override
   public boolean isApplicableTo(Message message)
         throws MalformedMetadataException {
      // Only a source is required. Both paths of handleMessage then call getRogerId() on it.
      return message.getSource() != null;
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
      return new PluginGoal[] {PluginGoal.ROUTING};
   }

   @Override
   public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
      Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
      map.put(Payload.class, Payload.class);
      return map;
   }
}
