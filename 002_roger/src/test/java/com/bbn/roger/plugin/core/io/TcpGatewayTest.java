/*
 * Both tests start the gateway from tcp-in-tcp-out.json with the ports IN, OUT and FAKE. A TcpSink
 * on OUT stands in for the destination and is opened before the gateway, so it is already
 * listening.
 */
package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * TCP server in, fixed route, TCP client out: the configuration of the README's TCP example.
 */
public class TcpGatewayTest {

    @Test
    public void linesPassFromTheTcpServerToTheTcpClientsDestination() throws Exception {
        int in = freePort();
        int out = freePort();
        try (TcpSink sink = new TcpSink(out);
             GatewayRunner gw = new GatewayRunner("tcp-in-tcp-out.json",
                     Map.of("IN", "" + in, "OUT", "" + out, "FAKE", "" + freePort()))) {
            // One write on one connection carries two lines, which become two messages.
            sendTcp(in, bytes("first line\nsecond line\n"));
            assertEquals(List.of("first line", "second line"), sink.awaitSortedLines(2));
            // both messages share the source connection, so the client reuses one connection
            assertEquals(1, sink.connectionCount());
        }
    }

    @Test
    public void fakeResponseServerAnswersFromItsTableAndPassesTheRequestOn() throws Exception {
        // The fake server's port is the one this test connects to directly.
        int fake = freePort();
        int out = freePort();
        try (TcpSink sink = new TcpSink(out);
             GatewayRunner gw = new GatewayRunner("tcp-in-tcp-out.json",
                     Map.of("IN", "" + freePort(), "OUT", "" + out, "FAKE", "" + fake));
             Socket client = new Socket(InetAddress.getLoopbackAddress(), fake)) {
            client.getOutputStream().write(bytes("ping\n"));
            // The answer comes from the fake server's table.
            assertEquals("pong\n", GatewayRunner.readUntil(client, "pong\n"));
            // The request is also passed on to the OUT destination.
            assertTrue(sink.awaitText("ping").contains("ping"));
        }
    }
}
