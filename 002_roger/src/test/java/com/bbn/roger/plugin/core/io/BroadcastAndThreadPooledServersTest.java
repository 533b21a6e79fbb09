package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bbn.roger.plugin.core.GatewayRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * TcpBroadcastingServerPlugin registers for a federate identity, to which every message is
 * routed, and writes each message to all hosts connected to it. The messages come from those
 * hosts and from three blocking TcpThreadPooledServerPlugins, one per parse mode.
 */
public class BroadcastAndThreadPooledServersTest {

    private static final long WAIT = GatewayRunner.WAIT_MILLIS;

    @Test
    public void broadcastServerSendsEveryMessageToAllItsHostsAndPooledServersFrameEachMode() throws Exception {
        Map<String, String> ports = new HashMap<>();
        for (String name : new String[]{"BROADCAST", "DELIMITER", "FIXED", "SIZE"}) {
            ports.put(name, "" + freePort());
        }
        int broadcast = Integer.parseInt(ports.get("BROADCAST"));
        try (GatewayRunner gw = new GatewayRunner("servers.json", ports);
             Socket host1 = new Socket(InetAddress.getLoopbackAddress(), broadcast);
             Socket host2 = new Socket(InetAddress.getLoopbackAddress(), broadcast)) {
            // the server registers each host when it accepts the connection, which nothing shows;
            // on a loaded machine that can take a while
            Thread.sleep(1000);
            host1.getOutputStream().write(bytes("hello all\n"));
            assertEquals("hello all\n", readAll(host1, WAIT, "hello all\n"));
            assertEquals("hello all\n", readAll(host2, WAIT, "hello all\n"));

            sendTcp(Integer.parseInt(ports.get("DELIMITER")), bytes("d1;d2;"));
            assertEquals(6, readAll(host2, WAIT, "d1;", "d2;").length());
            // the last four-byte frame misses a byte: it never becomes a message
            sendTcp(Integer.parseInt(ports.get("FIXED")), bytes("f111f222f33"));
            assertEquals(8, readAll(host2, WAIT, "f111", "f222").length());
            sendTcp(Integer.parseInt(ports.get("SIZE")), new byte[]{0, 0, 0, 3, 's', '-', '1', 0, 0, 0, 2, 's', '2'});
            assertEquals(5, readAll(host2, WAIT, "s-1", "s2").length());
            Thread.sleep(300);
            assertFalse(readAll(host2, 500, "f33").contains("f33"));
        }
    }

    /** A peer that left and comes back from the same address and port gets the answers again. */
    @Test
    public void pooledServerAnswersAPeerThatReconnectsFromTheSamePort() throws Exception {
        int in = freePort();
        int peerPort = freePort();
        try (GatewayRunner gw = new GatewayRunner("pooled-echo.json", Map.of("IN", "" + in))) {
            for (String text : new String[] {"one;", "two;"}) {
                try (Socket s = new Socket()) {
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), peerPort));
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), in));
                    s.getOutputStream().write(bytes(text));
                    assertEquals(text, readAll(s, WAIT, text));
                    // closed with a reset, so the port is free again at once
                    s.setSoLinger(true, 0);
                }
                Thread.sleep(500);
            }
        }
    }

    /** Reads until every expected text arrived (in any order) or the wait ends. */
    private static String readAll(Socket s, long millis, String... expected) throws IOException {
        s.setSoTimeout(200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + millis;
        byte[] buf = new byte[4096];
        while (System.currentTimeMillis() < end && !containsAll(out, expected)) {
            try {
                int n = s.getInputStream().read(buf);
                if (n == -1) {
                    break;
                }
                out.write(buf, 0, n);
            } catch (SocketTimeoutException e) {
                // keep waiting
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean containsAll(ByteArrayOutputStream out, String... expected) {
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        for (String e : expected) {
            if (!text.contains(e)) {
                return false;
            }
        }
        return true;
    }
}
