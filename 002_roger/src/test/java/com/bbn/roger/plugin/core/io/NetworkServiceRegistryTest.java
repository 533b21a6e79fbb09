package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.util.Map;

import org.junit.Test;

/**
 * The network service looks each destination up in the registry: a TCP client registered for the
 * subnet 127.0.0.0/30 and a port range serves a destination inside both; a destination outside the
 * port range or the subnet has no plugin, so the service drops it from the message and sends the
 * rest.
 */
public class NetworkServiceRegistryTest {

    @Test
    public void onlyDestinationsInsideTheSubnetAndPortRangeAreSent() throws Exception {
        int in = freePort();
        int inside = freePort();
        int outside = freePort();
        while (Math.abs(outside - inside) <= 2) {
            outside = freePort();
        }
        try (TcpSink insideSink = new TcpSink(inside);
             TcpSink outsideSink = new TcpSink(outside);
             GatewayRunner gw = new GatewayRunner("registry.json", Map.of("IN", "" + in,
                     "INSIDE", "" + inside, "OUTSIDE", "" + outside,
                     "MIN", "" + (inside - 2), "MAX", "" + (inside + 2)))) {
            sendTcp(in, bytes("looked up\n"));
            assertEquals("looked up\n", insideSink.awaitText("looked up\n"));
            Thread.sleep(500);
            assertEquals(0, outsideSink.connectionCount());
        }
    }
}
