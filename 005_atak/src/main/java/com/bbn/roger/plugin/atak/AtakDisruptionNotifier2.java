/*
 * Sends each peer in a given set a CoT chat message saying that the connection to an upstream TAK
 * server was lost. It is driven by direct calls to notify with the server and the peers. For each
 * peer it builds a protobuf GeoEvent with a chat detail block, converts it to CoT XML through
 * ProtoBufHelper and gives the message to the orchestrator for external delivery. configure must
 * run first to store the orchestrator that notify uses.
 */
package com.bbn.roger.plugin.atak;

import com.atakmap.Tak.FederatedEvent;
import com.atakmap.Tak.GeoEvent;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.cot.CotEventContainer;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.disruption_tolerance.NotifierPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.utils.ProtoBufHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Alex Sample",
    description = "Another variant of the ATAK Disruption Notifier that implements the Notifier "
        + "Plugin interface.")
public class AtakDisruptionNotifier2 implements NotifierPlugin {

  /**
   * Assigned in configure and used for every message notify generates.
   */
  private Orchestrator orchestrator;

  private static final Logger LOGGER = LoggerFactory.getLogger(AtakDisruptionNotifier2.class);

  @Override
  public void notify(final AddressableEntity takServer, final Set<AddressableEntity> peers) {

    // The guard skips both debug calls when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Notifying ATAK devices of connectivity lost event to endpoint: {}", takServer);

      LOGGER.debug("These devices are: {}", peers);
    }

    //create the message metadata so that the CoT event looks like it's from a standard ATAK chat
    //  message

    final String srcUid = "TAK-" + takServer.getEntity().toString();
    // This fixed value serves as the chat id, the chatroom, uid1 and the remarks recipient in the
    // detail block.
    final String dstUid = "All Streaming";

    // For a server printing as serverA, srcUid is TAK-serverA and this source is
    // BAO.F.TAK-serverA.
    final String chatSource = "BAO.F." + srcUid;
    final String remarks = "ROGER has lost its connection to upstream TAK server '"
        + takServer.getEntity().toString() + "'.";
    // For a server printing as serverA this gives serverA:tcp:TAK-serverA.
    final String serverDestinations = takServer.getEntity().toString() + ":tcp:" + srcUid;

    // Local to the call and set to UTC, so the literal Z in the pattern matches the formatted
    // time.
    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    // An empty peer set sends nothing; otherwise each peer gets its own message.
    for (final AddressableEntity peer : peers) {

      //Create a ROGER CoT message from an unknown source to the dependent endpoint
      final Message message = new Message();
      // The new message's ID is appended, so the chat UID changes with each message ID, e.g.
      // GeoChat.TAK-serverA.All Streaming. followed by that ID.
      final String chatUid = "GeoChat." + srcUid + "." + dstUid + "." + message.getMessageID();

      // Generated locally, so the source is the empty marker rather than a peer connection.
      message.setSource(RogerConnection.getEmptyMarker());

      message.addDestination(peer);

      // build the CoT message out of protocol buffers
      final long sendTime = System.currentTimeMillis();
      // The message goes stale 10 seconds (10000 ms) after its send time.
      final long staleTime = sendTime + 10000;
      final String marti1Date = dateFormat.format(sendTime);

      // @formatter:off
      final FederatedEvent fedEvent = FederatedEvent.newBuilder()
          .setEvent(GeoEvent.newBuilder()
              .setUid(chatUid)
              .setType("b-t-f")
              .setSendTime(sendTime)
              .setStartTime(sendTime)
              .setStaleTime(staleTime)
              .setLat(0.0)
              .setLon(0.0)
              .setHae(9999999)
              .setCe(9999999)
              .setLe(9999999)
              .setCoordSource("h-g-i-g-o")
              .setOther(
                  "<detail>"
                  + "<__chat id=\"" + dstUid
                      + "\" chatroom=\"" + dstUid
                      + "\"><chatgrp uid0=\""
                      + srcUid + "\" uid1=\"" + dstUid
                      + "\" id=\"" + dstUid + "\"/>"
                  + "</__chat>"
                  + "<link "
                      + "relation=\"p-p\" "
                      + "type=\"a-f-G-U-C\" uid=\"" + srcUid + "\""
                  + "/>"
                  + "<remarks "
                      + "time=\"" + sendTime + "\" "
                      + "to=\"" + dstUid + "\" "
                      + "source=\"" + chatSource + "\">"
                  + remarks
                  + "</remarks>"
                  + "<__serverdestination "
                      + "destinations=\"" + serverDestinations + "\"/>"
                  + "<_flow-tags_ "
                      + "marti1=\"" + marti1Date + "\"/>"
                  + "</detail>")
              .setPloc("???")
              .setPalt("???")
              .build())
          .build();
      // @formatter:on

      final CotEventContainer cec = ProtoBufHelper.getInstance().proto2cot(fedEvent.getEvent());
      // getBytes() encodes the XML with the platform default charset.
      final ByteArrayPayload cotPayload =
          new ByteArrayPayload(cec.getDocument().getRootElement().asXML().getBytes());

      message.setPayload(cotPayload);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Created a new chat message:\n{}", message.toStringVerbose());
      }

      //deliver the new message to an ATAK endpoint
      orchestrator.messageGenerated(message, GeneratedMessageAction.EXTERNAL_INTERFACE);
    }

  }

  @Override
  public void configure(final Map<String, Object> configMap, final PluginContext pluginContext)
      throws InsufficientConfigurationException {
    // Throws NullPointerException for a null context or orchestrator; the config map is ignored.
    Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
    Objects.requireNonNull(pluginContext.getOrchestrator(), "Orchestrator cannot be null");
    this.orchestrator = pluginContext.getOrchestrator();
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // No initialization required
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
