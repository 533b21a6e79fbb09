/*
 * Stores serialized messages in a MySQL database over JDBC and lets callers fetch, query and
 * delete them by id or by a filter. configure reads the credentials, URI, driver class and
 * clear-on-shutdown flag, and initialize must follow it to load the driver, open one shared
 * connection and create three tables. put writes the serialized bytes to the messages table and
 * spreads searchable metadata and destinations into a number table and a string table keyed by
 * message id. query and removeByFilter join against those tables after translating a filter
 * expression into a SQL where clause. The writing methods synchronize on the instance because they
 * share that one connection and its auto-commit state.
 */
package com.bbn.roger.plugin.core.datastore;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.avro.message.Point;
import com.bbn.roger.avro.message.Rect;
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

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.MimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Jane Roe",
    description = "MySQL DataStore Plugin"
)
public class MySQLDataStore implements DataStorePlugin {

  public static final String USER_ATTR_NAME = "user";
  public static final String PASSWORD_ATTR_NAME = "password";
  public static final String DB_URI_ATTR_NAME = "uri";
  public static final String JDBC_DRIVER_ATTR_NAME = "JDBC_Driver";
  public static final String CLEAR_DATABASE_ON_SHUTDOWN_ATTR =
      "clear database when shutdown";

  /**
   * Some helpful statics
   */
  private static final Logger LOGGER = LoggerFactory
      .getLogger(MySQLDataStore.class);

  /**
   * The attributes this plugin accepts in its configuration.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;

  static {
    // Declares one attribute per key above. The clear flag's description gives a default of false,
    // which matches DEFAULT_SHUTDOWN_CLEAR_DATA.
    CONFIGURATION_ATTRIBUTES = new HashSet<>();
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(USER_ATTR_NAME,
        "username that is used to connect to "
            + "database", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PASSWORD_ATTR_NAME,
        "password that is used to connect to database",
        true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(DB_URI_ATTR_NAME, "uri of the database",
            true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(JDBC_DRIVER_ATTR_NAME, "JDBC Driver for "
            + "database", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(CLEAR_DATABASE_ON_SHUTDOWN_ATTR,

            "true: data should be removed "
                + "from the database when this plugin is shutdown. Default is false",
            false, Boolean.class, false));
  }

  /**
   * This flag sets the default behavior of the plugin when it is shutdown --
   * should the data be cleared (or should the plugin shutdown in a way that
   * allows it to be brought online again and recover the data later)
   */
  private static final boolean DEFAULT_SHUTDOWN_CLEAR_DATA = false;
  /**
   * Only replaced when configure finds the clear key, so an absent key keeps the default of false.
   */
  private boolean clearDataOnShutdown = DEFAULT_SHUTDOWN_CLEAR_DATA;

  /**
   * This map lists the configuration attributes used to configure.
   */
  private Map<String, Object> configurationOptions;

  private String db_user;
  private String db_password;
  private String db_URI;
  private String db_driver;


  /**
   * Opened lazily by getDBConnection and reused by every method until stop closes it and sets it
   * back to null.
   */
  Connection conn;
  /**
   * Set only by start and stop and read only by isStarted; the database methods do not consult it.
   */
  Boolean started = false;
  private Serializer serializer;
  private String name;

  /**
   * Class groupings for the two metadata tables; put itself chooses the table through the
   * class-name switch in findTableName.
   */
  private static Set<Class<?>> belongToTableNumber;
  private static Set<Class<?>> belongToTableString;
  private static Set<Class<?>> belongToTableNoSearch;

  static {
    belongToTableNumber = new HashSet<>();
    belongToTableString = new HashSet<>();
    belongToTableNoSearch = new HashSet<>();

    belongToTableNumber.add(Number.class);
    belongToTableNumber.add(Boolean.class);
    belongToTableNumber.add(Byte.class);
    belongToTableNumber.add(ZonedDateTime.class);

    belongToTableString.add(String.class);
    belongToTableString.add(MimeType.class);
    belongToTableString.add(URI.class);

    belongToTableNoSearch.add(Point.class);
    belongToTableNoSearch.add(Rect.class);
  }


