/*
 * Stores a deployment's memcached settings (server list, key prefix and enabled flag) as hub
 * config properties. init() reads the arguments and the "memcached.keyPrefix.template" property
 * when the command is built, and records whether any of site id, server list or enabled flag was
 * given. exec() normalises the deployment name, then checks and derives the three values. It then
 * clears the properties, leaves them alone, or overwrites all three through a ConfigPropertyDAO
 * taken from a JDBC strategy.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateMemcachedCommand extends HubExecCommand {
    private static final Logger log = LogManager.getLogger(UpdateMemcachedCommand.class);
    public final static String CMD = "update_memcached";

    /**
     * The only accepted literal values for the enabled argument; anything else, such as "true",
     * makes exec throw.
     */
    private final static String[] BOOLEAN_INT_VALUES = {"0", "1"};

    // command line switches
    private String deployName;

    private String memcachedEnabled;
    private String memcachedServerListParam;
    private String memcachedKeyPrefixTemplate;
    private String siteId;
    private boolean clearIfNoParams;

    /**
     * Computed from the raw arguments, before exec defaults siteId to the deployment name, so that
     * default does not count as a parameter.
     */
    private boolean noParams;
    /**
     * Selects which placeholder substitution builds the key prefix.
     */
    private boolean customer;

    private ConfigPropertyDAO configPropertyDAO;

    public UpdateMemcachedCommand(Properties p, String[] args)
            throws HubRuntimeException {
        super(p, args);
        init();
    }

    public UpdateMemcachedCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
        super(p, argumentMap, switchSet);
        init();
    }

    private void init() {
        deployName = getArgument(ExecArgumentEnum.NAME);
        clearIfNoParams = hasArgument(ExecArgumentEnum.CLEAR_MEMCAHCED_SWITCH);
        // Taken from the Properties passed to the constructor, not from the command arguments.
        memcachedKeyPrefixTemplate = getProperties().getProperty("memcached.keyPrefix.template");
        memcachedEnabled = getArgument(ExecArgumentEnum.MEMCACHED_ENABLED);
        memcachedServerListParam = getArgument(ExecArgumentEnum.MEMCAHCED_SERVER_LIST);
        siteId = getArgument(ExecArgumentEnum.MEMCACHED_SITE_ID);
        customer = hasArgument(ExecArgumentEnum.CUSTOMER);

        // Are there any memcached parameters to update ?
        noParams = (HubExecUtil.isBlank(siteId) && HubExecUtil.isBlank(memcachedServerListParam) && HubExecUtil.isBlank(memcachedEnabled));
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec()
            throws HubRuntimeException {
        // Normalised first, because both the siteId default and the key prefix use this value.
        deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
        int enabledValue = 0;

        // Check the command line data
        log.debug("Validating properties");
        // A missing template sets an error and returns, whereas an invalid enabled value throws.
        if (HubExecUtil.isBlank(memcachedKeyPrefixTemplate)) {
            setErrorMessage("The 'memcached.keyPrefix.template' property not found");
            return;
        }
        if (HubExecUtil.isBlank(siteId)) {
            printlnAndLogInfo("Using deployment name " + deployName + " for Memcached id");
            siteId = deployName;
        }

        if (HubExecUtil.isBlank(memcachedEnabled)) {
            // With no enabled argument, the flag follows the server list: a list such as
            // "host:11211" gives 1, and no list gives 0.
            enabledValue = (HubExecUtil.isBlank(memcachedServerListParam) ? 0 : 1);
        } else {
            if (!HubExecUtil.isOneOf(memcachedEnabled, BOOLEAN_INT_VALUES)) {
                throw new HubRuntimeException("The 'memcached.enabled' property must be set to 1 or 0");
            } else {
                // Only "0" or "1" reach this line, so the parsed value is 0 or 1.
                enabledValue = Integer.valueOf(memcachedEnabled);
            }
        }
        String memcachedKeyPrefixValue;
        if (customer) {
            // The combined token is replaced by the site id alone; for example,
            // "x:siteid:deployname:" with site "s1" gives "x:s1:".
            memcachedKeyPrefixValue = memcachedKeyPrefixTemplate.replace(":siteid:deployname:", ':' + siteId + ':');
        } else {
            // Each token is replaced separately; "x:siteid:deployname:" with site "s1" and
            // deployment "d1" gives "x:s1:deployname:", then "x:s1:d1:".
            memcachedKeyPrefixValue = memcachedKeyPrefixTemplate.replace(":siteid:", ':' + siteId + ':').replace(":deployname:", ':' + deployName + ':');
        }
        // A blank list becomes null, so a null value is stored rather than whitespace.
        String memcachedServerListValue = (HubExecUtil.isBlank(memcachedServerListParam) ? null : memcachedServerListParam);

        // Only an explicit enabled=1 can reach this with no list; the derived value is 0 whenever
        // the list is blank.
        if (enabledValue == 1 && memcachedServerListValue == null) {
            throw new HubRuntimeException("cannot set memcached_enabled to 1 (enabled) if memcachedServerList is null");
        }

        log.debug("clearIfNoParams=" + clearIfNoParams + " siteId='" + siteId + "' memcached_serverList='" + memcachedServerListValue + "' memcached_keyPrefix='" + memcachedKeyPrefixValue + "' memcached_enabled=" + enabledValue);

        // get the connection factory
        ConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
        // and the DAO
        configPropertyDAO = StorageLocator.createJDBCStrategy(connectionFactory).getConfigPropertyDAO();

        // Validation and derivation above run even here, but their results are used only in the
        // update branch.
        if (noParams) {
            if (clearIfNoParams) {
                log.debug("Clearing memcached properties for deployment '" + deployName + "'");
                // Clearing stores null for the list and prefix and 0 for the enabled flag.
                configPropertyDAO.insertStringProperty("memcached_serverList", null, true);
                configPropertyDAO.insertStringProperty("memcached_keyPrefix", null, true);
                configPropertyDAO.insertIntProperty("memcached_enabled", 0, true);
                System.out.println("Memcached parameters cleared.");
            } else {
                // Nothing is written, yet the command still ends with success.
                System.out.println("Memcached parameters not updated.");
            }
        } else {
            log.debug("Inserting memcached properties for deployment '" + deployName + "'");
            printlnAndLogInfo("Update the following memcached details");
            printlnAndLogInfo("memcached_keyPrefix = " + memcachedKeyPrefixValue);
            printlnAndLogInfo("memcached_enabled = " + enabledValue);
            // All three properties are overwritten even when only one argument was given, so an
            // omitted server list is stored as null.
            configPropertyDAO.insertStringProperty("memcached_serverList", memcachedServerListValue, true);
            configPropertyDAO.insertStringProperty("memcached_keyPrefix", memcachedKeyPrefixValue, true);
            configPropertyDAO.insertIntProperty("memcached_enabled", enabledValue, true);
            System.out.println("Memcached parameters updated.");
        }
        // Reached on all three paths: clear, no change or update.
        setSuccess(true);
    }
}
