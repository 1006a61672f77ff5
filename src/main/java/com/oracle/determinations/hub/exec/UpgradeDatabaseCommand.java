/*
 * Upgrades a hub deployment's database schema and then runs identity creation against it. exec
 * reads the deployment name, connection URL and the -t and -demo switches, deletes stored security
 * tokens unless -t is given, and reads the stored schema version, or 11.0.0 when none is stored.
 * When that version is lower than the target, or -demo is set, SQL from the product's DBScripts is
 * buffered in memory, run over an admin connection, and the stored version is updated. A
 * CreateHubIdentityCommand built from the same properties, arguments and switches runs last and
 * decides success.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.dbscript.DBScriptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpgradeDatabaseCommand extends HubExecCommand {

    private static final Logger log = LogManager.getLogger(UpgradeDatabaseCommand.class);
    
    /**
     * Assumed starting version when no schema version is stored, so an unversioned database is
     * upgraded from 11.0.0.
     */
    private static final String VER_11_0_0 = "11.0.0";
    private static final String DEFAULT_SCHEMA_VERSION = VER_11_0_0;

    public static final String CMD = "upgrade_database";

    private String deployName;
    private String connectionURL;
    private boolean keepSecurityTokens = false;
    private boolean demoFeatureSet = false;
    
    private ProductType product;
    /**
     * Version the schema is upgraded to; the stored version is compared against it with
     * VersionUtils.isLowerVersion.
     */
    private String targetVersion = "12.2.17.343";
    private ConfigPropertyDAO propertyDAO;
	private SecurityTokenDAO tokenDAO;
	private CreateHubIdentityCommand identityCommand;

    
    public UpgradeDatabaseCommand(ProductType product, Properties p, String[] args) throws HubRuntimeException {
        super(p, args);
        this.product = product;
    }

    public UpgradeDatabaseCommand(ProductType product, Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
        super(p, argumentMap, switchSet);
        this.product = product;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        this.connectionURL = getArgument("dbconn");
        this.deployName = getArgument("name");
        this.keepSecurityTokens = hasSwitch("t");
        this.demoFeatureSet = hasSwitch("demo");
        // Shares this command's properties, argument map and switch set, but only runs at the end
        // of exec, after any schema update.
        identityCommand = new CreateHubIdentityCommand(getProperties(), getArgumentMap(), getSwitchSet());
    
        deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);

        log.debug("Upgrade Database for deployName=" + deployName +
                  " deployName=" + deployName + 
                  " schemaVersion=" + "12.2.17.350" +
                  " keepSecurityTokens=" + keepSecurityTokens +
                  " demoFeatureSet=" + demoFeatureSet);

        // Checked before any connection factory or DAO is created, so a missing -dbconn fails
        // without touching storage.
        if (this.connectionURL == null) {
            throw new HubRuntimeException("Database connection must be specified");
        }

        JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
        JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
        this.propertyDAO = strategy.getConfigPropertyDAO();
        // Token deletion comes before the version check, so without -t tokens are deleted even
        // when no schema update follows.
        if (!keepSecurityTokens){
            this.tokenDAO = strategy.getSecurityTokenDAO();
            this.tokenDAO.deleteAll();
        }

        /*
         * the concept here is that any upgrade includes changes from 11.0.0
         */
        String currentVersion = getOldSchemaVersion();
        printlnAndLogInfo(String.format("Current schema version is %s, target version is %s", currentVersion, targetVersion), log);
		
        // When this is false and -demo is absent, no SQL runs and the stored version is left as it
        // is.
        boolean earlierVersion = VersionUtils.isLowerVersion(currentVersion, targetVersion);

        /* 
        * always update the datastore if we have the demoFeatureSet flag set or we have an earlier version of hub
        */
        if (earlierVersion || demoFeatureSet) {
        
            try {
                /* get the full sql stream */
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Both streams append to the same buffer, update SQL first and demo SQL after, so
                // with both conditions true they run as one script in that order.
                DBScripts dbScripts = HubExecUtil.getDBScripts(product, this);
                
                if (earlierVersion) {
                    dbScripts.getUpdateSchemaStream(baos, currentVersion, targetVersion);
                }
                
                if (demoFeatureSet) {
                    dbScripts.getDemoFeatureSetStream(baos);
                }
                
                // Skips opening the admin connection when neither stream produced any bytes.
                if (baos.size() != 0) {
                    JDBCConnectionFactory adminCf = HubExecUtil.getAdminConnectionFactory(this, true);
                    // try-with-resources closes the admin connection whether the script completes
                    // or throws SQLException.
                    try(Connection conn = adminCf.getConnection()) {
                        printlnAndLogInfo("Executing sql update script...");
                        DBScriptUtil.executeSQLStream(conn, new ByteArrayInputStream(baos.toByteArray()));
                        printlnAndLogInfo(". success");
                    }
                }
    
                printlnAndLogInfo("Updating schema version to " + "12.2.17.343");
                // Runs even when the buffer was empty, so updateHubSchemaVersionToCurrent is
                // called whenever this branch is entered.
                propertyDAO.updateHubSchemaVersionToCurrent();
            } catch (SQLException e) {
                // Both checked failures are rethrown as HubRuntimeException, so the identity step
                // below is not reached after a failed update.
                throw new HubRuntimeException("error updating db schema for deployment '" + deployName + "'", e);
            } catch (IOException e) {
                throw new HubRuntimeException("error updating db schema", e);
            }
        }
        else {
            printlnAndLogInfo("Hub Database schema version is '" + 
                        currentVersion + "', not updating to " + targetVersion, log);
        }

        // Runs whether or not the schema was updated; on failure its error message is copied into
        // this command's message and exec returns without setting success.
        identityCommand.exec();
		if(!identityCommand.isSuccess()) {
			printlnAndLogInfo("Error creating OPA database. " + identityCommand.getErrorMessage());
			setErrorMessage("Error creating OPA database. " + identityCommand.getErrorMessage());
			return;
		} 

        setSuccess(true);
    }

    /**
     * Returns the DAO's stored hub schema version, or DEFAULT_SCHEMA_VERSION when the DAO returns
     * null, so the comparison in exec never receives null.
     */
    private String getOldSchemaVersion() throws HubRuntimeException {
        String oldSchemaVersion = propertyDAO.getHubSchemaVersion();
        if (oldSchemaVersion == null) {
            oldSchemaVersion = DEFAULT_SCHEMA_VERSION;
        }
        return oldSchemaVersion;
    }

    /**
     * Prints usage for this command to standard output.
     */
    public static void printHelp() {
        System.out.println("Upgrade Database Command:");
        System.out.println(UpgradeDatabaseCommand.CMD + " -name=<name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass>");
    }
}
