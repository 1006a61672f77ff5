/*
 * Removes a private-cloud deployment's schema from its database, and with the dropdb switch also
 * drops the database. exec first runs the drop-schema SQL script through an admin connection.
 * Then, whatever that result was, it drops the database when asked. Success is set only if the
 * schema drop went through and the second phase threw nothing.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.DBScripts;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.ProductType;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.dbscript.DBScriptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UninstallDatabaseCommand extends HubExecCommand {
    public static final String CMD = "uninstall_database";

    private static final Logger log = LogManager.getLogger(UninstallDatabaseCommand.class);

    private String deployName;
    private String dbUser;
    private boolean dropDB;

    public UninstallDatabaseCommand(Properties props, String[] args) throws HubRuntimeException {
        super(props, args);

        this.deployName = getArgument("name");
        this.dbUser = getArgument("dbuser");
        this.dropDB = hasSwitch("dropdb");
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        log.debug("UninstallDatabase exec called");
        // The name is normalised and checked before it is used by the script and by the database
        // drop.
        deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);

        // The extra true argument sets this connection factory apart from the one used to drop the
        // database below.
        JDBCConnectionFactory factory = HubExecUtil.getAdminConnectionFactory(this, true);
        boolean schemaDropped = false;

        try (Connection conn = factory.getConnection()) {
            // The drop-schema script is written in full to memory first, then replayed as an input
            // stream on the same connection.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DBScripts dbScripts = HubExecUtil.getDBScripts(ProductType.PRIVATE_CLOUD, this);

            dbScripts.getDropSchemaStream(baos);
            DBScriptUtil.executeSQLStream(conn, new ByteArrayInputStream(baos.toByteArray()));
            printlnAndLogInfo("Database uninstalled");
            schemaDropped = true;
        }
        catch (HubRuntimeException | SQLException | IOException e) {
            log.error("error uninstalling schema for deployment '" + deployName + "'", e);
            setErrorMessage("error uninstalling schema for deployment '" + deployName + "'. " + e.getMessage());
        }
        // Runs even when the schema drop failed, so the database can still be dropped. An error
        // here replaces any earlier error message.
        try {
            if (dropDB) {
                factory = HubExecUtil.getAdminConnectionFactory(this);
                JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);

                DatabaseDAO databaseDAO = strategy.getDatabaseDAO();
                databaseDAO.dropDatabase(deployName, dbUser);
            }
            if (schemaDropped) {
                setSuccess(true);
            }
        }
        catch (Exception e) {
            log.error("error uninstalling schema for deployment '" + deployName + "'", e);
            setErrorMessage("error uninstalling schema for deployment '" + deployName + "'. " + e.getMessage());
        }
    }
}
