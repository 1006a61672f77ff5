/*
 * Sets one public runtime configuration property of a deployment in its database. exec validates
 * the arguments and looks the property up through a JDBC-backed DAO, refusing names that are
 * absent or not public. It converts the value to the stored property's type and writes it. When
 * memcached is enabled it then sends a property-change message and waits for it, so other
 * instances pick up the change. The memcached DAO is shut down before exec returns normally.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets Public Runtime Config Properties.
 *
 */
public class SetConfigPropertiesCustomerCommand extends HubExecCommand {
    private static final Logger log = LogManager.getLogger(SetConfigPropertiesCustomerCommand.class);

    public static final String CMD = "set_property";

    private String connectionURL;
    private String deployName;
    private String propertyName;
    private String propertyValue;

    public SetConfigPropertiesCustomerCommand(Properties props, String[] args) throws HubRuntimeException {
        super(props, args);

        // The array form requires the command name as its first element; otherwise construction
        // throws before anything runs.
        if (!CMD.equals(args[ 0 ])) {
            throw new RuntimeException("expected " + CMD + " as first argument");
        }
    }

    public SetConfigPropertiesCustomerCommand(Properties props, Map<String, String> argMap,
            Set<String> switches) throws HubRuntimeException {
        super(props, argMap, switches);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        log.debug("set_properties called");

        connectionURL = getArgument("dbconn");

        deployName = getArgument("name");
        propertyName = getArgument("propname");
        propertyValue = getArgument("propval");

        // A missing property name is reported through the error message, whereas a missing
        // connection or deployment name below throws.
        if (propertyName == null) {
            setErrorMessage("Property Name must be provided with the  \"propname\" argument");
            return;
        }

        if (connectionURL == null) {
            throw new HubRuntimeException("Database connection must be specified");
        }

        if (deployName == null) {
            throw new HubRuntimeException("Deployment name must be specified");
        }

        JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
        JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
        ConfigPropertyDAO configDao = strategy.getConfigPropertyDAO();

        // create memcached DAO to use only for syncing the public configuration properties across instances
        MemcachedDAO memcachedDAO = HubExecUtil.getMemcached(configDao);
        // get the current property
        Map<String, Property> existing = configDao.getPropertySet(propertyName);
        // getPropertySet is queried by name and returns a map, so the matching entry is taken from
        // it.
        Property existingProp = existing.get(propertyName);

        if (existingProp == null) {
            setErrorMessage("Property '" + propertyName + "' does not exist");
            memcachedDAO.shutdown();
            return;
        }
        else if (!existingProp.isPublic()) {
            setErrorMessage("Property '" + propertyName + "' cannot be set from an external call.");
            memcachedDAO.shutdown();
            return;
        }

        Property newProp;

        // The new value takes the existing property's type. For integer properties the text is
        // parsed, so propval=30 stores 30 and a non-number makes parseInt throw; a missing propval
        // stores null. Other properties keep the text as a string. The final true marks the new
        // property public.
        if (existingProp.isInteger()) {
            Integer intValue = propertyValue == null ? null : Integer.parseInt(propertyValue);
            newProp = new Property(propertyName, intValue, Property.TYPE_INTEGER, true);
        }
        else {
            String strValue = propertyValue;
            newProp = new Property(propertyName, strValue, Property.TYPE_STRING, true);
        }

        // set the property to the config DAO
        configDao.updateProperties(Collections.singleton(newProp));

        // check if memcached is enabled to notify clustered instances of updated property
        if (memcachedDAO.isEnabled()) {
            // send off message
            Future<Boolean> future = memcachedDAO.sendRuntimePropertyChangeMessageAsync();
            // block until done
            try {
                // Waiting here ensures the notification has finished before memcached is shut
                // down. A failure is only logged, and the update still counts as successful.
                future.get();
            }
            catch (Exception e) {
                log.error("Unable to notify clients of property updates using memcached", e);
            }
        }

        // shutdown memcached
        memcachedDAO.shutdown();

        setSuccess(true);
    }

    @Override
    public void printResult() {
        if (isSuccess()) {
            // Prints the raw propval text, which is null when no value was given.
            System.out.println("Property updated: " + propertyName + " value set to " + propertyValue);
        }
        else {
            System.out.println("Error updating property " + propertyName + ". Error was " + getErrorMessage());
        }
    }

    public static void printHelp() {
        System.out.println("Set Public Config Properties:");
        System.out.println(CMD
                + " -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass> -propname=<propertyname> -propval=<propertyvalue>");
    }

}
