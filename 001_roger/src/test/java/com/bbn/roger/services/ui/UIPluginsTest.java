/*
 * Starts one gateway for the class from ui.json, with UI_PORT replaced by a free port and the
 * common store seeded with ui.test.color = blue. The tests then query each UI plugin over HTTP.
 * get demands status 200 and returns the body decoded as UTF-8. waitFor polls a path every 100 ms
 * until the body contains the expected text, for content filled in by published events. All tests
 * share the one running gateway.
 */
package com.bbn.roger.services.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.plugin.example.CoreReportingUIPlugin;
import com.bbn.roger.services.GatewayRunner;
import com.bbn.roger.storage.TreeCommonStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a gateway from a JSON configuration (the periodic ingress feeding messages through the
 * IFP, and the UI service with the four example UI plugins on a free loopback port), then asks
 * each plugin's servlet over HTTP.
 */
public class UIPluginsTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  private static GatewayImpl gateway;
  private static String baseUrl;

  @BeforeClass
  public static void startGateway() throws Exception {
    int port = freePort();
    // The placeholder is filled in and the result written to a temporary file, because the gateway
    // loads its configuration from a path.
    String config = new String(Files.readAllBytes(Paths.get("src/test/resources/ui/ui.json")),
        StandardCharsets.UTF_8).replace("UI_PORT", Integer.toString(port));
    File configFile = TMP.newFile("ui.json");
    Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));
    baseUrl = "http://127.0.0.1:" + port;

    TreeCommonStore commonStore = new TreeCommonStore();
    // The value comes first, then the key path. The viewer shows this as ui.test.color = blue.
    commonStore.storeValue("blue", "ui", "test", "color");
    gateway = new GatewayImpl();
    gateway.loadConfigurationFile(configFile.getPath());
    // The seeded store is passed in, so the common store viewer lists it.
    gateway.configureAndInitializeComponents(commonStore);
    gateway.start();
  }

  @AfterClass
  public static void stopGateway() {
    if (gateway != null) {
      gateway.shutdown();
    }
  }

  @Test
  public void commonStoreViewerListsStoredValues() throws Exception {
    String body = get("/CommonStoreViewer/query");
    assertTrue(body, body.contains("<h1>ROGER Gateway Common Store Viewer</h1>"));
    assertTrue(body, body.contains("<p>ui.test.color = blue</p>"));
  }

  @Test
  public void coreReportingAnswersStatusAndMeters() throws Exception {
    // The status action must answer exactly STATUS_OK.
    assertEquals(CoreReportingUIPlugin.STATUS_OK, get("/core/reporting/services?action=status"));
    // One update of a new meter shows in the event dump as a row with that name and value 1.
    gateway.getReportingManager().updateMeter("ui test meter");
    String body = get("/core/reporting/services?action=event-dump");
    assertTrue(body, body.startsWith("{\"cols\":[{\"id\":\"\",\"label\":\"Event Name\""));
    assertTrue(body, body.contains("{\"c\":[{\"v\":\"ui test meter\",\"f\":null},{\"v\":1,\"f\":null}]}"));
  }

  @Test
  public void eventViewerShowsGatewayEvents() throws Exception {
    // Polled until the status event of the gateway's start is listed.
    String body = waitFor("/EventViewer/", "com.bbn.roger.status = Gateway started");
    assertTrue(body, body.contains("<h1>ROGER Gateway Event Viewer</h1>"));
  }

  @Test
  public void eventViewerKeepsOnlyTheLastEventOfATopic() throws Exception {
    // each request to the provenance viewer publishes one event on the same topic
    String entry = "<p>com.bbn.roger.ui.provenanceEventViewer = Reporting service accessed</p>";
    get("/ProvenanceEventViewer/query");
    get("/ProvenanceEventViewer/query");
    // First waits until the entry shows once. The loop then re-reads for up to 20 × 100 ms while
    // only one copy is present. If both requests' events were kept, a second copy would appear and
    // the first and last index would differ.
    String body = waitFor("/EventViewer/", entry);
    for (int i = 0; i < 20 && body.indexOf(entry) == body.lastIndexOf(entry); i++) {
      Thread.sleep(100);
      body = get("/EventViewer/");
    }
    assertEquals(body, body.indexOf(entry), body.lastIndexOf(entry));
  }

  @Test
  public void provenanceViewerShowsPluginRecordsOfIngressMessages() throws Exception {
    // Polled until a provenance record of the logger plugin, from an ingress message, is shown.
    String body = waitFor("/ProvenanceEventViewer/query", "[logger Processing time:");
    assertTrue(body, body.contains("<b>MessageID: "));
    assertTrue(body, body.contains("total time: "));
  }

  @Test
  public void eachPluginServesItsPageFromWww() throws Exception {
    // Pairs of a static page path and the fetch call that the page must contain.
    String[][] pages = {
        {"/CommonStoreViewer/files/commonstore.html", "fetch('/CommonStoreViewer/query')"},
        {"/core/reporting/files/reporting.html", "fetch('/core/reporting/services?action=event-dump')"},
        {"/EventViewer/files/events.html", "fetch('/EventViewer/')"},
        {"/ProvenanceEventViewer/files/provenance.html", "fetch('/ProvenanceEventViewer/query')"}};
    for (String[] page : pages) {
      String body = get(page[0]);
      assertTrue(page[0] + ": " + body, body.contains(page[1]));
    }
  }

  private static String waitFor(String path, String expected) throws Exception {
    String body = get(path);
    // Up to 200 retries after the first read, about 20 s in all.
    for (int i = 0; i < 200 && !body.contains(expected); i++) {
      Thread.sleep(100);
      body = get(path);
    }
    // On timeout this fails, with the last body as the message.
    assertTrue(body, body.contains(expected));
    return body;
  }

  private static String get(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
    // The status is checked before reading, and the path becomes the failure message.
    assertEquals(path, 200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static int freePort() throws IOException {
    return GatewayRunner.freePort();
  }
}
