/*
 * Runs plugins that deal with a TAK server inside a live gateway. In the first test a background
 * plugin sends a GET for the contact list to the takServer client, and the same path is then
 * fetched from a local ContactListServer. The JSON reply is fed back in and turned into callsigns,
 * and a later upload plus the server's content URL produce a CoT fileshare addressed to those
 * callsigns. The second test publishes a connectivity-lost event and checks the chat CoT sent to
 * the device named in it. The @After method stops both the gateway and the contact server, either
 * of which may still be null.
 */
package com.bbn.roger.plugin.atak;

import static com.bbn.roger.plugin.atak.AtakGateway.client;
import static com.bbn.roger.plugin.atak.AtakGateway.service;
import static com.bbn.roger.plugin.atak.AtakGateway.task;
import static com.bbn.roger.plugin.atak.AtakGateway.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.contactserver.ContactListServer;
import com.bbn.roger.event.ConnectivityEvent;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugins that talk with a TAK server: the periodic contact-list request, the contacts JSON
 * turned into callsigns, the mission-package announcement to those callsigns, and the chat alert
 * to the devices when the server connection is lost.
 */
public class TakServerPluginsGatewayTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  private AtakGateway g;
  private ContactListServer contactServer;

  @After
  public void stop() {
    if (g != null) {
      g.stop();
    }
    if (contactServer != null) {
      contactServer.stop();
    }
  }

  @Test
  public void contactListBecomesTheRecipientsOfTheMissionPackageAnnouncement() throws Exception {
    // getContacts runs as a background service, so the contact-list request appears without any
    // input message; contacts is chained before announce, and the contact list is fed in before
    // the upload.
    g = AtakGateway.start(folder.getRoot(),
        task("contacts") + task("announce") + task("out"),
        service("BaseService",
            "{ \"name\": \"contacts\", \"className\": \"" + TakContactEventGenerator.class.getName() + "\" }",
            "{ \"name\": \"announce\", \"className\": \"" + CotAnnouncementPlugin.class.getName()
                + "\", \"callsign\": \"GATEWAY\" }")
        + ",\n" + service("BackgroundService",
            "{ \"name\": \"getContacts\", \"className\": \"" + GenerateGetTAKContactsPlugin.class.getName()
                + "\", \"TAK IP\": \"127.0.0.1\", \"mode\": \"FIXED_RATE\", \"initialDelay\": 0,"
                + " \"period\": 60000 }")
        + ",\n" + service("NetworkCommunication", client("takServer", "https", 8443)));

    // the periodic request for the contact list, to the server's port 8443
    final Message request = g.sentBy("takServer", 1).get(0);
    // The request goes to the configured TAK IP on the https client's port 8443.
    assertEquals(URI.create("https://127.0.0.1:8443"),
        request.getDestinations().iterator().next().getEntity());
    assertEquals("GET", request.getMetadata(HttpRequestMetadata.HTTP_METHOD.toString()));
    // The path is kept so the same request can be replayed against the local contact server.
    final String path = (String) request.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString());

    // the server's answer (the stand-in on a free port, plain HTTP) comes back in as JSON
    contactServer = new ContactListServer(Arrays.asList("BLUE 1", "BLUE 2"));
    // The URL below uses the port the server reports through getPort rather than a fixed one.
    contactServer.start(0);
    final HttpURLConnection connection = (HttpURLConnection) new URL(
        "http://127.0.0.1:" + contactServer.getPort() + path).openConnection();
    final String json;
    try (InputStream in = connection.getInputStream()) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      in.transferTo(bytes);
      json = bytes.toString("UTF-8");
    }
    final Message contacts = new Message(new StringPayload(json));
    // The reply's Content-Type is passed along in metadata with the JSON text.
    contacts.setMetadataValue("Content-Type", connection.getContentType());
    g.gateway.addMessage("msg", contacts);

    // a mission-package upload, then the server's reply with the package's URL
    final String uri = HttpRequestMetadata.HTTP_REQUEST_URI.toString();
    // A 1234-byte upload whose size and fileName are expected to reappear in the fileshare
    // element.
    final Message upload = new Message(new ByteArrayPayload(new byte[1234]));
    upload.setMetadataValue(uri, "/Marti/sync/missionupload?hash=abc123&filename=plan.zip");
    upload.setMetadataValue("payloadSize", 1234);
    upload.setMetadataValue("fileName", "plan.zip");
    g.gateway.addMessage("msg", upload);
    // The upload's own output is taken off the queue and ignored; only the announcement that
    // follows is checked.
    g.next();
    final String url = "https://127.0.0.1:8443/Marti/sync/content?hash=abc123";
    // The server's reply is a bare URL whose hash matches the upload URI's.
    g.gateway.addMessage("in", url);

    final Message announcement = g.next();
    final Element detail = DocumentHelper.parseText(text(announcement)).getRootElement()
        .element("detail");
    final Element fileshare = detail.element("fileshare");
    assertEquals("plan.zip", fileshare.attributeValue("filename"));
    assertEquals("1234", fileshare.attributeValue("sizeInBytes"));
    assertEquals(url, fileshare.attributeValue("senderUrl"));
    assertEquals("GATEWAY", fileshare.attributeValue("senderCallsign"));
    final List<String> dests = new ArrayList<>();
    for (Element dest : detail.element("marti").elements("dest")) {
      dests.add(dest.attributeValue("callsign"));
    }
    // The recipients are the callsigns from the contact list, in the order the server returned
    // them.
    assertEquals(Arrays.asList("BLUE 1", "BLUE 2"), dests);
    assertEquals("application/cot+xml", announcement.getMetadata("MIME_Type"));
  }

  @Test
  public void lostServerConnectionIsAnnouncedByChatToEachDependentDevice() throws Exception {
    final int devicePort = AtakGateway.freePort();
    g = AtakGateway.start(folder.getRoot(), task("out"),
        service("EventListenerService",
            "{ \"name\": \"notifier\", \"className\": \"" + AtakDisruptionNotifier.class.getName() + "\" }")
        + ",\n" + service("NetworkCommunication", client("device", "tcp", devicePort)));

    // The lost server, with the set of devices that depended on it, is what the ConnectivityEvent
    // carries.
    final AddressableEntity<URI> server = new AddressableEntity<>(URI.create("tcp://127.0.0.1:8089"));
    final Set<AddressableEntity> devices = new HashSet<>(Collections.singleton(
        new AddressableEntity<>(URI.create("tcp://127.0.0.1:" + devicePort))));
    g.gateway.getDefaultEventManager().publishEvent(new ConnectivityEvent(server, devices, null),
        EventName.CONNECTIVITY_LOST.getEventKey());

    final Element event = DocumentHelper.parseText(text(g.sentBy("device", 1).get(0)))
        .getRootElement();
    assertEquals("b-t-f", event.attributeValue("type"));
    assertEquals("GeoChat.TAK-tcp://127.0.0.1:8089.All Streaming.", event.attributeValue("uid"));
    final Element detail = event.element("detail");
    assertEquals("All Streaming", detail.element("__chat").attributeValue("chatroom"));
    assertTrue(detail.elementText("remarks").contains("lost its connection to upstream TAK server"
        + " 'tcp://127.0.0.1:8089'"));
    // A latitude of 0.0 shows that the alert carries a zero point rather than a real position.
    assertEquals("0.0", event.element("point").attributeValue("lat"));
  }
}
