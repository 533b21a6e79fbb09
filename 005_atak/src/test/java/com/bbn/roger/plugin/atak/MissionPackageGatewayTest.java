/*
 * Runs mission-package handling through a live gateway. A single file is zipped with a manifest
 * and given an upload URI, and unnamed files combined by a queue aggregator form one package. A
 * stored package is announced to a device by CoT, served on request, then listed and deleted over
 * HTTP through the UI plugin. fileMessage builds the inputs. entries and sha256 unpack the
 * results, and the hex SHA-256 of the whole zip is compared with the hash the gateway puts in URIs
 * and CoT. request and http build device requests and drive the UI servlet, and each test sets g
 * so the @After method can stop its gateway.
 */
package com.bbn.roger.plugin.atak;

import static com.bbn.roger.plugin.atak.AtakGateway.client;
import static com.bbn.roger.plugin.atak.AtakGateway.send;
import static com.bbn.roger.plugin.atak.AtakGateway.service;
import static com.bbn.roger.plugin.atak.AtakGateway.task;
import static com.bbn.roger.plugin.atak.AtakGateway.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.HttpResponseMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.atak.ui.MissionPackageUIPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mission packages in a gateway: a file made into a package (zip with the file and a manifest),
 * the package stored, announced by CoT, served on request, listed and deleted through the UI
 * servlet.
 */
public class MissionPackageGatewayTest {

  /**
   * Gives each test a fresh root directory for its gateway's files.
   */
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  private AtakGateway g;

  @After
  public void stop() {
    // Skips the stop when start failed before g was assigned.
    if (g != null) {
      g.stop();
    }
  }

  /**
   * Fixed file content; the packaged entry is compared byte for byte with these UTF-8 bytes.
   */
  private static final byte[] FILE = "search area: grid 7".getBytes(StandardCharsets.UTF_8);

  /**
   * Only the fileName is set; the packager is expected to derive the package name from it,
   * report.txt giving report.zip.
   */
  private static Message fileMessage(final String name) {
    final Message file = new Message(new ByteArrayPayload(FILE));
    file.setMetadataValue("fileName", name);
    return file;
  }

