/*
 * Starts one gateway for the whole class from the dfdl.json template, with its ports filled in,
 * and plays a sensor that the gateway connects to over TCP. Tests write binary records on that
 * connection or hand streams to the gateway under the name "records", then read the resulting JSON
 * from a UdpSink. The connection, sink and gateway are shared by both tests.
 */
package com.bbn.roger.plugin.core.dfdl;

import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.freeUdpPort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.UdpSink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Binary records of a fixed layout (src/test/resources/dfdl/reading.dfdl.xsd) become JSON
 * messages by DFDL: from a TCP stream the gateway connects to (TcpNettyClientPlugin with parse
 * mode "dfdl", naming a DFDLPlugin utility plug-in), and from streams that code hands to
 * DFDLProgrammaticPlugin. Every message is routed to a UDP socket, one datagram each.
 */
public class DFDLTest {

    /**
     * The listening socket that the gateway's TCP client connects to; sensor is the accepted
     * connection the tests write records on.
     */
    private static ServerSocket sensorServer;
    private static Socket sensor;
    private static UdpSink sink;
    private static GatewayImpl gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        sensorServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int sinkPort = freeUdpPort();
        sink = new UdpSink(sinkPort);
        // The template's placeholders receive the sensor's port, the sink's UDP port and one more
        // free UDP port.
        String config = new String(Files.readAllBytes(Path.of("src/test/resources/gateway/dfdl.json")),
                StandardCharsets.UTF_8)
                .replace("${SENSOR}", "" + sensorServer.getLocalPort())
                .replace("${SINK}", "" + sinkPort)
                .replace("${UDP}", "" + freeUdpPort());
        Path file = Files.createTempFile("dfdl", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, config.getBytes(StandardCharsets.UTF_8));
        gateway = new GatewayImpl();
        // A failed start shuts down whatever the gateway had started, then rethrows the exception.
        try {
            gateway.loadConfigurationFile(file.toString());
            gateway.configureAndInitializeComponents();
            gateway.start();
        } catch (Exception e) {
            gateway.shutdown();
            throw e;
        }
        // the gateway connected on start
        sensorServer.setSoTimeout((int) GatewayRunner.WAIT_MILLIS);
        // With the timeout set above, accept throws instead of blocking forever if the gateway
        // never connects.
        sensor = sensorServer.accept();
    }

    @AfterClass
    public static void stopGateway() throws IOException {
        gateway.shutdown();
        sink.close();
        sensor.close();
        sensorServer.close();
    }

    /** One record: the initiator "RD", then sensor, temperature and count, big-endian. */
    private static byte[] record(String initiator, int sensor, int temperature, long count) {
        // Ten bytes: two ASCII initiator bytes, two shorts and an int, big-endian because that is
        // ByteBuffer's default. Sensor and temperature are cut to 16 bits and count to 32, so
        // values such as -125 and 70000 pass unchanged.
        return ByteBuffer.allocate(10).put(initiator.getBytes(StandardCharsets.US_ASCII))
                .putShort((short) sensor).putShort((short) temperature).putInt((int) count).array();
    }

    private static String json(int sensor, int temperature, long count) {
        // The expected JSON carries every value as a string.
        return "{\"reading\": {\"sensor\": \"" + sensor + "\", \"temperature\": \"" + temperature
                + "\", \"count\": \"" + count + "\"}}";
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * Whitespace is dropped from both sides so the converter's formatting does not matter. Null is
     * kept, so a missing datagram still compares as null.
     */
    private static String compact(String json) {
        return json == null ? null : json.replaceAll("\\s+", "");
    }

    @Test
    public void recordsOnATcpStreamBecomeJsonMessagesAndAMalformedOneBecomesNone() throws Exception {
        // Both records go out in a single write, so the gateway must split the stream into records
        // itself.
        sensor.getOutputStream().write(concat(record("RD", 7, -125, 70000), record("RD", 8, 231, 1)));
        sensor.getOutputStream().flush();
        List<String> received = new ArrayList<>();
        received.add(compact(sink.next()));
        received.add(compact(sink.next()));
        // Sorted because the two datagrams may arrive in either order.
        Collections.sort(received);
        assertEquals(List.of(compact(json(7, -125, 70000)), compact(json(8, 231, 1))), received);

        // a wrong initiator is a processing error: it is logged and no message comes of it
        sensor.getOutputStream().write(record("XX", 9, 0, 2));
        sensor.getOutputStream().flush();
        // Waits one second for a datagram that must not come.
        assertNull(sink.next(1000));
    }

    @Test
    public void theProgrammaticPluginMakesOneJsonMessagePerStreamAndNoneOfAMalformedOne() throws Exception {
        // This stream starts with a wrong initiator and must yield nothing.
        gateway.addMessage("records", new ByteArrayInputStream(record("XX", 1, 2, 3)));
        gateway.addMessage("records", new ByteArrayInputStream(
                concat(record("RD", 1, 2, 3), record("RD", 4, 5, 6))));
        // only the stream's first record becomes a message
        assertEquals(compact(json(1, 2, 3)), compact(sink.next()));
        // No message may come from the second record or from the malformed stream.
        assertNull(sink.next(1000));
    }
}
