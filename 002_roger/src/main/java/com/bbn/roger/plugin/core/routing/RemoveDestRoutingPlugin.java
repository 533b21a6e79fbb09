/*
 * Strips one configured destination from every message it handles. configure reads the
 * destination_class and destination options. For a built-in class name it builds an
 * AddressableEntity of that type, to be removed by equality; for any other class name it switches
 * to a mode that compares each destination's entity string with the configured text. handleMessage
 * then uses whichever of the two the configuration chose, so configure must run before messages
 * arrive. isApplicableTo accepts every message, and the plugin declares no message attributes read
 * or written.
 */
package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.routing.RoutingFailedException;
import com.bbn.roger.plugin.routing.RoutingPlugin;
import com.bbn.roger.plugin.routing.federation.FederateIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper plugin that will remove a specific destination from a message.
 */
@Plugin(author = "Avery Lindqvist",
        description = "Removes a destination from messages.",
        dependencies = { })
public class RemoveDestRoutingPlugin implements RoutingPlugin { 

   private static final Logger LOGGER = LoggerFactory.getLogger(RemoveDestRoutingPlugin.class);
   // Shared static descriptions of the two required options, built once in the static block and
   // returned as is by getConfigurationAttributes.
   private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
   private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE;
   private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE;
   
   // Set by configure only for the built-in class names; in string-match mode it is left unset and
   // nonCoreTypeMode with nonCoreTypeString are used instead.
   private AddressableEntity destination; 

   
   // Option keys; toString yields the lowercase key used in the configuration map, e.g.
   // DESTINATION gives "destination".
   public enum RequiredArguments { 
      DESTINATION("destination"),
      DESTINATION_CLASS("destination_class");

      private String name;

      RequiredArguments(String name) { 
         this.name = name;
      }

      @Override
      public String toString() { 
         return this.name;
      }
      
   }

   // Becomes true once configure meets a class name outside the built-in list; handleMessage then
   // matches by string instead of using destination.
   private boolean nonCoreTypeMode = false;
   private String nonCoreTypeString;


