package com.bbn.roger.plugin.core.scriptable;

import static org.junit.Assert.assertEquals;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.core.ProgrammaticGateway;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A user's script (src/test/resources/scripts) runs on each message through BasicJavascriptPlugin
 * or BasicPythonPlugin: it reads the payload through MessageWrapper and sets it upper-cased with
 * the configured suffix; on a payload holding "boom" it throws, and that message goes no further
 * while the next one passes; on one holding "quiet" it returns nothing.
 */
public class ScriptGatewayTest {

    private static void changesThePayloadAndDropsWhatItThrowsOn(String plugin, String script)
            throws Exception {
        try (ProgrammaticGateway gw = new ProgrammaticGateway("script.json",
                Map.of("PLUGIN", plugin, "SCRIPT", script))) {
            gw.send("boom now");
            gw.send("hello script");
            gw.await(1);
            List<Message> out = gw.collect(500);
            assertEquals(1, out.size());
            assertEquals("HELLO SCRIPT!", out.get(0).getPayload().getContent());
            // a script that returns nothing leaves the message as it was
            gw.send("quiet please");
            assertEquals("quiet please", gw.await(2).get(1).getPayload().getContent());
        }
    }

    @Test
    public void javascript() throws Exception {
        changesThePayloadAndDropsWhatItThrowsOn("BasicJavascriptPlugin", "shout.js");
    }

    @Test
    public void python() throws Exception {
        changesThePayloadAndDropsWhatItThrowsOn("BasicPythonPlugin", "shout.py");
    }
}
