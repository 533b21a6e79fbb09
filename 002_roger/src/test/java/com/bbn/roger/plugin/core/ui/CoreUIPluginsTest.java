/*
 * Starts one gateway for the whole class, with a TCP sink on the output port and an in-memory
 * MongoDB, all on free loopback ports written into ui-core.json. Each test then drives a UI
 * plug-in over HTTP through Http's get, post and await helpers and checks the answer, the sink or
 * the database. Tests share the gateway, the sink and the database, so their effects can be seen
 * by the others.
 */
package com.bbn.roger.plugin.core.ui;

import static com.bbn.roger.plugin.core.GatewayRunner.bytes;
import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static com.bbn.roger.plugin.core.GatewayRunner.sendTcp;
import static com.bbn.roger.plugin.core.ui.Http.await;
import static com.bbn.roger.plugin.core.ui.Http.get;
import static com.bbn.roger.plugin.core.ui.Http.post;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.core.GatewayRunner.TcpSink;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.Map;

import org.bson.Document;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A gateway with a TCP server in, a fixed route and a TCP client out, and the UI service with the
 * core UI plug-ins beside the runtime's EventViewerPlugin (ui-core.json); each plug-in is asked
 * over HTTP on a free loopback port. The image viewer's MongoDB is served in memory
 * (mongo-java-server).
 */
public class CoreUIPluginsTest {

    private static TcpSink sink;
    private static MongoServer mongo;
    private static GatewayRunner gateway;
    /**
     * Port the gateway's TCP server listens on; tests send into it with sendTcp.
     */
    private static int in;
    /**
     * Port of the sink that receives what the gateway's TCP client sends out.
     */
    private static int out;
    private static String ui;

    @BeforeClass
    public static void startGateway() throws Exception {
        in = freePort();
        out = freePort();
        int uiPort = freePort();
        ui = "http://127.0.0.1:" + uiPort;
        // The sink listens on the output port before the gateway is built, so the gateway's TCP
        // client has a listener to connect to.
        sink = new TcpSink(out);
        mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port; it is read back and passed in as MONGO.
        mongo.bind(new InetSocketAddress("127.0.0.1", 0));
        InetSocketAddress mongoAddress = mongo.getLocalAddress();
        gateway = new GatewayRunner("ui-core.json", Map.of("IN", "" + in, "OUT", "" + out,
                "UI", "" + uiPort, "MONGO", "" + mongoAddress.getPort()));
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        // The gateway is null when startGateway failed before or while building it.
        if (gateway != null) {
            gateway.close();
        }
        sink.close();
        mongo.shutdownNow();
    }

    @Test
    public void messageGenerationInjectsAMessageThatLeavesAtTheOutput() throws Exception {
        // The field names contain spaces as the HTML form sends them; Http.post URL-encodes them.
        String answer = post(ui + "/MessageGeneration/", Map.of(
                "message content", "generated in the UI\n", "generation action", "receive",
                "key", "origin", "val", "ui test"));
        assertTrue(answer, answer.contains("Successfully generated message:"));
        assertTrue(answer, answer.contains("origin"));
        // The generated content must come out at the TCP sink, proving it went through the route.
        assertTrue(sink.awaitText("generated in the UI\n").contains("generated in the UI\n"));
    }

    @Test
    public void eventGenerationPublishesAnEventTheEventViewerShows() throws Exception {
        get(ui + "/EventGeneration/generate?connectivityConfirmed");
        // The event viewer lists events as "topic = value"; await polls because publishing is not
        // synchronous with the page.
        await(ui + "/EventViewer/", "com.bbn.roger.network.connectivity.confirmed = http://test.ninja:8080/id");
    }

    @Test
    public void networkUIShowsTheConnectionOfTheTcpClient() throws Exception {
        // Sending one message and waiting for it at the sink makes sure the TCP client has
        // connected before the connection table is read.
        sendTcp(in, bytes("to the network table\n"));
        sink.awaitText("to the network table\n");
        await(ui + "/Network/connections", "\"endpoint\":\"tcp://127.0.0.1:" + out
                + "\",\"endpointType\":\"java.net.URI\",\"state\":\"CONNECTED\"");
    }

    @Test
    public void imageViewerListsTheImagesOfItsStore() throws Exception {
        // The database starts empty, so the viewer first answers its no-image text.
        assertTrue(get(ui + "/imageViewer/query").contains("There is no image stored in database"));
        try (MongoClient client = new MongoClient("127.0.0.1", mongo.getLocalAddress().getPort())) {
            // A document with only an _id is enough for the listing, which links each stored id.
            client.getDatabase("roger").getCollection("messages").insertOne(new Document("_id", "picture-1"));
        }
        String answer = get(ui + "/imageViewer/query");
        assertTrue(answer, answer.contains("<a href=\"query?image=picture-1\"><img src=\"query?image=picture-1\""));
    }

    @Test
    public void eachPluginServesItsPage() throws Exception {
        // Each row pairs a path with text its page must contain.
        String[][] pages = {
                {"/MessageGeneration/", "<form method=\"post\">"},
                {"/MessageGeneration/eventui.js", "function addMetadata(divId)"},
                {"/EventGeneration/files/eventgeneration.html", "fetch('/EventGeneration/generate?' + event)"},
                {"/Network/files/network.html", "fetch('/Network/connections')"},
                {"/imageViewer/files/imageviewer.html", "fetch('/imageViewer/query')"},
                // the runtime's pages stay in the same www folder
                {"/imageViewer/files/events.html", "fetch('/EventViewer/')"}};
        for (String[] page : pages) {
            String body = get(ui + page[0]);
            // The failure message carries the path and the whole body.
            assertTrue(page[0] + ": " + body, body.contains(page[1]));
        }
    }
}
