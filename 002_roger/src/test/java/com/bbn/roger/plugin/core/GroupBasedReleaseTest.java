package com.bbn.roger.plugin.core;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/**
 * Messages routed to the group "team" are held (FuzzyLogicMessageSyncPlugin); when a member of the
 * team (a TCP client from 127.0.0.1:MEMBER) connects to the gateway's TCP server,
 * GroupBasedReleasePlugin finds its groups in the subscription policy (SubscriptionGroupMatcher) and
 * the server sends it the held messages over that connection.
 */
public class GroupBasedReleaseTest {

    @Test
    public void messagesHeldForAGroupGoToItsEndpointWhenItConnects() throws Exception {
        int in = freePort();
        int member = freePort();
        String policy = new String(Files.readAllBytes(Path.of("src/test/resources/gateway/subscription-policy.json")),
                StandardCharsets.UTF_8).replace("${MEMBER}", "" + member);
        Path policyFile = Files.createTempFile("subscription-policy", ".json");
        policyFile.toFile().deleteOnExit();
        Files.write(policyFile, policy.getBytes(StandardCharsets.UTF_8));
        try (GatewayRunner gw = new GatewayRunner("group-release.json",
                Map.of("IN", "" + in, "POLICY", policyFile.toString()))) {
            sendTcp(in, bytes("for the team\n"));
            try (Socket s = new Socket()) {
                s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), member));
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), in));
                String received = GatewayRunner.readUntil(s, "for the team\n");
                assertTrue(received, received.startsWith("for the team\n"));
            }
        }
    }
}
