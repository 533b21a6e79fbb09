package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Class DeadlineEnforcerPlugin.
 * 
 *  Checks the current time against the deadline in the message metadata.  Note: this plugin assumes 
 *  that all message sources and subscribers are on synchronized clocks.
 */

@Plugin(description = "A filter plug-in that identifies expired messages")
public class DeadlineEnforcerPlugin implements FilterPlugin {

  /** The Constant CONFIGURATION_ATTRIBUTES. */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  /** The Constant RUNTIME_REQUIRED_ATTRIBUTES. */
  private static final Set<AttributeDescription> RUNTIME_REQUIRED_ATTRIBUTES = new HashSet<>();

  /** The Constant RUNTIME_GENERATED_ATTRIBUTES. */
  private static final Set<AttributeDescription> RUNTIME_GENERATED_ATTRIBUTES = new HashSet<>();

  /*
   * Sets up the Runtime Required Attributes
   */
  static {
    RUNTIME_REQUIRED_ATTRIBUTES
        .add(new AttributeDescription("deadline", 
            "Deadline Enforcer Requires Message Deadline. Expected ZoneDateTime Object", true, null, false));
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#configure(java.util.Map, com.bbn.roger.plugin.PluginContext)
   */
  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    //Plugin does not have any configuration  
  }
  
  /*
   * (non-javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#initialize()
   */
  @Override
  public void initialize() throws RogerInstantiationException {
    // Nothing to initialize.
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#isApplicableTo(com.bbn.roger.message.Message)
   */
  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    if (message.containsMetadata("deadline")) {
      ZonedDateTime zdt;
      try {
        zdt = (ZonedDateTime)
                message.getMetadata("deadline");
      } catch (ClassCastException e) {
        throw new MalformedMetadataException("", e, new String[] {"deadline"});
      }
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#getConfigurationAttributes()
   */
  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#getRequiredMessageAttributes()
   */
  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return RUNTIME_REQUIRED_ATTRIBUTES;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.bbn.roger.plugin.BasePlugin#getGeneratedMessageAttributes()
   */
  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    // No message attributes generated - always returns empty set
    return RUNTIME_GENERATED_ATTRIBUTES;
  }

  /**
   * Filter.
   *
   *
   * @param message the message
   * @return true, if the deadline has not yet passed
   */
  @Override
  public boolean filter(Message message) {
    if (message.containsMetadata("deadline")) {
      ZonedDateTime deadline;
      deadline =  (ZonedDateTime) 
              message.getMetadata("deadline");
      // compareTo to current time - Since the ZonedDateTime.now() will be later, it should be less
      int expired = deadline.compareTo(ZonedDateTime.now());
      return (expired > 0);
    } else {
      return false;
    }
  }


  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {
      PluginGoal.TIMELY_DELIVERY
    };
  }
  
 
  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    
    map.put(Payload.class, Payload.class);
    
    return map;
  }

}
