package com.bbn.roger.osppre;

import com.bbn.roger.Gateway;
import com.bbn.roger.impl.GatewayImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Starts a gateway the way the command-line launcher does, from a configuration in
 * src/test/resources/gateway whose ${NAME} placeholders are filled in, and offers WebSocket
 * clients to talk to it. The configurations load this module's plug-ins from the plug-in container
 * the build makes (target/plugins) and the servlet container of the core plug-ins from the class
 * path (src/test/resources/plugin-manifest.json).
 */
public class FinderGateway implements AutoCloseable {

    public static final long WAIT_SECONDS = 20;

    private final Gateway gateway = new GatewayImpl();

    public FinderGateway(String configName, Map<String, String> values) throws Exception {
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
            gateway.configureAndInitializeComponents();
            gateway.start();
        } catch (Exception e) {
            gateway.shutdown();
            throw e;
        }
    }

    @Override
    public void close() {
        gateway.shutdown();
    }

    /** The next port freePort tries. */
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
            int port = NEXT_PORT.getAndIncrement();
            if (port >= 32768) {
                NEXT_PORT.compareAndSet(port + 1, 20000);
                continue;
            }
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return s.getLocalPort();
            } catch (IOException taken) {
                // in use: try the next one
            }
        }
    }

    /** A WebSocket connection that collects the text frames it receives. */
    public static class Client extends WebSocketAdapter implements AutoCloseable {
        private final WebSocketClient client = new WebSocketClient();
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        public Client(String uri) throws Exception {
            client.start();
            client.connect(this, URI.create(uri)).get(WAIT_SECONDS, TimeUnit.SECONDS);
        }

        @Override
        public void onWebSocketText(String message) {
            received.add(message);
        }

        public void send(String text) throws IOException {
            Session session = getSession();
            session.getRemote().sendString(text);
        }

        /** The next text received, or null if none comes within the wait. */
        public String next() throws InterruptedException {
            return received.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        }

        /** The next text received that contains the given text, or null. */
        public String nextContaining(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
            while (System.currentTimeMillis() < end) {
                String message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (message != null && message.contains(text)) {
                    return message;
                }
            }
            return null;
        }

        @Override
        public void close() throws Exception {
            client.stop();
        }
    }
}
