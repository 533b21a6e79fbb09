package com.bbn.roger.osppre.plugin.db;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.config.AttributeSetBuilder;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.util.Map;
import java.util.Set;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.io.IOUtils;
import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.jdbc.ClientDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Example Project Developers",
    description = "A plugin to start an embedded, but network accessible Apache Derby DB",
    dependencies = {"derby-10.14.2.0.jar", "derbynet-10.14.2.0.jar", "derbyclient-10.14.2.0.jar"}
)
public class DerbyDBPlugin implements StartablePlugin {

  private Integer port;
  private String host;
  private String logLocation;
  private NetworkServerControl derbyServer;
  // Set true only when database setup succeeds or is found already done; isStarted reports it.
  private boolean isStarted = false;
  private PrintWriter logWriter;
  private ClientDataSource ds;
  private static final Logger LOGGER = LoggerFactory.getLogger(DerbyDBPlugin.class);

  private Set<AttributeDescription> CONFIG_ATTRS = AttributeSetBuilder.newSet()
      .add(new AttributeDescription("host", "The host name/address to bind to, default = 127.0.0.1",
          false, String.class))
      .add(new AttributeDescription("port", "The port to listen for connections on, default = 1621",
          false, Integer.class))
      .add(new AttributeDescription("logFile",
          "The location of the Derby log file, default = ./derby.log", false, String.class))
      .build();

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // Values are cast directly, so port must arrive as an Integer and host and logFile as Strings.
    this.port = (Integer) configurationOptions.getOrDefault("port", 1621);
    this.host = (String) configurationOptions.getOrDefault("host", "127.0.0.1");
    this.logLocation = (String) configurationOptions.getOrDefault("logFile", "./derby.log");
    try {
      // The host is resolved here, so an unknown host name surfaces as a configuration error
      // instead of at start.
      this.derbyServer = new NetworkServerControl(InetAddress.getByName(host), port);
    } catch (Exception e) {
      throw new InsufficientConfigurationException("Unable to configure Derby DB", e);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    ds = new ClientDataSource();
    ds.setServerName(host);
    ds.setPortNumber(port);
    // create=true makes Derby create the landsar database on first connection if it does not
    // exist.
    ds.setDatabaseName("landsar;create=true");
    try {
      // FileWriter without the append flag truncates any earlier log when the plugin initializes.
      logWriter = new PrintWriter(new FileWriter(this.logLocation));
    } catch (IOException e) {
      throw new RogerInstantiationException("Unable to open writer for Derby log file", e);
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG_ATTRS;
  }

  @Override
  public void start() {
    try {
      if (logWriter == null) {
        // After stop has closed and cleared the writer, a restart reopens the same file in append
        // mode and keeps the earlier log.
        logWriter = new PrintWriter(new FileWriter(this.logLocation, true));
      }
      derbyServer.start(logWriter);
      // A fixed two-second pause before setupDB connects to the server.
      Thread.sleep(2000);
    } catch (Exception e) {
      LOGGER.error("Unable to start Apache Derby DB server", e);
      // A failed server start is only logged; setupDB still runs below, and its outcome alone
      // decides isStarted.
      isStarted = false;
    }

    try {
      setupDB();
      this.isStarted = true;
    } catch (IOException | SQLException e) {
      // A rollback reporting that table USERS already exists means the scripts ran during an
      // earlier start, so the database counts as ready.
      if (e instanceof SQLTransactionRollbackException && e.getMessage().contains("Table/View 'USERS' already exists")) {
        LOGGER.info("Database already set up.");
        this.isStarted =true;
      } else {
        LOGGER.error("Unable to initialize database", e);
        isStarted = false;
      }
    }
  }

  private void setupDB() throws IOException, SQLException {
    Connection conn = ds.getConnection();
    try {
      String[] tableCreationCommands = loadSQLFileContents("/db/table-creation.sql");
      // Creation runs before population because population fills the tables that the first script
      // makes; a failure in creation skips population.
      runSQLCommands(tableCreationCommands, conn);

      String[] tablePopulationCommands = loadSQLFileContents("/db/table-population.sql");
      runSQLCommands(tablePopulationCommands, conn);
    } finally {
      conn.close();
    }
  }

  // The rows are copied into a disconnected row set, so the connection and statement are closed
  // before it is returned.
  public ResultSet executeQuery(String sql) throws SQLException {
    try (Connection conn = ds.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery()) {
      CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
      rows.populate(rs);
      return rows;
    }
  }

  // Opens and closes its own connection for each call and returns the affected row count.
  public int executeUpdate(String sql) throws SQLException {
    try (Connection conn = ds.getConnection();
        PreparedStatement stmt = conn.prepareStatement(sql)) {
      return stmt.executeUpdate();
    }
  }

  private void runSQLCommands(String[] commands, Connection conn) throws SQLException {
    for (String sqlCommand : commands) {
      // Commands whose trimmed text starts with -- are logged and skipped.
      if (sqlCommand.trim().startsWith("--")) {
        LOGGER.info("Skipping comment: " + sqlCommand);
      } else {
        LOGGER.info("Executing: " + sqlCommand);
        conn.prepareStatement(sqlCommand).execute();
        // Each command is committed on its own, so commands that ran before a failing one stay
        // applied.
        conn.commit();
      }
    }
  }

  private String[] loadSQLFileContents(String resourceName) throws IOException {
    InputStream is = this.getClass().getResourceAsStream(resourceName);
    if (is == null) {
      throw new FileNotFoundException(resourceName);
    }
    String sqlScript;
    try {
      sqlScript = IOUtils.toString(is);
    } finally {
      is.close();
    }
    // Newlines are removed and the text is split on semicolons. Example: 'CREATE TABLE A (x
    // INT);\nINSERT INTO A VALUES (1);\n' becomes two commands, because String.split drops the
    // trailing empty string.
    sqlScript = sqlScript.replaceAll("\n", "");
    return sqlScript.split(";");
  }

  @Override
  public void stop() {
    try {
      derbyServer.shutdown();
    } catch (Exception e) {
      LOGGER.error("Error while shutting down Apache Derby DB instance", e);
    }
    // The flag is cleared even when server shutdown throws.
    isStarted = false;
    if (logWriter != null) {
      logWriter.close();
      logWriter = null;
    }
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }
}