  /**
   * These names appear in the DDL and in every statement, so filter expressions translated for
   * query and removeByFilter can name these tables' columns.
   */
  public static final String TABLE_MESSAGE = "messages";
  public static final String TABLE_METADATA_NUMBER = "metadata_number";
  public static final String TABLE_METADATA_STRING = "metadata_string";


  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext context) throws InsufficientConfigurationException {

    if (context == null) {
      throw new InsufficientConfigurationException(
          "Plugin context cannot be null");
    }
    // Checked before anything is stored, so a failed configure leaves the serializer untouched.
    if (context.getSerializer() == null) {
      throw new InsufficientConfigurationException(
          "Serializer cannot be null");
    }
    this.serializer = context.getSerializer();

    this.configurationOptions = configurationOptions;

    try {
      // A missing key yields null without an exception; only a value of the wrong type raises
      // ClassCastException here.
      db_user =
          (String) this.configurationOptions.get(USER_ATTR_NAME);
      db_password =
          (String) this.configurationOptions.get(PASSWORD_ATTR_NAME);
      db_URI =
          (String) this.configurationOptions.get(DB_URI_ATTR_NAME);
      db_driver = (String) this.configurationOptions
          .get(JDBC_DRIVER_ATTR_NAME);
      // A key present with a null value fails on unboxing with NullPointerException, which the
      // catch turns into InsufficientConfigurationException like a wrong type would.
      if (configurationOptions.containsKey(CLEAR_DATABASE_ON_SHUTDOWN_ATTR)) {
        clearDataOnShutdown = (Boolean) configurationOptions
            .get(CLEAR_DATABASE_ON_SHUTDOWN_ATTR);
      }
    } catch (ClassCastException | NullPointerException e) {
      throw new InsufficientConfigurationException(
          "Failed to Configure plugin due to exception", e);
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  /**
   * Depends on configure having set db_driver and the connection fields; the steps run in order:
   * load the driver class, then connect, then create the tables.
   */
  @Override
  public void initialize() throws RogerInstantiationException {
    try {
      Class.forName(db_driver);
    } catch (ClassNotFoundException e) {
      throw new RogerInstantiationException(
          "Cannot load database driver " + db_driver);
    }

    try {
      // getDBConnection returns the existing connection if one is open, so calling initialize
      // again does not open a second one.
      conn = getDBConnection();
    } catch (SQLException e) {
      throw new RogerInstantiationException("Cannot connect to database");
    }

    try {
      // Uses conn directly, so it must run after the connection line above has succeeded.
      createTableIfNotExists();
    } catch (SQLException e) {
      throw new RogerInstantiationException("Cannot create table");
    }
    return;
  }

  /**
   * Lazily creates the single connection on first use; every later call returns the same object
   * until stop clears the field.
   */
  private Connection getDBConnection() throws SQLException {
    if (this.conn != null) {
      return this.conn;
    }
    // start a connection
    this.conn = DriverManager.getConnection(db_URI, db_user, db_password);
    return this.conn;
  }

  /**
   * The statements are idempotent through "if not exists", so restarting against an existing
   * database keeps its data. Each metadata row is keyed by (message_id, key, index) and references
   * messages.id with ON DELETE CASCADE, so deleting a message row also deletes its metadata rows.
   */
  private void createTableIfNotExists() throws SQLException {
    // create main table that contains the set of messages
    String sqlCreateTableMessage = ("CREATE TABLE if not exists `" +
        TABLE_MESSAGE + "` (" +
        "`id` varchar(255) NOT NULL," +
        "`serialized_value` blob," +
        "PRIMARY KEY (`id`)," +
        "UNIQUE KEY `id_UNIQUE` (`id`)" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8;");

    try (
        Statement stmt = conn.createStatement()) {
      stmt.execute(sqlCreateTableMessage);
    }

    // create a table to store metadata with number type
    String sqlCreateMetadataNumberTable = ("CREATE TABLE if not exists `" +
        TABLE_METADATA_NUMBER + "` (" +
        "`message_id` varchar(255) NOT NULL," +
        "`key` varchar(50) NOT NULL," +
        "`index` int(11) NOT NULL," +
        "`value` double DEFAULT NULL," +
        "`class` varchar(100) DEFAULT NULL," +
        "PRIMARY KEY (`message_id`,`key`,`index`)," +
        "CONSTRAINT `message_id` FOREIGN KEY (`message_id`)" +
        " REFERENCES `" + TABLE_MESSAGE + "` (`id`) ON DELETE CASCADE ON UPDATE NO ACTION" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8;");

    try (
        Statement stmt = conn.createStatement()) {
      stmt.execute(sqlCreateMetadataNumberTable);
    }

    // create a table to store metadata that is not a number type
    String sqlCreateMetadataStringTable = ("CREATE TABLE if not exists `" +
        TABLE_METADATA_STRING + "` (" +
        "`message_id` varchar(255) NOT NULL," +
        "`key` varchar(50) NOT NULL," +
        "`index` int(11) NOT NULL," +
        "`value` varchar(255) DEFAULT NULL," +
        "`class` varchar(100) DEFAULT NULL," +
        "PRIMARY KEY (`message_id`,`key`,`index`)," +
        "CONSTRAINT `message_id2` FOREIGN KEY (`message_id`)" +
        " REFERENCES `" + TABLE_MESSAGE + "` (`id`) ON DELETE CASCADE ON UPDATE NO ACTION" +
        ") ENGINE=InnoDB DEFAULT CHARSET=utf8;");

    try (
        Statement stmt = conn.createStatement()) {
      stmt.execute(sqlCreateMetadataStringTable);
    }
  }

  /**
   * Matches the exact runtime class name, not the class hierarchy, so a Long or Float value falls
   * to default and returns null, and put then skips it. "[B" is the name of a primitive byte
   * array, and the "[L...;" forms are object arrays such as Integer[].
   */
  private static String findTableName(Object metadataValue) {
    String className = metadataValue.getClass().getName();
    switch (className) {
      case "java.lang.Integer":
      case "java.lang.Double":
      case "java.lang.Boolean":
      case "java.time.ZonedDateTime":
      case "[Ljava.lang.Integer;":
      case "[Ljava.lang.Double;":
      case "[Ljava.lang.Boolean;":
      case "[B": // byte
        return TABLE_METADATA_NUMBER;
      case "java.lang.String":
      case "javax.activation.MimeType":
      case "java.net.URI":
      case "[Ljava.lang.String;":
      case "[Ljava.net.URI;":
        return TABLE_METADATA_STRING;
      default:
        return null;
    }
  }


  /**
   * Maps each supported value to a double for the number table: 5 gives 5.0, true gives 1.0, false
   * gives 0.0, and a ZonedDateTime one minute after the epoch in UTC gives 60.0 because only whole
   * epoch seconds are kept.
   */
  private Double castToDoubleToPutToDatabase(Object object) {
    if (object instanceof Number) {
      return ((Number) object).doubleValue();
    } else {
      if (object instanceof Boolean) {
        if (object.equals(true)) {
          return 1.0d;
        }
        return 0.0d;
      } else {
        if (object instanceof Byte) {
          return ((Byte) object).doubleValue();
        } else {
          if (object instanceof ZonedDateTime) {
            return (double) ((ZonedDateTime) object).toEpochSecond();
          } else {
            return null;
          }
        }
      }
    }
  }

  // Writes are synchronized because they share one connection: another thread's statements must
  // not join, commit or roll back an open transaction.
  @Override
  public synchronized int put(String messageID, Message message) throws DataStoreException {
    // Counts only the serialized message bytes; metadata and destination rows are not added.
    int size = 0;
    Connection dbConnection = null;
    // false when called by update, which then commits or rolls back the whole transaction
    boolean ownTransaction = false;
    boolean committed = false;

    try {

      String insertTableSQL = "INSERT INTO " + TABLE_MESSAGE + " (id, serialized_value) VALUES " +
          "(?,?)";
      dbConnection = getDBConnection();
      // Records whether the caller left auto-commit on. Inside update it is already off, so this
      // call does not own the transaction and neither commits nor restores auto-commit.
      ownTransaction = dbConnection.getAutoCommit();
      dbConnection.setAutoCommit(false);
      try (PreparedStatement preparedStatement = dbConnection.prepareStatement(
          insertTableSQL)) {
        preparedStatement.setString(1, messageID);

        // The message row is inserted before any metadata because the metadata tables' foreign
        // keys require the messages.id row to exist.
        byte[] serializedBytes = serializer.toBytes(message);
        size += serializedBytes.length;
        preparedStatement.setBytes(2, serializedBytes);

        // execute insert SQL statement
        preparedStatement.executeUpdate();
      }

      // store information in metadata table if necessary

      // iterate through metadata keys of each message
      for (String metadataKey : message.getMetadataKeys()) {
        Object metadataValue = message.getMetadata(metadataKey);

        // Values of unlisted types are still kept in the serialized blob but get no metadata row,
        // so filters cannot match on them.
        String tableName = findTableName(metadataValue);
        if (tableName == null) {
          continue;
        }
        // not array
        Class<?> metadataValueClass = metadataValue.getClass();
        // Scalar values are stored with index -1, which keeps them apart from array elements,
        // whose indexes start at 0.
        if (!metadataValueClass.isArray()) {
          if (tableName.equals(TABLE_METADATA_NUMBER)) {
            // number metadata
            insertTableSQL = "INSERT INTO `" + TABLE_METADATA_NUMBER +
                "` (`message_id`, `key`, `index`, `value`, `class`) " +
                "VALUES (?, ?, -1, ?, ?)";

            try (
                PreparedStatement preparedStatement1 =
                    dbConnection.prepareStatement(insertTableSQL)
            ) {
              preparedStatement1.setString(1,
                  messageID);
              preparedStatement1.setString(2,
                  metadataKey);
              // setDouble takes a primitive, so the Double from the converter is unboxed here.
              preparedStatement1
                  .setDouble(3, castToDoubleToPutToDatabase(metadataValue));
              preparedStatement1
                  .setString(4, metadataValueClass.getName());

              // execute insert SQL statement
              preparedStatement1.executeUpdate();

            }
          } else {
            if (tableName.equals(TABLE_METADATA_STRING)) {
              // string metadata
              insertTableSQL = "INSERT INTO `" + TABLE_METADATA_STRING +
                  "` (`message_id`, `key`, `index`, `value`, `class`) " +
                  "VALUES (?, ?, -1, ?, ?)";

              try (
                  PreparedStatement preparedStatement1 =
                      dbConnection.prepareStatement(insertTableSQL)
              ) {
                preparedStatement1.setString(1,
                    messageID);
                preparedStatement1.setString(2,
                    metadataKey);
                // String-table values are stored as their toString form, for example the text of a
                // URI or MimeType.
                preparedStatement1.setString(3,
                    metadataValue.toString());
                preparedStatement1
                    .setString(4, metadataValueClass.getName());

                // execute insert SQL statement
                preparedStatement1.executeUpdate();
              }
            }
          }
        } else { // this metadata is an array, we have to break it down and store each element of the
          // array.
          if (tableName.equals(TABLE_METADATA_NUMBER)) {
            // Each array element becomes its own row; for Integer[]{3, 7} under key "k" this
            // inserts (k, 0, 3.0) and (k, 1, 7.0), each with class "[Ljava.lang.Integer;". An
            // empty array inserts no rows.
            for (int index = 0; index < Array.getLength(metadataValue); index++) {
              // number metadata
              insertTableSQL = "INSERT INTO `" + TABLE_METADATA_NUMBER +
                  "` (`message_id`, `key`, `index`, `value`, `class`) " +
                  "VALUES (?, ?, ?, ?, ?)";

              try (
                  PreparedStatement preparedStatement1 =
                      dbConnection.prepareStatement(insertTableSQL)
              ) {
                preparedStatement1.setString(1,
                    messageID);
                preparedStatement1.setString(2,
                    metadataKey);
                preparedStatement1.setInt(3, index);
                preparedStatement1
                    .setDouble(4, castToDoubleToPutToDatabase(Array.get(metadataValue, index)));
                preparedStatement1
                    .setString(5, metadataValueClass.getName());

                // execute insert SQL statement
                preparedStatement1.executeUpdate();
              }
            }
          } else {
            if (tableName.equals(TABLE_METADATA_STRING)) {
              for (int index = 0; index < Array.getLength(metadataValue); index++) {
                // string metadata
                insertTableSQL = "INSERT INTO `" + TABLE_METADATA_STRING +
                    "` (`message_id`, `key`, `index`, `value`, `class`) " +
                    "VALUES (?, ?, ?, ?, ?)";

                try (
                    PreparedStatement preparedStatement1 =
                        dbConnection.prepareStatement(insertTableSQL)
                ) {
                  preparedStatement1.setString(1,
                      messageID);
                  preparedStatement1.setString(2,
                      metadataKey);
                  preparedStatement1.setInt(3, index);
                  preparedStatement1
                      .setString(4, Array.get(metadataValue, index).toString());
                  preparedStatement1
                      .setString(5, metadataValueClass.getName());

                  // execute insert SQL statement
                  preparedStatement1.executeUpdate();
                }
              }
            }

          }
        }
      }


      // store the destinations of the message in metadata
      Set<AddressableEntity<?>> destinationSet = message.getDestinations();
      // Destinations are stored in the string table under the fixed key "dests", indexed in the
      // set's iteration order, with the class column set to the URI class name.
      AddressableEntity<?>[] destinationArray = destinationSet
          .toArray(new AddressableEntity[destinationSet.size()]);
      for (int index = 0; index < destinationArray.length; index++) {
        insertTableSQL = "INSERT INTO `" + TABLE_METADATA_STRING +
            "` (`message_id`, `key`, `index`, `value`, `class`) " +
            "VALUES (?, ?, ?, ?, ?)";

        try (
            PreparedStatement preparedStatement1 = dbConnection.prepareStatement(insertTableSQL)
        ) {
          preparedStatement1.setString(1,
              messageID);
          preparedStatement1.setString(2, "dests");
          preparedStatement1.setInt(3, index);
          preparedStatement1
              .setString(4, destinationArray[index].toString());
          preparedStatement1
              .setString(5, URI.class.getName());

          // execute insert SQL statement
          preparedStatement1.executeUpdate();
        }
      }

      // Commits only when this call started the transaction; under update the outer method commits
      // after both the delete and the insert.
      if (ownTransaction) {
        dbConnection.commit();
      }
      // Marks success so the finally block restores auto-commit without rolling back.
      committed = true;
    } catch (SQLException | IOException | SerializationException e) {
      // Any failure leaves committed false, so when put owns the transaction the finally block
      // rolls back the message row and every metadata row already inserted.
      throw new DataStoreException(e.getMessage(), e);
    } finally {
      if (ownTransaction) {
        endTransaction(dbConnection, committed);
      }
    }

    return size;
  }

  // Rolls back a transaction that was not committed and returns the connection to auto-commit.
  private static void endTransaction(Connection dbConnection, boolean committed) {
    try {
      if (!committed) {
        dbConnection.rollback();
      }
      // Auto-commit is turned back on so later calls such as get and query, which do not manage
      // transactions, see each statement committed on its own.
      dbConnection.setAutoCommit(true);
    } catch (SQLException e) {
      // Failures here are logged rather than thrown so they do not hide the exception that put or
      // update is already propagating.
      LOGGER.error("Error restoring auto-commit", e);
    }
  }

  /**
   * Not synchronized; it runs a single select on the shared connection.
   */
  @Override
  public Message get(String messageID) throws DataStoreException {
    Message message = null;
    Connection dbConnection = null;
    try {
      String selectSQL = "SELECT serialized_value from " + TABLE_MESSAGE + " WHERE id = ?";
      dbConnection = getDBConnection();
      try (PreparedStatement preparedStatement = dbConnection.prepareStatement(
          selectSQL)) {
        preparedStatement.setString(1, messageID);
        // execute select SQL stetement
        ResultSet rs = preparedStatement.executeQuery();

        // A missing id returns null rather than throwing.
        if (!rs.next()) {
          return null;
        }
        // get the serialized value
        byte[] serialized_messages = rs.getBytes("serialized_value");
        // The blob is deserialized as stored; metadata rows are not read back.
        message = serializer.fromBytes(serialized_messages);
      }

    } catch (SQLException | IOException | SerializationException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
    return message;
  }

  /*
   * Get the message with the given key and replace it with the new message.
   *
   */
  @Override
  public synchronized void update(String key, Message message) throws DataStoreException {
    // One transaction, so a failed put keeps the old entry.
    Connection dbConnection = null;
    boolean committed = false;
    try {
      dbConnection = getDBConnection();
      // Turning auto-commit off before removeByKey makes its deletes part of this transaction, and
      // put then sees auto-commit off and leaves the commit to this method.
      dbConnection.setAutoCommit(false);
      // remove the old entry with id == key
      removeByKey(key);
      // add the new entry
      put(key, message);
      // Reached only if both the delete and the insert succeeded, so the replacement is all or
      // nothing.
      dbConnection.commit();
      committed = true;
    } catch (SQLException e) {
      throw new DataStoreException(e.getMessage(), e);
    } finally {
      if (dbConnection != null) {
        endTransaction(dbConnection, committed);
      }
    }
  }

  @Override
  public Map<String, Message> query(String DSQLQuery) throws DataStoreException,
      DataStoreQueryGrammarException {
    // Grammar errors are raised here, before any database work is done.
    String sqlQueryForThisDBScheme = SQLTranslaterForSpecificDBScheme
        .translateDSQL2SQLForSpecificDBScheme(DSQLQuery);
    try {
      Map<String, Message> results = new HashMap<>();

      // using distinctrow, the results do not have any duplicated rows
      String sqlStatement = "select distinctrow `id`, `serialized_value` from " + TABLE_MESSAGE +
          " "
          + "left join " +
          TABLE_METADATA_NUMBER
          + " on "
          + TABLE_METADATA_NUMBER + ".message_id = " + TABLE_MESSAGE + ".id left join " +
          TABLE_METADATA_STRING
          + " on "
          + TABLE_METADATA_STRING + ".message_id = " + TABLE_MESSAGE + ".id  where "
          + sqlQueryForThisDBScheme;
      // Not synchronized, so it can run on the shared connection while a write holds the lock.
      Connection dbConnection = getDBConnection();
      try (//get a statement
          Statement stmt1 = dbConnection.createStatement()) {
        //execute a statement
        ResultSet rs = stmt1
            .executeQuery(sqlStatement);

        // Rows are collected by id, so even if the joins returned a message more than once, the
        // map would keep one entry per id.
        while (rs.next()) {
          String id = rs.getString("id");

          // get the serialized value
          byte[] serialized_messages = rs.getBytes("serialized_value");
          // Only the blob is deserialized; the joined metadata columns serve the where clause
          // alone.
          Message message = serializer.fromBytes(serialized_messages);
          results.put(id, message);
        }
      }
      return results;
    } catch (SQLException | IOException | SerializationException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
  }

  /**
   * The returned count comes from the messages delete only, so it is 0 or 1 because id is the
   * primary key.
   */
  @Override
  public synchronized int removeByKey(String key) throws DataStoreException {
    int number_of_removed_records = 0;
    try {

      Connection dbConnection = getDBConnection();
      String sqlStatement = "";

      sqlStatement = "DELETE FROM " + TABLE_MESSAGE + " WHERE id = ?";
      try (PreparedStatement preparedStatement = dbConnection.prepareStatement(
          sqlStatement)) {
        preparedStatement.setString(1, key);
        // SQL remove the message with this id
        number_of_removed_records = preparedStatement
            .executeUpdate();
      }


      // The metadata deletes run after the message delete. With the cascading keys from
      // createTableIfNotExists, rows of the deleted message are already gone; these statements
      // clear any rows still keyed by this id.
      sqlStatement = "DELETE FROM " + TABLE_METADATA_NUMBER + " WHERE message_id = ?";
      try (PreparedStatement preparedStatement = dbConnection.prepareStatement(
          sqlStatement)) {
        preparedStatement.setString(1, key);
        preparedStatement.executeUpdate();
      }

      sqlStatement = "DELETE FROM " + TABLE_METADATA_STRING + " WHERE message_id = ?";
      try (PreparedStatement preparedStatement = dbConnection.prepareStatement(
          sqlStatement)) {
        preparedStatement.setString(1, key);
        preparedStatement.executeUpdate();
      }
    } catch (SQLException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
    return number_of_removed_records;
  }


  /**
   * The where clause may test metadata columns from either joined table, but only rows of the
   * messages table are deleted. Metadata rows are removed through the cascading foreign keys.
   */
  @Override
  public synchronized int removeByFilter(String filter)
      throws DataStoreException, DataStoreQueryGrammarException {
    String sqlQueryForThisDBScheme = SQLTranslaterForSpecificDBScheme
        .translateDSQL2SQLForSpecificDBScheme(filter);

    String sql;
    int number_of_removed_records;
    try {

      Connection dbConnection = getDBConnection();
      try (// get a statement
          Statement stmt1 = dbConnection.createStatement()) {
        // remove the queried results
        sql = "delete messages from " + TABLE_MESSAGE + " left join " + TABLE_METADATA_NUMBER
            + " on "
            + TABLE_METADATA_NUMBER + ".message_id = " + TABLE_MESSAGE + ".id left join " +
            TABLE_METADATA_STRING + " on "
            + TABLE_METADATA_STRING + ".message_id = " + TABLE_MESSAGE + ".id " +
            "where " + sqlQueryForThisDBScheme;
        number_of_removed_records = stmt1.executeUpdate(sql);
      }
    } catch (SQLException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
    return number_of_removed_records;
  }

  @Override
  public void start() {
    // Only sets the flag; the connection was already opened by initialize.
    started = true;
  }

  @Override
  public void stop() {
    // If no connection is open, getDBConnection opens one, and it is closed straight away. If
    // close throws SQLException, the exception is ignored and both conn and started keep their
    // values.
    try {
      Connection dbConnection = getDBConnection();
      if (dbConnection != null) {
        dbConnection.close();
      }
      // Clearing the field makes the next getDBConnection call open a fresh connection.
      conn = null;
      started = false;
    } catch (SQLException e) {
    }
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void shutdown() {
    // Deletes data only when configured to; otherwise the rows stay in place for a later run to
    // recover.
    if (clearDataOnShutdown) {
      try {
        int numMessages = clearAllData();
        LOGGER.info("Shut down datastore. Cleared {} messages", numMessages);
      } catch (DataStoreException e) {
        e.printStackTrace();
        LOGGER.error("Error clearing data", e);
      }
    }
  }

  /**
   * Deletes every messages row and relies on the cascading foreign keys to remove their metadata;
   * the count covers messages rows only.
   */
  @Override
  public synchronized int clearAllData() throws DataStoreException {
    try {
      Connection dbConnection = getDBConnection();

      try (
          Statement stmt = dbConnection.createStatement()) {
        // remove all messages
        String sql = "delete from " + TABLE_MESSAGE;
        int number_of_removed_records = stmt.executeUpdate(sql);
        return number_of_removed_records;
      }
    } catch (SQLException e) {
      throw new DataStoreException(e.getMessage(), e);
    }
  }

}
