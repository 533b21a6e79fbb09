package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Every line is routed to three destinations, each served by a TcpNettyClientPlugin in another
 * connection mode: one connection per destination, one per source and destination, one per
 * message. A per-destination client connects again after its listener restarted.
 */
public class TcpClientConnectionModesTest {

    @Test
    public void eachConnectionModeOpensItsConnectionsAndReconnectsAfterTheListenerRestarts() throws Exception {
        int in = freePort();
        int dest = freePort();
        int src = freePort();
        int msg = freePort();
        List<String> lines = List.of("a1", "a2", "b1", "b2");
        try (TcpSink srcSink = new TcpSink(src);
             TcpSink msgSink = new TcpSink(msg);
             GatewayRunner gw = new GatewayRunner("client-modes.json", Map.of("IN", "" + in,
                     "DEST", "" + dest, "SRC", "" + src, "MSG", "" + msg))) {
            try (TcpSink destSink = new TcpSink(dest)) {
                // two sources, two lines each
                sendTcp(in, bytes("a1\na2\n"));
                sendTcp(in, bytes("b1\nb2\n"));
                assertEquals(lines, destSink.awaitSortedLines(4));
                assertEquals(lines, srcSink.awaitSortedLines(4));
                assertEquals(lines, msgSink.awaitSortedLines(4));
                assertEquals(1, destSink.connectionCount());
                assertEquals(2, srcSink.connectionCount());
                assertEquals(4, msgSink.connectionCount());
            }
            // the listener went away with its connections; it comes back on the same port once the
            // client has seen its connection close (which nothing shows; a loaded machine is slow)
            Thread.sleep(1500);
            try (TcpSink restarted = new TcpSink(dest)) {
                sendTcp(in, bytes("after restart\n"));
                assertEquals("after restart\n", restarted.awaitText("after restart\n"));
                assertEquals(1, restarted.connectionCount());
            }
        }
    }

    @Test
    public void closeOnSendDoesNotHoldUpTheNextMessages() throws Exception {
        int in = freePort();
        int out = freePort();
        try (TcpSink sink = new TcpSink(out);
             GatewayRunner gw = new GatewayRunner("close-on-send.json", Map.of("IN", "" + in, "OUT", "" + out))) {
            sendTcp(in, bytes("m1\n"));
            assertEquals(List.of("m1"), sink.awaitSortedLines(1));
            long start = System.currentTimeMillis();
            sendTcp(in, bytes("m2\n"));
            assertEquals(List.of("m1", "m2"), sink.awaitSortedLines(2));
            sendTcp(in, bytes("m3\n"));
            assertEquals(List.of("m1", "m2", "m3"), sink.awaitSortedLines(3));
            // each message has its own connection, closed a while after its write; none waits
            // for an earlier one to close
            long took = System.currentTimeMillis() - start;
            assertTrue("took " + took + " ms", took < 6000);
            assertEquals(3, sink.connectionCount());
        }
    }
}
