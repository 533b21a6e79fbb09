/*
 * One gateway, started once for the class from framing-udp.json with the PORTS map, serves every
 * test. Each framing mode has its own TCP server port, and every frame it cuts becomes one
 * datagram at the shared UdpSink. Each test writes to one port and reads its frames back from the
 * sink. Because gateway and sink are shared, a test that leaves a datagram unread could change
 * what the next test reads.
 */
package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.freeUdpPort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.UdpSink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TCP servers with each framing mode of ByteToMessageDecoderFactory; every frame becomes a
 * message that is routed to a UDP destination, so that each frame leaves as one datagram through
 * UdpNettyPlugin. A datagram sent to the UDP plug-in comes in as a message too.
 */
public class FramingAndUdpTest {

    /**
     * Names the gateway configuration uses, mapped to port numbers kept as strings; port() turns
     * them back into ints.
     */
    private static final Map<String, String> PORTS = new HashMap<>();
    private static UdpSink sink;
    private static GatewayRunner gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        // One free TCP port for each framing mode's server.
        for (String name : new String[]{"DELIMITER", "DELIMITERS", "LINE", "LENGTH", "FIXED"}) {
            PORTS.put(name, "" + freePort());
        }
        // UDP is where the UDP plug-in listens; SINK is the destination the gateway sends its
        // datagrams to.
        PORTS.put("UDP", "" + freeUdpPort());
        PORTS.put("SINK", "" + freeUdpPort());
        // The sink binds the SINK port before the gateway starts.
        sink = new UdpSink(Integer.parseInt(PORTS.get("SINK")));
        gateway = new GatewayRunner("framing-udp.json", PORTS);
    }

    @AfterClass
    public static void stopGateway() {
        // Closing the gateway before the sink means nothing is still being sent to the sink when
        // it closes.
        gateway.close();
        sink.close();
    }

    /**
     * Throws NumberFormatException for a name that is not in PORTS, because parseInt gets null.
     */
    private static int port(String name) {
        return Integer.parseInt(PORTS.get(name));
    }

    @Test
    public void delimiterModeSplitsOnTheBinaryDelimiterAndRejectsOverlongFrames() throws Exception {
        // The two "||" delimiters are removed, so two frames arrive; sorting makes their arrival
        // order irrelevant.
        sendTcp(port("DELIMITER"), bytes("one||two||"));
        assertEquals(List.of("one", "two"), sink.nextSorted(2));
        // longer than max_frame_length 8: no message comes of it
        sendTcp(port("DELIMITER"), bytes("much-too-long||"));
        // "ok" must be the very next datagram, which shows that the overlong frame was dropped and
        // the decoder still works afterwards.
        sendTcp(port("DELIMITER"), bytes("ok||"));
        assertEquals("ok", sink.next());
    }

    @Test
    public void delimitersModeSplitsOnAnyOfItsDelimitersKeepingThem() throws Exception {
        // The frames are cut at ";" and at "END", and each keeps its delimiter.
        sendTcp(port("DELIMITERS"), bytes("a;bEND"));
        assertEquals(List.of("a;", "bEND"), sink.nextSorted(2));
    }

    @Test
    public void lineModeSplitsOnLineEndsAndStripsThem() throws Exception {
        // "\r\n" and a bare "\n" both end a line.
        sendTcp(port("LINE"), bytes("x\r\ny\n"));
        assertEquals(List.of("x", "y"), sink.nextSorted(2));
    }

    @Test
    public void lengthFieldModeReadsTheLengthAndRejectsOverlongFrames() throws Exception {
        // A two-byte big-endian length comes first: 0,3 gives "abc" and 0,2 gives "de", and the
        // length bytes are stripped.
        sendTcp(port("LENGTH"), new byte[]{0, 3, 'a', 'b', 'c', 0, 2, 'd', 'e'});
        assertEquals(List.of("abc", "de"), sink.nextSorted(2));
        // length 11 exceeds max_frame_length 10
        sendTcp(port("LENGTH"), new byte[]{0, 11, 'l', 'o', 'n', 'g', 'l', 'o', 'n', 'g', 'l', 'o', 'n'});
        assertNull(sink.next(1000));
    }

    @Test
    public void fixedLengthModeCutsEqualFrames() throws Exception {
        // Eight bytes cut into three-byte frames give "abc" and "def", and "gh" is left over.
        sendTcp(port("FIXED"), bytes("abcdefgh"));
        assertEquals(List.of("abc", "def"), sink.nextSorted(2));
        // the two bytes left wait for a third
        assertNull(sink.next(500));
    }

    @Test
    public void aDatagramToTheUdpPluginBecomesOneMessage() throws Exception {
        // The datagram goes from the sink's socket to the UDP plug-in and is routed back out to
        // the sink.
        sink.send(port("UDP"), bytes("datagram"));
        assertEquals("datagram", sink.next());
    }
}
