/*
 * Routes a message back to where it came from by taking the peer id of the message's source
 * connection and adding it as a destination. The optional "remove other dests" flag, read once in
 * configure, decides whether existing destinations are cleared first, leaving the sender as the
 * only destination. isApplicableTo admits only messages whose source and peer id are both present,
 * and handleMessage depends on that.
 */
package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.routing.RoutingFailedException;
import com.bbn.roger.plugin.routing.RoutingPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin that adds the source of the message as a destination, optionally
 * removing all other destinations.
 */
@Plugin( author = "Avery Lindqvist",
         description = "Adds the source of the message as the destination, "
               + "optionally removing all other destinations"
)
public class ReturnToSenderRoutingPlugin implements RoutingPlugin {

   /**
    * Public key of the optional flag, spelled with spaces exactly as it must appear in the
    * configuration map.
    */
   public static final String REMOVE_OTHER_DESTS_ATTR = "remove other dests";
   private static final Logger LOGGER = LoggerFactory.getLogger(ReturnToSenderRoutingPlugin.class);
   private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
   private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE;
   private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE;
   private static final boolean DEFAULT_REMOVE_OTHER_DESTS = false;
   /**
    * Stays false unless configure finds the key, so without the option the source is added
    * alongside the existing destinations.
    */
   private boolean removeOtherDests = DEFAULT_REMOVE_OTHER_DESTS;
   
   static {
      CONFIGURATION_ATTRIBUTES = new HashSet<>();
      CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            REMOVE_OTHER_DESTS_ATTR,
            "True: the plugin will remove any destinations on the message"
                  + " before adding the source as a destinaion. False: The "
                  + "plugin will add the source as an additional destination"
                  + " on the message. Default = false", 
            false, 
            Boolean.class,
            false));

      ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();

      ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();
   }

   @Override
   public void configure(Map<String, Object> configurationOptions,
         PluginContext context) throws InsufficientConfigurationException {
      if(configurationOptions.containsKey(REMOVE_OTHER_DESTS_ATTR)){
         // The value must be a Boolean object; a string such as "true" fails the cast with
         // ClassCastException.
         removeOtherDests = (Boolean) configurationOptions.get(REMOVE_OTHER_DESTS_ATTR);
      }
   }

   @Override
   public void initialize() throws RogerInstantiationException {
   }

   @Override
   public void handleMessage(Message message) throws RoutingFailedException {
      //retrieve source addressable entity
      RogerConnection source = message.getSource();
      // Source and peer id are read without null checks, relying on isApplicableTo having returned
      // true for this message.
      AddressableEntity<?> destination = source.getPeerId();
      
      if (LOGGER.isTraceEnabled()) {
         LOGGER.trace("Adding destination {}", destination.toString());
      }

      // Clearing must come before the add; in the reverse order the source itself would be cleared
      // too.
      if(removeOtherDests) {
         message.clearDestinations();
      }
      
      message.addDestination(destination);
   }

   /**
    * Guards exactly the two values that handleMessage reads unchecked, so the two methods must
    * change together.
    */
   @Override
   public boolean isApplicableTo(Message message)
         throws MalformedMetadataException {
    //message must contain a source with a peer id to be applicable
      return (message.getSource() != null && 
            message.getSource().getPeerId() != null);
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
      // Declares both ADD_METADATA and ROUTING goals, while the other routing plugins shown
      // declare ROUTING alone.
      return new PluginGoal[] { PluginGoal.ADD_METADATA, PluginGoal.ROUTING };
   }

   @Override
   public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
      Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
      map.put(Payload.class, Payload.class);
      return map;
   }
}
