/*
 * Starts a gateway from utility.json, passing the path of a plugin jar built from
 * MapDataStorePlugin as pluginDir. It registers an in-process input plugin that wraps text in a
 * StringPayload message, and an output plugin that collects messages into a list. The test then
 * sends one message and checks that the plugin named "store" holds that same message object under
 * its message ID.
 */
package com.bbn.roger.services;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.io.api.MessageCreator;
import com.bbn.roger.storage.TreeCommonStore;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A data store hosted by the UtilityService is found by name by SaveMessagePlugin, which saves
 * every message passing through the IFP in it.
 */
public class UtilityServiceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void utilityPluginsAreFoundByNameByOtherPlugins() throws Exception {
    // The output plugin may add on another thread than the one polling size(), so a concurrent
    // list is used.
    List<Message> out = new CopyOnWriteArrayList<>();
    GatewayImpl gateway = GatewayRunner.start(
        "src/test/resources/com/bbn/roger/services/utility.json",
        Collections.singletonMap("pluginDir",
            GatewayRunner.pluginJar(tmp.newFolder(), MapDataStorePlugin.class).getPath()),
        tmp.getRoot(), new TreeCommonStore(), g -> {
          g.addInputPlugin("in", (MessageCreator<String>) text -> {
            Message message = new Message();
            message.setPayload(new StringPayload(text));
            return message;
          });
          g.addOutputPlugin("out", out::add);
        });
    try {
      gateway.addMessage("in", "keep me");
      // Waits up to 20000 ms for exactly one message to reach the output.
      assertTrue(GatewayRunner.waitFor(() -> out.size() == 1, 20000));
      MapDataStorePlugin store = (MapDataStorePlugin) gateway.getPlugin("store");
      // assertSame, not assertEquals: the store must hold the very object the output got, keyed by
      // the string form of its message ID.
      assertSame(out.get(0), store.get(out.get(0).getMessageID().toString()));
    } finally {
      gateway.shutdown();
    }
  }
}
