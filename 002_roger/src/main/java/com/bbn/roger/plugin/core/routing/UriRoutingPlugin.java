/*
 * Appends a fixed list of URI destinations, given once in configuration, to every message.
 * configure parses each string under the "destinations" key into a URI and stores it in uris.
 * handleMessage then adds those URIs to each message in list order and leaves existing
 * destinations in place.
 */
package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.routing.RoutingPlugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Plugin(description = "Adds a static list of URIs to message 'destinations' field")
public class UriRoutingPlugin implements RoutingPlugin {

   public static final String DESTS_KEY = "destinations";
   public static final Set<AttributeDescription> CONFIG_ATTRS;

   static {
      CONFIG_ATTRS = new HashSet<>();
      CONFIG_ATTRS.add(
            new AttributeDescription(
                  DESTS_KEY, "URI destinations to put on message",
                  true, List.class, false
            )
      );
   }

   /**
    * Filled only by configure, which appends, so calling configure twice adds each URI a second
    * time.
    */
   private List<URI> uris = new ArrayList<>();

   @Override
   public void handleMessage(Message message) throws AbstractPluginException {
      // With an empty list the message's destinations are left untouched.
      for (URI uri : uris) {
         message.addDestination(uri);
      }
   }

   @Override
   public boolean isApplicableTo(Message message) throws MalformedMetadataException {
      return true;
   }

   @Override
   public PluginGoal[] getGoals() {
      return new PluginGoal[]{ PluginGoal.ROUTING };
   }

   @Override
   public Set<AttributeDescription> getRequiredMessageAttributes() {
      // A new empty set is returned on each call, since the plugin reads and writes no message
      // attributes.
      return new HashSet<>();
   }

   @Override
   public Set<AttributeDescription> getGeneratedMessageAttributes() {
      return new HashSet<>();
   }

   @Override
   public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
      Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
      map.put(Payload.class, Payload.class);
      return map;
   }

   @Override
   public void configure(Map<String, Object> config, PluginContext pluginContext)
         throws InsufficientConfigurationException {
      try {
         // Any failure, such as a missing key (the null list fails at the loop), an element that
         // is not a String, or a string URI rejects, is wrapped in one
         // InsufficientConfigurationException; URIs parsed before the failing element stay in
         // uris.
         List<String> rawUris = (List<String>) config.get(DESTS_KEY);
         for (String rawUri : rawUris) {
            uris.add(new URI(rawUri));
         }
      } catch (Exception e) {
         throw new InsufficientConfigurationException("Invalid configuration", e);
      }
   }

   @Override
   public void initialize() throws RogerInstantiationException {
   }

   @Override
   public Set<AttributeDescription> getConfigurationAttributes() {
      return CONFIG_ATTRS;
   }

}
