package com.bbn.roger.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.event.EventName;
import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.plugin.example.MessageDisposalCounterPlugin;
import com.bbn.roger.services.GatewayRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Messages that fall off the end of the IFP reach the configured default disposal plugin, a
 * MessageDisposalCounterPlugin, which writes its counts into the gateway's common store when the
 * gateway stops.
 */
public class TreeCommonStoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void disposalCountsLandInTheCommonStore() throws Exception {
    TreeCommonStore store = new TreeCommonStore();
    GatewayImpl gateway = GatewayRunner.start(
        "src/test/resources/com/bbn/roger/storage/disposal-counts.json",
        Collections.emptyMap(), tmp.getRoot(), store, g -> { });
    try {
      String[] base = EventName.MSG_DISPOSAL.getEventKey();
      // all three messages have been disposed of once the counter's own report says so; that
      // report's values are then taken out again, so what is checked below is what stop wrote
      MessageDisposalCounterPlugin counter =
          (MessageDisposalCounterPlugin) gateway.getPlugin("counter");
      assertTrue(GatewayRunner.waitFor(() -> {
        counter.reportCounts();
        return Long.valueOf(3).equals(store.retrieveValue(key(base, "no branch")));
      }, 20000));
      for (String subKey : MessageDisposalCounterPlugin.SUB_KEYS) {
        store.removeValueForKey(key(base, subKey));
      }
      gateway.stop();
      for (String subKey : MessageDisposalCounterPlugin.SUB_KEYS) {
        assertNotNull(subKey, store.retrieveValue(key(base, subKey)));
      }
      assertEquals(3L, store.retrieveValue(key(base, "no branch")));
      assertEquals(0L, store.retrieveValue(key(base, "intentional")));
      assertEquals(new HashSet<>(Arrays.asList("filtered", "no branch", "intentional", "exception")),
          new HashSet<>(store.getSubKeys(base)));
    } finally {
      gateway.shutdown();
    }
  }

  private static String[] key(String[] base, String subKey) {
    String[] key = Arrays.copyOf(base, base.length + 1);
    key[base.length] = subKey;
    return key;
  }
}
