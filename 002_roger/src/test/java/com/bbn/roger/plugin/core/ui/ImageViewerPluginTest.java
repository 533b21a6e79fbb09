/*
 * Encodes a small PNG in memory, sends it through a gateway that stores every message in an
 * in-memory MongoDB, and then asks the image viewer's servlet over HTTP. The listing must link the
 * stored message's ID, and fetching that ID must return the same PNG bytes, which still decode to
 * the red pixel.
 */
package com.bbn.roger.plugin.core.ui;

import static com.bbn.roger.plugin.core.GatewayRunner.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.core.ProgrammaticGateway;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A gateway (image-viewer.json) whose SaveMessagePlugin saves every message into the utility
 * plugin "images", a MongoDBDataStore (MongoDB served in memory by mongo-java-server); the UI
 * service's ImageViewerPlugin reads the same database: its servlet lists the stored images and
 * answers one image's bytes for ?image=id.
 */
public class ImageViewerPluginTest {

    @Test
    public void aSavedImageIsListedAndServedBack() throws Exception {
        // An 8x6 picture with one red pixel at (3, 2), so the decoded answer can be checked at a
        // known point.
        BufferedImage picture = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(3, 2, Color.RED.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);

        MongoServer mongo = new MongoServer(new MemoryBackend());
        // Port 0 picks a free port, passed to the configuration as MONGO.
        mongo.bind(new InetSocketAddress("127.0.0.1", 0));
        int uiPort = freePort();
        String viewer = "http://127.0.0.1:" + uiPort + "/imageViewer/query";
        try (ProgrammaticGateway gateway = new ProgrammaticGateway("image-viewer.json",
                Map.of("MONGO", "" + mongo.getLocalAddress().getPort(), "UI", "" + uiPort))) {
            gateway.send(png.toByteArray(), Map.of("filename", "picture.png"));
            List<Message> out = gateway.await(1);
            assertEquals(1, out.size());
            // The output message's ID is the key the viewer lists and serves the image by.
            String id = out.get(0).getMessageID().toString();

            String page = Http.get(viewer);
            assertTrue(page, page.contains("<h1 align=\"center\">Stored images</h1>"));
            assertTrue(page, page.contains("<a href=\"query?image=" + id + "\"><img src=\"query?image=" + id + "\""));

            // A raw connection is used because Http.body decodes the answer as UTF-8 text, which
            // would alter binary PNG bytes.
            HttpURLConnection connection = (HttpURLConnection) new URL(viewer + "?image=" + id).openConnection();
            assertEquals(200, connection.getResponseCode());
            byte[] served;
            try (InputStream in = connection.getInputStream()) {
                served = in.readAllBytes();
            }
            // Byte-for-byte equality first, then decoding shows the bytes are still a valid image.
            assertArrayEquals(png.toByteArray(), served);
            BufferedImage back = ImageIO.read(new ByteArrayInputStream(served));
            assertEquals(Color.RED.getRGB(), back.getRGB(3, 2));
        } finally {
            // Runs after try-with-resources has closed the gateway, so the store's database is
            // stopped last.
            mongo.shutdownNow();
        }
    }
}
