package com.oracle.determinations.hub.web;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;

import com.oracle.determinations.cloud.jetty.Launcher;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.util.dbscript.DBScriptUtil;

/**
 * The hub webapp in the launcher for the hub's API tests, on a fresh MariaDB schema (127.0.0.1:3306,
 * root, no password) made by the hub's own create and private-cloud seed scripts and handed to the
 * hub's ServiceLocator in place of the hub.jdbc setting.
 */
public final class HubTestServer {

    static final String JDBC = "jdbc:mariadb://127.0.0.1:3306/";

    private HubTestServer() {
    }

    /** Makes the schema afresh and hands it to the hub. */
    public static void install(String db) throws Exception {
        try (Connection c = DriverManager.getConnection(JDBC + "?user=root&password=");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + db);
            s.execute("CREATE DATABASE " + db);
        }
        try (Connection c = DriverManager.getConnection(JDBC + db + "?user=root&password=")) {
            for (String script : new String[] { "sql/opahub_create_tables_mysql.sql", "sql/private_cloud/opahub_seed_data.sql" }) {
                try (InputStream in = HubTestServer.class.getClassLoader().getResourceAsStream(script)) {
                    DBScriptUtil.executeSQLStream(c, in);
                }
            }
        }
        ServiceLocator.setTenantConnectionFactoryProvider(
                t -> new JDBCConnectionFactory(null, JDBC + db + "?user=root&password="));
    }

    /** Starts the launcher with the hub webapp on a free port. */
    public static Server start() throws Exception {
        // the hub's database is handed over by install, not by hub.jdbc
        System.setProperty("opa.hub", "true");
        return Launcher.start(0);
    }

    public static void stop(Server server) throws Exception {
        System.clearProperty("opa.hub");
        if (server != null) {
            server.stop();
        }
    }
}
