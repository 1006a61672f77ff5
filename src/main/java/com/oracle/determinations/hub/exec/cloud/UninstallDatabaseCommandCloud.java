package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.StorageUtil;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.util.dbscript.DBScriptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to uninstall the database for hub
 */
public class UninstallDatabaseCommandCloud extends HubExecCommand {

    public static final String CMD = "uninstall_database_cloud";
    private static final Logger log = LogManager.getLogger(UninstallDatabaseCommandCloud.class);
    
    /**
     * This is a relative path, resolved against the process working directory.
     */
    private static final String DROP_TABLES_SQL = "sql/opahub_drop_tables.sql";
    
    private String deployName;
    private String connectionURL;
    private String dbUser;
    private String dbPassword;
    private String databaseName;
    private boolean dropDB;
    private boolean noSSL;
    
    /**
     * Constructs command from program properties and user specified arguments.
     * @param p program properties.
     * @param args arguments from the command line.
     */
    public UninstallDatabaseCommandCloud(Properties p, String[] args) {
        super(p, args);
    }
    
    /**
     * Runs commands to drop all database tables of the deployment's schema,
     * and drops the schema itself if requested.
     * @throws HubRuntimeException when there is insufficient information
     * provided or there is a problem preventing the database uninstall.
     */
    @Override
    public void exec()
        throws HubRuntimeException {       
        // Arguments are read here rather than in the constructor, so nothing is validated until
        // exec runs.
        log.debug("UninstallDatabase exec called");      
        deployName = getArgument("name");
        dbUser = getArgument("dbuser");
        dbPassword = getArgument("dbpass");
        dropDB = hasSwitch("dropdb");
        connectionURL = getArgument("dbconn");
        noSSL = hasSwitch("no-ssl");


        //Check deployment name
        deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
        databaseName = StorageUtil.getMySQLDeploymentDatabase(deployName);
        
        // This always builds a MySQL connection factory.
        JDBCConnectionFactory factory =
                HubExecUtil.getConnectionFactoryMySQL(getProperties(), connectionURL, dbUser, dbPassword, deployName, noSSL);

        // Try-with-resources closes the connection on both success and failure.
        try (Connection conn = factory.getConnection()) {       
            // The tables are dropped before the optional schema drop. A failure here skips the
            // schema drop and success is never set.
            executeSQLFile(conn, DROP_TABLES_SQL);
            
            if (dropDB) {
                // JDBC cannot bind an identifier as a parameter, so the schema name is joined into
                // the statement text.
                try (PreparedStatement ps = conn.prepareStatement("DROP SCHEMA " + databaseName)) {
                    ps.execute();
                }
            }
            setSuccess(true);
        } catch (Exception e) {
            log.error("error uninstalling schema '" + databaseName + "'", e);
            setErrorMessage("error uninstalling schema '" + databaseName + "'. " + e.getMessage());
        }
    }
       
    /**
     * Gets and executes all sql in the specified file.
     * @param conn the connection used to execute the sql.
     * @param sqlFilePath the file to execute sql from.
     * @throws HubRuntimeException
     * unable to read the sql file.
     * @throws SQLException problem executing the sql.
     */
    private static void executeSQLFile(Connection conn, String sqlFilePath)
            throws SQLException, HubRuntimeException {
        
        // Readability is checked first so the error names the absolute path.
        File sqlFile = new File(sqlFilePath);
        if (!sqlFile.canRead()) {
            throw new HubRuntimeException("Could not read sql file " + sqlFile.getAbsolutePath());
        }
        log.info("Executing sql from file " + sqlFile.getAbsolutePath());
        
        // The stream is closed by try-with-resources. SQL errors pass to the caller, while read
        // errors are wrapped.
        try (InputStream is = new FileInputStream(sqlFile); ) {
            DBScriptUtil.executeSQLStream(conn, is);
        } catch (IOException ioe) {
            throw new HubRuntimeException("Error reading sql file " + sqlFile.getAbsolutePath(), ioe);
        }
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
