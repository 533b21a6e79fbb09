/*
 * Starts a gateway from the shared template event-bus.json and checks that message sends show up
 * as connectivity events at a listener plugin. The test runs once with the default event manager
 * and once with an event manager named in the configuration. start fills the template's
 * "pluginDir" and "eventManagerConfiguration" slots and registers a programmatic input plugin "in"
 * that turns an Integer into a message addressed to it. assertStatusEventsArrive then adds two
 * messages and polls the listener until both a lost and a confirmed event have arrived.
 */
package com.bbn.roger.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.io.api.MessageCreator;
import com.bbn.roger.services.GatewayRunner;
import com.bbn.roger.storage.TreeCommonStore;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Messages sent through a network plugin that reports each send to the gateway's message status
 * monitor become connectivity events on the event bus, which reach an EventListenerService plugin.
 * The client plugin fails every first and succeeds every second try.
 */
public class EventBusTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void basicEventManagerIsTheDefaultAndCarriesMessageStatusEvents() throws Exception {
    // An empty fragment leaves the template's event manager slot blank, so the gateway picks its
    // default, which the next line expects to be BasicEventManager.
    GatewayImpl gateway = start("");
    try {
      assertEquals(BasicEventManager.class, gateway.getDefaultEventManager().getClass());
      assertStatusEventsArrive(gateway);
    } finally {
      // Shutdown sits in finally so a failed assertion does not leave the gateway's threads
      // running into the next test.
      gateway.shutdown();
    }
  }

  @Test
  public void reactorEventManagerNamedInTheConfigurationCarriesMessageStatusEvents()
      throws Exception {
    // The fragment is spliced into the template as raw JSON text, so its trailing comma means the
    // slot must be followed by another entry for the file to parse.
    GatewayImpl gateway = start("\"eventManagerConfiguration\": "
        + "{ \"eventManagerClass\": \"com.bbn.roger.event.ReactorEventManager\" },");
    try {
      assertEquals(ReactorEventManager.class, gateway.getDefaultEventManager().getClass());
      assertStatusEventsArrive(gateway);
    } finally {
      gateway.shutdown();
    }
  }

  private GatewayImpl start(String eventManagerConfiguration) throws Exception {
    Map<String, String> values = new HashMap<>();
    // pluginJar packs the listener class into a jar inside a fresh temporary folder, and the
    // gateway loads the listener from the jar's path.
    values.put("pluginDir",
        GatewayRunner.pluginJar(tmp.newFolder(), RecordingEventListenerPlugin.class).getPath());
    values.put("eventManagerConfiguration", eventManagerConfiguration);
    return GatewayRunner.start("src/test/resources/com/bbn/roger/event/event-bus.json", values,
        tmp.getRoot(), new TreeCommonStore(), gateway -> gateway.addInputPlugin("in",
            (MessageCreator<Integer>) destination -> {
              Message message = new Message();
              message.addDestination(destination);
              return message;
            }));
  }

  private void assertStatusEventsArrive(GatewayImpl gateway) throws InterruptedException {
    RecordingEventListenerPlugin listener =
        (RecordingEventListenerPlugin) gateway.getPlugin("listener");
    gateway.addMessage("in", 7);
    gateway.addMessage("in", 7);
    // The threshold is at least two rather than exactly two, so any extra events do not fail the
    // test; the wait polls for up to 20000 ms.
    assertTrue("two connectivity events expected, got " + listener.getTopics().size(),
        GatewayRunner.waitFor(() -> listener.getTopics().size() >= 2, 20000));
    boolean lost = false;
    boolean confirmed = false;
    for (String[] topic : listener.getTopics()) {
      // The flags are OR-ed over every recorded topic, so the order in which lost and confirmed
      // arrive does not matter.
      lost |= Arrays.equals(EventName.CONNECTIVITY_LOST.getEventKey(), topic);
      confirmed |= Arrays.equals(EventName.CONNECTIVITY_CONFIRMED.getEventKey(), topic);
    }
    assertTrue("lost " + lost + ", confirmed " + confirmed, lost && confirmed);
    // The first event wraps the destination 7 given to addMessage, which shows that the event
    // carries the address the send was tried to.
    assertEquals(7, ((AddressableEntity<?>) listener.getEvents().get(0))
        .getEntity());
  }
}
