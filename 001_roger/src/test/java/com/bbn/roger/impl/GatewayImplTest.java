/*
 * Builds a gateway in code and drives it in a fixed order: register programmatic plugins, load a
 * configuration file, configure and initialize, start, then add messages. The first test sends
 * text in through "in", receives it through an output plugin backed by a queue, and steps through
 * stop and shutdown. The second test sends a message that the IFP cannot route and reads the
 * disposal plugin's count from a TreeCommonStore it supplied.
 */
package com.bbn.roger.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.example.MessageDisposalCounterPlugin;
import com.bbn.roger.storage.TreeCommonStore;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A gateway embedded in code: programmatic input and output plugins around an IFP.
 */
public class GatewayImplTest {

    private final GatewayImpl gateway = new GatewayImpl();

    @After
    public void shutdown() {
        gateway.shutdown();
    }

    private static Message textMessage(String text) {
        // Wraps the UTF-8 bytes of the text as the payload, with an empty attribute map.
        return new Message(new HashMap<>(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void embeddedGatewayCarriesAMessageFromInputToOutputPlugin() throws Exception {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        gateway.addInputPlugin("in", GatewayImplTest::textMessage);
        gateway.addOutputPlugin("out", received::add);
        gateway.loadConfigurationFile("src/test/resources/gateway/programmatic.json");
        gateway.configureAndInitializeComponents();
        gateway.start();
        assertTrue(gateway.isStarted());

        gateway.addMessage("in", "hello");
        // poll returns null after 10 seconds with nothing received, which the next assertion turns
        // into a readable failure.
        Message out = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message reached the output plugin", out);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8),
                ((ByteArrayPayload) out.getPayload()).getBytes());
        // Provenance records show the message passed through the plugin named "logger" on its way
        // out.
        assertTrue(out.getProvenanceEvents().stream().anyMatch(r -> "logger".equals(r.getPluginName())));

        gateway.stop();
        assertFalse(gateway.isStarted());
        gateway.shutdown();
        assertTrue(gateway.isShutdown());
    }

    @Test
    public void messageThatFallsOffTheIfpReachesTheConfiguredDisposalPlugin() throws Exception {
        TreeCommonStore store = new TreeCommonStore();
        gateway.addInputPlugin("in", GatewayImplTest::textMessage);
        gateway.loadConfigurationFile("src/test/resources/gateway/disposal.json");
        // Passing the store lets the test read the same store that the disposal plugin writes its
        // counts to.
        gateway.configureAndInitializeComponents(store);
        gateway.start();

        gateway.addMessage("in", "nowhere to go");
        MessageDisposalCounterPlugin disposal = (MessageDisposalCounterPlugin) gateway.getPlugin("disposal");
        Object noBranch = null;
        // The loop polls for up to 100 rounds of 100 ms, calling reportCounts each round before
        // reading; comparing with Long.valueOf(1) keeps going while the value is null or not yet
        // 1.
        for (int i = 0; i < 100 && !Long.valueOf(1).equals(noBranch); i++) {
            Thread.sleep(100);
            disposal.reportCounts();
            noBranch = store.retrieveValue("com", "bbn", "roger", "message disposal", "no branch");
        }
        // The stored count must be a Long, so the expected value is written as 1L.
        assertEquals(1L, noBranch);
    }
}
