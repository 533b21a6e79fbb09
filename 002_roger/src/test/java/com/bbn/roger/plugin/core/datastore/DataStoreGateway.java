package com.bbn.roger.plugin.core.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bbn.roger.impl.GatewayImpl;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.datastore.DataStore;
import com.bbn.roger.plugin.example.ExampleClientPlugin;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A gateway started from a JSON configuration: the datastore under test is the UtilityService
 * plugin "store"; the IFP runs DataStoreMessageClassifierPlugin on every message, then
 * QueryMessagePlugin on query messages and SaveMessagePlugin on all others. Query answers go to
 * the requester's address, where an ExampleClientPlugin keeps what it is sent.
 */
class DataStoreGateway implements AutoCloseable {

  private static final long TIMEOUT_MILLIS = 10000;

  final GatewayImpl gateway = new GatewayImpl();
  final DataStore store;
  final URI requester;

  /** @param storeSettings the datastore's own settings, as JSON members after name and className */
  DataStoreGateway(File folder, String storeClass, String storeSettings) throws Exception {
    final int port;
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    requester = URI.create("tcp://127.0.0.1:" + port);
    final File ifp = new File(getClass().getResource("/datastore/save-and-query-ifp.xml").toURI());
    final File config = new File(folder, "config.json");
    Files.write(config.toPath(), ("{\n"
        + "  \"name\": \"datastore-test\",\n"
        + "  \"loadPluginsFromClasspath\": true,\n"
        + "  \"serviceStartupTimeoutMillis\": 10000,\n"
        + "  \"ifpConfigurationFile\": \"" + ifp.getAbsolutePath() + "\",\n"
        + "  \"serviceConfigurations\": [\n"
        + "    { \"serviceType\": \"UtilityService\", \"pluginConfigurations\": [\n"
        + "      { \"name\": \"store\", \"className\": \"" + storeClass + "\", " + storeSettings + " } ] },\n"
        + "    { \"serviceType\": \"BaseService\", \"pluginConfigurations\": [\n"
        + "      { \"name\": \"classifier\", \"className\": \"com.bbn.roger.plugin.core.datastore.DataStoreMessageClassifierPlugin\" },\n"
        + "      { \"name\": \"save\", \"className\": \"com.bbn.roger.plugin.example.SaveMessagePlugin\", \"datastorePluginName\": \"store\" },\n"
        + "      { \"name\": \"query\", \"className\": \"com.bbn.roger.plugin.core.datastore.QueryMessagePlugin\", \"datastorePluginName\": \"store\" } ] },\n"
        + "    { \"serviceType\": \"NetworkCommunication\", \"pluginConfigurations\": [\n"
        + "      { \"name\": \"requester\", \"className\": \"com.bbn.roger.plugin.example.ExampleClientPlugin\",\n"
        + "        \"protocol\": \"tcp\", \"ip_address\": \"127.0.0.1\", \"port\": " + port + " } ] }\n"
        + "  ]\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));
    gateway.loadConfigurationFile(config.getAbsolutePath());
    gateway.configureAndInitializeComponents();
    gateway.start();
    // the datastore as the other plugins find it: by name through the utility plugin manager
    store = (DataStore) gateway.getPluginContext().getUtilityPluginManager().getPluginByName("store");
  }

  /** Feeds a message into the gateway as an ingress plugin does, from the requester's address. */
  Message receive(String payload) {
    final Message message = new Message(new StringPayload(payload));
    message.setSource(new RogerConnection(URI.create("tcp://127.0.0.1:9000"), requester));
    gateway.getOrchestrator().messageReceived(message);
    return message;
  }

  /** Feeds a message and waits until SaveMessagePlugin has put it into the datastore. */
  Message save(String payload, int priority, String datatype) throws Exception {
    final Message message = new Message(new StringPayload(payload));
    message.setSource(new RogerConnection(URI.create("tcp://127.0.0.1:9000"), requester));
    message.setPriority(priority);
    message.setMetadataValue("datatype", datatype);
    gateway.getOrchestrator().messageReceived(message);
    final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (System.currentTimeMillis() < end) {
      try {
        if (store.get(message.getMessageID().toString()) != null) {
          return message;
        }
      } catch (com.bbn.roger.plugin.datastore.DataStoreException notYet) {
        // InMemoryDataStore throws for an id it does not hold
      }
      Thread.sleep(20);
    }
    fail("message was not saved: " + payload);
    return null;
  }

  /** Sends a query message and waits until the requester has been sent {@code total} messages. */
  List<Message> query(String dsql, int total) throws Exception {
    receive(QueryMessagePlugin.QUERY_PREFIX + dsql);
    final List<Message> sent =
        ((ExampleClientPlugin) gateway.getPlugin("requester")).getMessagesFromROGER();
    final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (sent.size() < total && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals("answers to " + dsql, total, sent.size());
    return new ArrayList<>(sent);
  }

  static String payloadOf(Message message) {
    return new String(message.getPayload().getBytes(), StandardCharsets.UTF_8);
  }

  @Override
  public void close() {
    gateway.shutdown();
  }
}
