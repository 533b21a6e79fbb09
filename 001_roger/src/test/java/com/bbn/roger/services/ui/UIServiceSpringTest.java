/*
 * Starts a gateway from ui-spring.json on a free port, with startup split into steps. It first
 * instantiates the gateway, then registers SpringTestUIPlugin's class descriptor with the
 * in-process plugin loader. It then loads the plugins with a common store seeded with
 * ui.test.color = blue. A GET on the plugin's color path must answer 200 with exactly "hello
 * blue": the configured greeting joined by a space to the stored value. The gateway is shut down
 * after the test.
 */
package com.bbn.roger.services.ui;

import static org.junit.Assert.assertEquals;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.plugin.InProcessJavaPluginClassDescriptor;
import com.bbn.roger.services.GatewayRunner;
import com.bbn.roger.services.ui.spring.SpringTestUIPlugin;
import com.bbn.roger.storage.TreeCommonStore;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Spring UI plugin in the UI service (useSpring left at its default): its controller answers
 * under the plugin's servlet path, with the plugin context and configuration of the gateway.
 */
public class UIServiceSpringTest {

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  private GatewayImpl gateway;

  @After
  public void stopGateway() {
    if (gateway != null) {
      gateway.shutdown();
    }
  }

  @Test
  public void springPluginAnswersWithGatewayData() throws Exception {
    int port = GatewayRunner.freePort();
    String config = new String(Files.readAllBytes(Paths.get("src/test/resources/ui/ui-spring.json")),
        StandardCharsets.UTF_8).replace("UI_PORT", Integer.toString(port));
    File configFile = tmp.newFile("ui-spring.json");
    Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));

    TreeCommonStore commonStore = new TreeCommonStore();
    commonStore.storeValue("blue", "ui", "test", "color");
    gateway = new GatewayImpl();
    gateway.loadConfigurationFile(configFile.getPath());
    // instantiate and loadPluginsAndFinishConfiguring take the place of
    // configureAndInitializeComponents, leaving room for the registration between them.
    gateway.instantiate();
    // the test plugin is registered with the plugin loader before the plugins are loaded
    gateway.getInProcessJavaPluginLoader().addPluginClassDescriptor(new InProcessJavaPluginClassDescriptor(
        SpringTestUIPlugin.class, "Spring UI plugin of the test", "test", "TestPlugins", "1.0.0",
        "TestPlugins", "TestPlugins", null));
    gateway.loadPluginsAndFinishConfiguring(commonStore);
    gateway.start();

    HttpURLConnection connection =
        (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/spring/color").openConnection();
    assertEquals(200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      // The whole body must match, so a missing option or store value shows up as text such as
      // null.
      assertEquals("hello blue", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
