/*
 * Keeps one shared SQLite connection to the app's database file, and creates, encrypts and
 * upgrades that database as needed. getConnection opens the connection lazily. If there is no
 * file, or no stored generated password, createDatabase builds the database from the bundled
 * init.sql in one transaction, records the version, and encrypts it under a newly generated
 * password. Otherwise the file is opened with the stored password, and upgradeDatabase compares
 * the version row with fixed thresholds, runs the matching bundled scripts and rewrites the row.
 * Every public method goes through the static conn, which discardConnection resets to null after
 * failures.
 */
package com.oracle.determinations.mobile.platform.db;

import SQLite.JDBCDataSource;

import com.oracle.determinations.interview.web.common.LocalVersion;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.VersionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.GeneratedPassword;

import org.apache.commons.io.IOUtils;

public class DatabaseUtils {

    private static final String DATABASE_FILE = "opa.db";
    /**
     * Built once at class load from directory root 1 of the mobile framework, so the database file
     * always sits at that root plus opa.db.
     */
    private static final String DATABASE_PATH = AdfmfJavaUtilities.getDirectoryPathRoot(1) + File.separator + DATABASE_FILE;

    /**
     * GeneratedPassword stores the database password under this key: createDatabase sets it and
     * getConnection reads it, so both depend on the same key.
     */
    private static final String DB_PASSWORD_GENERATION_KEY = "OPA_MOBILE_DB";

    /**
     * Null until the first getConnection and again after discardConnection; createDatabase assigns
     * it directly, and executeUpgradeScript runs its statements on it rather than on a parameter.
     */
    protected static Connection conn = null;

    /**
     * Get the connection to the database
     */
    public static Connection getConnection() {

        // Only the first call, or the first call after discardConnection, does any work; every
        // later call returns the same connection object.
        if (conn == null) {
            try {
                if (databaseFileExists()) {

                    String connStr = "jdbc:sqlite:" + DATABASE_PATH;

                    char[] dbPwdChars = GeneratedPassword.getPassword(DB_PASSWORD_GENERATION_KEY);
                    if(dbPwdChars == null) {
                        // No stored DB password, so the database predates 12.1.0; recreate it
                        Log.info(DatabaseUtils.class, "Upgrading database from 12.0.0 to 12.1.0");
                        // createDatabase assigns conn itself, so this branch opens nothing here.
                        createDatabase();
                    }
                    else {
                        String dbPwd = String.valueOf(dbPwdChars);
                        conn = new JDBCDataSource(connStr).getConnection(null, dbPwd);
                        // An upgrade failure arrives as a RuntimeException. Dropping the
                        // connection before rethrowing makes the next getConnection reopen the
                        // file and retry the upgrade, instead of handing out the half-upgraded
                        // connection.
                        try {
                            upgradeDatabase(conn);
                        } catch (RuntimeException e) {
                            discardConnection();
                            throw e;
                        }
                    }
                }
                else {
                    createDatabase();
                }
            } catch(SQLException e) {
                // A SQLException is only logged, so the caller can get null back. The same happens
                // when createDatabase finds no init.sql.
                Log.severe(DatabaseUtils.class, e);
            }
        }

        return (conn);
    }