  /** The zip entries of a package, by name, in order. */
  private static Map<String, byte[]> entries(final byte[] zip) throws Exception {
    // A LinkedHashMap keeps zip order, which the test relies on when it takes the first key as the
    // packaged file. A repeated entry name would overwrite the earlier one and lower the count.
    final Map<String, byte[]> entries = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      ZipEntry entry;
      // getNextEntry positions the stream at that entry's data, so transferTo reads only up to the
      // end of that entry.
      while ((entry = in.getNextEntry()) != null) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        entries.put(entry.getName(), bytes.toByteArray());
      }
    }
    return entries;
  }

  /**
   * Lowercase hex of the digest. %02x pads each byte to two digits and prints a negative byte
   * unsigned (-1 becomes ff), so the result is always 64 characters.
   */
  private static String sha256(final byte[] bytes) throws Exception {
    final StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  @Test
  public void fileBecomesAMissionPackageForUpload() throws Exception {
    // The packager is configured with callsign ALPHA, which is checked later in the manifest's
    // callsign parameter.
    g = AtakGateway.start(folder.getRoot(), task("packager") + task("out"),
        service("BaseService", "{ \"name\": \"packager\", \"className\": \""
            + MissionPackagerPlugin.class.getName() + "\", \"callsign\": \"ALPHA\" }"));

    g.gateway.addMessage("msg", fileMessage("report.txt"));
    final Message mp = g.next();
    final byte[] zip = mp.getPayload().getBytes();

    assertEquals("application/zip", mp.getMetadata("MIME_Type"));
    assertEquals("report.zip", mp.getMetadata("fileName"));
    // The upload URI carries the hash of the exact zip bytes in the payload, so any change to the
    // zip after the URI was built would fail this check.
    assertEquals("/Marti/sync/missionupload?hash=" + sha256(zip) + "&filename=report.zip",
        mp.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString()));

    final Map<String, byte[]> entries = entries(zip);
    // Exactly two entries: the file itself and MANIFEST/manifest.xml.
    assertEquals(2, entries.size());
    final String fileEntry = entries.keySet().iterator().next();
    // The file is expected under a 36-character directory of hex digits and dashes, for example
    // <36 chars>/report.txt.
    assertTrue(fileEntry, fileEntry.matches("[0-9a-f-]{36}/report\\.txt"));
    assertArrayEquals(FILE, entries.get(fileEntry));

    final Element manifest = DocumentHelper.parseText(
        new String(entries.get("MANIFEST/manifest.xml"), StandardCharsets.UTF_8)).getRootElement();
    assertEquals("MissionPackageManifest", manifest.getName());
    assertEquals("2", manifest.attributeValue("version"));
    final Map<String, String> parameters = new HashMap<>();
    // Flattens the Configuration parameters into a name-to-value map; a repeated name would keep
    // only the last value.
    for (Element parameter : manifest.element("Configuration").elements("Parameter")) {
      parameters.put(parameter.attributeValue("name"), parameter.attributeValue("value"));
    }
    assertEquals("report.zip", parameters.get("name"));
    assertEquals("ALPHA", parameters.get("callsign"));
    assertEquals("true", parameters.get("onReceiveImport"));
    // The package uid follows the same 36-character pattern as the entry directory.
    assertTrue(parameters.get("uid").matches("[0-9a-f-]{36}"));
    final List<Element> contents = manifest.element("Contents").elements("Content");
    assertEquals(1, contents.size());
    // The only Content element points at the same zip entry found above.
    assertEquals(fileEntry, contents.get(0).attributeValue("zipEntry"));
  }

  @Test
  public void aFileNameWithASpaceIsEncodedInTheUploadUri() throws Exception {
    // No callsign is configured here; this test checks only how the name is encoded.
    g = AtakGateway.start(folder.getRoot(), task("packager") + task("out"),
        service("BaseService", "{ \"name\": \"packager\", \"className\": \""
            + MissionPackagerPlugin.class.getName() + "\" }"));

    g.gateway.addMessage("msg", fileMessage("field report.txt"));
    final Message mp = g.next();
    assertEquals("field report.zip", mp.getMetadata("fileName"));
    // The space appears as + (form encoding), not %20, and the package name keeps its space in
    // fileName.
    assertTrue(((String) mp.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString()))
        .endsWith("&filename=field+report.zip"));
  }

  /**
   * Two files without names but of one MIME type, combined in the same second, get distinct
   * entries; a creator name that one package carried does not become the sender of the next.
   */
  @Test
  public void combinedUnnamedFilesGetDistinctEntriesAndTheConfiguredCallSign() throws Exception {
    // A message already typed application/zip goes to out and anything else goes to aggregate. The
    // aggregator hands every two messages to the mpCombiner plugin, named in its settings.
    g = AtakGateway.start(folder.getRoot(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\">\n"
        + "  <startNode id=\"start\" nodeType=\"boolean\">\n"
        + "    <expression>return msg.getMetadata('MIME_Type') == 'application/zip';</expression>\n"
        + "    <action value=\"true\">" + task("out") + "</action>\n"
        + "    <action value=\"false\">" + task("aggregate") + "</action>\n"
        + "  </startNode>\n</ifp>\n",
        service("UtilityService", "{ \"name\": \"mpCombiner\", \"className\": \""
            + MissionPackageCombiner.class.getName() + "\", \"combiner type\": 0,"
            + " \"call sign\": \"ALPHA\" }")
        + ",\n" + service("BaseService", "{ \"name\": \"aggregate\", \"className\":"
            + " \"com.bbn.roger.plugin.core.pipeline.QueueAggregatePlugin\","
            + " \"combiner plugin name\": \"mpCombiner\", \"number of messages to combine\": 2 }"));

    // the first package's files carry a creator name, the second's none
    final Message[] packages = new Message[2];
    // Four files give two packages: after the second file of each pair (i = 1 and i = 3) one
    // package is read and stored at i / 2, so index 0 and then index 1.
    for (int i = 0; i < 4; i++) {
      final Message file = new Message(new ByteArrayPayload(FILE));
      file.setMetadataValue("MIME_Type", "text/plain");
      // Only the first two files, which form the first package, carry the creator name BRAVO.
      if (i < 2) {
        file.setMetadataValue(MissionPackageCombiner.LPI_CREATOR_NAME_METADATA, "BRAVO");
      }
      g.gateway.addMessage("msg", file);
      if (i % 2 == 1) {
        packages[i / 2] = g.next();
      }
    }
    assertNotNull("no second package", packages[1]);
    final Map<String, byte[]> entries = entries(packages[1].getPayload().getBytes());
    // Three entries means two files plus the manifest. Both files are unnamed and share a MIME
    // type, so equal entry names would collapse into one key in the map.
    assertEquals(entries.keySet().toString(), 3, entries.size());
    final String manifest =
        new String(entries.get("MANIFEST/manifest.xml"), StandardCharsets.UTF_8);
    // ALPHA is the configured call sign; finding it shows BRAVO from the first package did not
    // carry over.
    assertTrue(manifest, manifest.contains("value=\"ALPHA\""));
  }

  @Test
  public void storedPackageIsAnnouncedServedListedAndDeleted() throws Exception {
    final int devicePort = AtakGateway.freePort();
    final int uiPort = AtakGateway.freePort();
    // The in-memory HyperSQL store is named mpStore, and the store plugin and the UI plugin both
    // refer to it. Writes by one are therefore what the other lists and deletes.
    g = AtakGateway.start(folder.getRoot(), task("packager") + task("store") + send(),
        service("UtilityService", "{ \"name\": \"mpStore\", \"className\":"
            + " \"com.bbn.roger.plugin.core.datastore.HyperSQLDataStore\", \"user\": \"SA\","
            + " \"password\": \"\", \"uri\": \"jdbc:hsqldb:mem:missionpackages\" }")
        + ",\n" + service("BaseService",
            "{ \"name\": \"packager\", \"className\": \"" + MissionPackagerPlugin.class.getName()
                + "\", \"sending to server\": false }",
            "{ \"name\": \"store\", \"className\": \"" + MissionPackageStorePlugin.class.getName()
                + "\", \"Callsign\": \"GATEWAY\", \"datastore plugin\": \"mpStore\","
                + " \"ip\": \"127.0.0.1\", \"port\": 8080 }")
        + ",\n" + service("NetworkCommunication", client("device", "tcp", devicePort))
        + ",\n    { \"serviceType\": \"UIService\", \"port\": " + uiPort
        + ", \"localAddress\": \"127.0.0.1\", \"pluginConfigurations\": [\n      { \"name\": \"mpUI\","
        + " \"className\": \"" + MissionPackageUIPlugin.class.getName() + "\","
        + " \"base_url\": \"/missionpackages\", \"servlet_url\": \"/missionpackages/list\","
        + " \"files_url\": \"/missionpackages/www\", \"db_plugin\": \"mpStore\" } ] }");
    final URI device = URI.create("tcp://127.0.0.1:" + devicePort);

    // a file for the device is packaged and stored; the device gets the announcement instead
    final Message file = fileMessage("report.txt");
    // Addressed to the device, but what the device is expected to receive is the CoT announcement,
    // not the zip.
    file.addDestination(new com.bbn.roger.message.AddressableEntity<>(device));
    g.gateway.addMessage("msg", file);
    final List<Message> sent = g.sentBy("device", 1);
    final Element fileshare = DocumentHelper.parseText(text(sent.get(0))).getRootElement()
        .element("detail").element("fileshare");
    assertEquals("report.zip", fileshare.attributeValue("filename"));
    final String senderUrl = fileshare.attributeValue("senderUrl");
    final String hash = fileshare.attributeValue("sha256");
    // The senderUrl is built from the store plugin's configured ip and port plus the package hash.
    assertEquals("http://127.0.0.1:8080/missionPackage/?hash=" + hash, senderUrl);

    // the device asks for it at that URL and gets the package
    g.gateway.addMessage("msg", request(device, "/missionPackage/?hash=" + hash));
    // Index 0 is the announcement read above, so index 1 is the answer to this request.
    final Message answer = g.sentBy("device", 2).get(1);
    assertEquals(200, answer.getMetadata(HttpResponseMetadata.HTTP_STATUS_CODE.toString()));
    // The served bytes hash to the announced value, so the stored zip came back unchanged.
    assertEquals(hash, sha256(answer.getPayload().getBytes()));
    assertTrue(entries(answer.getPayload().getBytes()).containsKey("MANIFEST/manifest.xml"));

    // the UI lists it (the package has no priority set: the query asks for priority > -1) and
    // deletes all; then a request is answered with 404
    final String list = "http://127.0.0.1:" + uiPort + "/missionpackages/list";
    assertTrue(http("GET", list).contains("\"name\":\"report.zip\""));
    // The deleteAll query removes every stored package; http also asserts a 200 status here.
    http("DELETE", list + "?deleteAll");
    // After the delete the list is an empty mpTable array.
    assertEquals("{\"mpTable\":[]}", http("GET", list));
    // Static pages are served under the configured files_url.
    assertTrue(http("GET", "http://127.0.0.1:" + uiPort + "/missionpackages/www/index.html")
        .contains("Mission packages"));
    // The same request as before, sent now that the store is empty.
    g.gateway.addMessage("msg", request(device, "/missionPackage/?hash=" + hash));
    // The third message to the device is the answer to that repeated request, now a 404.
    assertEquals(404, g.sentBy("device", 3).get(2)
        .getMetadata(HttpResponseMetadata.HTTP_STATUS_CODE.toString()));
  }

  /**
   * Builds a device GET: the method and request URI go in metadata, and http_headers lists the
   * method key. The source pair puts port 8080, the port the store plugin advertises, first and
   * the device second.
   */
  private static Message request(final URI device, final String path) {
    final Message request = new Message(new ByteArrayPayload());
    request.setSource(URI.create("tcp://127.0.0.1:8080"), device);
    request.setMetadataValue(HttpRequestMetadata.HTTP_METHOD.toString(), "GET");
    request.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(), path);
    request.setMetadataValue("http_headers",
        new String[] {HttpRequestMetadata.HTTP_METHOD.toString()});
    return request;
  }

  /**
   * Asserts status 200 before reading, so any other status fails the assertion instead of reaching
   * getInputStream. The body is decoded as UTF-8.
   */
  private static String http(final String method, final String url) throws Exception {
    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    assertEquals(200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      in.transferTo(bytes);
      return bytes.toString("UTF-8");
    }
  }
}
