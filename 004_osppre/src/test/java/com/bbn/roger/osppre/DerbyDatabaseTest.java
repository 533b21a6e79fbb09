/*
 * Starts the gateway from derby.json on a port from freePort, with the temporary folder as its
 * work directory, then queries the database over JDBC. Try-with-resources closes the result sets,
 * the connection and the gateway in reverse order.
 */
package com.bbn.roger.osppre;

import static com.bbn.roger.osppre.FinderGateway.freePort;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A gateway with DerbyDBPlugin starts a Derby network server whose database has the tables of
 * /db/table-creation.sql, filled by /db/table-population.sql; a client reads them over the
 * network.
 */
public class DerbyDatabaseTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void theDatabaseIsCreatedAndFilled() throws Exception {
        // Set before the gateway starts, so Derby's system directory, and the landsar database
        // with it, lie in this test's temporary folder.
        System.setProperty("derby.system.home", work.getRoot().getAbsolutePath());
        int port = freePort();
        try (FinderGateway gateway = new FinderGateway("derby.json",
                Map.of("PORT", "" + port, "WORK", work.getRoot().getAbsolutePath()));
                Connection conn = DriverManager.getConnection("jdbc:derby://127.0.0.1:" + port + "/landsar");
                ResultSet users = conn.createStatement().executeQuery(
                        "SELECT U.USERNAME, R.ROLE_NAME FROM USERS U JOIN USER_ROLES R ON U.USERNAME = R.USERNAME");
                ResultSet roles = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ROLES")) {
            // Only the first joined row is checked.
            users.next();
            assertEquals("admin", users.getString(1));
            assertEquals("planner", users.getString(2));
            roles.next();
            assertEquals(2, roles.getInt(1));
        }
    }
}
