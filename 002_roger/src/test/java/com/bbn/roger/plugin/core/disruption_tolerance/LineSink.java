/*
 * Listens on loopback at a given port, accepting any number of connections on a daemon thread and
 * reading each connection on its own daemon thread. Received lines and their arrival times go into
 * two lists kept index-aligned under the object's monitor, which await waits on and times copies.
 */
package com.bbn.roger.plugin.core.disruption_tolerance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A TCP listener on 127.0.0.1 that records each line it receives with the time it came.
 */
class LineSink implements AutoCloseable {

    private final ServerSocket server;
    private final List<String> lines = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final List<Socket> accepted = new ArrayList<>();

    LineSink(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // Inside these lambdas, this is the LineSink, so the accept thread and the readers share
        // one monitor with await.
        Thread t = new Thread(() -> {
            try {
                // Loops until close shuts the server socket and accept throws.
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
        });
        t.setDaemon(true);
        t.start();
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (this) {
                    lines.add(line);
                    times.add(System.currentTimeMillis());
                    // Wakes any await so that it rechecks the line count.
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Waits until n lines came or the wait ends; returns the lines received. */
    synchronized List<String> await(int n, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // With millis 0, returns at once with whatever has come; the returned list may hold fewer
        // than n lines.
        while (lines.size() < n && System.currentTimeMillis() < end) {
            // wait releases the monitor so reader threads can add lines, and the 50 ms bound makes
            // the loop recheck its deadline.
            wait(50);
        }
        return new ArrayList<>(lines);
    }

    synchronized List<Long> times() {
        return new ArrayList<>(times);
    }

    @Override
    public void close() throws IOException {
        // Closing the server ends the accept thread, and closing each accepted socket ends its
        // reader's readLine.
        server.close();
        synchronized (this) {
            for (Socket s : accepted) {
                s.close();
            }
        }
    }
}
