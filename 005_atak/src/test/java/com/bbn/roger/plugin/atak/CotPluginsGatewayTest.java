/*
 * Each test starts a gateway from a task chain and a service configuration built with the
 * AtakGateway helpers. It feeds messages in with addMessage, then checks what comes out, either
 * with next() or as messages sent to a named network client. The cot helper wraps a uid, a type
 * and a detail fragment in a complete CoT event, and plugin builds one plugin's JSON entry;
 * together they form the inputs of every test. The g field holds the running gateway so the @After
 * method can stop it even when an assertion fails. A test that starts a second gateway stops the
 * first one itself before replacing it.
 */
package com.bbn.roger.plugin.atak;

import static com.bbn.roger.plugin.atak.AtakGateway.client;
import static com.bbn.roger.plugin.atak.AtakGateway.send;
import static com.bbn.roger.plugin.atak.AtakGateway.service;
import static com.bbn.roger.plugin.atak.AtakGateway.task;
import static com.bbn.roger.plugin.atak.AtakGateway.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.atak.cot.MoveCotStringToMetadataPlugin;
import com.bbn.roger.plugin.atak.cot.MoveCotStringToPayloadPlugin;

import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CoT plugins in a gateway: pings answered with pongs, chat turned into de-authorisation CoT,
 * the idle-timeout event, CoT moved between payload and metadata, the authorisation action.
 */
public class CotPluginsGatewayTest {

  /**
   * Gives each test a fresh root directory for its gateway; a test that starts a second gateway
   * asks it for a subfolder with newFolder.
   */
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  private AtakGateway g;

  @After
  public void stop() {
    // g stays null when a test fails before start returns, and this check keeps teardown from
    // hiding that failure behind a NullPointerException.
    if (g != null) {
      g.stop();
    }
  }

