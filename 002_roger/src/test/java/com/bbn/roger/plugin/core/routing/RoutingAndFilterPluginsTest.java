package com.bbn.roger.plugin.core.routing;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Routing and filter plug-ins in an IFP, each gateway fed over TCP: the static routing table
 * (inline and from a routing-policy file), the filters that drop messages without destinations,
 * the plug-in that removes all destinations, and the broadcast to every peer a network plug-in
 * registered for.
 */
public class RoutingAndFilterPluginsTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    @Test
    public void staticTableRoutesBySourceAndEmptyMessagesAreDropped() throws Exception {
        int in1 = freePort();
        int in2 = freePort();
        int out1 = freePort();
        int out2 = freePort();
        try (TcpSink sink1 = new TcpSink(out1);
             TcpSink sink2 = new TcpSink(out2);
             GatewayRunner gw = new GatewayRunner("static-routing.json", Map.of("IN1", "" + in1,
                     "IN2", "" + in2, "OUT1", "" + out1, "OUT2", "" + out2))) {
            // in2's table entry is empty: DropEmptyDestinationPlugin drops the message before
            // the fixed router would send it to out2
            sendTcp(in2, bytes("from in2\n"));
            sendTcp(in1, bytes("from in1\n"));
            assertEquals("from in1\n", sink1.awaitText("from in1\n"));
            assertEquals("from in1\n", sink2.awaitText("from in1\n"));
            Thread.sleep(300);
            assertEquals("from in1\n", sink2.text());
        }
    }

    @Test
    public void policyFileRoutesAndRemoveAllClearsTheDestinations() throws Exception {
        int in = freePort();
        int out1 = freePort();
        int out2 = freePort();
        File policy = TMP.newFile("routing-policy.json");
        Files.write(policy.toPath(), ("{\"keytype\": \"java.net.URI\", \"map\": {\"tcp://127.0.0.1:" + in
                + "\": [{\"value\": \"tcp://127.0.0.1:" + out1 + "\", \"type\": \"java.net.URI\", \"isgroup\": false}]}}")
                .getBytes(StandardCharsets.UTF_8));
        try (TcpSink sink1 = new TcpSink(out1);
             TcpSink sink2 = new TcpSink(out2);
             GatewayRunner gw = new GatewayRunner("policy-file-routing.json", Map.of("IN1", "" + in,
                     "OUT1", "" + out1, "OUT2", "" + out2, "POLICY", policy.getPath()))) {
            // the file routes to out1, so NoDestsFilterPlugin lets the message pass; then all
            // destinations are removed and the fixed router adds out2
            sendTcp(in, bytes("from file\n"));
            assertEquals("from file\n", sink2.awaitText("from file\n"));
            Thread.sleep(300);
            assertEquals(0, sink1.connectionCount());
        }
    }

    @Test
    public void aPolicyFileEntryWithoutIsgroupRoutes() throws Exception {
        int in = freePort();
        int out1 = freePort();
        int out2 = freePort();
        File policy = TMP.newFile("routing-policy-no-isgroup.json");
        Files.write(policy.toPath(), ("{\"keytype\": \"java.net.URI\", \"map\": {\"tcp://127.0.0.1:" + in
                + "\": [{\"value\": \"tcp://127.0.0.1:" + out1 + "\", \"type\": \"java.net.URI\"}]}}")
                .getBytes(StandardCharsets.UTF_8));
        try (TcpSink sink1 = new TcpSink(out1);
             TcpSink sink2 = new TcpSink(out2);
             GatewayRunner gw = new GatewayRunner("policy-file-routing.json", Map.of("IN1", "" + in,
                     "OUT1", "" + out1, "OUT2", "" + out2, "POLICY", policy.getPath()))) {
            // without isgroup the entry is a plain endpoint: the file routes to out1, so the
            // message passes NoDestsFilterPlugin and the fixed router sends it to out2
            sendTcp(in, bytes("no isgroup\n"));
            assertEquals("no isgroup\n", sink2.awaitText("no isgroup\n"));
        }
    }

    @Test
    public void messagesAreBroadcastToEveryPeerOfTheServerButTheSender() throws Exception {
        int in = freePort();
        try (GatewayRunner gw = new GatewayRunner("broadcast-routing.json", Map.of("IN", "" + in));
             Socket peer1 = new Socket(InetAddress.getLoopbackAddress(), in);
             Socket peer2 = new Socket(InetAddress.getLoopbackAddress(), in)) {
            try (Socket peer3 = new Socket(InetAddress.getLoopbackAddress(), in)) {
                // the server registers each peer when it accepts the connection, which nothing
                // shows; on a loaded machine that can take a while
                Thread.sleep(1000);
                peer1.getOutputStream().write(bytes("to all\n"));
                assertEquals("to all\n", GatewayRunner.readUntil(peer2, "to all\n"));
                assertEquals("to all\n", GatewayRunner.readUntil(peer3, "to all\n"));
            }
            // peer3 is gone: the others still get the next message
            Thread.sleep(300);
            peer2.getOutputStream().write(bytes("still here\n"));
            // the sender of "to all" did not get it back
            assertEquals("still here\n", GatewayRunner.readUntil(peer1, "still here\n"));
            // the sender gets nothing back: the next thing peer2 reads is peer1's answer
            Thread.sleep(300);
            peer1.getOutputStream().write(bytes("answer\n"));
            assertEquals("answer\n", GatewayRunner.readUntil(peer2, "answer\n"));
        }
    }
}
