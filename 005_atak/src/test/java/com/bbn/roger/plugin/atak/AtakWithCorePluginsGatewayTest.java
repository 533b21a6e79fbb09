/*
 * Starts gateways that combine 005 plugins with 002 core plugins and drives them through real
 * sockets and processes. Most tests build their configuration with AtakGateway's start, task and
 * service helpers and the local plugin helper. They then talk over TCP to a port taken from
 * freePort and read answers with readUntil. The combiner test instead writes its own files and
 * runs CommandLineLauncher as a separate process, and the contact test runs ContactListServer in
 * another JVM. The After method stops whatever a test left in the two fields.
 */
package com.bbn.roger.plugin.atak;

import static com.bbn.roger.plugin.atak.AtakGateway.service;
import static com.bbn.roger.plugin.atak.AtakGateway.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.contactserver.ContactListServer;

import java.io.BufferedReader;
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
 * combiner run by 002's aggregating queue (in a gateway of its own JVM), the contact-list request sent by 002's HTTPS client to
 * the stand-in contact server and its answer turned into the contacts event.
 */
public class AtakWithCorePluginsGatewayTest {

  /**
   * Package prefix of the 002 core plugin class names used in the configurations below; each use
   * appends the subpackage and class.
   */
  private static final String CORE = "com.bbn.roger.plugin.core.";

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Kept in fields rather than locals so that the After method can shut them down even when an
   * assertion fails partway through.
   */
  private AtakGateway g;
  private Process contactServerProcess;

  /**
   * Either field may still be null when a test was skipped or failed before that part started, so
   * each is stopped only when set.
   */
  @After
  public void stop() {
    if (g != null) {
      g.stop();
    }
    if (contactServerProcess != null) {
      contactServerProcess.destroy();
    }
  }

  /**
   * Builds one pluginConfigurations JSON object. The settings are raw JSON members appended after
   * the class name, and an empty string adds none. For example, plugin("a", "X", "") gives {
   * "name": "a", "className": "X" }.
   */
  private static String plugin(final String name, final String className, final String settings) {
    return "{ \"name\": \"" + name + "\", \"className\": \"" + className + "\""
        + (settings.isEmpty() ? "" : ", " + settings) + " }";
  }

  /** Reads from the socket until the text contains the expected text or the wait ends. */
  private static String readUntil(final Socket socket, final String expected) throws Exception {
    // With a 200 ms read timeout each blocked read returns regularly, so the loop can recheck the
    // deadline and the text gathered so far instead of hanging.
    socket.setSoTimeout(200);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final long end = System.currentTimeMillis() + 10000;
    final byte[] buffer = new byte[4096];
    // The loop ends when the expected text appears, the 10 s deadline passes, or the stream
    // closes; the whole buffer is decoded again on each pass.
    while (System.currentTimeMillis() < end
        && !bytes.toString(StandardCharsets.UTF_8).contains(expected)) {
      try {
        final int n = socket.getInputStream().read(buffer);
        // A return of -1 means the peer closed the connection, and whatever was read up to then is
        // returned.
        if (n == -1) {
          break;
        }
        bytes.write(buffer, 0, n);
      } catch (SocketTimeoutException e) {
        // keep waiting
      }
    }
    // The result may be incomplete when the wait ran out, or may hold text past the expected part;
    // callers parse or search it.
    return bytes.toString(StandardCharsets.UTF_8);
  }

