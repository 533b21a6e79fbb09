/*
 * Stores messages in an HSQLDB database over JDBC as a data store plugin. configure reads the
 * credentials and uri from the options map and takes the serializer from the context; initialize
 * loads the driver, opens the one shared connection and creates three tables. put saves the
 * serialized message in messages and copies each searchable metadata value and each destination
 * into metadata_number or metadata_string, one row per scalar or array element. query and
 * removeByFilter translate a DSQL string into a where condition over a left join of the three
 * tables. update runs removeByKey and put inside one transaction, stop closes the connection and
 * shutdown may delete every message.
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

/**
 * As the name suggests this data store uses Hyper SQL for IO
 */
@Plugin(
        author = "Alex Sample",
        description = "Hyper SQL Datastore Plugin",
        dependencies = {"hsqldb-2.3.2.jar"}

)

public class HyperSQLDataStore implements DataStorePlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(HyperSQLDataStore.class);
    /**
     * name of user attribute in configuration yaml
     */
    public static final String USER_ATTR_NAME = "user";
    /**
     * name of password attribute in configuration yaml
     */
    public static final String PASSWORD_ATTR_NAME = "password";
    /**
     * name of the database URI attribute in configuration yaml
     */
    public static final String DB_URI_ATTR_NAME = "uri";

    /**
     * name of the boolean quality that reflects whether this data store should delete
     * data on shutdown.
     */
    public static final String CLEAR_DATABASE_ON_SHUTDOWN_ATTR = "clear database when shutdown";
    // Built once in the static block and handed out by getConfigurationAttributes; user, password
    // and uri are described as String with true as third constructor argument, the shutdown flag
    // as Boolean with false.
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
    // Stays in effect unless configure finds the shutdown-clearing key in the options map.
    private static final boolean DEFAULT_SHUTDOWN_CLEAR_DATA = false;
    // Loaded by name in initialize so that DriverManager can match the uri to the HSQLDB driver
    // before the first connection opens.
    public static final String JDBC_DRIVER_CLASSNAME = "org.hsqldb.jdbc.JDBCDriver";
    private boolean clearDataOnShutdown = DEFAULT_SHUTDOWN_CLEAR_DATA;

    // The raw map given to configure, from which the db_ fields and the shutdown flag are read.
    private Map<String, Object> configurationOptions;
    private String db_user;
    private String db_password;
    // Passed unchanged to DriverManager.getConnection with db_user and db_password, so it must be
    // a JDBC URL the HSQLDB driver accepts.
    private String db_URI;
    private String db_driver;
    // A single connection shared by all operations. It is opened on first use and closed by stop,
    // so the next use after stop opens a new one.
    private Connection conn;
    // Set only by start and stop and reported by isStarted; the data methods do not read it.
    private Boolean started = false;

    // Taken from the plugin context in configure; put turns each message into the bytes of the
    // serialized_value column with it, and get and query turn those bytes back into messages.
    private Serializer serializer;

    private String name;
    //----------Classes whose instances belong to the numeric metadata table-------
    private static Set<Class<?>> belongToTableNumber = new HashSet<Class<?>>();
    //----------Classes whose instances belong to the string metadata table-------
    private static Set<Class<?>> belongToTableString = new HashSet<Class<?>>();
    //----------Data type of attribute that is not stored in database-------
    private static Set<Class<?>> belongToTableNoSearch = new HashSet<Class<?>>();
    //---------------------Table names-----------------------------------
    /**
     * table messages
     */
    public static final String TABLE_MESSAGE = "messages";
    /**
     * table metadata_number
     */
    public static final String TABLE_METADATA_NUMBER = "metadata_number";
    /**
     * table metadata_string
     */
    public static final String TABLE_METADATA_STRING = "metadata_string";

    static {

        CONFIGURATION_ATTRIBUTES = new HashSet<>();
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(USER_ATTR_NAME, "username that is used to connect to database",
                true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PASSWORD_ATTR_NAME, "password that is used to connect to database",
                true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DB_URI_ATTR_NAME, "uri of the database",
                true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(CLEAR_DATABASE_ON_SHUTDOWN_ATTR,
                "true: data should be removed from the database when this plugin is shutdown. Default is false",
                false, Boolean.class, false));

        //-----Add classes so that HyperSQLDataStore understands where this class' instances belong to
        belongToTableNumber.add(Number.class);
        belongToTableNumber.add(Boolean.class);
        belongToTableNumber.add(Byte.class);
        belongToTableNumber.add(ZonedDateTime.class);
        belongToTableString.add(String.class);
        belongToTableString.add(MimeType.class);
        belongToTableString.add(URI.class);
        // Point and Rect values get no metadata row: findTableName has no case for them, so put
        // skips them and they survive only inside the serialized message.
        belongToTableNoSearch.add(Point.class);
        belongToTableNoSearch.add(Rect.class);
    }

    // Fails early on a missing context or serializer, before any option is read. The options are
    // then cast without checks: a non-String user, password or uri raises ClassCastException and a
    // null map raises NullPointerException, both rethrown as InsufficientConfigurationException. A
    // key that is simply absent leaves its field null here.
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
        if (context == null) {
            throw new InsufficientConfigurationException("Plugin context cannot be null");
        }
        if (context.getSerializer() == null) {
            throw new InsufficientConfigurationException("Serializer cannot be null");
        } else {
            this.serializer = context.getSerializer();
        }

        this.configurationOptions = configurationOptions;
        try {
            this.db_user = (String) this.configurationOptions.get(USER_ATTR_NAME);
            this.db_password = (String) this.configurationOptions.get(PASSWORD_ATTR_NAME);
            this.db_URI = (String) this.configurationOptions.get(DB_URI_ATTR_NAME);
            // The driver class is fixed rather than read from the options.
            this.db_driver = JDBC_DRIVER_CLASSNAME;
            if (configurationOptions.containsKey(CLEAR_DATABASE_ON_SHUTDOWN_ATTR)) {
                // A value such as the string "true" fails the Boolean cast, and a key present with
                // a null value fails on unboxing; both end in the catch below.
                this.clearDataOnShutdown = (Boolean) configurationOptions.get(CLEAR_DATABASE_ON_SHUTDOWN_ATTR);
            }

        } catch (ClassCastException | NullPointerException e) {
            throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
        }
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        // The static set itself is returned, shared by every instance of the plugin.
        return CONFIGURATION_ATTRIBUTES;
    }

    // Must follow configure, which sets db_driver and the credentials. The steps run in order
    // driver, connection, tables, and the first failure stops the rest; the connection opened here
    // is the one later methods reuse through getDBConnection.
    @Override
    public void initialize() throws RogerInstantiationException {
        try {
            Class.forName(db_driver);
        } catch (ClassNotFoundException e) {
            // Class.forName throws this when the HSQLDB driver class is not on the classpath.
            throw new RogerInstantiationException("Cannot load database driver " + db_driver);
        }
        try {
            this.conn = getDBConnection();
        } catch (SQLException e) {
            throw new RogerInstantiationException("Cannot connect to database");
        }
        try {
            createTableIfNotExists();
        } catch (SQLException e) {
            throw new RogerInstantiationException("Cannot create table", e);
        }

    }

    // Opens a new connection only while conn is null and stores it in conn, so every later call
    // reuses that one connection until stop closes it.
    private Connection getDBConnection() throws SQLException {
        if (this.conn != null) {
            return this.conn;
        } else {
            this.conn = DriverManager.getConnection(this.db_URI, this.db_user, this.db_password);
            return this.conn;
        }
    }

    // messages is created first because both metadata tables declare a foreign key to
    // messages(id). IF NOT EXISTS lets initialize run against a database that already holds the
    // tables without touching their rows. ON DELETE CASCADE means deleting a messages row also
    // deletes its metadata rows, which is how removeByFilter and clearAllData, deleting from
    // messages only, clear metadata as well.
    private void createTableIfNotExists() throws SQLException {
        //------------Create traditional table messages to store all messages--------------
        String sqlCreateTableMessage = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE + " ("
                + "id varchar(255) NOT NULL,"
                + "serialized_value blob,"
                + "PRIMARY KEY (id))";
        LOGGER.info("Executing: " + sqlCreateTableMessage);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sqlCreateTableMessage);
        }

        //------------Create table metadata_number------------------------------------------
        String sqlCreateTableMetadata_number = "CREATE TABLE IF NOT EXISTS " + TABLE_METADATA_NUMBER + " ("
                + "message_id varchar(255) NOT NULL,"
                + "key varchar(50) NOT NULL,"
                + "index int NOT NULL,"//if the data is array then its values will correspond with indexes
                + "value double DEFAULT NULL,"
                + "class varchar(100) DEFAULT NULL,"
                + "PRIMARY KEY (message_id,key,index),"//multi attributes
                + " CONSTRAINT message_id FOREIGN KEY (message_id) REFERENCES "
                + TABLE_MESSAGE + "(id) ON DELETE CASCADE ON UPDATE NO ACTION)";
        // In both metadata tables index is -1 for a scalar and the element position 0, 1, ... for
        // array elements, so under the primary key (message_id, key, index) a key of one message
        // holds either one scalar row or one row per element. Here value is a double filled by
        // castToDoubleToPutToDatabase, and class holds the Java class name of the whole value.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sqlCreateTableMetadata_number);
        }
        //------------Create table metadata_string------------------------------------------
        String sqlCreateTableMetadata_string = "CREATE TABLE IF NOT EXISTS " + TABLE_METADATA_STRING + " ("
                + "message_id varchar(255) NOT NULL,"
                + "key varchar(50) NOT NULL,"
                + "index int NOT NULL,"
                + "value varchar(255) DEFAULT NULL,"
                + "class varchar(100) DEFAULT NULL,"
                + "PRIMARY KEY (message_id,key,index),"
                + "CONSTRAINT message_id2 FOREIGN KEY (message_id) REFERENCES " + TABLE_MESSAGE + "(id) ON DELETE CASCADE ON UPDATE NO ACTION)";
        // Same layout with a varchar value filled from toString; put also stores the message's
        // destinations here under the key dests.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sqlCreateTableMetadata_string);
        }
    }

    // Chooses by the exact runtime class name, not by the belongTo sets: a Long, Float, Short or
    // any class not named in a case returns null, which makes put skip that value. The value must
    // be non-null since getClass is called on it. Arrays are routed by their array class name, for
    // example "[Ljava.lang.Double;" for Double[] and "[B" for byte[], so their elements go to the
    // matching table.
    private static String findTableName(Object metadataValue) {
        String key = metadataValue.getClass().getName();
        switch(key) {
        case "[Ljava.lang.String;":
        case "java.lang.String":
        case "javax.activation.MimeType":
        case "[Ljava.net.URI;":
        case "java.net.URI":
            return TABLE_METADATA_STRING ;
        case "[Ljava.lang.Integer;":
        case "java.lang.Integer":
        case "[Ljava.lang.Double;":
        case "java.lang.Double":
        case "[Ljava.lang.Boolean;":
        case "java.lang.Boolean":
        case "java.time.ZonedDateTime":
        case "[B":
            return TABLE_METADATA_NUMBER;
        default:
            return null;
        }
    }

    // Called for values findTableName sent to metadata_number and for their array elements.
    // Booleans become 1.0 for true and 0.0 for false; a ZonedDateTime becomes its epoch seconds,
    // so an instant 90.5 seconds after the epoch is stored as 90.0 and its zone is not kept.
    // Integers convert exactly. Any other type yields null.
    private Double castToDoubleToPutToDatabase(Object object) {
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        if (object instanceof Boolean) {
            if (object.equals(Boolean.TRUE)) {
                return 1.0;
            } else {
                return 0.0;
            }
        }
        if (object instanceof Byte) {
            return ((Byte) object).doubleValue();
        }
        if (object instanceof ZonedDateTime) {
            return Double.valueOf(((ZonedDateTime) object).toEpochSecond());
        }
        return null;
    }

    // Rolls back the open transaction and returns the connection to auto-commit mode.
    private static void rollbackAndRestore(Connection connection) {
        // The null check covers a failure inside getDBConnection, before the caller obtained a
        // connection. Errors here are only logged, so the caller rethrows its original exception
        // instead of the rollback failure.
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            LOGGER.error("Error rolling back transaction", e);
        }
    }

    // Writes are synchronized because they share one connection: another thread's statements must
    // not join, commit or roll back an open transaction.
    @Override
    public synchronized int put(String messageID, Message message) throws DataStoreException {
        int size = 0;
        Connection dbConnection = null;
        boolean ownTransaction = false;
        try {
            String insertTableSQL = "INSERT INTO " + TABLE_MESSAGE + " (id, serialized_value) VALUES" + " (?,?)";
            dbConnection = getDBConnection();
            // Auto-commit still on means put was called on its own and owns the transaction it
            // opens; when update has already turned auto-commit off, ownTransaction is false and
            // put's rows join update's transaction, leaving commit and rollback to update.
            ownTransaction = dbConnection.getAutoCommit();
            dbConnection.setAutoCommit(false);
            // The messages row is inserted first because every metadata row references its id. A
            // messageID already stored violates the primary key, and the resulting SQLException
            // rolls back the whole put when put owns the transaction.
            try (PreparedStatement preparedStatement = dbConnection.prepareStatement(insertTableSQL);) {
                preparedStatement.setString(1, messageID);
                byte[] serializedBytes = this.serializer.toBytes(message);
                preparedStatement.setBytes(2, serializedBytes);
                // execute insert SQL statement
                preparedStatement.executeUpdate();
            }
            //-----------Add metadata to either metadata_number table or metadata_string table--------------
            for (String metadataKey : message.getMetadataKeys()) {
                LOGGER.info("Storing value associated w/ key: '" + metadataKey + "'");
                Object metadataValue = message.getMetadata(metadataKey);
                // Values of types with no table, such as Point, Rect or Long, skip to the next key
                // and are kept only in the serialized blob.
                String tableName = findTableName(metadataValue);
                if (tableName == null) {
                    continue;
                }
                Class<?> metadataValueClass = metadataValue.getClass();
                // A scalar gets the fixed index -1 written into the SQL text, so it never shares
                // an index with the 0-based element rows.
                if (metadataValueClass.isArray() == false) {//non-array
                    if (tableName.equals(TABLE_METADATA_NUMBER)) {
                        insertTableSQL = "INSERT INTO " + TABLE_METADATA_NUMBER
                                + " (message_id, key, index, value, class) VALUES" + " (?, ?, -1, ?, ?)";
                        try (PreparedStatement metadataStatement = dbConnection.prepareStatement(insertTableSQL);) {
                            metadataStatement.setString(1, messageID);
                            metadataStatement.setString(2, metadataKey);
                            metadataStatement.setDouble(3, castToDoubleToPutToDatabase(metadataValue));
                            metadataStatement.setString(4, metadataValueClass.getName());
                            LOGGER.info(messageID + ", " + metadataKey + ", " + castToDoubleToPutToDatabase(metadataValue) + ", "
                                    + metadataValueClass.getName());
                            metadataStatement.executeUpdate();
                        }
                    } else if (tableName.equals(TABLE_METADATA_STRING)) {
                        insertTableSQL = "INSERT INTO " + TABLE_METADATA_STRING
                                + " (message_id, key, index, value, class) VALUES" + " (?, ?, -1, ?, ?)";
                        try (PreparedStatement metadataStatement = dbConnection.prepareStatement(insertTableSQL);) {
                            metadataStatement.setString(1, messageID);
                            metadataStatement.setString(2, metadataKey);
                            // toString gives the stored text, so a URI or MimeType is kept in its
                            // string form.
                            metadataStatement.setString(3, metadataValue.toString());
                            metadataStatement.setString(4, metadataValueClass.getName());
                            metadataStatement.executeUpdate();
                        }
                    }
                } else {//array
                    // make assumption that they come without order --> set index for later to rebuild the array
                    if (tableName.equals(TABLE_METADATA_NUMBER)) {
                        // One row per element, each carrying its position and the array's class
                        // name; for example Integer[] {3, 5} under key k yields rows (k, 0, 3.0)
                        // and (k, 1, 5.0), both with class "[Ljava.lang.Integer;". An empty array
                        // writes no row.
                        for (int index = 0;index < Array.getLength(metadataValue); index++) {
                            insertTableSQL = "INSERT INTO " + TABLE_METADATA_NUMBER
                                    + " (message_id, key, index, value, class) VALUES" + " (?, ?, ?, ?, ?)";
                            try (PreparedStatement metadataStatement = dbConnection.prepareStatement(insertTableSQL);) {
                                metadataStatement.setString(1, messageID);
                                metadataStatement.setString(2, metadataKey);
                                metadataStatement.setInt(3, index);
                                metadataStatement.setDouble(4, castToDoubleToPutToDatabase(Array.get(metadataValue, index)));
                                metadataStatement.setString(5, metadataValueClass.getName());
                                metadataStatement.executeUpdate();
                            }
                        }
                    } else if (tableName.equals(TABLE_METADATA_STRING)) {
                        for (int index = 0;index < Array.getLength(metadataValue); index++) {
                            insertTableSQL = "INSERT INTO " + TABLE_METADATA_STRING
                                    + " (message_id, key, index, value, class) VALUES" + " (?, ?, ?, ?, ?)";
                            try (PreparedStatement metadataStatement = dbConnection.prepareStatement(insertTableSQL);) {
                                metadataStatement.setString(1, messageID);
                                metadataStatement.setString(2, metadataKey);
                                metadataStatement.setInt(3, index);
                                metadataStatement.setString(4, Array.get(metadataValue, index).toString());
                                metadataStatement.setString(5, metadataValueClass.getName());
                                metadataStatement.executeUpdate();
                            }
                        }
                    }
                }
            }
            //-----------Store destinations as metadata--------------
            Set<AddressableEntity<?>> destinationSet = message.getDestinations();
            // Destinations go to metadata_string under the fixed key dests with class java.net.URI
            // whatever the entity type; the index is the position in the array copied from the
            // set, so it follows the set's iteration order, and an empty set writes no row.
            AddressableEntity<?>[] destinationArray = destinationSet.toArray(new AddressableEntity<?>[destinationSet.size()]);
            for (int index = 0;index < destinationArray.length; index ++) {
                insertTableSQL = "INSERT INTO " + TABLE_METADATA_STRING
                        + " (message_id, key, index, value, class) VALUES" + " (?, ?, ?, ?, ?)";
                try (PreparedStatement metadataStatement = dbConnection.prepareStatement(insertTableSQL);) {
                    metadataStatement.setString(1, messageID);
                    metadataStatement.setString(2, "dests");
                    metadataStatement.setInt(3, index);
                    metadataStatement.setString(4, destinationArray[index].toString());
                    metadataStatement.setString(5, URI.class.getName());
                    metadataStatement.executeUpdate();
                }
            }
            // Restoring auto-commit after the commit makes later single statements, such as those
            // of removeByKey, commit at once again.
            if (ownTransaction) {
                dbConnection.commit();
                dbConnection.setAutoCommit(true);
            }
        } catch (SQLException | IOException | SerializationException e) {
            // When put only joined update's transaction, rollback is left to update's handler so
            // that the earlier deletes are undone too.
            if (ownTransaction) {
                rollbackAndRestore(dbConnection);
            }
            throw new DataStoreException(e.getMessage(), e);
        }
        return size;
    }

    @Override
    public Message get(String messageID) throws DataStoreException {
        Message message = null;
        Connection dbConnection = null;
        try {
            // The id column is the primary key, so at most one row matches; a missing id returns
            // null rather than throwing. The ResultSet is closed along with its statement at the
            // end of the try block.
            String selectSQL = "SELECT serialized_value from " + TABLE_MESSAGE + " WHERE id = ?";
            dbConnection = getDBConnection();
            try (PreparedStatement preparedStatement = dbConnection.prepareStatement(selectSQL);) {
                preparedStatement.setString(1, messageID);
                ResultSet rs = preparedStatement.executeQuery();
                if (rs.next()) {
                    message = this.serializer.fromBytes((rs.getBytes("serialized_value")));
                } else {
                    return null;
                }
            }
        } catch (SQLException | IOException | SerializationException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
        return message;
    }

    @Override
    /**
     * Based on the provided key in combination with the environment configuration a
     * DataStorePlugin implementation should be able to update the record in an
     * application specific manner.
     *
     * @param key key string uniquely identifying the message that should be
     *              updated in an application specific manner
     * @param message Message that includes data that should be an update to the application
     *                specific record.
     * @throws DataStoreException
     *             if a unrecoverable error occurs writing data to the datastore
     */
    public synchronized void update(String key, Message message) throws DataStoreException {
        // Auto-commit is turned off before removeByKey and put so the delete of the old rows and
        // the insert of the new ones commit or roll back as one unit; put sees auto-commit already
        // off and leaves the commit here. The nested synchronized calls reenter this object's
        // monitor, which the calling thread already holds. A key not stored yet removes 0 rows, so
        // update then works as an insert.
        Connection dbConnection = null;
        try {
            dbConnection = getDBConnection();
            dbConnection.setAutoCommit(false);
            removeByKey(key);
            put(key, message);
            dbConnection.commit();
            dbConnection.setAutoCommit(true);
        } catch (SQLException e) {
            // Both an SQL failure and a DataStoreException from the nested calls roll back and
            // restore auto-commit; the latter is rethrown unchanged.
            rollbackAndRestore(dbConnection);
            throw new DataStoreException(e.getMessage(), e);
        } catch (DataStoreException e) {
            rollbackAndRestore(dbConnection);
            throw e;
        }
    }

    @Override
    public Map<String, Message> query(String DSQLQuery) throws DataStoreException, DataStoreQueryGrammarException {
        // Translation runs before the try, so a DataStoreQueryGrammarException leaves before any
        // database work. Its result is pasted into the SQL text as the where condition, not bound
        // as a parameter.
        String sqlQueryForThisDBScheme = SQLTranslaterForSpecificDBScheme.translateDSQL2SQLForSpecificDBScheme (DSQLQuery);
        try {
            Map<String, Message> results = new HashMap<String, Message> ();
            // Each message joins with every combination of its number and string rows, so 2 number
            // rows and 3 string rows give 6 joined rows; distinct and the id-keyed map reduce them
            // to one entry. The left joins keep messages without metadata, whose metadata columns
            // are then null.
            String sqlStatement = "select distinct id, serialized_value"
                    + " from " + TABLE_MESSAGE
                    + " left join " + TABLE_METADATA_NUMBER + " on " + TABLE_METADATA_NUMBER + ".message_id = " + TABLE_MESSAGE + ".id"
                    + " left join " + TABLE_METADATA_STRING + " on " + TABLE_METADATA_STRING + ".message_id = " + TABLE_MESSAGE + ".id "
                    + " where " + sqlQueryForThisDBScheme;
            Connection dbConnection = getDBConnection();
            try (Statement stmt = dbConnection.createStatement()) {
                ResultSet rs = stmt.executeQuery(sqlStatement);
                while(rs.next()) {
                    String id = rs.getString ("id");
                    Message message = this.serializer.fromBytes (rs.getBytes("serialized_value"));
                    results.put(id, message);
                }
                return results;
            }
        } catch (SQLException | IOException | SerializationException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized int removeByKey(String key) throws DataStoreException {
        // Only rows deleted from messages are counted, 0 or 1 since id is the primary key;
        // metadata deletions add nothing. Outside update each statement commits on its own, inside
        // update all three belong to update's transaction.
        int number_of_removed_records = 0;
        try {
            Connection dbConnection = getDBConnection();
            String sqlStatement = "DELETE FROM " + TABLE_MESSAGE + " WHERE id = ?";
            try (PreparedStatement preparedStatement = dbConnection.prepareStatement(sqlStatement);) {
                preparedStatement.setString(1, key);
                number_of_removed_records = preparedStatement.executeUpdate();
            }
            String deleteNumberSql = "DELETE FROM " + TABLE_METADATA_NUMBER
                    + " WHERE message_id = ?";
            try (PreparedStatement deleteNumberStatement = dbConnection.prepareStatement(deleteNumberSql);) {
                deleteNumberStatement.setString(1, key);
                deleteNumberStatement.executeUpdate();
            }
            String deleteStringSql = "DELETE FROM " + TABLE_METADATA_STRING
                    + " WHERE message_id = ?";
            try (PreparedStatement deleteStringStatement = dbConnection.prepareStatement(deleteStringSql);) {
                deleteStringStatement.setString(1, key);
                deleteStringStatement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
        return number_of_removed_records;
    }

    /**
     * Based on the provided query an
     * implementation of this API should be able to delete all of the records
     * associated with the filter in an application specific manner.
     *
     * @param filter a query string written in DataStore Query syntax
     * @return an integer value indicating the number of records deleted as a
     *         result of this method
     * @throws DataStoreException
     *             if a unrecoverable error occurs writing data to the datastore
     * @throws DataStoreQueryGrammarException
     *             if the filter parameter is not well-formed as per the DataStore Query
     *             syntax.
     */
    public synchronized int removeByFilter(String filter) throws DataStoreException, DataStoreQueryGrammarException {
        // The subquery finds ids through the same joins as query; the outer delete on messages
        // counts each matched message once however many joined rows matched, because IN only tests
        // membership, and the cascade takes the metadata rows along.
        String sqlQueryForThisDBScheme = SQLTranslaterForSpecificDBScheme.translateDSQL2SQLForSpecificDBScheme (filter);
        try {
            Connection dbConnection = getDBConnection();
            try (Statement stmt = dbConnection.createStatement()) {
                String sql = "delete from " + TABLE_MESSAGE + " where " + TABLE_MESSAGE + ".id "
                        + "in (select id"
                        + " from " + TABLE_MESSAGE
                        + " left join " + TABLE_METADATA_NUMBER + " on " + TABLE_METADATA_NUMBER + ".message_id = " + TABLE_MESSAGE + ".id"
                        + " left join " + TABLE_METADATA_STRING + " on " + TABLE_METADATA_STRING + ".message_id = " + TABLE_MESSAGE + ".id"
                        + " where " + sqlQueryForThisDBScheme + ")";
                int number_of_removed_records = stmt.executeUpdate (sql);
                return number_of_removed_records;
            }
        } catch (SQLException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
    }

    /**
     * Must be called prior to invoking any of the methods defined in
     * the interface. This method will return quickly (not block).
     */
    @Override
    public void start() {
        // Only flips the flag; the connection was already opened by initialize.
        this.started = true;
    }

    /**
     * After this method is called and returns, none of the
     * methods defined in this interface should be invoked. Any data in transit for
     * the data store should quickly terminate.
     *
     **/
    @Override
    public void stop() {
        try {
            final Connection dbConnection = getDBConnection();
            if (dbConnection != null) {
                dbConnection.close();
            }
            this.conn = null;
            // conn and started are reset only when close succeeds; on an SQLException both keep
            // their values.
            this.started = false;
        } catch (SQLException e) {
            // failures while closing the connection are ignored
        }
    }

    /**
     * @return a boolean value indicating whether 'start' has been called on the
     *         plugin
     */
    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void shutdown() {
        // Deletion happens only when the configured flag is true, and a failure is logged rather
        // than thrown. clearAllData goes through getDBConnection, so after stop it opens a fresh
        // connection to delete.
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

    @Override
    public synchronized int clearAllData() throws DataStoreException {
        try {
            // Deletes every messages row, the cascade removing all metadata; the count covers
            // messages rows only.
            Connection dbConnection = getDBConnection();
            try (Statement stmt = dbConnection.createStatement()) {
                String sql = "delete from " + TABLE_MESSAGE;
                int number_of_removed_records = stmt.executeUpdate (sql);
                return number_of_removed_records;
            }
        } catch (SQLException e) {
            throw new DataStoreException(e.getMessage(), e);
        }
    }

    /**
     * Sets the human name to be assigned to this instance of this plugin
     *
     * @param name arbitrary string that identifies this instance of this plugin
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }
}