  /**
   * Fixed time, start, stale and point values make every event differ only by uid, type and
   * detail. detail is inserted unescaped, so callers pass ready-made XML; an empty string gives an
   * empty detail element.
   */
  static String cot(final String uid, final String type, final String detail) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<event version=\"2.0\" uid=\"" + uid + "\" type=\"" + type + "\" how=\"h-g-i-g-o\""
        + " time=\"2024-05-01T12:00:00Z\" start=\"2024-05-01T12:00:00Z\""
        + " stale=\"2024-05-01T12:01:00Z\">\n"
        + "  <point lat=\"42.39\" lon=\"-71.15\" hae=\"0\" ce=\"10\" le=\"10\"/>\n"
        + "  <detail>" + detail + "</detail>\n"
        + "</event>";
  }

  /**
   * Settings are appended after a comma only when non-empty, so plugin("ping",
   * AtakPingFilterPlugin.class, "") gives just name and className, while the deauth call adds
   * "codeword": "alpha" inside the same object.
   */
  private static String plugin(final String name, final Class<?> type, final String settings) {
    return "{ \"name\": \"" + name + "\", \"className\": \"" + type.getName() + "\""
        + (settings.isEmpty() ? "" : ", " + settings) + " }";
  }

  @Test
  public void pingIsAnsweredWithAPongToItsSenderAndGoesNoFurther() throws Exception {
    final int devicePort = AtakGateway.freePort();
    // The ping filter is the only task before send, and the device client is the only network
    // service, so whatever the device receives passed through the filter.
    g = AtakGateway.start(folder.getRoot(), task("ping") + send(),
        service("BaseService", plugin("ping", AtakPingFilterPlugin.class, "")) + ",\n"
        + service("NetworkCommunication", client("device", "tcp", devicePort)));

    final Message ping = new Message(new StringPayload(cot("ANDROID-1-ping", "t-x-c-t", "")));
    // The second URI names the device on its free port, which is where the pong is expected to go
    // back to.
    ping.setSource(URI.create("tcp://127.0.0.1:8087"), URI.create("tcp://127.0.0.1:" + devicePort));
    g.gateway.addMessage("msg", ping);

    final List<Message> sent = g.sentBy("device", 1);
    // Waits after the first message arrives so that a forwarded ping has time to reach the device
    // before the count is checked.
    Thread.sleep(300);
    assertEquals("only the pong reaches the device", 1, sent.size());
    final Element pong = DocumentHelper.parseText(text(sent.get(0))).getRootElement();
    assertEquals("takPong", pong.attributeValue("uid"));
    assertEquals("t-x-c-t-r", pong.attributeValue("type"));
  }

  @Test
  public void chatWithTheCodeWordBecomesDeAuthorisationCot() throws Exception {
    g = AtakGateway.start(folder.getRoot(), task("deauth") + task("out"),
        service("BaseService",
            plugin("deauth", ChatToDeAuthPlugin.class, "\"codeword\": \"alpha\"")));
    // The remarks hold the code word in brackets, a colon, then a comma-separated callsign list;
    // the assertions below expect one contact element per callsign, in the order written.
    final String chat = "<__chat chatroom=\"All Chat Rooms\" senderCallsign=\"RED\"/>"
        + "<remarks source=\"BAO.F.ATAK.1\">[alpha]:BLUE 1, BLUE 2</remarks>";

    g.gateway.addMessage("in", cot("GeoChat.1", "b-t-f", chat));
    final Element detail = DocumentHelper.parseText(text(g.next())).getRootElement()
        .element("detail");
    // The remarks element is gone and has been replaced by an emergency element and the contact
    // elements.
    assertNull(detail.element("remarks"));
    assertEquals("CompromisedUnitsReport", detail.element("emergency").attributeValue("type"));
    final List<Element> contacts = detail.elements("contact");
    assertEquals(2, contacts.size());
    assertEquals("BLUE 1", contacts.get(0).attributeValue("callsign"));
    assertEquals("BLUE 2", contacts.get(1).attributeValue("callsign"));

    // a wrong code word, and an event that is no chat, pass unchanged
    final String wrong = cot("GeoChat.2", "b-t-f", chat.replace("[alpha]", "[bravo]"));
    g.gateway.addMessage("in", wrong);
    assertEquals(wrong, text(g.next()));
    // Same remarks format but type a-f-G-U-C instead of b-t-f, so the plugin is expected to pass
    // it unchanged on the event type alone.
    final String position = cot("ANDROID-1", "a-f-G-U-C", "<remarks>[alpha]:BLUE 1</remarks>");
    g.gateway.addMessage("in", position);
    assertEquals(position, text(g.next()));
  }

  @Test
  public void noCotFromTheWatchedUidInTimePublishesTheTimeoutEvent() throws Exception {
    // Only uid ANDROID-7 is watched, with a timeout of 2000.
    g = AtakGateway.start(folder.getRoot(), task("idle") + task("out"),
        service("BaseService", plugin("idle", AtakIdleEventPublisher.class,
            "\"uid\": \"ANDROID-7\", \"timeout\": 2000")));
    final BlockingQueue<Long> timeouts = new LinkedBlockingQueue<>();
    // Records the wall-clock time of each event published under the plugin's event name, so the
    // delay can be measured afterwards.
    g.gateway.getDefaultEventManager().registerListener(
        (topic, event) -> timeouts.add(System.currentTimeMillis()),
        AtakIdleEventPublisher.EVENT_NAME);

    // CoT from the watched uid keeps restarting the countdown; others do not
    final long end = System.currentTimeMillis() + 3500;
    // The send time of the watched uid's most recent CoT, which is the reference for the lower
    // bound checked at the end.
    long lastSent = 0;
    // Sends for 3.5 seconds with 500 ms gaps, longer than the 2000 timeout, so an event during
    // this loop would mean the countdown was not restarted.
    while (System.currentTimeMillis() < end) {
      lastSent = System.currentTimeMillis();
      g.gateway.addMessage("in", cot("ANDROID-7", "a-f-G-U-C", ""));
      g.gateway.addMessage("in", cot("ANDROID-8", "a-f-G-U-C", ""));
      Thread.sleep(500);
    }
    assertTrue("timeout while the uid was sending", timeouts.isEmpty());

    // the countdown runs in one-second ticks, so the event comes two to three seconds after the
    // last CoT of the uid restarted it (timed from its sending: timed from after the pause that
    // followed, a tick just after the restart left no room for that pause running long)
    final Long first = timeouts.poll(6, TimeUnit.SECONDS);
    assertNotNull("no cotTimeout event", first);
    // Only a lower bound is checked here; the six-second poll above caps the wait on the other
    // side.
    assertTrue("timeout came too early", first - lastSent >= 1500);
  }

  @Test
  public void cotMovesToMetadataAndBackToThePayload() throws Exception {
    final String event = cot("ANDROID-1", "a-f-G-U-C", "");
    // First gateway: the CoT string in the payload is expected to move under metadata key cot and
    // leave an empty payload.
    g = AtakGateway.start(folder.getRoot(), task("toMetadata") + task("out"),
        service("BaseService",
            plugin("toMetadata", MoveCotStringToMetadataPlugin.class, "\"metadata key\": \"cot\"")));
    g.gateway.addMessage("in", event);
    final Message moved = g.next();
    assertEquals(event, moved.getMetadata("cot"));
    assertEquals(0, moved.getPayload().getBytes().length);
    // Stopped here because g is reassigned next, and @After stops only the last gateway.
    g.stop();

    // newFolder gives the second gateway its own directory instead of the first one's root.
    g = AtakGateway.start(folder.newFolder(), task("toPayload") + task("out"),
        service("BaseService",
            plugin("toPayload", MoveCotStringToPayloadPlugin.class, "\"metadata key\": \"cot\"")));
    // Starts from an empty byte payload, so any text in the result can only have come from the
    // metadata.
    final Message withCot = new Message(new ByteArrayPayload());
    withCot.setMetadataValue("cot", event);
    g.gateway.addMessage("msg", withCot);
    final Message back = g.next();
    // The payload comes back as a StringPayload rather than the ByteArrayPayload it went in as,
    // and the metadata key is removed.
    assertTrue(back.getPayload() instanceof StringPayload);
    assertEquals(event, text(back));
    assertNull(back.getMetadata("cot"));
  }

  @Test
  public void httpsPostsAreMarkedForAuthorisation() throws Exception {
    g = AtakGateway.start(folder.getRoot(), task("authAction") + task("out"),
        service("BaseService", plugin("authAction", AddAuthorizationActionPlugin.class, "")));
    // The HTTP method metadata key as a string, shared by both messages.
    final String method = HttpRequestMetadata.HTTP_METHOD.toString();

    final Message post = new Message(new ByteArrayPayload(new byte[] {1, 2, 3}));
    // The https source is what separates this POST from the next one; both carry the same payload
    // and the same method.
    post.setSource(URI.create("https://127.0.0.1:8443"), URI.create("https://127.0.0.1:40000"));
    post.setMetadataValue(method, "POST");
    g.gateway.addMessage("msg", post);
    // imagePost is the action value the plugin is expected to set for an https POST.
    assertEquals("imagePost", g.next().getMetadata("messageAction"));

    final Message plainPost = new Message(new ByteArrayPayload(new byte[] {1, 2, 3}));
    plainPost.setSource(URI.create("http://127.0.0.1:8080"), URI.create("http://127.0.0.1:40000"));
    plainPost.setMetadataValue(method, "POST");
    g.gateway.addMessage("msg", plainPost);
    // The same POST over http gets no messageAction at all.
    assertNull(g.next().getMetadata("messageAction"));
  }
}
