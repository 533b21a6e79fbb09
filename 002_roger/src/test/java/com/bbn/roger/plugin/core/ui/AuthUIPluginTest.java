/*
 * Starts a real gateway from auth-ui.json with its UI on a free port, publishes a message on the
 * gateway's event bus the way an authentication failure is published, then polls the Auth
 * plug-in's JSON endpoint until the failure appears. The HTML page that fetches that endpoint is
 * checked too. The gateway is shut down in finally so a failed assertion does not leave it
 * running.
 */
package com.bbn.roger.plugin.core.ui;

import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.ui.Http.await;
import static com.bbn.roger.plugin.core.ui.Http.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

/**
 * AuthUIPlugin in the UI service of a gateway (auth-ui.json) lists a message that failed
 * authentication, published on the gateway's event bus under com.bbn.roger.security the way the
 * security service publishes one (isValid false, securityFailureTime set).
 */
public class AuthUIPluginTest {

    @Test
    public void authenticationFailureIsListed() throws Exception {
        int uiPort = freePort();
        String ui = "http://127.0.0.1:" + uiPort;
        // The ${UI} placeholder is filled with the free port, and the result is written to a
        // temporary file because loadConfigurationFile takes a path.
        String config = new String(Files.readAllBytes(Path.of("src/test/resources/gateway/auth-ui.json")),
                StandardCharsets.UTF_8).replace("${UI}", "" + uiPort);
        Path file = Files.createTempFile("auth-ui", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, config.getBytes(StandardCharsets.UTF_8));
        GatewayImpl gateway = new GatewayImpl();
        try {
            gateway.loadConfigurationFile(file.toString());
            gateway.configureAndInitializeComponents();
            gateway.start();
            // Before anything is published both failure lists are empty, so the later entry can
            // only come from this message.
            assertEquals("{\"authNFailures\":[],\"authZFailures\":[]}", get(ui + "/Auth/failures"));

            Subject subject = new Subject();
            subject.getPrincipals().add(new X500Principal("CN=intruder, O=example"));
            Message message = new Message();
            message.setSubject(subject);
            message.setSource(new RogerConnection(new URI("tcp://127.0.0.1:9000"), new URI("tcp://127.0.0.1:40000")));
            message.setMetadataValue("isValid", false);
            message.setMetadataValue("securityFailureTime", ZonedDateTime.now());
            // The topic is passed as its segments, com.bbn.roger.security.
            gateway.getDefaultEventManager().publishEvent(message, new String[] {"com", "bbn", "roger", "security"});

            // Delivery on the event bus is not awaited, so the endpoint is polled until the 40000
            // URI of the message's connection appears.
            String answer = await(ui + "/Auth/failures", "peerId=tcp://127.0.0.1:40000");
            assertTrue(answer, answer.startsWith("{\"authNFailures\":[{\"messageSubject\":"));
            // No destinations were set on the message, so the listing shows an empty array.
            assertTrue(answer, answer.contains("\"messageDestinations\":[],\"date\":\""));
            assertTrue(answer, answer.endsWith("\"authZFailures\":[]}"));
            String page = get(ui + "/Auth/files/auth.html");
            assertTrue(page, page.contains("fetch('/Auth/failures')"));
        } finally {
            gateway.shutdown();
        }
    }
}
