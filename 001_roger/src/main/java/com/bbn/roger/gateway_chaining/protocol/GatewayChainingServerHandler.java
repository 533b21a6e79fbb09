/*
 * Handles the messages that GatewayChainingMessageDecoder produces on one server connection.
 * Service discovery messages first go to the routing table manager. When the manager reports them
 * as newest, this gateway marks itself as having received them and passes them to each configured
 * neighbour that has not received them yet. A data message addressed to this gateway is
 * deserialized and handed to the orchestrator. Any other data message is sent on to the next hop
 * chosen by the routing table, through that hop's client. The client map, orchestrator and
 * serializer come from setters and must be set before messages arrive.
 */
package com.bbn.roger.gateway_chaining.protocol;

import com.bbn.roger.config.GatewayChainingConfigurations;
import com.bbn.roger.config.RemoteGateway;
import com.bbn.roger.gateway_chaining.data_type.ServiceDiscoveryMessage;
import com.bbn.roger.gateway_chaining.routing.GatewayRoutingTableManager;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.Serializer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayChainingServerHandler extends ChannelInboundHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(GatewayChainingServerHandler.class);

  private final GatewayChainingConfigurations gatewayChainingConfigurations;

  private final GatewayRoutingTableManager gatewayRoutingTableManager;

  // from gatewayName to its GatewayChainingClient
  private Map<String, GatewayChainingClient> remoteGatewayChainingClients;

  private Orchestrator orchestrator;

  private Serializer serializer;

  public GatewayChainingServerHandler(
      final GatewayChainingConfigurations gatewayChainingConfigurations,
      final GatewayRoutingTableManager gatewayRoutingTableManager) {
    this.gatewayChainingConfigurations = gatewayChainingConfigurations;
    this.gatewayRoutingTableManager = gatewayRoutingTableManager;
  }

  public void setRemoteGatewayChainingClients(
      final Map<String, GatewayChainingClient> remoteGatewayChainingClients) {
    this.remoteGatewayChainingClients = remoteGatewayChainingClients;
  }

  public void setOrchestrator(final Orchestrator orchestrator) {
    this.orchestrator = orchestrator;
  }

  public void setSerializer(final Serializer serializer) {
    this.serializer = serializer;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Gateway named {} received and processing discovery message: {}",
          gatewayChainingConfigurations.getGatewayName(), msg);
    }

    // Objects of any other type fall through both branches and are ignored without a log entry.
    if (msg instanceof ServiceDiscoveryMessage) {
      final ServiceDiscoveryMessage serviceDiscoveryMessage = (ServiceDiscoveryMessage) msg;
      processServiceDiscoveryMessage(serviceDiscoveryMessage);
    } else if (msg instanceof DataMessage) {
      final DataMessage gatewayChainingDataMessage = (DataMessage) msg;
      processGatewayChainingDataMessage(gatewayChainingDataMessage);
    }
  }

  private void processServiceDiscoveryMessage(
      final ServiceDiscoveryMessage serviceDiscoveryMessage) {
    // The routing table manager both records the message and decides whether it is the newest. A
    // message it reports as stale ends here and is not forwarded, so an older announcement cannot
    // spread again.
    final boolean isNewestMessage = gatewayRoutingTableManager
        .processNewServiceDiscoveryMessage(serviceDiscoveryMessage);
    if (!isNewestMessage) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(
            "Gateway named {} received a stale discovery message: {}",
            gatewayChainingConfigurations.getGatewayName(),
            serviceDiscoveryMessage);
      }
      return;
    }
    // The message's own received list is changed in place, and that list travels with every copy
    // forwarded below. Example: a message from B with list [B] becomes [B, A] on gateway A. A then
    // forwards it to C but not back to B, and C in turn skips both.
    if (!serviceDiscoveryMessage.getReceivedGateways()
        .contains(gatewayChainingConfigurations.getGatewayName())) {
      serviceDiscoveryMessage.getReceivedGateways()
          .add(gatewayChainingConfigurations.getGatewayName());
    }

    // Only neighbours listed in this gateway's configuration are candidates. Any name already in
    // the received list is skipped.
    for (final RemoteGateway remoteGateway : gatewayChainingConfigurations.getRemoteGateways()) {
      if (!serviceDiscoveryMessage.getReceivedGateways().contains(remoteGateway.getGatewayName())) {
        // Each neighbour has its own try, so an exception while sending to one neighbour is logged
        // and the loop still tries the rest.
        try {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                "Gateway named {} will attemp to forward to gateway named {} the discovery message: {}",
                gatewayChainingConfigurations.getGatewayName(), remoteGateway.getGatewayName(),
                serviceDiscoveryMessage);
          }
          final GatewayChainingClient gatewayChainingClient = remoteGatewayChainingClients
              .get(remoteGateway.getGatewayName());
          // A configured neighbour with no client in the map is skipped without sending.
          if (gatewayChainingClient == null) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("On gateway named {},the remote gateway client named {} is null",
                  gatewayChainingConfigurations.getGatewayName(), remoteGateway.getGatewayName());
            }
            continue;
          }
          // The result is only logged; a failed forward is not retried.
          final boolean isForwardSucceed = gatewayChainingClient
              .forwardServiceDiscoveryMessage(serviceDiscoveryMessage);
          if (isForwardSucceed) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(
                  "Gateway named {} forwarded to gateway named {} the discovery message: {}",
                  gatewayChainingConfigurations.getGatewayName(), remoteGateway.getGatewayName(),
                  serviceDiscoveryMessage);
            }
          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(
                  "Gateway named {} unable to forward to gateway {} the discovery message: {}",
                  gatewayChainingConfigurations.getGatewayName(), remoteGateway.getGatewayName(),
                  serviceDiscoveryMessage);
            }
          }
        } catch (Exception e) {
          LOGGER.error(
              "Gateway named {}: error when forwarding msg to gateway {}, discovery message: {}",
              gatewayChainingConfigurations.getGatewayName(), remoteGateway.getGatewayName(),
              serviceDiscoveryMessage, e);
        }
      }
    }
  }

  private void processGatewayChainingDataMessage(
      final DataMessage gatewayChainingDataMessage) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("On gateway {}: processDataMessage: {}",
          gatewayChainingConfigurations.getGatewayName(), gatewayChainingDataMessage);
    }
    // A message is delivered locally only when its destination exactly equals this gateway's
    // configured name.
    if (gatewayChainingDataMessage.getDestinationGateway()
        .equals(gatewayChainingConfigurations.getGatewayName())) {
      LOGGER.info("On gateway {}: got a data message for itself: {}",
          gatewayChainingConfigurations.getGatewayName(), gatewayChainingDataMessage);
      try {
        // The payload is the serialized Message in raw bytes. If deserialization fails, the error
        // is logged and the message is dropped without reaching the orchestrator.
        final Message rogerMessage = serializer
            .fromBytes(gatewayChainingDataMessage.getRogerMessageBytes());
        orchestrator.messageReceived(rogerMessage);
      } catch (SerializationException | IOException e) {
        LOGGER.error("On gateway {}, error processing data message",
            gatewayChainingConfigurations.getGatewayName(), e);
      }
    } else {
      // A null result means the routing table has no path to that destination, and the message is
      // dropped after a debug log.
      final String nextHop = gatewayRoutingTableManager
          .determineNextHop(gatewayChainingDataMessage.getDestinationGateway());
      if (nextHop != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Data-proxy server {} forwards a data message to {}",
              gatewayChainingConfigurations.getGatewayName(), nextHop);
        }
        // The next-hop name must match a key in the client map. If it does not, the message is
        // dropped.
        final GatewayChainingClient client = remoteGatewayChainingClients.get(nextHop);
        if (client == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Data-proxy server {} cannot find client for nextHop {}",
                gatewayChainingConfigurations.getGatewayName(), nextHop);
          }
        } else {
          try {
            // Any exception during the send is logged at info level and the message is not
            // retried.
            client.forwardGatewayChainingDataMessage(gatewayChainingDataMessage);
          } catch (Exception e) {
            LOGGER.info("On gateway {}: Error forwarding data message to nextHop {}",
                gatewayChainingConfigurations.getGatewayName(), nextHop, e);
          }
        }
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Data-proxy server {} cannot find the next hop for destination {}",
              gatewayChainingConfigurations.getGatewayName(),
              gatewayChainingDataMessage.getDestinationGateway());
        }
      }
    }
  }

}
