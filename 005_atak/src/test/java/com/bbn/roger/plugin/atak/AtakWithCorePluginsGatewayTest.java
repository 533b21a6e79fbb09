package com.bbn.roger.plugin.atak;

import static com.bbn.roger.plugin.atak.AtakGateway.service;
import static com.bbn.roger.plugin.atak.AtakGateway.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.contactserver.ContactListServer;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 005 plugins together with the 002 plugins they work with in a configuration: CoT from a
 * device over 002's TCP server (pings answered on the same connection), the mission-package
 * combiner run by 002's aggregating queue, the contact-list request sent by 002's HTTPS client to
 * the stand-in contact server and its answer turned into the contacts event.
 */
public class AtakWithCorePluginsGatewayTest {

  private static final String CORE = "com.bbn.roger.plugin.core.";

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  private AtakGateway g;
  private Process contactServerProcess;

  @After
  public void stop() {
    if (g != null) {
      g.stop();
    }
    if (contactServerProcess != null) {
      contactServerProcess.destroy();
    }
  }

  private static String plugin(final String name, final String className, final String settings) {
    return "{ \"name\": \"" + name + "\", \"className\": \"" + className + "\""
        + (settings.isEmpty() ? "" : ", " + settings) + " }";
  }

  /** Reads from the socket until the text contains the expected text or the wait ends. */
  private static String readUntil(final Socket socket, final String expected) throws Exception {
    socket.setSoTimeout(200);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final long end = System.currentTimeMillis() + 10000;
    final byte[] buffer = new byte[4096];
    while (System.currentTimeMillis() < end
        && !bytes.toString(StandardCharsets.UTF_8).contains(expected)) {
      try {
        final int n = socket.getInputStream().read(buffer);
        if (n == -1) {
          break;
        }
        bytes.write(buffer, 0, n);
      } catch (SocketTimeoutException e) {
        // keep waiting
      }
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }

  @Test
  public void pingFromADeviceOverTcpIsAnsweredOnItsConnection() throws Exception {
    final int port = AtakGateway.freePort();
    g = AtakGateway.start(folder.getRoot(),
        task("toString") + task("ping") + task("toSender") + AtakGateway.send(),
        service("BaseService",
            plugin("toString", CORE + "payloadTransformation.ByteArrayToStringPayloadPlugin", ""),
            plugin("ping", AtakPingFilterPlugin.class.getName(), ""),
            plugin("toSender", CORE + "routing.ReturnToSenderRoutingPlugin", ""))
        + ",\n" + service("NetworkCommunication",
            plugin("cotIn", CORE + "io.server.TcpNettyServerPlugin",
                "\"server_ip_address\": \"127.0.0.1\", \"server_port\": " + port
                + ", \"protocol\": \"tcp\", \"parse_mode\": \"delimiter\", \"delimiter\": \"</event>\","
                + " \"delimiter_type\": \"string\", \"strip_delimiter\": false,"
                + " \"max_frame_length\": 65536")));

    try (Socket device = new Socket(InetAddress.getLoopbackAddress(), port)) {
      device.getOutputStream().write(CotPluginsGatewayTest.cot("ANDROID-1-ping", "t-x-c-t", "")
          .getBytes(StandardCharsets.UTF_8));
      device.getOutputStream().flush();
      final String answer = readUntil(device, "</event>");
      final Element pong = DocumentHelper.parseText(answer).getRootElement();
      assertEquals("takPong", pong.attributeValue("uid"));
      assertEquals("t-x-c-t-r", pong.attributeValue("type"));

      // other CoT goes on (here back to the sender); the ping itself never does
      device.getOutputStream().write(CotPluginsGatewayTest.cot("ANDROID-1", "a-f-G-U-C", "")
          .getBytes(StandardCharsets.UTF_8));
      final String more = readUntil(device, "</event>");
      assertTrue(more, more.contains("uid=\"ANDROID-1\""));
      assertFalse(more, more.contains("-ping"));
    }
  }

  @Test
  public void missionPackageCombinerPacksTheMessagesTheAggregatingQueueCollects()
      throws Exception {
    // file messages go into the queue, the package it makes (a zip) comes out
    final String ifp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\">\n"
        + "  <startNode id=\"start\" nodeType=\"boolean\">\n"
        + "    <expression>return msg.getMetadata('MIME_Type') == 'application/zip';</expression>\n"
        + "    <action value=\"true\">" + task("out") + "</action>\n"
        + "    <action value=\"false\">" + task("aggregate") + "</action>\n"
        + "  </startNode>\n</ifp>\n";
    g = AtakGateway.start(folder.getRoot(), ifp,
        service("UtilityService", plugin("mpCombiner", MissionPackageCombiner.class.getName(),
            "\"combiner type\": 0, \"call sign\": \"ALPHA\", \"add extension\": true"))
        + ",\n" + service("BaseService", plugin("aggregate", CORE + "pipeline.QueueAggregatePlugin",
            "\"combiner plugin name\": \"mpCombiner\", \"number of messages to combine\": 2")));

    for (String name : new String[] {"plan.txt", "route.txt"}) {
      final Message file = new Message(new ByteArrayPayload(name.getBytes(StandardCharsets.UTF_8)));
      file.setMetadataValue("fileName", name);
      g.gateway.addMessage("msg", file);
    }
    final Message mp = g.next();
    assertNotNull("no mission package", mp);
    // named after the last file the queue took (the worker threads may reorder the two)
    final String name = (String) mp.getMetadata("fileName");
    assertTrue(name, name.equals("plan.zip") || name.equals("route.zip"));

    final List<String> entries = new ArrayList<>();
    String manifest = null;
    try (ZipInputStream zip = new ZipInputStream(
        new ByteArrayInputStream(mp.getPayload().getBytes()))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        entries.add(entry.getName());
        if (entry.getName().equals("MANIFEST/manifest.xml")) {
          manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    }
    assertEquals(new HashSet<>(Arrays.asList("plan/plan.txt", "route/route.txt",
        "MANIFEST/manifest.xml")), new HashSet<>(entries));
    final Element root = DocumentHelper.parseText(manifest).getRootElement();
    final Set<String> contents = new HashSet<>();
    for (Element content : root.element("Contents").elements("Content")) {
      contents.add(content.attributeValue("zipEntry"));
    }
    assertEquals(new HashSet<>(Arrays.asList("plan/plan.txt", "route/route.txt")), contents);
  }

  /**
   * The plugin asks https://TAK IP:8443 (its code fixes the port), so the stand-in contact server
   * runs on 127.0.0.1:8443 over HTTPS, in a JVM of its own with a key store made here (skipped
   * when that port is taken).
   */
  @Test
  public void contactListRequestReachesTheServerAndItsAnswerBecomesTheContactsEvent()
      throws Exception {
    try (ServerSocket probe = new ServerSocket(8443, 1, InetAddress.getLoopbackAddress())) {
      // free
    } catch (IOException e) {
      Assume.assumeNoException("127.0.0.1:8443 is taken", e);
    }
    final String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
    final File keyStore = new File(folder.getRoot(), "contacts.p12");
    final Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "tak",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "1",
        "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
        .redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    assertEquals(0, keytool.waitFor());
    contactServerProcess = new ProcessBuilder(bin + "java",
        "-Djavax.net.ssl.keyStore=" + keyStore, "-Djavax.net.ssl.keyStorePassword=changeit",
        "-cp", new File(ContactListServer.class.getProtectionDomain().getCodeSource().getLocation()
            .toURI()).getPath(), ContactListServer.class.getName(), "8443", "BLUE 1", "BLUE 2")
        .redirectErrorStream(true).start();
    final String started = new BufferedReader(new InputStreamReader(
        contactServerProcess.getInputStream(), StandardCharsets.UTF_8)).readLine();
    assertTrue(started, started != null && started.startsWith("Contact list server on"));

    g = AtakGateway.start(folder.getRoot(), task("toString") + task("contacts"),
        service("BackgroundService", plugin("getContacts",
            GenerateGetTAKContactsPlugin.class.getName(), "\"TAK IP\": \"127.0.0.1\","
            + " \"mode\": \"FIXED_RATE\", \"initialDelay\": 1000, \"period\": 60000"))
        + ",\n" + service("BaseService",
            plugin("toString", CORE + "payloadTransformation.ByteArrayToStringPayloadPlugin", ""),
            plugin("contacts", TakContactEventGenerator.class.getName(), ""))
        + ",\n" + service("NetworkCommunication", plugin("takServer",
            CORE + "io.client.HttpNettyClientPlugin", "\"protocol\": \"https\","
            + " \"ip_address\": \"127.0.0.1\", \"port\": 8443")));
    final BlockingQueue<Object> contacts = new LinkedBlockingQueue<>();
    g.gateway.getDefaultEventManager().registerListener((topic, event) -> contacts.add(event),
        AtakUtils.TAK_CONTACT_UPDATE);

    assertEquals(new HashSet<>(Arrays.asList("BLUE 1", "BLUE 2")),
        contacts.poll(10, TimeUnit.SECONDS));
  }

  /**
   * A device sends CoT through the gateway to a TAK server that cannot be reached: 002's TCP
   * client reports the failed send, the disruption tolerance of its network starts the
   * configured notifier, and the device gets the chat alert on its own connection.
   */
  @Test
  public void deviceIsToldByChatWhenTheTakServerConnectionIsLost() throws Exception {
    final int devicePort = AtakGateway.freePort();
    final int takPort = AtakGateway.freePort();
    final String never = CORE + "disruption_tolerance.termination.NoTerminationCondition";
    final String release = CORE + "disruption_tolerance.scheduling.FixedReleasePlugin";
    g = AtakGateway.start(folder.getRoot(), task("toTak") + AtakGateway.send(),
        service("BaseService", plugin("toTak", CORE + "routing.FixedRoutingPlugin",
            "\"destination\": \"tcp://127.0.0.1:" + takPort + "\", \"destination_class\": \"java.net.URI\""))
        + ",\n" + service("NetworkCommunication",
            plugin("cotIn", CORE + "io.server.TcpNettyServerPlugin",
                "\"server_ip_address\": \"127.0.0.1\", \"server_port\": " + devicePort
                + ", \"protocol\": \"tcp\", \"parse_mode\": \"delimiter\", \"delimiter\": \"</event>\","
                + " \"delimiter_type\": \"string\", \"strip_delimiter\": false,"
                + " \"max_frame_length\": 65536"),
            plugin("takOut", CORE + "io.client.TcpNettyClientPlugin",
                "\"protocol\": \"tcp\", \"ip_address\": \"127.0.0.1\", \"port\": " + takPort
                + ", \"parse_mode\": \"delimiter\", \"delimiter\": \"</event>\","
                + " \"delimiter_type\": \"string\", \"strip_delimiter\": false,"
                + " \"max_frame_length\": 65536"))
        + ",\n" + service("SynchronizationService",
            plugin("sync", "com.bbn.roger.testutils.BasicMessageSyncPlugin", ""))
        + ",\n    { \"serviceType\": \"DisruptionTolerance\", \"pluginConfigurations\": [] }",
        "  \"disruptionToleranceConfiguration\": { \"networks\": [ {"
        + " \"name\": \"tak\", \"networkPlugins\": [ \"takOut\" ],"
        + " \"cleanConnectionCondition\": \"" + never + "\", \"cleanConnectionParameters\": { },"
        + " \"cleanCacheCondition\": \"" + never + "\", \"cleanCacheParameters\": { },"
        + " \"disruptionScheduler\": \"" + release + "\","
        + " \"disruptionSchedulerParameters\": { \"num_messages\": 1, \"delay\": 60000 },"
        + " \"disruptionAction\": \"MOST_IMPORTANT\","
        + " \"normalScheduler\": \"" + release + "\","
        + " \"normalSchedulerParameters\": { \"num_messages\": 1, \"delay\": 60000 },"
        + " \"normalAction\": \"NONE\", \"handleNormalDisconnections\": true,"
        + " \"disruptionNotifier\": \"" + AtakDisruptionNotifier2.class.getName() + "\","
        + " \"disruptionNotifierParameters\": { } } ] },\n");

    try (Socket device = new Socket(InetAddress.getLoopbackAddress(), devicePort)) {
      device.getOutputStream().write(CotPluginsGatewayTest.cot("ANDROID-1", "a-f-G-U-C", "")
          .getBytes(StandardCharsets.UTF_8));
      device.getOutputStream().flush();
      final String alert = readUntil(device, "</event>");
      final Element event = DocumentHelper.parseText(alert.trim()).getRootElement();
      assertEquals("b-t-f", event.attributeValue("type"));
      assertTrue(alert, event.element("detail").elementText("remarks").contains(
          "lost its connection to upstream TAK server 'tcp://127.0.0.1:" + takPort + "'"));
    }
  }
}
