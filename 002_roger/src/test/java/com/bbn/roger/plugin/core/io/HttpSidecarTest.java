package com.bbn.roger.plugin.core.io;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * HttpSidecarPlugin inside the IFP: a line tagged with the method POST and routed to an HTTP back
 * end is posted there; the back end's answer replaces the payload and the HTTP destination, and
 * the next router sends it on over TCP.
 */
public class HttpSidecarTest {

    @Test
    public void theSidecarPostsTheMessageAndCarriesTheAnswerOn() throws Exception {
        int in = freePort();
        int out = freePort();
        int backendPort = freePort();
        AtomicReference<String> backendSaw = new AtomicReference<>();
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), backendPort), 0);
        backend.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            backendSaw.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + request);
            byte[] body = "side answer\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(request.contains("fail") ? 500 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        backend.start();
        try (TcpSink sink = new TcpSink(out);
             GatewayRunner gw = new GatewayRunner("sidecar.json",
                     Map.of("IN", "" + in, "OUT", "" + out, "BACKEND", "" + backendPort))) {
            sendTcp(in, bytes("side question\n"));
            // the answer's lines are joined with carriage returns
            assertEquals("side answer\r", sink.awaitText("side answer\r"));
            assertEquals("POST /side side question", backendSaw.get());
            // a request the back end fails is reported as the sidecar's failure
            List<Throwable> failures = new CopyOnWriteArrayList<>();
            gw.gateway().getDefaultEventManager().registerListener((key, event) ->
                    failures.add(((MessageCausedExceptionEvent) event).getThrowable()),
                    EventName.MSG_CAUSED_EXCEPTION.getEventKey());
            sendTcp(in, bytes("fail me\n"));
            assertTrue(GatewayRunner.waitFor(() -> failures.stream()
                    .anyMatch(f -> f instanceof TransformFailedException), GatewayRunner.WAIT_MILLIS));
        } finally {
            backend.stop(0);
        }
    }
}
