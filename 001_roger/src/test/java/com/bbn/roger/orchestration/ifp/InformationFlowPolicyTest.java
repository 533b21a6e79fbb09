/*
 * Runs the information flow policy inside a real gateway. Input and output plugins are registered
 * as lambdas, a JSON configuration from the test resources is loaded, and the gateway is then
 * configured, initialized and started before messages are fed in. Output plugins push delivered
 * messages into blocking queues, so assertions poll with timeouts instead of sleeping. One test
 * calls the Python script context directly with no gateway. Another expects configuration to fail
 * with an IFPException.
 */
package com.bbn.roger.orchestration.ifp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Choice nodes and schema checks of the IFP, through a gateway started from a configuration.
 */
public class InformationFlowPolicyTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own gateway. It is
     * shut down after each test, even in tests that never start it.
     */
    private final GatewayImpl gateway = new GatewayImpl();

    @After
    public void shutdown() {
        gateway.shutdown();
    }

    /**
     * Conversion function for the input plugin: the text given to addMessage becomes a message
     * with an empty, mutable metadata map and the text's UTF-8 bytes as payload.
     */
    private static Message textMessage(String text) {
        return new Message(new HashMap<>(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void javaScriptChoiceNodeSendsEachMessageDownItsBranch() throws Exception {
        BlockingQueue<Message> left = new LinkedBlockingQueue<>();
        BlockingQueue<Message> right = new LinkedBlockingQueue<>();
        // Plugins are registered before the configuration is loaded, components are configured and
        // initialized after loading, and start comes last.
        gateway.addInputPlugin("in", InformationFlowPolicyTest::textMessage);
        gateway.addOutputPlugin("left", left::add);
        gateway.addOutputPlugin("right", right::add);
        gateway.loadConfigurationFile("src/test/resources/gateway/choice-js.json");
        gateway.configureAndInitializeComponents();
        gateway.start();

        // The route metadata is what each message carries into the choice node; the assertions
        // below check that each branch got the message with the matching route.
        gateway.addMessage("in", "to the left", Collections.singletonMap("route", "left"));
        gateway.addMessage("in", "to the right", Collections.singletonMap("route", "right"));

        Message l = left.poll(10, TimeUnit.SECONDS);
        Message r = right.poll(10, TimeUnit.SECONDS);
        assertNotNull(l);
        assertNotNull(r);
        assertEquals("left", l.getMetadata("route"));
        assertEquals("right", r.getMetadata("route"));
        // No branch may receive a second message: the left queue waits 200 ms to give any stray
        // delivery time to land, and the right queue is then checked without waiting.
        assertNull(left.poll(200, TimeUnit.MILLISECONDS));
        assertNull(right.poll(0, TimeUnit.MILLISECONDS));
    }

    @Test
    public void nodeThatCallsAFunctionDeliversTheMessage() throws Exception {
        BlockingQueue<Message> out = new LinkedBlockingQueue<>();
        gateway.addInputPlugin("in", InformationFlowPolicyTest::textMessage);
        gateway.addOutputPlugin("out", out::add);
        gateway.loadConfigurationFile("src/test/resources/gateway/function.json");
        gateway.configureAndInitializeComponents();
        gateway.start();

        gateway.addMessage("in", "through the function");

        Message m = out.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message reached the function's output plugin", m);
        assertNull(out.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pythonFunctionDecidesOnTheMessage() throws Exception {
        // The Python context is taken from getInstance, not from a gateway; the script is
        // registered under a name and later evaluated by that same name.
        ScriptContextManager python = ScriptContextManager.getInstance(ScriptContextManager.ScriptLanguage.PYTHON);
        python.addScript("goes_left", "def goes_left(msg, globalStore):\n"
                + "    return msg.getMetadata('route') == 'left'\n");
        Map<String, Object> toLeft = Collections.singletonMap("route", "left");
        Map<String, Object> toRight = Collections.singletonMap("route", "right");

        // evaluate calls the named function with the message and a null global store; the function
        // compares the route metadata, so route left yields TRUE and route right yields FALSE.
        assertEquals(Boolean.TRUE, python.evaluate("goes_left", new Message(toLeft), null));
        assertEquals(Boolean.FALSE, python.evaluate("goes_left", new Message(toRight), null));
    }

    @Test
    public void ifpThatFailsTheSchemaStopsTheConfiguration() throws Exception {
        gateway.addInputPlugin("in", InformationFlowPolicyTest::textMessage);
        // Loading the file must not throw, since the try starts after it; the schema check is
        // expected during configureAndInitializeComponents.
        gateway.loadConfigurationFile("src/test/resources/gateway/bad-ifp.json");
        try {
            gateway.configureAndInitializeComponents();
            fail("an IFP that breaks ifp.xsd was accepted");
        } catch (IFPException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not match schema"));
        }
    }
}
