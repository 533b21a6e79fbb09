package com.bbn.roger.plugin.atak;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.example.ExampleClientPlugin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A gateway started the way a user starts one: a JSON configuration and an IFP file, the 005
 * plugins loaded from the plugin folder the build makes (target/plugins, pluginDirectories), the
 * 002 plugins (network servers and clients, queues, routing) from 002's plugin container and
 * the runtime's plugins from the class path. Messages go in through the ProgrammaticService input
 * "in" (CoT text as a StringPayload) or "msg" (a message made in the test) and come out of the ProgrammaticService output "out" or of an
 * ExampleClientPlugin (the runtime's capturing network client) that the IFP's send goal reaches.
 */
final class AtakGateway {

  final GatewayImpl gateway = new GatewayImpl();
  final BlockingQueue<Message> out = new LinkedBlockingQueue<>();

  /**
   * @param folder where the configuration and IFP files go
   * @param ifpActions the requests of the start node, e.g. a task element per plugin, or a whole
   *     IFP document (starting with the XML declaration)
   * @param services the JSON objects of serviceConfigurations other than ProgrammaticService
   */
  static AtakGateway start(final File folder, final String ifpActions, final String services)
      throws Exception {
    return start(folder, ifpActions, services, "");
  }

  /**
   * @param sections further top-level sections of the configuration (JSON members, each followed
   *     by a comma), e.g. a disruption-tolerance configuration
   */
  static AtakGateway start(final File folder, final String ifpActions, final String services,
      final String sections) throws Exception {
    final File ifp = new File(folder, "ifp.xml");
    Files.write(ifp.toPath(), (ifpActions.startsWith("<?xml") ? ifpActions
        : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ifp xmlns=\"http://www.vendor.example/roger/ifp\">\n"
        + "  <startNode id=\"start\"><action>\n" + ifpActions + "\n  </action></startNode>\n"
        + "</ifp>\n").getBytes(StandardCharsets.UTF_8));
    final File plugins = new File("target/plugins").getAbsoluteFile();
    final File corePlugins = new File("../002_roger/target/plugins").getCanonicalFile();
    final File config = new File(folder, "config.json");
    Files.write(config.toPath(), ("{\n"
        + "  \"name\": \"atak-test\",\n"
        + "  \"loadPluginsFromClasspath\": true,\n"
        + "  \"pluginDirectories\": [\"" + plugins + "\", \"" + corePlugins + "\"],\n"
        + "  \"dependencyDirectory\": \"" + new File(plugins, "lib") + "\",\n"
        + "  \"ifpConfigurationFile\": \"" + ifp.getAbsolutePath() + "\",\n"
        + sections
        + "  \"serviceConfigurations\": [\n" + services + (services.isEmpty() ? "" : ",\n")
        + "    { \"serviceType\": \"ProgrammaticService\", \"pluginConfigurations\": [] }\n"
        + "  ]\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));

    final AtakGateway g = new AtakGateway();
    g.gateway.loadConfigurationFile(config.getAbsolutePath());
    g.gateway.addInputPlugin("in", (String text) -> new Message(new StringPayload(text)));
    g.gateway.addInputPlugin("msg", (Message message) -> message);
    g.gateway.addOutputPlugin("out", g.out::add);
    g.gateway.configureAndInitializeComponents();
    g.gateway.start();
    return g;
  }

  /** One request of the IFP: the plugin with the given name. */
  static String task(final String pluginName) {
    return "    <request><task taskType=\"plugin name\" value=\"" + pluginName + "\"/></request>\n";
  }

  /** One request of the IFP: the send goal (the network plugins, by destination). */
  static String send() {
    return "    <request><task taskType=\"goal\" value=\"SEND\"/></request>\n";
  }

  /** A service configuration with the given plugin configurations (JSON objects). */
  static String service(final String serviceType, final String... plugins) {
    return "    { \"serviceType\": \"" + serviceType + "\", \"pluginConfigurations\": [\n      "
        + String.join(",\n      ", plugins) + " ] }";
  }

  /** An ExampleClientPlugin that takes the messages for protocol://127.0.0.1:port. */
  static String client(final String name, final String protocol, final int port) {
    return "{ \"name\": \"" + name + "\", \"className\": \"" + ExampleClientPlugin.class.getName()
        + "\", \"protocol\": \"" + protocol + "\", \"ip_address\": \"127.0.0.1\", \"port\": " + port
        + " }";
  }

  /** The messages an ExampleClientPlugin of this gateway was given, after at least count came. */
  List<Message> sentBy(final String clientName, final int count) throws InterruptedException {
    final List<Message> sent =
        ((ExampleClientPlugin) gateway.getPlugin(clientName)).getMessagesFromROGER();
    final long end = System.currentTimeMillis() + 10000;
    while (sent.size() < count && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    return sent;
  }

  Message next() throws InterruptedException {
    return out.poll(10, TimeUnit.SECONDS);
  }

  void stop() {
    gateway.shutdown();
  }

  /** The next port freePort tries. */
  private static final AtomicInteger NEXT_PORT =
      new AtomicInteger(20000 + ThreadLocalRandom.current().nextInt(10000));

  /**
   * A port free on 127.0.0.1 for a listener started later. Not one the system picks (binding
   * port 0): the system gives the local ports of outgoing connections from that same range
   * (32768 to 60999 on Linux), so a connection opened before the listener binds could take it.
   * Ports come from below that range instead, each one once.
   */
  static int freePort() throws IOException {
    while (true) {
      final int port = NEXT_PORT.getAndIncrement();
      if (port >= 32768) {
        NEXT_PORT.compareAndSet(port + 1, 20000);
        continue;
      }
      try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
        return socket.getLocalPort();
      } catch (IOException taken) {
        // in use: try the next one
      }
    }
  }

  static String text(final Message message) {
    return new String(message.getPayload().getBytes(), StandardCharsets.UTF_8);
  }
}
