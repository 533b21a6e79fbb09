/*
 * Starts a gateway whose configuration schedules counting plugins in different modes, plus a
 * custom plugin, and a message generator whose output reaches a programmatic output list. The
 * plugin jar and a start time one second ahead are filled into the configuration's placeholders.
 * The test waits until repeating plugins have run at least three times and each one-shot plugin
 * exactly once. It then checks that the one-shot plugins stay at one run.
 */
package com.bbn.roger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.storage.TreeCommonStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BackgroundService schedules each scheduled plugin by its mode, datetime, initialDelay and
 * period keys, and hands custom plugins a timer. PeriodicMessageGeneratorPlugin's messages run
 * through the IFP to a programmatic output.
 */
public class BackgroundServiceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void scheduledAndCustomPluginsRun() throws Exception {
    Map<String, String> values = new HashMap<>();
    // pluginJar returns the folder holding the jar, not the jar itself, so pluginDir names a
    // directory.
    values.put("pluginDir", GatewayRunner.pluginJar(tmp.newFolder(),
        CountingScheduledPlugin.class, CountingCustomBackgroundPlugin.class).getPath());
    // Local time without a zone, one second from now, e.g. 12:00:00 becomes "...T12:00:01", so the
    // "once" plugin fires shortly after start.
    values.put("datetime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .format(new Date(System.currentTimeMillis() + 1000)));
    // The output plugin adds from gateway threads while the test reads, hence a thread-safe list.
    List<Message> out = new CopyOnWriteArrayList<>();
    GatewayImpl gateway = GatewayRunner.start(
        "src/test/resources/com/bbn/roger/services/background.json", values, tmp.getRoot(),
        new TreeCommonStore(), g -> g.addOutputPlugin("out", out::add));
    try {
      assertTrue(GatewayRunner.waitFor(() -> out.size() >= 3
          && runs(gateway, "fixedDelay") >= 3 && runs(gateway, "custom") >= 3
          && runs(gateway, "onceRelative") == 1 && runs(gateway, "once") == 1, 20000));
      assertEquals("hello", out.get(0).getPayload().getContent());
      // A short pause after the wait, so a second run of a one-shot plugin would show in the
      // checks below.
      Thread.sleep(100);
      assertEquals(1, runs(gateway, "once"));
      assertEquals(1, runs(gateway, "onceRelative"));
    } finally {
      gateway.shutdown();
    }
  }

  /**
   * Any plugin that is not a CountingScheduledPlugin is cast to the custom type; another type
   * fails with ClassCastException, and an unknown name gives null and fails on getRuns.
   */
  private static int runs(GatewayImpl gateway, String name) {
    Object plugin = gateway.getPlugin(name);
    return plugin instanceof CountingScheduledPlugin ? ((CountingScheduledPlugin) plugin).getRuns()
        : ((CountingCustomBackgroundPlugin) plugin).getRuns();
  }
}
