/*
 * Reacts to connectivity-lost events by sending each dependent endpoint a CoT chat message saying
 * that the link to an upstream TAK server was lost. getSubscription ties the plugin to the
 * CONNECTIVITY_LOST event key. eventReceived builds the chat identifiers and text once per event,
 * then for each endpoint builds a protobuf GeoEvent, converts it to CoT XML through ProtoBufHelper
 * and gives the message to the orchestrator for external delivery. configure must run before any
 * event arrives, because it stores the orchestrator that eventReceived uses.
 */
package com.bbn.roger.plugin.atak;

import com.atakmap.Tak.FederatedEvent;
import com.atakmap.Tak.GeoEvent;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.cot.CotEventContainer;
import com.bbn.roger.event.ConnectivityEvent;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.event.EventListenerPlugin;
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
    description = "This plug-in generates a CoT chat message for ATAK devices.")
public class AtakDisruptionNotifier implements EventListenerPlugin {

  /**
   * Set only in configure; eventReceived calls it for every generated message.
   */
  private Orchestrator orchestrator;

  private static final Logger LOGGER = LoggerFactory.getLogger(AtakDisruptionNotifier.class);

  public void eventReceived(final String[] topic, final Object event) {
    LOGGER.debug("Event listener called");
    // Events of any other type are dropped with only the debug line above.
    if (event instanceof ConnectivityEvent) {

      LOGGER.debug("Event listener processing connectivity lost event");

      //cast event to disconnect event
      final ConnectivityEvent connectivityLostEvent = (ConnectivityEvent) event;

      //iterate through the list of dependent endpoints for the disconnected server and
      //  notify them all of the disconnect event.

      //get the TAK server endpoint from the event
      final AddressableEntity takServer = connectivityLostEvent.getDisconnectedEndpoint();

      // Every server-derived string comes from the entity's toString; for example an entity
      // printing as serverA gives srcUid TAK-serverA.
      final String srcUid = "TAK-" + takServer.getEntity().toString();
      final String dstUid = "All Streaming";
      final String randomString = "";

      // Built once per event from fixed parts, so every message generated for the same server
      // carries the same chat UID.
      final String chatUid = "GeoChat." + srcUid + "." + dstUid + "." + randomString;

      // Used as the source attribute of the remarks element, e.g. BAO.F.TAK-serverA.
      final String chatSource = "BAO.F." + srcUid;
      final String remarks = "ROGER has lost its connection to upstream TAK server '"
          + takServer.getEntity().toString() + "'.";
      // For a server printing as serverA this gives serverA:tcp:TAK-serverA.
      final String serverDestinations = takServer.getEntity().toString() + ":tcp:" + srcUid;

      // Created per call, so concurrent eventReceived calls never share this SimpleDateFormat; the
      // UTC zone makes the literal Z in the pattern match the formatted time.
      final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

      // An empty dependent-endpoint set produces no messages; otherwise each endpoint gets its own
      // message.
      for (final AddressableEntity dependentEndpoint : connectivityLostEvent
          .getDependentEndpoints()) {

        //Create a ROGER CoT message from an unknown source to the dependent endpoint
        final Message message = new Message();

        // The message is created here rather than received, so its source is the empty marker
        // instead of a peer connection.
        message.setSource(RogerConnection.getEmptyMarker());

        message.addDestination(dependentEndpoint);

        // build the CoT message out of protocol buffers
        final long sendTime = System.currentTimeMillis();
        // The stale time is 10 seconds after sending; e.g. a send time of 1000000 ms gives a stale
        // time of 1010000 ms.
        final long staleTime = sendTime + 10000;
        // The same instant goes in as raw milliseconds for send, start and the remarks time, and
        // as a UTC string for the flow-tags marti1 attribute.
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
        // The XML text is turned into bytes with getBytes(), which uses the platform default
        // charset.
        final ByteArrayPayload cotPayload =
            new ByteArrayPayload(cec.getDocument().getRootElement().asXML().getBytes());

        // The payload is the serialized root element only, as produced by the proto2cot
        // conversion.
        message.setPayload(cotPayload);

        LOGGER.debug("Created a new chat message:\n" + message.toStringVerbose());

        //deliver the new message to an ATAK endpoint
        orchestrator.messageGenerated(message, GeneratedMessageAction.EXTERNAL_INTERFACE);
      }
    }
  }

  @Override
  public void configure(final Map<String, Object> configMap, final PluginContext pluginContext)
      throws InsufficientConfigurationException {
    // Fails fast with NullPointerException if the context or its orchestrator is null; the config
    // map is not read.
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

  @Override
  public String[] getSubscription() {
    // Names the event key this listener is registered under; eventReceived still checks the event
    // type itself.
    return EventName.CONNECTIVITY_LOST.getEventKey();
  }
}
