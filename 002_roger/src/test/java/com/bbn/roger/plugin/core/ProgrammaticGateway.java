package com.bbn.roger.plugin.core;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.io.api.MessageCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A gateway started from a configuration in src/test/resources/gateway whose IFP names the
 * programmatic output plugin "out": messages are fed in through the programmatic input plugin "in"
 * (a String becomes a StringPayload, a byte[] a ByteArrayPayload) and collected from "out".
 */
public class ProgrammaticGateway implements AutoCloseable {

    private final List<Message> out = new CopyOnWriteArrayList<>();
    private final GatewayRunner runner;

    public ProgrammaticGateway(String configName, Map<String, String> values) throws Exception {
        runner = new GatewayRunner(configName, values, g -> {
            g.addInputPlugin("in", (MessageCreator<Object>) content -> {
                Message message = new Message();
                message.setPayload(content instanceof byte[]
                        ? new ByteArrayPayload((byte[]) content) : new StringPayload((String) content));
                return message;
            });
            g.addOutputPlugin("out", out::add);
        });
    }

    public void send(Object payload, Map<String, Object> metadata) {
        runner.gateway().addMessage("in", payload, metadata);
    }

    public void send(Object payload) {
        send(payload, Map.of());
    }

    /** Waits until n messages came out (or the wait ends); returns all that came out. */
    public List<Message> await(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + GatewayRunner.WAIT_MILLIS;
        while (out.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new ArrayList<>(out);
    }

    /** The messages that came out within the given time. */
    public List<Message> collect(long millis) throws InterruptedException {
        Thread.sleep(millis);
        return new ArrayList<>(out);
    }

    public GatewayRunner runner() {
        return runner;
    }

    @Override
    public void close() {
        runner.close();
    }
}
