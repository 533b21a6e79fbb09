/*
 * Stores messages as MongoDB documents in the "messages" collection, keyed by message id.
 * configure reads the connection settings and takes the serializer from the plugin context.
 * initialize must come next, because it builds the client and database handle that every storage
 * call uses. Each document holds the whole message serialized by that serializer, plus copies of
 * metadata values of recognised types and the destination strings, so DSQL filters can match on
 * them. Reads rebuild messages only from the serialized bytes. DSQL text is translated by
 * MongoDBTranslater into a query document for query and removeByFilter. shutdown can delete every
 * document before closing the client.
 */
package com.bbn.roger.plugin.core.datastore;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.Serializer;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;

import java.io.IOException;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.AvroRuntimeException;
import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
        author = "Jordan Sample",
        description = "MongoDB DataStore Plugin",
        dependencies = {"bson-3.3.0.jar", "mongodb-driver-3.3.0.jar",
                "mongodb-driver-core-3.3.0.jar", "antlr4-runtime-4.5.jar", "antlr4-4.5.jar"}
)
public class MongoDBDataStore implements DataStorePlugin {
  public final static String USER_ATTR_NAME = "user";
  public final static String PASSWORD_ATTR_NAME = "password";
  public final static String DB_NAME_ATTR_NAME = "dbname";
  public final static String DB_HOST_ATTR_NAME = "dbhost";
  public final static String DB_PORT_ATTR_NAME = "dbport";
  public final static String CLEAR_DATABASE_ON_SHUTDOWN_ATTR = "clear database when shutdown";

  private static final Logger LOGGER = LoggerFactory.getLogger(MongoDBDataStore.class);

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
  // The options map is kept for the rest of configure to read from.
  private Map<String, Object> configurationOptions;
  private String db_user;
  private String db_password;
  private String db_name;
  private String db_host;
  // Used whenever the port option is absent. configure resets db_port to this value on every call.
  private final static int default_port = 27017;
  private int db_port = default_port;
    private static final boolean DEFAULT_SHUTDOWN_CLEAR_DATA = false;

  private boolean clearDataOnShutdown = DEFAULT_SHUTDOWN_CLEAR_DATA;
  private MongoClient mongoClient;
  private MongoDatabase db;
  private Boolean started = false;
  private Serializer serializer;
  private String name;
  public static final String COLLECTION_NAME = "messages";

  /*
   * Initialize the configuration set that lists the parameters this plugin
   * needs to read from a configuration file.
   */
  static {
    CONFIGURATION_ATTRIBUTES = new HashSet<>();
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(USER_ATTR_NAME,
        "username that is used to connect to database",
        false, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PASSWORD_ATTR_NAME,
        "password that is used to connect to database",
        false, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DB_NAME_ATTR_NAME,
        "database name",
        true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DB_HOST_ATTR_NAME,
        "database host",
        true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DB_PORT_ATTR_NAME,
        "database port",
        false, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(CLEAR_DATABASE_ON_SHUTDOWN_ATTR,
        "true: data should be removed from the database when this plugin is shutdown. Default is " + DEFAULT_SHUTDOWN_CLEAR_DATA,
        false, Boolean.class, false));
  }


  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
    // Both the context and its serializer are required, because every document read or written
    // goes through the serializer.
    if (context == null) {
      throw new InsufficientConfigurationException("Plugin context cannot be null", new String[0]);
    } else if (context.getSerializer() == null) {
      throw new InsufficientConfigurationException("Serializer cannot be null", new String[0]);
    }

    serializer = context.getSerializer();
    this.configurationOptions = configurationOptions;

    this.db_port = MongoDBDataStore.default_port;
    try {
      // These casts fail with a ClassCastException if the option is not a String, which is
      // reported as insufficient configuration. An absent name or host just leaves the field null.
      this.db_name = (String) this.configurationOptions.get(DB_NAME_ATTR_NAME);
      this.db_host = (String) this.configurationOptions.get(DB_HOST_ATTR_NAME);
    } catch (ClassCastException | NullPointerException e) {
      throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
    }

