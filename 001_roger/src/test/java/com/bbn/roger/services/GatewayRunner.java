package com.bbn.roger.services;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.storage.CommonStore;
import com.bbn.roger.storage.TreeCommonStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Starts a gateway from a JSON configuration under src/test/resources the way a user does, after
 * filling in its ${...} placeholders (temporary paths, times).
 */
public final class GatewayRunner {

  /** The next port freePort tries. */
  private static final AtomicInteger NEXT_PORT =
      new AtomicInteger(20000 + ThreadLocalRandom.current().nextInt(10000));

  private GatewayRunner() {
  }

  /**
   * A port free on 127.0.0.1 for a listener started later. Not one the system picks (binding
   * port 0): the system gives the local ports of outgoing connections from that same range
   * (32768 to 60999 on Linux), so a connection opened before the listener binds could take it.
   * Ports come from below that range instead, each one once.
   */
  public static int freePort() throws IOException {
    while (true) {
      int port = NEXT_PORT.getAndIncrement();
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

  public static GatewayImpl start(String configPath, Map<String, String> values, File dir)
      throws Exception {
    return start(configPath, values, dir, new TreeCommonStore(), gateway -> { });
  }

  /**
   * @param setup called after the configuration is loaded and before the gateway is configured,
   *     e.g. to add programmatic input and output plugins
   */
  public static GatewayImpl start(String configPath, Map<String, String> values, File dir,
      CommonStore store, Consumer<GatewayImpl> setup) throws Exception {
    String json = new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8);
    for (Map.Entry<String, String> value : values.entrySet()) {
      json = json.replace("${" + value.getKey() + "}", value.getValue());
    }
    File config = new File(dir, "config.json");
    Files.write(config.toPath(), json.getBytes(StandardCharsets.UTF_8));
    GatewayImpl gateway = new GatewayImpl();
    try {
      gateway.loadConfigurationFile(config.getPath());
      setup.accept(gateway);
      gateway.configureAndInitializeComponents(store);
      gateway.start();
    } catch (Exception | Error e) {
      try {
        gateway.shutdown();
      } catch (RuntimeException shutdownFailure) {
        e.addSuppressed(shutdownFailure);
      }
      throw e;
    }
    return gateway;
  }

  /**
   * Writes a plugin jar holding only a plugin-manifest.json that lists the given classes; the
   * classes themselves come from the test class path.
   */
  public static File pluginJar(File dir, Class<?>... pluginClasses) throws IOException {
    StringBuilder manifest = new StringBuilder(
        "{\"pluginContainerName\": \"test plugins\", \"description\": \"test plugins\", \"plugins\": [");
    for (int i = 0; i < pluginClasses.length; i++) {
      manifest.append(i == 0 ? "" : ",").append("{\"className\": \"")
          .append(pluginClasses[i].getName()).append("\", \"version\": \"1.0.0\", \"dependencies\": []}");
    }
    manifest.append("]}");
    File jar = new File(dir, "test-plugins.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("plugin-manifest.json"));
      out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    return dir;
  }

  public static boolean waitFor(BooleanSupplier condition, long timeoutMillis)
      throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }
}
