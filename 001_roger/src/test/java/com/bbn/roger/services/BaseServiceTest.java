/*
 * Feeds two text messages through a programmatic input into a configuration whose IFP runs
 * DropMarkedFilterPlugin before a programmatic output. The message marked with "drop" is rejected
 * by the filter and written to outFile by the disposal plugin; the unmarked one reaches the output
 * list. Both placeholders, the plugin directory and the output file, are filled before the gateway
 * starts.
 */
package com.bbn.roger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.io.api.MessageCreator;
import com.bbn.roger.storage.TreeCommonStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BaseService runs the plugins the IFP names in order; a message its filter plugin rejects
 * stops there and goes to the disposal plugin named by filter_message_disposal_plugin.
 */
public class BaseServiceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void filteredMessagesGoToTheFiltersDisposalPlugin() throws Exception {
    File dropped = new File(tmp.getRoot(), "dropped.txt");
    Map<String, String> values = new HashMap<>();
    // The jar lists only the filter class; the class itself is loaded from the test class path.
    values.put("pluginDir",
        GatewayRunner.pluginJar(tmp.newFolder(), DropMarkedFilterPlugin.class).getPath());
    values.put("outFile", dropped.getPath());
    List<Message> out = new CopyOnWriteArrayList<>();
    GatewayImpl gateway = GatewayRunner.start(
        "src/test/resources/com/bbn/roger/services/base.json", values, tmp.getRoot(),
        new TreeCommonStore(), g -> {
          g.addInputPlugin("in", (MessageCreator<String>) text -> {
            Message message = new Message();
            message.setPayload(new StringPayload(text));
            return message;
          });
          g.addOutputPlugin("out", out::add);
        });
    try {
      // Any non-null "drop" value makes the filter return false, so this message stops at the
      // filter.
      gateway.addMessage("in", "dropped one", Collections.singletonMap("drop", true));
      gateway.addMessage("in", "kept one");
      // Waits for both paths at once; length() is 0 while the file does not exist yet, so a
      // missing file simply keeps waiting.
      assertTrue(GatewayRunner.waitFor(() -> out.size() == 1 && dropped.length() > 0, 20000));
      assertEquals("kept one", out.get(0).getPayload().getContent());
      String written = new String(Files.readAllBytes(dropped.toPath()), StandardCharsets.UTF_8);
      // The entry must name the filter that rejected the message, by class name.
      assertTrue(written, written.contains("Message Filtered")
          && written.contains("Filter: " + DropMarkedFilterPlugin.class.getName()));
    } finally {
      gateway.shutdown();
    }
  }
}