    try {
      // get the attributes -- they are not necessarily required
      this.db_user = (String) this.configurationOptions.get(USER_ATTR_NAME);
      this.db_password = (String) this.configurationOptions.get(PASSWORD_ATTR_NAME);

      //optional
      if (configurationOptions.containsKey(CLEAR_DATABASE_ON_SHUTDOWN_ATTR)) {
        this.clearDataOnShutdown = (Boolean) configurationOptions.get(CLEAR_DATABASE_ON_SHUTDOWN_ATTR);

      }
      // optional
      if (configurationOptions.containsKey(DB_PORT_ATTR_NAME)) {
        // The port must be given as an Integer. Any other type is reported as insufficient
        // configuration.
        this.db_port = (Integer) this.configurationOptions.get(DB_PORT_ATTR_NAME);
      }
    } catch (ClassCastException e) {
      throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
    } catch (NullPointerException e) {
      this.db_user = null;
      this.db_password = null;
      LOGGER.info("Mongo user/pass NOT SET, default both to null");
    }

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    List<MongoCredential> mongoCredentialList = new ArrayList<>();
    // credentials are optional; connect without them when user or password is not set
    if (db_user != null && db_password != null) {
      // The credential is created against db_name, so the user is authenticated in the configured
      // database.
      MongoCredential mongoCredential = MongoCredential
              .createCredential(db_user, this.db_name, db_password.toCharArray());
      mongoCredentialList.add(mongoCredential);
    }
    // This depends on configure having set the host, port and database name. Every later storage
    // call uses db, so it must be set here first.
    this.mongoClient = new MongoClient(new ServerAddress(this.db_host, this.db_port), mongoCredentialList);
    this.db = mongoClient.getDatabase(db_name);
  }

  @Override
  public void update(String messageID, Message message) throws DataStoreException {
    try {
      // Create new document from message to update fields
      Document document = fromMessageToDocument(messageID, message).document;
      // The filter matches on _id, and the replacement document carries the same _id, so the
      // stored id does not change.
      db.getCollection(COLLECTION_NAME).replaceOne(new Document("_id", messageID), document);
    } catch (IOException | SerializationException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
  }


  public static void main(String[] args) {
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void start() {
    this.started = true;
  }

  @Override
  public void stop() {
    // The client stays open, so a later start and the clearing in shutdown can still use it.
    // shutdown closes it.
    this.started = false;
  }

  // Groups metadata values by how they are written into documents: as strings, as numbers, or not
  // at all.
  private enum Datatype {
    STRING_TYPE, NUMBER_TYPE, NOT_SEARCHABLE;
  }

  private static Datatype typeOfData(Object metadataValue) {
    // Matching is on the exact runtime class name, so a subclass of any listed type falls through
    // to NOT_SEARCHABLE. The bracketed names are the JVM names of array classes; for example,
    // "[Ljava.lang.String;" is String[].
    String className = metadataValue.getClass().getName();
    switch (className) {
      case "java.lang.String":
      case "[Ljava.lang.String;":
      case "java.net.URI":
      case "[Ljava.net.URI;":
      case "java.util.UUID":
      case "javax.activation.MimeType": // stored as its String form
        return Datatype.STRING_TYPE;
      case "java.lang.Integer":
      case "[Ljava.lang.Integer;":
      case "java.lang.Double":
      case "[Ljava.lang.Double;":
      case "java.time.ZonedDateTime": // stored as a number
      case "java.lang.Boolean": // stored as a number
      case "[Ljava.lang.Boolean;":
      // "[B" is the runtime name of byte[]; fromMessageToDocument appends such a value unchanged.
      case "[B":
        return Datatype.NUMBER_TYPE;
      default:
        return Datatype.NOT_SEARCHABLE;
    }
  }

  // Turns one non-array NUMBER_TYPE value into a double so that all of them are compared as
  // numbers in queries.
  private static double castToNumberToPutInDatabase(Object object) {
    if (object instanceof Number) {
      return ((Number) object).doubleValue();
    } else if (object instanceof Boolean) {
      // true is stored as 1.0 and false as 0.0, the same values used for Boolean arrays.
      if (object.equals(Boolean.TRUE)) {
        return 1.0;
      } else {
        return 0.0;
      }
    } else if (object instanceof Byte) {
      return ((Byte) object).doubleValue();
    } else if (object instanceof ZonedDateTime) {
      // Only whole seconds are kept. For example, a time 1.5 seconds after the epoch is stored as
      // 1.0.
      return ((ZonedDateTime) object).toEpochSecond(); // Return seconds since epoch; milliseconds are lost
    } else {
      System.err.println("Error");
      return -1;
    }
  }

  // Pairs a built document with its size estimate in bytes; put returns the estimate to its
  // caller.
  private static class DocumentAndSize {

    final Document document;
    final int sizeEstimate;

    public DocumentAndSize(Document doc, int size) {
      document = doc;
      sizeEstimate = size;
    }
  }

  // The serialized bytes alone are enough to rebuild the message. The metadata fields and dests
  // list are copies written so queries can match them. The size estimate adds the serialized byte
  // count, the bytes of each string metadata value, 8 bytes per scalar number, and the bytes of
  // each URI and destination string. Integer, Double, String, Boolean and byte arrays add nothing
  // to it.
  private DocumentAndSize fromMessageToDocument(String messageID, Message message) throws IOException, SerializationException {

    int size = 0;

    // Generate Base Document
    byte[] serializedBytes = serializer.toBytes(message);
    size += serializedBytes.length;
    Document document = new Document("_id", messageID);
    // The driver stores this byte array as BSON binary, which is why fromDocumentToMessage reads
    // it back as a Binary.
    document.append("serialized_data", serializedBytes);

    // Add in metadata (in forms readable by MongoDB)
    Set<String> metadataKeys = message.getMetadataKeys();
    for (String metadataKey : metadataKeys) {
      Object metadataValue = message.getMetadata(metadataKey);
      Datatype type = typeOfData(metadataValue);
      // Values of types not listed in typeOfData are still kept in the serialized bytes; only the
      // queryable copy is left out.
      if (type == Datatype.NOT_SEARCHABLE) {
        // Do not include attributes that have values of unknown type
        continue;
      }

      Class metadataValueClass = metadataValue.getClass();
      if (!metadataValueClass.isArray()) {
        // For non-array metadata values, can append directly to the Document
        // under construction without issue
        if (type == Datatype.STRING_TYPE) {
          String metadataString = metadataValue.toString();
          // The string's byte count uses the platform default charset.
          size += metadataString.getBytes().length;
          document.append(metadataKey, metadataString);
        } else { // type == Datatype.NUMBER_TYPE
          // Every scalar number is stored as a double, so it is counted as Double.BYTES, which is
          // 8.
          size += Double.BYTES;
          document.append(metadataKey, castToNumberToPutInDatabase(metadataValue));
        }
      } else {
        // For array metadata values, attempt to convert to known types
        if (metadataValue instanceof Integer[]) {
          Integer[] temp = (Integer[]) metadataValue;
          document.append(metadataKey, new ArrayList<>(Arrays.asList(temp)));
        } else if (metadataValue instanceof Double[]) {
          Double[] temp = (Double[]) metadataValue;
          document.append(metadataKey, new ArrayList<>(Arrays.asList(temp)));
        } else if (metadataValue instanceof URI[]) {
          URI[] temp = (URI[]) metadataValue;
          ArrayList<String> listOfURIStrings = new ArrayList<String>();
          for (URI uri : temp) {
            String uriString = uri.toString();
            size += uriString.getBytes().length;
            listOfURIStrings.add(uriString);
          }
          document.append(metadataKey, listOfURIStrings);
        } else if (metadataValue instanceof String[]) {
          String[] temp = (String[]) metadataValue;
          document.append(metadataKey, new ArrayList<>(Arrays.asList(temp)));
        } else if (metadataValue instanceof Boolean[]) {
          // We need to convert this specially
          Boolean[] temp = (Boolean[]) metadataValue;
          ArrayList<Integer> listOfBooleanIntegers = new ArrayList<Integer>();
          for (Boolean bool : temp) {
            // For example, {true, false} becomes [1, 0], matching the 1.0/0.0 used for a single
            // Boolean.
            listOfBooleanIntegers.add(bool ? 1 : 0);
          }
          document.append(metadataKey, listOfBooleanIntegers);
        } else {
          // This branch handles byte[], the only array type in typeOfData that is not tested
          // above.
          document.append(metadataKey, metadataValue);
        }
      }
    }

    // Destination strings are stored under "dests" so filters can match on them, and each one
    // counts toward the size.
    ArrayList<String> listOfConnections = new ArrayList<String>();
    for (AddressableEntity dest : message.getDestinations()) {
      String destString = dest.toString();
      size += destString.getBytes().length;
      listOfConnections.add(destString);
    }
    document.append("dests", listOfConnections);

    return new DocumentAndSize(document, size);
  }

  private Message fromDocumentToMessage(Document document) throws IOException, SerializationException {
    Binary serialized_data = (Binary) document.get("serialized_data");
    // Only the serialized bytes are read; the metadata copies in the document are ignored.
    return serializer.fromBytes(serialized_data.getData());
  }

  @Override
  public int put(String messageID, Message message) throws DataStoreException {
    DocumentAndSize docAndSize;
    try {
      docAndSize = fromMessageToDocument(messageID, message);
      // This inserts rather than replaces, so it expects a new id; replacing an existing message
      // goes through update.
      db.getCollection(COLLECTION_NAME).insertOne(docAndSize.document);
    } catch (IOException | SerializationException | AvroRuntimeException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
    return docAndSize.sizeEstimate;  // Estimate covers the serialized data and the stored metadata
  }

  @Override
  public Message get(String messageID) throws DataStoreException {
    FindIterable<Document> result = db.getCollection(COLLECTION_NAME).find(new Document("_id", messageID));
    Document document = result.first();
    try {
      if (document == null) {
        // A missing id returns null here, whereas InMemoryDataStore throws for the same case.
        return null;
      }
      return fromDocumentToMessage(document);
    } catch (IOException | SerializationException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
  }

  @Override
  public Map<String, Message> query(String DSQLQuery) throws DataStoreException, DataStoreQueryGrammarException {
    Map<String, Message> ret = new HashMap<String, Message>();
    String mongoQuery = MongoDBTranslater.translateDSQL2MongoDBQL(DSQLQuery);
    // The translated string is parsed into the document used as the find filter.
    Document queryDocument = Document.parse(mongoQuery);
    FindIterable<Document> results = db.getCollection(COLLECTION_NAME).find(queryDocument);
    MongoCursor<Document> iter = results.iterator();
    try {
    while (iter.hasNext()) {
      Document doc = iter.next();
      try {
        // Results are keyed by the stored _id string. If one document cannot be deserialized, the
        // exception stops the loop and the results gathered so far are dropped.
        ret.put(doc.getString("_id"), fromDocumentToMessage(doc));
      } catch (IOException | SerializationException e) {
        throw new DataStoreException(e.getMessage(), e);
      }
    }
    } finally {
      // The cursor is closed even when deserialization throws partway through.
      iter.close();
    }
    return ret;
  }

  @Override
  public int removeByKey(String key) throws DataStoreException {
    DeleteResult deleteResult = db.getCollection(COLLECTION_NAME).deleteOne(new Document("_id", key));
    // _id is unique, so the count is 0 when nothing matched and 1 otherwise.
    return (int) deleteResult.getDeletedCount();
  }

  @Override
  public int removeByFilter(String dsqlQuery) throws DataStoreException, DataStoreQueryGrammarException {
    String mongoQuery = MongoDBTranslater.translateDSQL2MongoDBQL(dsqlQuery);
    Document queryDocument = Document.parse(mongoQuery);
    // Returns how many documents the translated filter deleted, which may be 0.
    DeleteResult deleteResult = db.getCollection(COLLECTION_NAME).deleteMany(queryDocument);
    return (int) deleteResult.getDeletedCount();
  }

  @Override
  public boolean isStarted() {
    return this.started;
  }

  @Override
  public void shutdown() {
    if (clearDataOnShutdown) {
      try {
        // Clearing runs before the client is closed below, because clearAllData needs the open
        // client. A failed clear is logged and the client is still closed.
        int numMessages = clearAllData();
        LOGGER.info("Shut down mongodb datastore. Cleared {} messages", numMessages);
      } catch (DataStoreException e) {
        e.printStackTrace();
        LOGGER.error("Error clearing data", e);
      }
    }
    this.mongoClient.close();
  }

  public int clearAllData() throws DataStoreException {
    // An empty filter document matches every document in the collection, and the deleted count is
    // returned.
    DeleteResult deleteResult = db.getCollection(COLLECTION_NAME).deleteMany(new Document());
    return (int) deleteResult.getDeletedCount();
  }
}
