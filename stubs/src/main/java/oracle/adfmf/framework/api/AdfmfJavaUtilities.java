/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in. Directories are folders under the directory named by the
 * system property adfmf.app.dir (default: opa-mobile in the temporary directory).
 */
package oracle.adfmf.framework.api;

import java.io.File;
import java.sql.Connection;

import oracle.adfmf.framework.FeatureContext;

public final class AdfmfJavaUtilities {
    /** The device's temporary directory. */
    public static final int DownloadDirectory = 0;
    /** The application's own data directory. */
    public static final int ApplicationDirectory = 1;

    private static final FeatureContext featureContext = new FeatureContext();

    private AdfmfJavaUtilities() {
    }

    static File appRoot() {
        return new File(System.getProperty("adfmf.app.dir", new File(System.getProperty("java.io.tmpdir"), "opa-mobile").getPath()));
    }

    /** 0: temporary files, 1: application data; the folder is created when missing. */
    public static String getDirectoryPathRoot(int which) {
        File dir = new File(appRoot(), which == ApplicationDirectory ? "data" : "tmp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The device encrypts the database file with the password. The stand-in's SQLite driver keeps
     * files in clear, so this checks only that the connection is open.
     */
    public static void encryptDatabase(Connection conn, String password) throws java.sql.SQLException {
        if (conn.isClosed())
            throw new java.sql.SQLException("Connection is closed");
    }

    private static final java.util.Map<String, Object> elValues = new java.util.HashMap<String, Object>();

    /** The value held under an EL expression such as #{applicationScope.name}; null when unset. */
    public static synchronized Object getELValue(String expression) {
        return elValues.get(expression);
    }

    public static synchronized void setELValue(String expression, Object value) {
        elValues.put(expression, value);
    }

    public static FeatureContext getFeatureContext() {
        return featureContext;
    }
}
