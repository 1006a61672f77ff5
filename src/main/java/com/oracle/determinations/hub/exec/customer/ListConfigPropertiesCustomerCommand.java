/*
 * Reads the public configuration properties from the hub database and prints each one as a name, a
 * quoted value and, if present, a tab-indented description. exec() checks the deployment name and
 * database connection arguments before touching storage, then gets a JDBC connection factory for
 * this command and asks the storage layer for the config property DAO. Its outcome is recorded
 * with setSuccess or setErrorMessage, which printResult reads afterwards, so exec must run before
 * printResult.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * List Config Properties for Customer Use
 *
 * outputs list config properties in a readable format
 *
 */
public class ListConfigPropertiesCustomerCommand extends HubExecCommand {

    private static final Logger log = LogManager.getLogger( ListConfigPropertiesCustomerCommand.class );

    public static final String CMD = "list_properties";

    private String connectionURL;
    private String deployName;

    /**
     * Constructs a ListConfigPropertiesCustomerCommand from command line arguments.
     *
     * @param p - The Properties object used for command initialization.
     * @param args - An array of strings representing command arguments; the first one must be the command name.
     * @throws HubRuntimeException - if an error occurs while converting the argument array
     *            into a Map of arguments.
     */
    public ListConfigPropertiesCustomerCommand(Properties p, String[] args) throws HubRuntimeException {
        super(p, args);
        // The array constructor needs args to hold at least one element, and the first one must
        // equal CMD.
        if ( !CMD.equals(args[0]) ) {
            throw new RuntimeException("expected " + CMD + " as first argument");
        }
    }

    /**
     * This constructor takes arguments that are already parsed, so it does no check on the command
     * name.
     */
    public ListConfigPropertiesCustomerCommand(Properties p, Map<String, String> valueMap, Set<String> switchSet) {
        super(p, valueMap, switchSet);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() {
        connectionURL = getArgument(ExecArgumentEnum.DBCONN);
        deployName = getArgument(ExecArgumentEnum.NAME);
        // The name is checked before the connection, so when both are missing only the name
        // message is recorded, and success is left unset.
        if ( deployName == null ) {
            setErrorMessage("Deployment name must be specified");
            return;
        }
        if ( connectionURL == null ) {
            setErrorMessage("Database connection must be specified");
            return;
        }
        try {
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
            ConfigPropertyDAO configDao = StorageLocator.createJDBCStrategy(connectionFactory).getConfigPropertyDAO();
            Map <String, Property> properties = configDao.getPublicProperties();
            // The heading is printed only when at least one property exists; an empty map prints
            // nothing but still counts as success.
            if (!properties.isEmpty()) {
				System.out.println("Configuration properties");
				System.out.println("========================");
				System.out.println();
			}
            for (Object obj : properties.values()) {
                Property p = (Property) obj;
                StringBuilder builder = new StringBuilder();
                builder.append(p.getName()).append(" = ");
                // A null value prints as bare NULL, while a string value of NULL prints quoted, so
                // the two can be told apart; for example, an integer property named timeout with
                // value 30 prints as timeout = "30".
                if (p.isValueNull()) {
                	builder.append("NULL");
                } else if (p.isInteger()) {
                	// represent integer values as quoted
                	builder.append('"').append(p.getIntegerValue()).append('"');
                } else {
                	// represent string values as quoted
                	builder.append('"').append(p.getStringValue()).append('"');
                }
				System.out.println(builder.toString());
				// A blank line follows each entry, whether or not it has a description.
				if (p.hasDescription()) {
					System.out.println("\t" + p.getDescription());
				}
				System.out.println();
			}
            setSuccess(true);
        } catch (HubRuntimeException e) {
            // Only HubRuntimeException is caught; its message is both recorded for printResult and
            // printed and logged at once, and success stays false.
            setErrorMessage( "Error getting properties: " + e.getMessage() );
            printlnAndLogInfo( "Error getting properties: " + e.getMessage() );
        }
    }

    @Override
    public void printResult() {
        // Nothing is printed on success, because exec has already written the listing.
        if ( !isSuccess() ) {
            System.out.println("Error listing properties. Error was " + getErrorMessage());
        }
    }

    public static void printHelp() {
        System.out.println("List Public Config Properties:");
        System.out.println("list_properties " +
                            "-name=<deployment name> " +
                            "-dbtype=[mysql|oracle] " +
                            "-dbconn=<database url> " +
                            "-dbuser=<dbuser> " +
                            "-dbpass=<dbpass>");
    }
}
