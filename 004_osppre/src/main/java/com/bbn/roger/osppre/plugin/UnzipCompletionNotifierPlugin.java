/*
 * Turns a message carrying search identifiers into a completion notice. When a message has
 * searchuuid metadata, handleMessage reads the lpiuuid and searchuuid values and builds a
 * StatusUpdateMessage tagged with the sender's peer ID. It then hands that update to
 * FinderUtils.sendDoneUpdate along with the orchestrator and the original message. configure must
 * run before handleMessage, because configure stores the orchestrator that the send uses.
 */
package com.bbn.roger.osppre.plugin;

import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.osppre.core_interface.FinderUtils;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PayloadMapUtils;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin that pulls out the job ID and search UUID metadata attributes and sends a status update message back to the
 * orchestrator, indicating that the job has completed and an overlay is available for viewing
 */
@Plugin(
        author = "Example Project Group",
        version = "1.0"
)
public class UnzipCompletionNotifierPlugin implements BasePlugin {

  private static final Logger LOGGER =
          LoggerFactory.getLogger(UnzipCompletionNotifierPlugin.class);

  private static final Set<AttributeDescription> REQUIRED_METADATA = new HashSet<>();

  private static final Set<AttributeDescription> GENERATED_METADATA = new HashSet<>();

  /**
   * The single goal is message generation: the payload is left alone, and the output is a status
   * update.
   */
  private static final PluginGoal[] PLUGIN_GOALS = {new PluginGoal("MESSAGE_GENERATION")};

  private static final Set<AttributeDescription> REQUIRED_CONFIG_ATTRS = new HashSet<>();

  /**
   * Taken from the plugin context in configure; handleMessage uses it only to route the done
   * update.
   */
  private Orchestrator orchestrator;

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Selection rests on searchuuid alone; payload type and other metadata play no part here.
    return message.getMetadata("searchuuid") != null;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQUIRED_METADATA;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GENERATED_METADATA;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // ANY_ANY accepts any payload type, since handleMessage never reads the payload, only metadata
    // and the source peer.
    return PayloadMapUtils.ANY_ANY;
  }

  @Override
  public PluginGoal[] getGoals() {
    return PLUGIN_GOALS;
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
          throws InsufficientConfigurationException {
    this.orchestrator = context.getOrchestrator();
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return REQUIRED_CONFIG_ATTRS;
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    // Both values must be UUID strings, because UUID.fromString below throws
    // IllegalArgumentException for any other text.
    String lpiID = (String) message.getMetadata("lpiuuid");
    String searchID = (String) message.getMetadata("searchuuid");
    LOGGER.info("Search results ready for " + lpiID + " : " + searchID);

    // The peer ID of the incoming message's source is copied into the update.
    StatusUpdateMessage statusUpdateMessage = new StatusUpdateMessage(
            UUID.fromString(lpiID),
            UUID.fromString(searchID),
            null,
            message.getSource().getPeerId());
    FinderUtils.sendDoneUpdate(orchestrator, "Search overlay available for viewing", statusUpdateMessage, message);

  }

}
