/*
 * Command that fails unless the target deployment's database is still empty. It normalises and
 * checks the deployment name, then builds a JDBC strategy over the admin connection factory.
 * Depending on the no-database switch, it either requires that no schema of that name exists, or
 * that checkTablesExist reports nothing for the deployment and database user. A clean check marks
 * success; otherwise it throws HubRuntimeException.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckEmptyDatabaseCommand extends HubExecCommand {

    public static final String CMD = "check_empty_database";

    /**
     * These initialisers are evaluated once per instance, only after super(p, args) has finished.
     */
    private String deployName = getArgument(ExecArgumentEnum.NAME);
    private String dbUser = getArgument(ExecArgumentEnum.DBUSER);
    private boolean noDatabase = hasArgument(ExecArgumentEnum.NO_DATABASE_SWITCH);

    private static final Logger log = LogManager.getLogger(CheckEmptyDatabaseCommand.class);

    public CheckEmptyDatabaseCommand(Properties p, String[] args) throws HubRuntimeException {
        super(p, args);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        log.debug("CheckEmptyDatabase exec called");
        // The normalised name replaces the raw argument, so both existence checks and the error
        // messages use it.
        deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
        JDBCConnectionFactory factory = HubExecUtil.getAdminConnectionFactory(this);
        JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);
        DatabaseDAO databaseDAO = strategy.getDatabaseDAO();
        if (noDatabase) {
            if (databaseDAO.checkSchemaExists(deployName)) {
                throw new HubRuntimeException("Database for deployment " + deployName + " already exists.");
            }
            setSuccess(true);
        } else {
            if (databaseDAO.checkTablesExist(deployName, dbUser)) {
                throw new HubRuntimeException("Database for deployment " + deployName + " has an existing "
                        + "ROLE table in it");
            }
            setSuccess(true);
        }
    }
}
