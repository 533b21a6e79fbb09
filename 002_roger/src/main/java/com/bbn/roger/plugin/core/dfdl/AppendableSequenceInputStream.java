package com.bbn.roger.plugin.core.dfdl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An input stream that reads a sequence of byte streams one after the other, where further
 * streams can be appended while it is being read. When every stream so far is used up, a read
 * reports the end of data; a later append makes more bytes readable.
 */
public class AppendableSequenceInputStream extends InputStream {

    private final Deque<ByteArrayInputStream> streams = new ArrayDeque<>();

    public AppendableSequenceInputStream(ByteArrayInputStream first) {
        streams.add(first);
    }

    /**
     * Appends a stream whose bytes are read after those of the streams already held.
     *
     * @param next the stream to append
     */
    public synchronized void appendInputStream(ByteArrayInputStream next) {
        streams.add(next);
    }

    @Override
    public synchronized int read() throws IOException {
        while (!streams.isEmpty()) {
            int b = streams.peek().read();
            if (b != -1) {
                return b;
            }
            streams.poll();
        }
        return -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (!streams.isEmpty()) {
            int n = streams.peek().read(b, off, len);
            if (n > 0) {
                return n;
            }
            streams.poll();
        }
        return -1;
    }

    @Override
    public synchronized int available() throws IOException {
        int total = 0;
        for (ByteArrayInputStream s : streams) {
            total += s.available();
        }
        return total;
    }
}
