/*
 * Runs each gateway as its own JVM, using this test's classpath and a JSON configuration written
 * with Jackson. Outcomes are judged only by polling each process's merged output log for text.
 * Class setup makes one self-signed key pair, puts its certificate into a trust store shared by
 * every gateway, and builds the plugin jar. The main test starts C, then B, then A, waits for the
 * route and the delivery to be logged, and then kills B and checks that A withdraws the route. Two
 * smaller tests check the proxy launcher's exit paths. After each test every started process is
 * destroyed.
 */
package com.bbn.roger.gateway_chaining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbn.roger.services.GatewayRunner;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Gateway chaining between gateways started the way a user starts them, each in its own java
 * process: A and C through CommandLineLauncher, the middle gateway B through
 * GatewayChainingProxyLauncher. A is linked to B and B to C, every link over TLS with mutual
 * authentication (key stores made here with keytool); C advertises the service "sink"/"C-sink".
 * A's GatewayChainingService asks for that service for every message that PeriodicMessageIngressAdapter
 * makes (ServiceRequestChainingPlugin, loaded from a plugin jar), and C sends what arrives to its
 * ExampleClientPlugin.
 */
public class GatewayChainingTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  private static final String PASS = "changeit";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static File keyStore;
  private static File trustStore;
  private static File pluginDir;

  private final List<Process> processes = new ArrayList<>();

  @BeforeClass
  public static void makeKeyStoresAndPluginJar() throws Exception {
    File dir = TMP.newFolder("tls");
    keyStore = new File(dir, "gateway.p12");
    trustStore = new File(dir, "trust.p12");
    File cert = new File(dir, "gateway.crt");
    // Every gateway uses this single key pair, so each side of a mutual-auth link presents the
    // same certificate that it trusts.
    keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=gateway", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", keyStore.getPath(), "-storepass", PASS, "-keypass", PASS);
    keytool("-exportcert", "-alias", "gateway", "-keystore", keyStore.getPath(),
        "-storepass", PASS, "-file", cert.getPath());
    // Importing the exported self-signed certificate into the trust store is what lets both ends
    // of each TLS link accept the other.
    keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", cert.getPath(),
        "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASS);

    // the chaining plugin comes in a plugin jar with its plugin-manifest.json, as plugins do
    pluginDir = TMP.newFolder("plugins");
    String className = ServiceRequestChainingPlugin.class.getName();
    // Turns the class name into its resource path, for example a.b.Plugin into a/b/Plugin.class,
    // which is read from the test classpath and stored under the same path in the jar.
    String classFile = className.replace('.', '/') + ".class";
    try (JarOutputStream jar = new JarOutputStream(
        Files.newOutputStream(new File(pluginDir, "chaining-test.jar").toPath()));
        InputStream in = ServiceRequestChainingPlugin.class.getClassLoader().getResourceAsStream(classFile)) {
      jar.putNextEntry(new JarEntry(classFile));
      in.transferTo(jar);
      jar.putNextEntry(new JarEntry("plugin-manifest.json"));
      // The manifest lists the one class with no dependencies, so the gateway can load it as a
      // plugin from the plugin directory.
      jar.write(("{\"pluginContainerName\": \"chaining test\", \"description\": \"test\", \"plugins\": "
          + "[{\"className\": \"" + className + "\", \"version\": \"1.0.0\", \"dependencies\": []}]}")
          .getBytes(StandardCharsets.UTF_8));
    }
  }

  @After
  public void stopProcesses() throws InterruptedException {
    // All processes are signalled first and then waited on, so they shut down together instead of
    // each taking up to 10 seconds in turn.
    for (Process process : processes) {
      process.destroy();
    }
    for (Process process : processes) {
      // waitFor with a timeout returns false rather than throwing, so a process that is still
      // running after 10 seconds is left as it is.
      process.waitFor(10, TimeUnit.SECONDS);
    }
  }

  @SuppressWarnings("unchecked")
  @Test
  public void messageReachesAdvertisingGatewayThroughMiddleOneAndRouteIsWithdrawnWhenItStops()
      throws Exception {
    // Ports are chosen up front so that each configuration can name the ports of the gateways it
    // links to.
    Map<String, Integer> ports = new LinkedHashMap<>();
    for (String name : Arrays.asList("A", "B", "C")) {
      ports.put(name, freePort());
    }
    File dir = TMP.newFolder("three");

    // C's IFP logs each message and then routes it to the SEND goal, which its ExampleClientPlugin
    // egress serves; the test only checks that egress logs a send.
    Map<String, Object> c = gatewayConfig("C", dir, "<request><task taskType=\"plugin name\" value=\"logger\"/></request>"
        + "<request><task taskType=\"goal\" value=\"SEND\"/></request>",
        plugin("egress", "com.bbn.roger.plugin.example.ExampleClientPlugin",
            "protocol", "tcp", "ip_address", "127.0.0.1", "port", 9000));
    // C advertises "sink"/"C-sink" over tcp and links only to B.
    c.put("gatewayChainingConfigurations", chaining("C", ports, Collections.singletonList(
        Map.of("serviceType", "sink", "serviceName", "C-sink", "protocols", List.of("tcp"))), "B"));

    // B has a name and a chaining section only, with no services, and is started by the proxy
    // launcher rather than as a full gateway.
    Map<String, Object> b = new LinkedHashMap<>();
    b.put("name", "B");
    b.put("gatewayChainingConfigurations", chaining("B", ports, new ArrayList<>(), "A", "C"));

    // A's IFP passes every message to the chain plugin and then to the logger; the ingress adapter
    // makes a message every 300 ms.
    Map<String, Object> a = gatewayConfig("A", dir, "<request><task taskType=\"plugin name\" value=\"chain\"/></request>"
        + "<request><task taskType=\"plugin name\" value=\"logger\"/></request>",
        plugin("ingress", "com.bbn.roger.plugin.example.PeriodicMessageIngressAdapter",
            "messageDestination", "tcp://127.0.0.1:9000", "period", 300));
    // A links only to B, so any route to C must pass through B.
    a.put("gatewayChainingConfigurations", chaining("A", ports, new ArrayList<>(), "B"));
    // A needs the plugin jar directory to load ServiceRequestChainingPlugin, which its
    // GatewayChainingService configuration names.
    a.put("pluginDirectories", Collections.singletonList(pluginDir.getPath()));
    ((List<Object>) a.get("serviceConfigurations")).add(Map.of("serviceType", "GatewayChainingService",
        "pluginConfigurations", List.of(plugin("chain", ServiceRequestChainingPlugin.class.getName(),
            "serviceType", "sink", "serviceName", "C-sink"))));

    File logA = new File(dir, "a.log");
    File logB = new File(dir, "b.log");
    File logC = new File(dir, "c.log");
    start(logC, "com.bbn.roger.launcher.CommandLineLauncher", write(dir, "c.json", c));
    // Debug level for the chaining server handler is needed for the forwarding line expected in
    // b.log.
    Process middle = start(logB, GatewayChainingProxyLauncher.class.getName(), write(dir, "b.json", b),
        "-Dorg.slf4j.simpleLogger.log.com.bbn.roger.gateway_chaining.protocol.GatewayChainingServerHandler=debug");
    start(logA, "com.bbn.roger.launcher.CommandLineLauncher", write(dir, "a.json", a));

    // A finds C as the gateway of the service and B as the next hop; B forwards; C takes the
    // message from A and its egress sends it
    expect(logA, 0, "Gateway A: destinationGateway is C for serviceRequest", 90);
    expect(logA, 0, "Gateway A: nextHop is B", 30);
    expect(logB, 0, "Data-proxy server B forwards a data message to C", 30);
    expect(logC, 0, "On gateway C: got a data message for itself: DataMessage [sourceGateway=A, destinationGateway=C", 30);
    expect(logC, 0, "ExampleClientPlugin - Sending message: Message{", 30);
    expect(logA, 0, "pluginName: chain sent message", 30);
    // A has no direct link to C, so C must never be chosen as A's next hop.
    assertFalse(read(logA, 0).contains("nextHop is C"));
    assertFalse(read(logA, 0).contains("Exception in thread"));

    // B stops: A loses its only link, so C can no longer be reached; once the discovery messages
    // of B and C are older than the stale threshold, C is no longer known as the destination
    long mark = logA.length();
    // The mark is the byte length of A's log before B is killed, so the expectations below only
    // search text written after that point.
    middle.destroy();
    assertTrue(middle.waitFor(10, TimeUnit.SECONDS));
    expect(logA, mark, "On gateway named A: connection lost to remote gateway named B", 30);
    // With B's link gone A has no neighbour left, so the next hop for C cannot be found.
    expect(logA, mark, "Gateway A: Could not find the next hop for destination C", 30);
    // This only appears once the stored discovery messages of B and C are older than the 3000 ms
    // threshold set in chaining().
    expect(logA, mark, "Gateway A: Could not find the destination gateway for serviceRequest", 30);
    // A single read suffices here because the expects above have already waited for the withdrawal
    // to be logged.
    assertTrue(read(logA, mark).contains("pluginName: chain cannot send message"));
  }

  @Test
  public void proxyLauncherReturnsWithoutStartingOnUnreadableConfiguration() throws Exception {
    File dir = TMP.newFolder("unreadable");
    File config = new File(dir, "bad.json");
    // A truncated object makes the configuration fail to parse.
    Files.write(config.toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
    File log = new File(dir, "proxy.log");
    Process proxy = start(log, GatewayChainingProxyLauncher.class.getName(), config);
    // the error is logged and main returns: nothing was started, so the process ends by itself
    assertTrue(proxy.waitFor(30, TimeUnit.SECONDS));
    // Exit status 0 shows that main returned normally instead of calling exit with an error
    // status.
    assertEquals(0, proxy.exitValue());
    String out = read(log, 0);
    assertTrue(out, out.contains("ERROR com.bbn.roger.gateway_chaining.GatewayChainingProxyLauncher - Error"));
    assertFalse(out, out.contains("Starting GatewayChainingManager"));
  }

  @Test
  public void proxyLauncherExitsWithStatusOneWhenChainingCannotStart() throws Exception {
    File dir = TMP.newFolder("nostart");
    Map<String, Integer> ports = new LinkedHashMap<>();
    ports.put("P", freePort());
    // A chaining section with no remotes and no advertised services; only the key removed below
    // makes it fail.
    Map<String, Object> chaining = chaining("P", ports, new ArrayList<>());
    // serverSecurityDisable is required by the chaining server
    chaining.remove("serverSecurityDisable");
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("name", "P");
    config.put("gatewayChainingConfigurations", chaining);
    File log = new File(dir, "proxy.log");
    Process proxy = start(log, GatewayChainingProxyLauncher.class.getName(), write(dir, "p.json", config));
    assertTrue(proxy.waitFor(30, TimeUnit.SECONDS));
    // Status 1 separates this failure, where chaining could not start, from the
    // unreadable-configuration case, which exits with 0.
    assertEquals(1, proxy.exitValue());
    String out = read(log, 0);
    assertTrue(out, out.contains("An error occurred when starting the ROGER gateway chaining. ROGER is terminating."));
  }

  // ----------------------------------------------------------------------------------------

  private static Map<String, Object> plugin(String name, String className, Object... settings) {
    // settings are alternating key/value pairs; for example ("port", 9000) adds port 9000 after
    // name and className, and an odd count ends in ArrayIndexOutOfBoundsException.
    Map<String, Object> plugin = new LinkedHashMap<>();
    plugin.put("name", name);
    plugin.put("className", className);
    for (int i = 0; i < settings.length; i += 2) {
      plugin.put((String) settings[i], settings[i + 1]);
    }
    return plugin;
  }

  private static Map<String, Object> gatewayConfig(String name, File dir, String ifpRequests,
      Map<String, Object> networkPlugin) throws IOException {
    // The IFP file is named from the lower-cased gateway name, for example "C" becomes c-ifp.xml,
    // and the request XML is placed inside the start node's single action.
    File ifp = new File(dir, name.toLowerCase() + "-ifp.xml");
    Files.write(ifp.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\"><startNode id=\"start\"><action>"
        + ifpRequests + "</action></startNode></ifp>\n").getBytes(StandardCharsets.UTF_8));
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("name", name);
    config.put("loadPluginsFromClasspath", true);
    // A gateway waits up to 10 seconds for its services to start.
    config.put("serviceStartupTimeoutMillis", 10000);
    config.put("ifpConfigurationFile", ifp.getPath());
    // The services list is a mutable ArrayList so that A's configuration can append the
    // GatewayChainingService entry; the Map.of entries inside it cannot be changed.
    List<Object> services = new ArrayList<>();
    services.add(Map.of("serviceType", "BaseService", "pluginConfigurations",
        List.of(plugin("logger", "com.bbn.roger.plugin.example.LoggingPlugin"))));
    services.add(Map.of("serviceType", "NetworkCommunication", "pluginConfigurations", List.of(networkPlugin)));
    config.put("serviceConfigurations", services);
    return config;
  }

  private static Map<String, Object> chaining(String name, Map<String, Integer> ports,
      List<Object> advertised, String... remotes) {
    // One security map is shared by the server side and every client link, all pointing at the
    // same key and trust stores.
    Map<String, Object> security = new LinkedHashMap<>();
    security.put("mutualAuth", "required");
    security.put("keyStoreType", "PKCS12");
    security.put("keyStorePath", keyStore.getPath());
    security.put("keyStorePass", PASS);
    security.put("trustStoreType", "PKCS12");
    security.put("trustStorePath", trustStore.getPath());
    security.put("trustStorePass", PASS);
    List<Object> remoteGateways = new ArrayList<>();
    for (String remote : remotes) {
      Map<String, Object> remoteGateway = new LinkedHashMap<>();
      remoteGateway.put("gatewayName", remote);
      remoteGateway.put("address", "127.0.0.1");
      remoteGateway.put("port", ports.get(remote));
      // Each remote link broadcasts every 200 ms, which is well inside the 3000 ms stale threshold
      // below, so discovery messages stay fresh while a link is up.
      remoteGateway.put("broadcastPeriod", 200);
      remoteGateway.put("clientSecurityDisable", false);
      remoteGateway.put("clientSecurityConfiguration", security);
      remoteGateways.add(remoteGateway);
    }
    Map<String, Object> chaining = new LinkedHashMap<>();
    chaining.put("gatewayName", name);
    chaining.put("port", ports.get(name));
    chaining.put("periodInMillisecondToUpdateConnectionStatus", 200);
    // This 3000 ms threshold sets how long A keeps C as a destination after B stops, which the
    // final expectations of the main test wait on.
    chaining.put("threadholdInMillisecondToRemoveStaleMessages", 3000);
    chaining.put("serverSecurityDisable", false);
    chaining.put("serverSecurityConfiguration", security);
    chaining.put("gatewayChainingAdvertisingServices", advertised);
    chaining.put("remoteGateways", remoteGateways);
    return chaining;
  }

  private static File write(File dir, String fileName, Map<String, Object> config) throws IOException {
    File file = new File(dir, fileName);
    MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, config);
    return file;
  }

  private Process start(File log, String mainClass, File config, String... jvmOptions) throws IOException {
    List<String> command = new ArrayList<>();
    // Launches the same JDK that runs the test, so the child processes match its Java version.
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    // JVM options must come before -cp and the main class, because java passes anything after the
    // main class to the program as arguments.
    command.addAll(Arrays.asList(jvmOptions));
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add(mainClass);
    command.add("-c");
    command.add(config.getPath());
    // Stderr is merged into stdout and both go to the log, so expect sees stack traces as well as
    // logger output.
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(log).start();
    processes.add(process);
    return process;
  }

  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor so a full pipe cannot block keytool, and the output
    // becomes the assertion message if the exit status is not 0.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, process.waitFor());
  }

  private static int freePort() throws IOException {
    return GatewayRunner.freePort();
  }

  private static String read(File log, long from) throws IOException {
    byte[] bytes = Files.readAllBytes(log.toPath());
    // The offset is clamped to the file length; with 100 bytes and from 40, bytes 40 to 99 are
    // decoded, and with from 150 the result is an empty string.
    return new String(bytes, (int) Math.min(from, bytes.length), (int) Math.max(0, bytes.length - from),
        StandardCharsets.UTF_8);
  }

  /** Waits until the log, from the given offset on, shows the text. */
  private static void expect(File log, long from, String text, int seconds) throws Exception {
    // The deadline is computed once; the log is reread every 100 ms until the text appears, and on
    // timeout the failure message shows the log from the offset on.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (System.currentTimeMillis() < end) {
      if (read(log, from).contains(text)) {
        return;
      }
      Thread.sleep(100);
    }
    fail(log.getName() + " does not show '" + text + "':\n" + read(log, from));
  }
}
