/*
 * Stand-in for the SQLite wrapper of the mobile application framework (MAF) host, which is not
 * rebuilt. Connections come from the SQLite JDBC driver (org.xerial:sqlite-jdbc). That driver keeps
 * files in clear, so the password of an encrypted device database is not applied. As on the device,
 * first() may be called on a query's fresh result set: it moves to the first row.
 */
package SQLite;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBCDataSource {
    private final String url;

    /** @param url a jdbc:sqlite: URL naming the database file */
    public JDBCDataSource(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        return wrap(Connection.class, DriverManager.getConnection(url));
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return getConnection();
    }

    /** Statements and result sets made through the connection are wrapped in turn. */
    @SuppressWarnings("unchecked")
    private static <T> T wrap(Class<T> type, final Object target) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (target instanceof ResultSet && method.getName().equals("first") && method.getParameterCount() == 0) {
                ResultSet rs = (ResultSet) target;
                if (rs.isBeforeFirst())
                    return Boolean.valueOf(rs.next());
                // an empty result set is neither before its first row nor after its last
                if (!rs.isAfterLast() && rs.getRow() == 0)
                    return Boolean.FALSE;
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof ResultSet)
                return wrap(ResultSet.class, result);
            if (result instanceof Statement && method.getReturnType().isInterface())
                return wrap(method.getReturnType(), result);
            return result;
        };
        return (T) Proxy.newProxyInstance(JDBCDataSource.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