    /**
     * Close the shared connection, if any, and reset it so the next call opens it again
     */
    private static void discardConnection() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                Log.severe(DatabaseUtils.class, ex);
            }
            conn = null;
        }
    }

    /**
     * Determine if the database file exists
     */
    private static boolean databaseFileExists() {
        File file = new File(DATABASE_PATH);
        return file.exists();
    }

    /**
     * Upgrade the database, if required
     */
    private static void upgradeDatabase(Connection conn) {
        Log.info(DatabaseUtils.class, "In upgrade method");
        int[] versionData = doGetVersion(conn);
        Log.info(DatabaseUtils.class, "Version: " + Arrays.toString(versionData));

        String versionString = versionData[0] + "." + versionData[1] + "." + versionData[2] + "." + versionData[3];


        if(VersionUtils.isLowerVersion(versionString, "12.1.1")) {
            Log.info(DatabaseUtils.class, "Upgrading to 12.1.1");
            executeUpgradeScript("12.1.0_to_12.1.1.sql");
        }

        if(VersionUtils.isLowerVersion(versionString, "12.2.8")) {
            Log.info(DatabaseUtils.class, "Upgrading to 12.2.8");
            executeUpgradeScript("12.2.7_to_12.2.8.sql");
        }

        // Upgrades complete, set version here
        setVersion(conn);
    }

    /**
     * Run an upgrade SQL script to migrate the database
     */
    private static void executeUpgradeScript(String upgradeFileName) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/upgrade/" + upgradeFileName);
        if (is == null)
            throw new RuntimeException("Could not look up : .adf/META-INF/opa/" + upgradeFileName);
        else {
            // Run the SQL script
            try {
                String queryData = IOUtils.toString(is);
                // The script is split on newlines and each line is prepared as a statement of its
                // own, so an upgrade script must hold exactly one complete statement per line.
                String[] lines = queryData.split("\n");
                for (String line : lines) {
                    PreparedStatement pStmt = conn.prepareStatement(line);
                    try {
                        pStmt.executeUpdate();
                    } finally {
                        pStmt.close();
                    }
                }
            }
            catch(Exception ex) {
                // Any read or SQL failure becomes a RuntimeException naming the script, which
                // getConnection handles by discarding the connection.
                throw new RuntimeException("Error occurred running upgrade script " + upgradeFileName);
            }
            finally {
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Create database and initial tables
     */
    private static void createDatabase() {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/init.sql");
            if (is == null)
            {
                // A missing script is only logged: no connection is opened and conn stays null.
                Log.info(DatabaseUtils.class, "Could not look up : .adf/META-INF/opa/init.sql");
            }
            else {
                // Parse the semicolon delimited script
                BufferedReader b_reader = new BufferedReader(new InputStreamReader(is));
                List stmts = new ArrayList();
                String strstmt = "";
                String ln = b_reader.readLine();
                while (ln != null) {
                    // A line is skipped only when REM is at its very start.
                    if (ln.startsWith("REM")) {
                        // REM comment...ignore
                        ln = b_reader.readLine();
                    } else {
                        // Lines are joined with no separator until the text ends with ';'. For
                        // example, "CREATE TABLE t (" followed by "id INTEGER);" becomes "CREATE
                        // TABLE t (id INTEGER);". Any text after the last ';' is never run.
                        strstmt += ln;
                        if (strstmt.endsWith(";")) {
                            stmts.add(strstmt);
                            strstmt = "";
                            ln = b_reader.readLine();
                        } else
                            ln = b_reader.readLine();
                    }
                }

                b_reader.close();
                String connStr = "jdbc:sqlite:" + DATABASE_PATH;
                // Opened without a password, because the database is encrypted only after it has
                // been filled.
                conn = new JDBCDataSource(connStr).getConnection();

                // Run the init statements in a single transaction
                conn.setAutoCommit(false);

                for (int j = 0; j < stmts.size(); j++) {
                    Statement pStmt = conn.createStatement();
                    try {
                        pStmt.executeUpdate(((String)stmts.get(j)));
                    } finally {
                        pStmt.close();
                    }
                }

                // One commit for the whole script, so the schema is applied as a single unit.
                conn.commit();
                // Re-enable autocommit
                conn.setAutoCommit(true);
                // The version row is written as soon as the schema exists, so the next reopen's
                // upgrade check compares against the current version.
                setVersion(conn);
                
                // Encrypt the database
                char[] dbPwdChars = GeneratedPassword.setPassword(DB_PASSWORD_GENERATION_KEY, null);
                AdfmfJavaUtilities.encryptDatabase(conn, String.valueOf(dbPwdChars));
                
                Log.info(DatabaseUtils.class, "Database initialised");
            }

        } catch (Exception e) {
            Log.severe(DatabaseUtils.class, e);
            // Dropping the partly built connection lets a later getConnection start over.
            discardConnection();
            throw new RuntimeException("Error creating database", e);
        }
    }


    /**
     * Clear the content of all tables in the database
     */
    public static void clearDatabase()  {
        try {
            // All three deletes run on the one shared connection. The version table is left alone,
            // so clearing does not trigger an upgrade on the next open.
            PreparedStatement pStmt1 = DatabaseUtils.getConnection().prepareStatement("DELETE FROM policy_models;");
            pStmt1.executeUpdate();
            pStmt1.close();


            PreparedStatement pStmt2 = DatabaseUtils.getConnection().prepareStatement("DELETE FROM assessments;");
            pStmt2.executeUpdate();
            pStmt2.close();

            PreparedStatement pStmt3 = DatabaseUtils.getConnection().prepareStatement("DELETE FROM key_value_store;");
            pStmt3.executeUpdate();
            pStmt3.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error clearing database", ex);
        }
    }

    /**
     * Set the database version
     */
    private static void setVersion(Connection connection) {

        try {
            // Deleting before inserting keeps the table at a single row, which doGetVersion relies
            // on because it reads only the first row.
            PreparedStatement pStmt1 = connection.prepareStatement("DELETE FROM version;");
            pStmt1.executeUpdate();
            pStmt1.close();

            String insertSQL = "INSERT INTO version (major, minor, patch, build) VALUES (?, ?, ?, ?);";

            PreparedStatement pStmt2 = connection.prepareStatement(insertSQL);
            pStmt2.setInt(1, LocalVersion.getMajor());
            pStmt2.setInt(2, LocalVersion.getMinor());
            pStmt2.setInt(3, LocalVersion.getPatch());
            pStmt2.setInt(4, LocalVersion.getBuild());
            pStmt2.executeUpdate();
            pStmt2.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error recording version details", ex);
        }
    }

    /**
     * Get the current database version
     */
    public static int[] getVersion() {
        Connection connection = DatabaseUtils.getConnection();
        // Goes through getConnection, so this call may first create or upgrade the database.
        return doGetVersion(connection);
    }

    /**
     * Get the current database version using the given connection
     */
    private static int[] doGetVersion(Connection connection) {
        String selectSQL = "SELECT major, minor, patch, build from version;";
        try {
            PreparedStatement pStmt1 = connection.prepareStatement(selectSQL);

            int majorVersion;
            int minorVersion;
            int patchVersion;
            int buildVersion;

            ResultSet rs = pStmt1.executeQuery();
            // Only the first row is read; setVersion keeps the table to that one row.
            rs.next();
            majorVersion = rs.getInt(1);
            minorVersion = rs.getInt(2);
            patchVersion = rs.getInt(3);
            buildVersion = rs.getInt(4);
            rs.close();
            pStmt1.close();

            return new int[] {majorVersion, minorVersion, patchVersion, buildVersion};
        }
        catch (SQLException ex){
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error retrieving version details", ex);
        }
    }

}
