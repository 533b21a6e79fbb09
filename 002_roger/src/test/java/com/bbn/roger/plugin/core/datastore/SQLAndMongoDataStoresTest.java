/*
 * Runs HyperSQLDataStore, MySQLDataStore and MongoDBDataStore through the same storeQueryAndDelete
 * sequence inside a DataStoreGateway. The tests differ only in how they provide a database and in
 * the store settings they write into the gateway configuration.
 */
package com.bbn.roger.plugin.core.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.datastore.DataStore;
import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The datastores that answer DSQL queries (HSQLDB embedded, MariaDB as MySQL, MongoDB served by a
 * Java implementation of its wire protocol), each inside a gateway: messages are saved by
 * SaveMessagePlugin, a query message is answered by QueryMessagePlugin, and the datastore found
 * by name deletes by key and by filter.
 */
public class SQLAndMongoDataStoresTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void hyperSQLDataStore() throws Exception {
    // A random UUID in the in-memory HSQLDB name gives each run its own empty database.
    try (DataStoreGateway gateway = new DataStoreGateway(folder.getRoot(),
        HyperSQLDataStore.class.getName(), "\"user\": \"SA\", \"password\": \"\","
        + " \"uri\": \"jdbc:hsqldb:mem:roger" + UUID.randomUUID() + "\"")) {
      storeQueryAndDelete(gateway);
    }
  }

  /** MariaDB on 127.0.0.1:3306 with database and user "roger", as .ci/run sets it up. */
  @Test
  public void mySQLDataStoreOnMariaDB() throws Exception {
    // Probes the port once; a refused connection means nothing is listening there.
    boolean reachable;
    try (Socket socket = new Socket("127.0.0.1", 3306)) {
      reachable = true;
    } catch (java.io.IOException e) {
      reachable = false;
    }
    // Outside CI the test is skipped when MariaDB is down. With CI set, it runs and fails instead,
    // so a missing database there is not hidden.
    if (System.getenv("CI") == null) {
      Assume.assumeTrue("MariaDB is not running on 127.0.0.1:3306 (.ci/run starts it)", reachable);
    }
    try (DataStoreGateway gateway = new DataStoreGateway(folder.getRoot(),
        MySQLDataStore.class.getName(), "\"user\": \"roger\", \"password\": \"roger\","
        + " \"uri\": \"jdbc:mariadb://127.0.0.1:3306/roger\", \"JDBC_Driver\": \"org.mariadb.jdbc.Driver\"")) {
      // The MariaDB database outlives the test, so rows from an earlier run are cleared before the
      // counts below are checked.
      gateway.store.clearAllData();
      storeQueryAndDelete(gateway);
    }
  }

  @Test
  public void mongoDBDataStore() throws Exception {
    // The in-memory Mongo server binds to port 0 on loopback, and the chosen port is read back and
    // passed as the store's "dbport".
    final MongoServer server = new MongoServer(new MemoryBackend());
    try {
      server.bind(new InetSocketAddress("127.0.0.1", 0));
      final InetSocketAddress address = server.getLocalAddress();
      try (DataStoreGateway gateway = new DataStoreGateway(folder.getRoot(),
          MongoDBDataStore.class.getName(), "\"dbname\": \"roger\", \"dbhost\": \"127.0.0.1\","
          + " \"dbport\": " + address.getPort())) {
        storeQueryAndDelete(gateway);
      }
    } finally {
      // The server is stopped in finally, so it also stops when the gateway fails to start or an
      // assertion fails.
      server.shutdownNow();
    }
  }

  /**
   * Saves three messages: jpg (priority 5, jpg), png (priority 2, png) and low (priority 1, jpg).
   */
  private static void storeQueryAndDelete(DataStoreGateway gateway) throws Exception {
    final DataStore store = gateway.store;
    final Message jpg = gateway.save("first", 5, "jpg");
    final Message png = gateway.save("second", 2, "png");
    final Message low = gateway.save("third", 1, "jpg");
    assertEquals("second", DataStoreGateway.payloadOf(store.get(png.getMessageID().toString())));

    // Only jpg has a priority above 4 and the datatype jpg; low is jpg but has priority 1. The
    // answer is sent to the requester as its first message.
    List<Message> sent = gateway.query("AND(GREATER_THAN(priority, 4), EQUALS(datatype, \"jpg\"))", 1);
    assertEquals(jpg.getMessageID(), sent.get(0).getMessageID());
    assertEquals("first", DataStoreGateway.payloadOf(sent.get(0)));
    // The requester's list is cumulative, so the total is 2. png (priority 2, not jpg) is the only
    // new match and lands at index 1; low is excluded by the NOT.
    sent = gateway.query("AND(LESS_THAN(priority, 4), NOT(EQUALS(datatype, \"jpg\")))", 2);
    assertEquals(png.getMessageID(), sent.get(1).getMessageID());

    try {
      store.query("GREATER_THAN(priority 4)");
      fail("a malformed condition was accepted");
    } catch (DataStoreQueryGrammarException expected) {
      // as the datastore API says
    }

    assertEquals(1, store.removeByKey(jpg.getMessageID().toString()));
    assertNull(store.get(jpg.getMessageID().toString()));
    // The filter matches png alone because jpg was already removed, which leaves low as the one
    // entry clearAllData counts.
    assertEquals(1, store.removeByFilter("EQUALS(datatype, \"png\")"));
    assertNull(store.get(png.getMessageID().toString()));
    assertEquals("third", DataStoreGateway.payloadOf(store.get(low.getMessageID().toString())));
    assertEquals(1, store.clearAllData());
  }
}