   static { 

      CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();
      CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            RequiredArguments.DESTINATION.toString(), 
            "A destination that this plugin will remove from messages", 
            true, 
            Object.class,
            false));

      // Described as a String because configure compares the class name textually and never loads
      // the class.
      CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            RequiredArguments.DESTINATION_CLASS.toString(), 
            "The actual Java class associated with the destination. Can be "
                  + "one of: String, URI, Integer, Long, Float, Double, FederateIdentity",
            true, 
            String.class,
            false));

      ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<AttributeDescription>();
      ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<AttributeDescription>();

   }
   

   @Override
   public void configure(Map<String, Object> configurationOptions,
         PluginContext context) throws InsufficientConfigurationException {

      // The class name must be present. Each branch compares it with a fully qualified name, such
      // as java.lang.Integer from Integer.class.getName(), so an unqualified value such as
      // "Integer" matches none and falls through to the string-match branch.
      try {
         //read the class name of the destination
         String destinationClass = (String)configurationOptions.get(RequiredArguments.DESTINATION_CLASS.toString());
 
         //create a URI class using the destination endpoint argument
         if (destinationClass.equals(URI.class.getName())) { 
            // A syntax error in the destination text surfaces as URISyntaxException and is
            // rethrown below as an InsufficientConfigurationException.
            URI uriDestination = new URI((String)configurationOptions.get(RequiredArguments.DESTINATION.toString()));
            if (!validateURI(uriDestination)) { 
               throw new InsufficientConfigurationException("Malformed URIS", new String[0]);
            }
            if (LOGGER.isDebugEnabled()) { 
               LOGGER.debug("Registered server: (hostname: " + uriDestination.getHost() + 
                     ", port: " + uriDestination.getPort() + 
                     ", scheme: " + uriDestination.getScheme() +
                     ")");
            }
            this.destination = new AddressableEntity(uriDestination);
         } 
         
         else if (destinationClass.equals(String.class.getName())) { 
             String stringDestination = (String)configurationOptions.get(RequiredArguments.DESTINATION.toString());
             this.destination = new AddressableEntity(stringDestination);
         } 
         
         else if (destinationClass.equals(Integer.class.getName())) { 
             // The option value must already be an Integer object; the cast does no conversion, so
             // a value stored as a Long or String throws ClassCastException, which the catch below
             // does not handle.
             Integer integerDestination = (Integer)configurationOptions.get(RequiredArguments.DESTINATION.toString());
             this.destination = new AddressableEntity(integerDestination);
         } 
         
         else if (destinationClass.equals(Float.class.getName())) { 
             Float floatDestination = (Float)configurationOptions.get(RequiredArguments.DESTINATION.toString());
             this.destination = new AddressableEntity(floatDestination);
         } 
         
         else if (destinationClass.equals(Double.class.getName())) { 
             Double doubleDestination = (Double)configurationOptions.get(RequiredArguments.DESTINATION.toString());
             this.destination = new AddressableEntity(doubleDestination);
         } 
         
         else if (destinationClass.equals(Long.class.getName())) { 
             Long longDestination = (Long)configurationOptions.get(RequiredArguments.DESTINATION.toString());
             this.destination = new AddressableEntity(longDestination);
         } 
         
        //federate identities are built from their string name
        else if (destinationClass.equals(FederateIdentity.class.getName())) 
        {
           // The entity is built from the option's text, so the option must hold a String in this
           // branch.
           FederateIdentity federateIdentity = 
                 new FederateIdentity( (String)configurationOptions.get(RequiredArguments.DESTINATION.toString()));
           LOGGER.debug("ADDING FEDERATE IDENTITY WITH NAME {} TO MESSAGE",
                 federateIdentity.toString());
           this.destination = new AddressableEntity(federateIdentity);
        }
         
         else {
            //instead of trying to use the constructor to create the destination,
            //we'll choose to remove destinations if the string representation of their
            //entity exactly matches the expected string.
            nonCoreTypeMode = true;
            // Only the text is kept; the class name is used for the debug message and nothing
            // else.
            nonCoreTypeString = (String) configurationOptions.get(RequiredArguments.DESTINATION.toString());
            LOGGER.debug("Using non-built in type for destination removal plugin. Type=" + 
                                 destinationClass 
                                + ". Destinations will be removed if their string represenation matches: " 
                                + nonCoreTypeString);
         } 
      } catch (URISyntaxException e) {
         // Only URI parse errors reach this catch; they are reported as a configuration failure
         // with an empty message.
         throw new InsufficientConfigurationException("", e);
      } 
      
   }

   @Override
   public void initialize() throws RogerInstantiationException {
      
   }

   @Override
   public void handleMessage(Message message) throws RoutingFailedException {

      // Records whether anything was taken off, for the two log calls at the end.
      boolean removed = false;

      if (nonCoreTypeMode){
         //iterate over the destinations and remove every one that matches
         for (Iterator<AddressableEntity<?>> iter = message.getDestinations().iterator(); iter.hasNext();) {
            if(iter.next().getEntity().toString().equals(nonCoreTypeString)) {
               iter.remove();
               removed = true;
            }
         }
      }
      else { //we were able to rebuild the destination using the ctor, no need to iterate over all destinations.
         // The built-in branches produce a concrete AddressableEntity, so a single
         // removeDestination call replaces the scan; its boolean result feeds the logging below.
         removed = message.removeDestination(destination);
      }

      if (LOGGER.isDebugEnabled() && removed) {
         // Logs whichever form the removal used: the match string in string-match mode, the built
         // entity otherwise.
         LOGGER.debug("Removed destination {}", nonCoreTypeMode ? nonCoreTypeString : destination.toString());
      }
      
      // A missing destination is not an error; the message passes on unchanged and only a trace
      // line is written.
      if (!removed) {
         LOGGER.trace("Message did not contain destination: {}",
               destination);
      }
   }

   @Override
   public boolean isApplicableTo(Message message)
         throws MalformedMetadataException {
      // this plugin is always applicable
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
      return new PluginGoal[] { PluginGoal.ROUTING };
   }
   
   /**
    * Validates that a URI has the following structure:
    * 
    * <protocol>://<hostname>:<port>
    * 
    * If any of these 3 fields are missing, the function will return 'false' to indicate
    * a malformed URI
    * 
    * @param uri URI to be validated
    * @return true if the scheme, host, and port fields are defined, false otherwise.
    */
   private boolean validateURI(URI uri) {
      // URI.getPort returns -1 when the text gives no port, so a port is required even for schemes
      // that have a well-known default.
      return uri.getScheme() != null 
              && uri.getHost() != null
              && uri.getPort() != -1;
   }

   @Override
   public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
      Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
      // A new map with the single entry Payload to Payload is built on each call.
      map.put(Payload.class, Payload.class);
      return map;
   }


};
