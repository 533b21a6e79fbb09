package com.bbn.roger.plugin.core;

import com.bbn.roger.impl.GatewayImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts a gateway the way the command-line launcher does, from a configuration in
 * src/test/resources/gateway whose ${NAME} placeholders are filled in (ports picked at test time,
 * key store paths), and offers loopback sockets to feed it and to read what comes out.
 * The configurations load the plug-ins from the plug-in container the build makes
 * (target/plugins, dependencies in target/plugin-deps).
 */
public class GatewayRunner implements AutoCloseable {

    public static final long WAIT_MILLIS = 20_000;

    private final GatewayImpl gateway = new GatewayImpl();

    public GatewayRunner(String configName, Map<String, String> values) throws Exception {
        this(configName, values, g -> { });
    }

    /**
     * @param setup called after the configuration is loaded and before the gateway is configured,
     *     e.g. to add programmatic input and output plugins
     */
    public GatewayRunner(String configName, Map<String, String> values, Consumer<GatewayImpl> setup)
            throws Exception {
        String config = new String(Files.readAllBytes(Path.of("src/test/resources/gateway", configName)),
                StandardCharsets.UTF_8);
        for (Map.Entry<String, String> e : values.entrySet()) {
            config = config.replace("${" + e.getKey() + "}", e.getValue());
        }
        Path file = Files.createTempFile("gateway", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, config.getBytes(StandardCharsets.UTF_8));
        try {
            gateway.loadConfigurationFile(file.toString());
            setup.accept(gateway);
            gateway.configureAndInitializeComponents();
            gateway.start();
        } catch (Exception e) {
            gateway.shutdown();
            throw e;
        }
    }

    public GatewayImpl gateway() {
        return gateway;
    }

    @Override
    public void close() {
        gateway.shutdown();
    }

    /** The next port freePort and freeUdpPort try. */
    private static final AtomicInteger NEXT_PORT =
            new AtomicInteger(20000 + ThreadLocalRandom.current().nextInt(10000));

    /**
     * A port free on 127.0.0.1 for a listener started later. Not one the system picks (binding
     * port 0): the system gives the local ports of outgoing connections from that same range
     * (32768 to 60999 on Linux), so a connection opened before the listener binds could take it.
     * Ports come from below that range instead, each one once.
     */
    public static int freePort() throws IOException {
        while (true) {
            int port = nextPort();
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return s.getLocalPort();
            } catch (IOException taken) {
                // in use: try the next one
            }
        }
    }

    /** A UDP port free on 127.0.0.1, taken the way {@link #freePort()} takes TCP ports. */
    public static int freeUdpPort() throws IOException {
        while (true) {
            int port = nextPort();
            try (DatagramSocket s = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
                return s.getLocalPort();
            } catch (IOException taken) {
                // in use: try the next one
            }
        }
    }

    private static int nextPort() {
        int port = NEXT_PORT.getAndIncrement();
        while (port >= 32768) {
            NEXT_PORT.compareAndSet(port + 1, 20000);
            port = NEXT_PORT.getAndIncrement();
        }
        return port;
    }

    /** Connects to 127.0.0.1:port, writes the bytes and keeps the connection open briefly. */
    public static void sendTcp(int port, byte[] bytes) throws IOException, InterruptedException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write(bytes);
            s.getOutputStream().flush();
            Thread.sleep(300);
        }
    }

    /** Polls the condition every 20 ms; false if it still does not hold after the time limit. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A TCP listener on 127.0.0.1 that collects what every accepted connection sends. */
    public static class TcpSink implements AutoCloseable {
        private final ServerSocket server;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final List<Socket> accepted = new ArrayList<>();

        public TcpSink(int port) throws IOException {
            this(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        }

        /** Collects what the connections accepted by the given server socket (e.g. a TLS one) send. */
        public TcpSink(ServerSocket server) {
            this.server = server;
            Thread t = new Thread(this::acceptLoop, "tcp-sink-" + server.getLocalPort());
            t.setDaemon(true);
            t.start();
        }

        private void acceptLoop() {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (this) {
                        accepted.add(s);
                    }
                    Thread r = new Thread(() -> read(s));
                    r.setDaemon(true);
                    r.start();
                }
            } catch (IOException e) {
                // closed
            }
        }

        private void read(Socket s) {
            try (InputStream in = s.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    synchronized (this) {
                        received.write(buf, 0, n);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }

        public synchronized int connectionCount() {
            return accepted.size();
        }

        /** Waits until the received text contains the expected text; returns all received text. */
        public synchronized String awaitText(String expected) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (!text().contains(expected) && System.currentTimeMillis() < end) {
                wait(100);
            }
            return text();
        }

        /** Waits until n lines arrived; returns them sorted (worker threads may reorder messages). */
        public synchronized List<String> awaitSortedLines(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (text().split("\n", -1).length - 1 < n && System.currentTimeMillis() < end) {
                wait(100);
            }
            List<String> lines = new ArrayList<>(List.of(text().split("\n")));
            lines.sort(null);
            return lines;
        }

        public synchronized String text() {
            return new String(received.toByteArray(), StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            server.close();
            synchronized (this) {
                for (Socket s : accepted) {
                    s.close();
                }
            }
        }
    }

    /** A UDP socket on 127.0.0.1 that collects every datagram it receives. */
    public static class UdpSink implements AutoCloseable {
        private final DatagramSocket socket;
        private final BlockingQueue<String> datagrams = new LinkedBlockingQueue<>();

        public UdpSink(int port) throws IOException {
            socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                byte[] buf = new byte[65536];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        datagrams.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // closed
                }
            }, "udp-sink-" + port);
            t.setDaemon(true);
            t.start();
        }

        /** The next datagram, or null if none comes within the wait. */
        public String next() throws InterruptedException {
            return datagrams.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        }

        /**
         * The next n datagrams, sorted (messages pass the gateway on several worker threads, so
         * their order may change); a missing one is null, sorted first.
         */
        public List<String> nextSorted(int n) throws InterruptedException {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                result.add(next());
            }
            result.sort(java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            return result;
        }

        /** The next datagram, or null if none comes within the given time. */
        public String next(long millis) throws InterruptedException {
            return datagrams.poll(millis, TimeUnit.MILLISECONDS);
        }

        public void send(int port, byte[] bytes) throws IOException {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** Reads from a socket until the expected text arrived or the wait ends. */
    public static String readUntil(Socket s, String expected) throws IOException {
        s.setSoTimeout(200);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        byte[] buf = new byte[4096];
        while (System.currentTimeMillis() < end
                && !new String(out.toByteArray(), StandardCharsets.UTF_8).contains(expected)) {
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
}
