/*
 * Each test gets its own elevation server on a port the system picks and a gateway from
 * finder.json on a port from freePort, with the temporary folder as its work directory; @After
 * closes both. createHiker opens a client on the new-LPI path, sends HIKER and parses the first
 * reply as the status, from which the tests take the LPI id. The tests then check the stored list,
 * the unzipped overlay files, and the routing and area of a search request.
 */
package com.bbn.roger.osppre;

import static com.bbn.roger.osppre.FinderGateway.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.elevationhost.ElevationServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FINDER web client's jobs through a gateway: lost person instances are created and listed
 * over the WebSocket API at /FINDER/, each new one is drawn as a KMZ that is unzipped to disk, and
 * external systems ask for searches at /externalSearchAPI/. Elevations come from the elevation
 * server stand-in.
 */
public class FinderWebSocketTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long START = 1700000000000L;
    /**
     * A last known point at 44.0, -71.5, six hours in one-hour steps at 3 km/h; the later tests
     * derive their expected values from these numbers.
     */
    private static final String HIKER = "{\"name\":\"Hiker\",\"requestId\":\"r1\",\"creatorName\":\"tester\","
            + "\"lastKnownPoint\":{\"latDeg\":44.0,\"lonDeg\":-71.5},\"startTime\":" + START + ","
            + "\"durationHrs\":6,\"intervalHrs\":1,\"speedKmPerHr\":3}";

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    private ElevationServer elevation;
    private FinderGateway gateway;
    private String base;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system choose; the gateway learns it through the ELEVATION placeholder.
        elevation = new ElevationServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int port = freePort();
        base = "ws://127.0.0.1:" + port;
        gateway = new FinderGateway("finder.json", Map.of("PORT", "" + port,
                "ELEVATION", "" + elevation.getPort(), "WORK", work.getRoot().getAbsolutePath()));
    }

    @After
    public void stopGateway() {
        // Null when the FinderGateway constructor threw, since the field is then never assigned.
        if (gateway != null) {
            gateway.close();
        }
        elevation.close();
    }

    private JsonNode createHiker() throws Exception {
        try (FinderGateway.Client client = new FinderGateway.Client(base + "/FINDER/newLostPersonInstance/")) {
            client.send(HIKER);
            String reply = client.next();
            assertNotNull("no answer to the new lost person instance", reply);
            return MAPPER.readTree(reply);
        }
    }

    @Test
    public void aLostPersonInstanceIsCreatedAndListed() throws Exception {
        JsonNode status = createHiker();
        // The whole reply is the assertion message, so a failure shows it.
        assertEquals(status.toString(), 2, status.get("state").asInt());
        String lpiId = status.get("lpiId").asText();

        try (FinderGateway.Client viewer = new FinderGateway.Client(base + "/FINDER/viewLostPersonInstances")) {
            // The viewer sends nothing; the list arrives on connecting, and it holds exactly one
            // LPI because each test starts a fresh gateway with an empty work folder.
            JsonNode list = MAPPER.readTree(viewer.next()).get("lostPersonInstances");
            assertEquals(1, list.size());
            assertEquals(lpiId, list.get(0).get("id").asText());
            assertEquals("Hiker", list.get(0).get("name").asText());
        }
        assertTrue("elevations were read", elevation.getMapRequestCount() > 0);
    }

    @Test
    public void aNewLostPersonInstanceIsDrawnAsAKmzAndUnzipped() throws Exception {
        String lpiId = createHiker().get("lpiId").asText();

        File dir = new File(work.getRoot(), "overlays/" + lpiId);
        File docKml = new File(dir, "doc.kml");
        long end = System.currentTimeMillis() + FinderGateway.WAIT_SECONDS * 1000;
        // Polls every 100 ms for up to WAIT_SECONDS until latest.zip appears, then checks the
        // unzipped files.
        while (!new File(dir, "latest.zip").exists() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(docKml.exists());
        String kml = new String(Files.readAllBytes(docKml.toPath()), "UTF-8");
        // With durationHrs 6 and intervalHrs 1 the steps run from 0 to 6, so the KML names
        // distribution6.png, and the first image, distribution0.png, must be a non-empty file.
        assertTrue(kml, kml.contains("<name>Hiker</name>") && kml.contains("SearchScenario/distribution6.png"));
        assertTrue(new File(dir, "SearchScenario/distribution0.png").length() > 0);
    }

    @Test
    public void aSearchRequestToAnAssetThatRegisteredAgainIsAnsweredWithAnArea() throws Exception {
        String lpiId = createHiker().get("lpiId").asText();
        UUID assetId = UUID.randomUUID();
        UUID searchId = UUID.randomUUID();
        String register = "{\"msgType\":\"SearchAsset\",\"assetId\":\"" + assetId + "\",\"callsign\":\"HELO1\"}";
        // the asset registers, drops its connection and registers again from a new one, a few
        // times: it is one asset, and the request goes to its last connection
        for (int i = 0; i < 3; i++) {
            try (FinderGateway.Client dropped = new FinderGateway.Client(base + "/externalSearchAPI/asset")) {
                dropped.send(register);
                assertNotNull(dropped.nextContaining("got SearchAsset with id " + assetId));
            }
        }
        // This fourth connection of the same asset id is the one that must receive the request.
        try (FinderGateway.Client asset = new FinderGateway.Client(base + "/externalSearchAPI/asset");
                FinderGateway.Client requester = new FinderGateway.Client(base + "/externalSearchAPI/planner")) {
            asset.send(register);
            assertNotNull(asset.nextContaining("got SearchAsset with id " + assetId));

            // The search starts two hours (2 × 3600000 ms) after the hiker's startTime and lasts 1
            // hour at 100 km/h with a sweep width of 200.
            requester.send("{\"msgType\":\"SearchRequest\",\"lpiId\":\"" + lpiId + "\",\"searchId\":\"" + searchId
                    + "\",\"assetId\":\"" + assetId + "\",\"startTime\":" + (START + 2 * 3600000L)
                    + ",\"sweepWidth\":200.0,\"duration\":1.0,\"speedKmPerHr\":100.0}");

            // The requester's status must echo the search id, and the asset's own copy of the
            // request must carry the same id.
            JsonNode status = MAPPER.readTree(requester.nextContaining("Requested Search Asset"));
            assertEquals(searchId.toString(), status.get("searchId").asText());
            JsonNode request = MAPPER.readTree(asset.nextContaining("SearchRequest"));
            assertEquals(searchId.toString(), request.get("searchId").asText());
            JsonNode area = request.get("searchArea");
            assertEquals(2, area.size());
            // the two ends of a 100 km leg (1 h at 100 km/h) around the hiker's likely position
            double lat0 = area.get(0).get("latDeg").asDouble();
            double lon0 = area.get(0).get("lonDeg").asDouble();
            double lat1 = area.get(1).get("latDeg").asDouble();
            double lon1 = area.get(1).get("lonDeg").asDouble();
            assertTrue(area.toString(), Math.abs(lat0 - 44.0) < 0.2 && Math.abs(lat1 - 44.0) < 0.2);
            // A degree of longitude at 44° N is about 111.2 × cos 44° ≈ 80.0 km, so a 100 km leg
            // spans about 1.25°, checked within 0.05°; both latitudes staying within 0.2° of 44
            // makes the leg run roughly east to west.
            assertEquals(100.0 / (111.2 * Math.cos(Math.toRadians(44.0))), Math.abs(lon1 - lon0), 0.05);
        }
    }
}
