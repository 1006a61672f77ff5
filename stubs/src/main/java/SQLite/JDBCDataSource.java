/*
 * Stand-in for the SQLite wrapper of the mobile application framework (MAF) host, which is not
 * rebuilt. Connections come from the SQLite JDBC driver (org.xerial:sqlite-jdbc). That driver keeps
 * files in clear, so the password of an encrypted device database is not applied.
 */
package SQLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDBCDataSource {
    private final String url;

    /** @param url a jdbc:sqlite: URL naming the database file */
    public JDBCDataSource(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return DriverManager.getConnection(url);
    }
}
