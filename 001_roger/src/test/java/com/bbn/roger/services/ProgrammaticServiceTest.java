package com.bbn.roger.services;

import static org.junit.Assert.assertEquals;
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
 * Code that embeds a gateway adds an input and an output plugin to the ProgrammaticService; what
 * it feeds in comes out where the IFP names the output plugin, with the metadata given on input.
 */
public class ProgrammaticServiceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void messagesFedInComeOutOfTheNamedOutputPlugin() throws Exception {
    List<Message> out = new CopyOnWriteArrayList<>();
    GatewayImpl gateway = GatewayRunner.start(
        "src/test/resources/com/bbn/roger/services/programmatic.json", Collections.emptyMap(),
        tmp.getRoot(), new TreeCommonStore(), g -> {
          g.addInputPlugin("in", (MessageCreator<String>) text -> {
            Message message = new Message();
            message.setPayload(new StringPayload(text));
            return message;
          });
          g.addOutputPlugin("out", out::add);
        });
    try {
      gateway.addMessage("in", "hello", Collections.singletonMap("origin", "test"));
      assertTrue(GatewayRunner.waitFor(() -> out.size() == 1, 20000));
      assertEquals("hello", out.get(0).getPayload().getContent());
      assertEquals("test", out.get(0).getMetadata("origin"));
    } finally {
      gateway.shutdown();
    }
  }
}
