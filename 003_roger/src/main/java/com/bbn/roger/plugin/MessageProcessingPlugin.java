package com.bbn.roger.plugin;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.exception.MalformedMetadataException;

import java.util.Map;
import java.util.Set;

/**
 * Processes {@link Message Messages} that are passed through.
 *
 */

public interface MessageProcessingPlugin extends Plugin {

  /**
   * Returns whether or not this {@code MessageProcessingPlugin} is able to process the current {@link Message}
   *
   * @param metadata Used for mapping payload -> {@link Node}.
   * @return true if applicable, else false
   */
  boolean isApplicableTo(Message metadata) throws MalformedMetadataException;

  /**
   * Should contain a list of all descriptions of all required attributes for metadata / payload for the plugin to process a message.
   *
   * @return Description of all required attributes.
   */
  Set<AttributeDescription> getRequiredMessageAttributes();

  /**
   * Should contain a list of descriptions of all attributes that this Plugin generates, to be added to metadata.
   *
   * @return Description of added / generated metadata attributes.
   */
  Set<AttributeDescription> getGeneratedMessageAttributes();

  /**
   * Returns a map (determined at <i>plugin</i>
   * design-time) that indicates what <i>kinds of payloads</i> this
   * plugin will work on at <i>pipeline</i> design-time / and how those kinds of payloads are transformed.
   *
   * @return Map of input payload to output payload(s).
   */
  Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap();

  /**
   * Get the goals that are implemented by this specific plugin
   *
   * @return A list of the goal(s) for this plugin
   */
  PluginGoal[] getGoals();

}
