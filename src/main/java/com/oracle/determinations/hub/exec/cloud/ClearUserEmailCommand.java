/*
 * Runs the clear_user_email hub command, which removes stored user email addresses through a
 * JDBC-backed user DAO. The constructor checks the command name and reads the database connection
 * argument. exec then builds storage, clears the addresses, and records either success or an error
 * message on the base command.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClearUserEmailCommand extends HubExecCommand {
    
    private static final Logger log = LogManager.getLogger(ClearUserEmailCommand.class);

    public static final String CMD = "clear_user_email";

    /**
     * Database connection argument
     */
    private String connectionURL;

    public ClearUserEmailCommand( Properties p, String[] args ) throws HubRuntimeException {
        super( p, args );
        // args[0] must hold the command name; an empty array fails here with an index exception
        // before the name check runs.
        if ( !CMD.equals( args[0] ) )
            throw new RuntimeException( "expected " + CMD + " as first argument" );
        // A missing argument leaves this null, and exec reports that instead of the constructor
        // failing.
        connectionURL = getArgument( ExecArgumentEnum.DBCONN );
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() {
        // Without a connection, no database work happens and success stays unset.
        if ( connectionURL == null ) {
            setErrorMessage( "Database connection must be specified" );
            return;
        }
        try {
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory( this );
            // Only need User DAO here
            UserDAO userDao = StorageLocator.createJDBCStrategy( connectionFactory ).getUserDAO();
            userDao.clearAllUserEmail();
            System.out.println( "Email addresses removed." );
            // This is reached only after the clear completes, so a HubRuntimeException leaves the
            // command unsuccessful with its message recorded.
            setSuccess( true );
        }
        catch ( HubRuntimeException e ) {
            log.error( "Error clearing email addresses", e );
            setErrorMessage( "Error clearing email addresses. " + e.getMessage() );
        }
    }
}