  @Test
  public void pingFromADeviceOverTcpIsAnsweredOnItsConnection() throws Exception {
    // freePort gives a port below the ephemeral range, so the server plugin can bind it when the
    // gateway starts without losing it to an outgoing connection.
    final int port = AtakGateway.freePort();
    // Each message goes through string conversion, the ping filter and the return-to-sender
    // router, then the send goal. The TCP server splits the stream at each </event> and keeps the
    // delimiter, so every frame is one whole CoT event.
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
      // Reads up to the first closing tag, which should be the pong alone, so the text can be
      // parsed as one document.
      final String answer = readUntil(device, "</event>");
      final Element pong = DocumentHelper.parseText(answer).getRootElement();
      assertEquals("takPong", pong.attributeValue("uid"));
      // The pong carries the ping's type t-x-c-t with -r appended.
      assertEquals("t-x-c-t-r", pong.attributeValue("type"));

      // other CoT goes on (here back to the sender); the ping itself never does
      device.getOutputStream().write(CotPluginsGatewayTest.cot("ANDROID-1", "a-f-G-U-C", "")
          .getBytes(StandardCharsets.UTF_8));
      // Each readUntil call starts with an empty buffer, so this holds only what arrived after the
      // pong: the echoed ANDROID-1 event.
      final String more = readUntil(device, "</event>");
      assertTrue(more, more.contains("uid=\"ANDROID-1\""));
      // The ping's uid is ANDROID-1-ping, so the absence of "-ping" shows the ping was not routed
      // back as well.
      assertFalse(more, more.contains("-ping"));
    }
  }

  /**
   * The combiner and the queue each come from their own plugin folder (a gateway started by
   * CommandLineLauncher in a JVM with only the runtime's class path, as the README starts one), so
   * the combiner's JAXB must be found through its own folder's class loader.
   */
  @Test
  public void missionPackageCombinerPacksTheFilesTheAggregatingQueueCollects() throws Exception {
    // ReadFromFilePlugin reads the in folder, and WriteToFilePlugin writes the package to the out
    // folder.
    final File in = folder.newFolder("in");
    final File out = folder.newFolder("out");
    // The start node is boolean. Zip messages, which are the packages the combiner returns, go to
    // write; every other message, meaning each file read, goes to aggregate.
    final File ifp = new File(folder.getRoot(), "combine-ifp.xml");
    // files go into the queue, the package it makes (a zip) is written out
    java.nio.file.Files.write(ifp.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\">\n"
        + "  <startNode id=\"start\" nodeType=\"boolean\">\n"
        + "    <expression>return msg.getMetadata('MIME_Type') == 'application/zip';</expression>\n"
        + "    <action value=\"true\">" + task("write") + "</action>\n"
        + "    <action value=\"false\">" + task("aggregate") + "</action>\n"
        + "  </startNode>\n</ifp>\n").getBytes(StandardCharsets.UTF_8));
    final File plugins = new File("target/plugins").getAbsoluteFile();
    // Written by hand instead of through AtakGateway, because this gateway runs in another process
    // and has no ProgrammaticService. The queue hands every 2 messages to mpCombiner. The reader
    // starts after 500 ms and polls every 200 ms.
    final File config = new File(folder.getRoot(), "combine.json");
    java.nio.file.Files.write(config.toPath(), ("{ \"name\": \"combine\", \"loadPluginsFromClasspath\": true,"
        + " \"pluginDirectories\": [\"" + plugins + "\", \""
        + new File("../002_roger/target/plugins").getCanonicalPath() + "\"],"
        + " \"dependencyDirectory\": \"" + new File(plugins, "lib") + "\","
        + " \"ifpConfigurationFile\": \"" + ifp + "\", \"serviceConfigurations\": [\n"
        + service("UtilityService", plugin("mpCombiner", MissionPackageCombiner.class.getName(),
            "\"combiner type\": 0, \"add extension\": true")) + ",\n"
        + service("BackgroundService", plugin("files", CORE + "pipeline.ReadFromFilePlugin",
            "\"file\": \"" + in + "\", \"mode\": \"FIXED_RATE\", \"initialDelay\": 500, \"period\": 200"))
        + ",\n" + service("BaseService",
            plugin("aggregate", CORE + "pipeline.QueueAggregatePlugin",
                "\"combiner plugin name\": \"mpCombiner\", \"number of messages to combine\": 2"),
            plugin("write", CORE + "pipeline.WriteToFilePlugin", "\"directory\": \"" + out + "\""))
        + " ] }\n").getBytes(StandardCharsets.UTF_8));
    // Two files meet the queue's count of two once, so exactly one package is made; each file's
    // content is its own name.
    for (String name : new String[] {"plan.txt", "route.txt"}) {
      java.nio.file.Files.write(new File(in, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
    }

    final File runtime = new File("../001_roger/target").getCanonicalFile();
    final File log = new File(folder.getRoot(), "gateway.log");
    // Output and errors both go to gateway.log, whose text becomes the failure message when the
    // package count is wrong.
    final Process gateway = new ProcessBuilder(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
        new File(runtime, "roger-runtime-1.0.0.jar") + File.pathSeparator
            + new File(runtime, "lib") + File.separator + "*",
        "com.bbn.roger.launcher.CommandLineLauncher", "-c", config.getPath())
        .redirectErrorStream(true).redirectOutput(log).start();
    final List<String> entries = new ArrayList<>();
    String manifest = null;
    try {
      final long end = System.currentTimeMillis() + 30000;
      // Polls for up to 30 s until the first file appears in out.
      while (out.list().length == 0 && System.currentTimeMillis() < end) {
        Thread.sleep(200);
      }
      // The extra pause gives a package that is still being written time to finish before it is
      // listed and read.
      Thread.sleep(300);
      final File[] packages = out.listFiles();
      assertEquals(new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8),
          1, packages.length);
      // named after the last file the queue took
      assertTrue(packages[0].getName(), packages[0].getName().matches("(plan|route)\\.zip"));
      // Collects every entry name and keeps the manifest's text for the checks after the process
      // is stopped.
      try (ZipInputStream zip = new ZipInputStream(java.nio.file.Files.newInputStream(
          packages[0].toPath()))) {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          entries.add(entry.getName());
          if (entry.getName().equals("MANIFEST/manifest.xml")) {
            manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
          }
        }
      }
    } finally {
      // In finally, so the launched JVM is ended whether or not the checks pass; waitFor gives it
      // up to 10 s to exit.
      gateway.destroy();
      gateway.waitFor(10, TimeUnit.SECONDS);
    }
    // Each file sits in a folder named after its base name, next to the manifest.
    assertEquals(new HashSet<>(Arrays.asList("plan/plan.txt", "route/route.txt",
        "MANIFEST/manifest.xml")), new HashSet<>(entries));
    // The manifest's Contents list the zipEntry of each packed file but not the manifest itself.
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
    // The probe socket is closed at once and only shows that the port is free now. If binding
    // fails, Assume skips the test instead of failing it.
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
    // The output is drained before waitFor so keytool cannot block on a full pipe, and exit code 0
    // is required.
    keytool.getInputStream().readAllBytes();
    assertEquals(0, keytool.waitFor());
    // The server runs from the code source location of the ContactListServer class. It gets port
    // 8443 and the two contact names as arguments, and the key store through system properties.
    contactServerProcess = new ProcessBuilder(bin + "java",
        "-Djavax.net.ssl.keyStore=" + keyStore, "-Djavax.net.ssl.keyStorePassword=changeit",
        "-cp", new File(ContactListServer.class.getProtectionDomain().getCodeSource().getLocation()
            .toURI()).getPath(), ContactListServer.class.getName(), "8443", "BLUE 1", "BLUE 2")
        .redirectErrorStream(true).start();
    // Blocks until the server prints its first line. Checking that line confirms the server is
    // listening before the gateway starts asking.
    final String started = new BufferedReader(new InputStreamReader(
        contactServerProcess.getInputStream(), StandardCharsets.UTF_8)).readLine();
    assertTrue(started, started != null && started.startsWith("Contact list server on"));

    // getContacts fires first after 1 s and then every 60 s, so a single request falls within the
    // 10 s wait. The IFP passes each message through string conversion and the contact-event
    // generator, and the HTTPS client points at the server started above.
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
    // The listener is registered after start; the 1 s initial delay leaves time for this before
    // the first request goes out.
    final BlockingQueue<Object> contacts = new LinkedBlockingQueue<>();
    g.gateway.getDefaultEventManager().registerListener((topic, event) -> contacts.add(event),
        AtakUtils.TAK_CONTACT_UPDATE);

    // The event itself must equal the set of the two names given to the server.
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
    // The server plugin binds devicePort, while nothing ever listens on takPort, so every
    // connection attempt by takOut fails.
    final int devicePort = AtakGateway.freePort();
    final int takPort = AtakGateway.freePort();
    final String never = CORE + "disruption_tolerance.termination.NoTerminationCondition";
    final String release = CORE + "disruption_tolerance.scheduling.FixedReleasePlugin";
    // FixedRoutingPlugin sends every message to the takPort URI, and the send goal hands it to the
    // takOut client. The sections argument ends with a comma because AtakGateway inserts it
    // directly before serviceConfigurations.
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
      // The alert arrives on the device's own connection, and trim drops whitespace around it
      // before parsing.
      final String alert = readUntil(device, "</event>");
      final Element event = DocumentHelper.parseText(alert.trim()).getRootElement();
      // The alert's remarks must name the unreachable destination, including takPort.
      assertEquals("b-t-f", event.attributeValue("type"));
      assertTrue(alert, event.element("detail").elementText("remarks").contains(
          "lost its connection to upstream TAK server 'tcp://127.0.0.1:" + takPort + "'"));
    }
  }
}
