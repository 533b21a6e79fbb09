package com.bbn.roger.plugin.core.security;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;

import java.util.Map;

import org.junit.Test;

/**
 * TCP in, IpIdentityExtractingPlugin, the SecurityService's AUTHORIZE goal with
 * XacmlFileAuthorizationPlugin over src/test/resources/gateway/security-policy.xml, then TCP out.
 * Lines carry no "messageAction", so the configured defaultAction is the XACML action.
 */
public class XacmlAuthorizationTest {

    /** Sends one line with the given default action and returns what reached the destination. */
    private static String sendWithAction(String action, boolean expectDelivery) throws Exception {
        int in = freePort();
        int out = freePort();
        try (TcpSink sink = new TcpSink(out);
             GatewayRunner gw = new GatewayRunner("security-xacml.json",
                     Map.of("IN", "" + in, "OUT", "" + out, "ACTION", action))) {
            sendTcp(in, bytes("hello\n"));
            if (expectDelivery) {
                return sink.awaitText("hello\n");
            }
            Thread.sleep(1500);
            return sink.text();
        }
    }

    @Test
    public void theSendersIpIsTheSubjectAPermitRuleLetsThrough() throws Exception {
        // the permit rule names subject-id 127.0.0.1: the principal IpIdentityExtractingPlugin adds
        assertEquals("hello\n", sendWithAction("send", true));
    }

    @Test
    public void aDenyRuleRemovesTheDestination() throws Exception {
        assertEquals("", sendWithAction("delete", false));
    }

    @Test
    public void noApplicableRuleIsNotAPermit() throws Exception {
        // "archive" is permitted only for subject 192.0.2.10
        assertEquals("", sendWithAction("archive", false));
    }
}
