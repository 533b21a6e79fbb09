/*
 * Runs InMemoryDataStore and TextFileDataStore inside a DataStoreGateway, saving messages through
 * the gateway and then calling the datastore found by name directly. The tests check the counts
 * that removeByKey and clearAllData return, and the in-memory tests check how payload size is
 * charged against the "max size" cap and reported in events on the default event manager.
 */
package com.bbn.roger.plugin.core.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbn.roger.event.DatabaseEvent;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.core.GatewayRunner;
import com.bbn.roger.plugin.datastore.DataStore;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The datastores that keep messages in memory and in a directory, each inside a gateway where
 * SaveMessagePlugin saves what comes in and other code finds the datastore by name.
 */
public class FileAndMemoryDataStoresTest {

  /**
   * Each test gets a fresh directory for the generated config.json and, for the text-file store,
   * for its message directory.
   */
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /** Size events report KBytes used and the cap; a message past the cap is refused. */
  @Test
  public void inMemoryDataStoreKeepsToItsSizeCapAndReportsItsSize() throws Exception {
    // "generate size events" makes the store publish DatabaseEvents, and the "max size" of 2 is
    // the cap those events report as capacity.
    try (DataStoreGateway gateway = new DataStoreGateway(folder.getRoot(),
        InMemoryDataStore.class.getName(), "\"max size\": 2, \"generate size events\": true")) {
      // A copy-on-write list, because events are added on gateway threads while the test reads the
      // list.
      final List<DatabaseEvent> events = new CopyOnWriteArrayList<>();
      gateway.gateway.getDefaultEventManager().registerListener(
          (key, event) -> events.add((DatabaseEvent) event), EventName.DATABASE_EVENT.getEventKey());
      final DataStore store = gateway.store;

      final Message first = gateway.save(repeat('a', 1100), 5, "jpg");
      // The event comes asynchronously after the save, so the test polls for it rather than
      // reading the list at once.
      assertTrue("condition not met in time", GatewayRunner.waitFor(() -> !events.isEmpty(), 10_000));
      assertEquals("store", events.get(0).getPluginName());
      // A 1100-character payload is reported as 1 KByte used, against a capacity of 2.
      assertEquals(1, events.get(0).getSpaceUsed());
      assertEquals(2, events.get(0).getCapacity());

      try {
        // This 1000-character payload, on top of the 1100 already held, must be refused with "Ran
        // out of room!".
        store.put("too-big", new Message(new StringPayload(repeat('b', 1000))));
        fail("a message past the size cap was stored");
      } catch (DataStoreException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().startsWith("Ran out of room!"));
      }
      try {
        store.query("EQUALS(datatype, \"jpg\")");
        fail("the in-memory datastore answered a query");
      } catch (DataStoreException expected) {
        // queries are not supported
      }

      // Removing the first message frees its room, so the same 1000-character message then fits,
      // and clearAllData counts only that one entry.
      assertEquals(1, store.removeByKey(first.getMessageID().toString()));
      store.put("fits-now", new Message(new StringPayload(repeat('b', 1000))));
      assertEquals(1, store.clearAllData());
      // Only the last event must show zero space used once everything is cleared.
      assertTrue("condition not met in time",
          GatewayRunner.waitFor(() -> events.get(events.size() - 1).getSpaceUsed() == 0, 10_000));
    }
  }

  /** A message stored again under its id replaces the old one and takes its room only once. */
  @Test
  public void inMemoryDataStoreCountsAMessageStoredAgainOnce() throws Exception {
    try (DataStoreGateway gateway = new DataStoreGateway(folder.getRoot(),
        InMemoryDataStore.class.getName(), "\"max size\": 2")) {
      final Message first = gateway.save(repeat('a', 1100), 5, "jpg");
      // Storing the saved message again under its own id replaces it. Counted twice, 2 × 1100 +
      // 900 would not fit under the cap, while 1100 + 900 does.
      gateway.store.put(first.getMessageID().toString(), first);
      gateway.store.put("second", new Message(new StringPayload(repeat('b', 900))));
      // Two entries remain: the first message, held once, and "second".
      assertEquals(2, gateway.store.clearAllData());
    }
  }

  /** One JSON text file per message, named by its id; a malformed query still fails. */
  @Test
  public void textFileDataStoreKeepsOneFilePerMessage() throws Exception {
    final File directory = new File(folder.getRoot(), "messages");
    try (DataStoreGateway gateway = new DataStoreGateway(folder.getRoot(),
        TextFileDataStore.class.getName(), "\"datastore directory\": \"" + directory + "\"")) {
      final DataStore store = gateway.store;
      final Message first = gateway.save("first", 5, "jpg");
      final Message second = gateway.save("second", 2, "png");
      final String id = first.getMessageID().toString();
      // The directory holds exactly one file per saved message, named by the message id. Both
      // sides are sorted because the listing order is not defined.
      assertEquals(Arrays.asList(id, second.getMessageID().toString()).stream().sorted()
          .collect(java.util.stream.Collectors.toList()),
          Arrays.stream(directory.list()).sorted().collect(java.util.stream.Collectors.toList()));
      // The payload and priority are read back from the message's file, so both survive the round
      // trip.
      assertEquals("first", DataStoreGateway.payloadOf(store.get(id)));
      assertEquals(5, store.get(id).getPriority());

      store.update(id, new Message(new StringPayload("replaced")));
      assertEquals("replaced", DataStoreGateway.payloadOf(store.get(id)));
      try {
        // The missing comma between field and value must raise a grammar error, not give an empty
        // result.
        store.query("EQUALS(datatype \"jpg\")");
        fail("a malformed condition was accepted");
      } catch (DataStoreQueryGrammarException expected) {
        // as the datastore API says
      }

      assertEquals(1, store.removeByKey(id));
      // Unlike InMemoryDataStore, which throws for an unknown id, this store returns null, and the
      // message's file is gone.
      assertNull(store.get(id));
      assertFalse(new File(directory, id).exists());
      // Only "second" is left, so clearAllData counts one entry and the directory ends empty.
      assertEquals(1, store.clearAllData());
      assertEquals(0, directory.list().length);
    }
  }

  /**
   * Builds a string of n copies of c, used to make payloads of a known size.
   */
  private static String repeat(char c, int n) {
    final char[] chars = new char[n];
    Arrays.fill(chars, c);
    return new String(chars);
  }
}
