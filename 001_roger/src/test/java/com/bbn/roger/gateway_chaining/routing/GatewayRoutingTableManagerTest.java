package com.bbn.roger.gateway_chaining.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.config.GatewayChainingConfigurations;
import com.bbn.roger.gateway_chaining.GatewayChainingServiceRequest;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingAdvertisingService;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingLinkStatus;
import com.bbn.roger.gateway_chaining.data_type.ServiceDiscoveryMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The routing rules the chaining rests on, seen from gateway A linked to B and C, with B linked to
 * C: the direct link A-C is slower than the way through B until B reports a slow link to C.
 */
public class GatewayRoutingTableManagerTest {

  private static GatewayChainingLinkStatus link(String gatewayName, int distance) {
    GatewayChainingLinkStatus status = new GatewayChainingLinkStatus();
    status.setGatewayName(gatewayName);
    status.setDistance(distance);
    return status;
  }

  private static ServiceDiscoveryMessage discovery(String srcGateway, long timestamp,
      List<GatewayChainingAdvertisingService> services, GatewayChainingLinkStatus... links) {
    ServiceDiscoveryMessage msg = new ServiceDiscoveryMessage();
    msg.setSrcGateway(srcGateway);
    msg.setTimestamp(String.valueOf(timestamp));
    msg.setGatewayChainingAdvertisingServices(services);
    msg.setGatewayChainingLinkStatuses(new ArrayList<>(Arrays.asList(links)));
    return msg;
  }

  @Test
  public void shortestPathIsChosenAndOnlyNewerMessagesFromOtherGatewaysCount() throws Exception {
    GatewayChainingConfigurations config = new GatewayChainingConfigurations();
    config.setGatewayName("A");
    GatewayRoutingTableManager manager = new GatewayRoutingTableManager(config);
    // no routing run yet: no next hop
    assertNull(manager.determineNextHop("C"));

    GatewayChainingAdvertisingService sink = new GatewayChainingAdvertisingService();
    sink.setServiceType("sink");
    sink.setServiceName("C-sink");
    long now = System.currentTimeMillis();
    manager.setLinkStatusesForThisGateway(Arrays.asList(link("B", 3), link("C", 50)));
    assertTrue(manager.processNewServiceDiscoveryMessage(
        discovery("B", now, new ArrayList<>(), link("A", 3), link("C", 4))));
    assertTrue(manager.processNewServiceDiscoveryMessage(
        discovery("C", now, Arrays.asList(sink), link("B", 4), link("A", 50))));
    // its own message, and one not newer than the stored one, change nothing
    assertFalse(manager.processNewServiceDiscoveryMessage(discovery("A", now + 1, new ArrayList<>())));
    assertFalse(manager.processNewServiceDiscoveryMessage(discovery("C", now, new ArrayList<>())));
    manager.findShortestPaths();

    // A-B-C (3 + 4) is shorter than the direct link A-C (50)
    assertEquals("B", manager.determineNextHop("C"));
    assertEquals("B", manager.determineNextHop("B"));
    assertEquals("C", manager.determineDestinationGateway(
        new GatewayChainingServiceRequest("sink", "C-sink", null, null, null)));
    assertNull(manager.determineDestinationGateway(
        new GatewayChainingServiceRequest("sink", "other", null, null, null)));

    // B reports a slower link to C: the direct link now wins
    assertTrue(manager.processNewServiceDiscoveryMessage(
        discovery("B", now + 1, new ArrayList<>(), link("A", 3), link("C", 100))));
    manager.findShortestPaths();
    assertEquals("C", manager.determineNextHop("C"));
  }
}
