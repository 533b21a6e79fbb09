/*
 * Makes a copy of each message it handles and hands the copy to the orchestrator to continue from
 * the next node, while the original goes on as before. configure takes the IFP manager and
 * orchestrator from the context and an optional target node name. When a name is set, the first
 * handled message resolves it to a node UUID, checks it is valid and caches it, and every later
 * copy starts at that cached node.
 */
package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.IFPManager;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Sam Taylor", description = "Copies a message")
public class CopyMessagePlugin implements BasePlugin {
  private static final Logger LOGGER =
          LoggerFactory.getLogger(CopyMessagePlugin.class);

  public static final Set<AttributeDescription> EMPTY_SET = Collections.emptySet();

  /**
   * A one-element array; getGoals returns a clone so that callers cannot alter this shared static
   * array.
   */
  public static final PluginGoal[] GOALS = Collections.
          singletonList(PluginGoal.COPY_MESSAGE).toArray(new PluginGoal[1]);

  private static final Set<AttributeDescription> CONFIGURATION_ATTRS =
          new HashSet<>();

  /**
   * This key contains spaces and has to appear in the configuration exactly as written.
   */
  public static final String IFP_NODE_ID_ATTR = "ifp node for copy";

  private Orchestrator orchestrator;
  /**
   * Stays null until the first message is handled with nodeName set; after that it is reused
   * without looking the name up again.
   */
  private UUID ifpNodeForCopy = null;
  private IFPManager ifpManager;
  private String nodeName = null;

  static {
    CONFIGURATION_ATTRS.add(new AttributeDescription(IFP_NODE_ID_ATTR,
            "name of ifp node copied message should start at." +
                    " Default is the same node the original message is " +
                    "going to", false, String.class, false));
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    return true;
  }


  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>>
          getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map =
          new HashMap<>();
    map.put(Payload.class, Payload.class);
    return map;
  }


  @Override
  public PluginGoal[] getGoals() {
    return GOALS.clone();
  }

  @Override
  public void configure(Map<String, Object> configurationOptions,
                        PluginContext context)
          throws InsufficientConfigurationException {
    this.ifpManager = context.getIFPManager();
    this.orchestrator = context.getOrchestrator();
    if (configurationOptions.containsKey(IFP_NODE_ID_ATTR)) {
      // The value must be a String; any other type raises ClassCastException here.
      this.nodeName = (String)configurationOptions.get
              (IFP_NODE_ID_ATTR);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException { }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRS;
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    UUID originalID = message.getMessageID();
    // The copy is built from the original; its ID is read separately below for logging.
    Message copy = new Message(message);

    // Whether or not the message gets a modified starting ifp node id
    // may be specified via configuration (only default or specific id)
    if (nodeName != null) {

      // check if the uuid the name maps to is valid in ifp, if so, use it
      // if we haven't got an id from the name yet
      if (ifpNodeForCopy == null) {
        // If validation fails, the exception is thrown before anything is cached, so the next
        // message tries the lookup again.
        UUID nodeId = ifpManager.getUUIDFromNamedNode(nodeName);
        if (!ifpManager.isValidNodeID(nodeId)) {
          throw new TransformFailedException("IFP node with name= " +
                  nodeName + " and id=" + nodeId + " is not valid" +
                  " in IFP",null);
        }
        ifpNodeForCopy = nodeId;
      }
      // Without a configured name this is skipped, and the copy keeps whatever node ID the copy
      // constructor gave it.
      copy.setIFPnodeID(ifpNodeForCopy);
    }
    UUID copyId = copy.getMessageID();
    LOGGER.debug("Copy of message {} will have UUID: {}", originalID, copyId);
    // The copy is handed to the orchestrator, which continues it from the next node.
    orchestrator.messageGenerated(copy,
      GeneratedMessageAction.CONTINUE_FROM_NEXT_NODE);
  }
}
