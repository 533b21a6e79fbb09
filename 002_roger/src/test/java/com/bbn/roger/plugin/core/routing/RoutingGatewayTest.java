package com.bbn.roger.plugin.core.routing;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;

/**
 * UriRoutingPlugin adds two destinations, RemoveDestRoutingPlugin takes one away again and
 * ReturnToSenderRoutingPlugin adds the sender; the network service hands the message to the
 * plug-in registered for each destination that is left: a TCP client and the TCP server the
 * sender is connected to.
 */
public class RoutingGatewayTest {

    @Test
    public void destinationsAddedRemovedAndReturnedToTheSender() throws Exception {
        int in = freePort();
        int out1 = freePort();
        int out2 = freePort();
        try (TcpSink sink1 = new TcpSink(out1);
             TcpSink sink2 = new TcpSink(out2);
             GatewayRunner gw = new GatewayRunner("routing.json",
                     Map.of("IN", "" + in, "OUT1", "" + out1, "OUT2", "" + out2));
             Socket sender = new Socket(InetAddress.getLoopbackAddress(), in)) {
            sender.getOutputStream().write(bytes("routed\n"));
            assertEquals("routed\n", GatewayRunner.readUntil(sender, "routed\n"));
            assertEquals("routed\n", sink1.awaitText("routed\n"));
            Thread.sleep(500);
            assertEquals("", sink2.text());
            assertEquals(0, sink2.connectionCount());
        }
    }
}
