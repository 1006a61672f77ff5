/*
 * Installs usage-logging settings into the hub's configuration table. Both constructors call init,
 * which reads the billing, instance and tracking-host arguments and eight logging.* properties
 * into fields. exec checks these values in a fixed order and stops with an error message at the
 * first failure. Once every check passes, it opens a JDBC ConfigPropertyDAO and writes each value
 * as a log_-prefixed row, then marks the command successful.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.query.QueryValueUtils;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstallLoggingCommand extends HubExecCommand {
    public static final String CMD = "install_logging";

    /**
     * Accepted text for flag properties; because only "0" or "1" pass validation, the
     * Integer.valueOf calls on these flags later yield 0 or 1.
     */
    private static final String[] BOOLEAN_INT_VALUES = new String[] { "0", "1" };

    private static final Logger LOGGER = LogManager.getLogger(InstallLoggingCommand.class);

    private String databaseName;
    private String billingId;
    private String instanceId;
    private String trackingHost;

    // Logging properties
    private String loggingEnabled;
    private String loggingOutputDir;
    private String loggingRolloverInterval;
    private String loggingLinesPerFile;
    private String loggingProductFamily;
    private String loggingEngagementRequestSecure;
    private String loggingIpForwarderPropertyFile;
    private String loggingIpForwarderPropertyKey;

    /**
     * Builds the command from an argument map and switch set that have already been parsed, as an
     * alternative to a raw argument array.
     */
    public InstallLoggingCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
        super(p,argumentMap, switchSet);
        init();
    }

    public InstallLoggingCommand(Properties p,String[] args) {
        super(p,args);
        init();
    }

    /**
     * Copies the arguments and properties into fields so that exec reads a single snapshot; a
     * value that is absent is presumably left null and is then caught by the blank checks in exec.
     */
    private void init() {
        billingId = getArgument(ExecArgumentEnum.ACS_BILLING_ID);
        instanceId = getArgument(ExecArgumentEnum.ACS_INSTANCE_ID);
        trackingHost = getArgument(ExecArgumentEnum.ACS_TRACKING_HOST);
        
        loggingEnabled = getProperty("logging.enabled");
        loggingOutputDir = getProperty("logging.output.dir");
        loggingLinesPerFile = getProperty("logging.output.lines.per.file");
        loggingRolloverInterval = getProperty("logging.output.rollover.interval");
        loggingProductFamily = getProperty("logging.product.family");
        loggingEngagementRequestSecure = getProperty("logging.engagement.request.secure");
        loggingIpForwarderPropertyFile = getProperty("logging.ip.forwarder.file");
        loggingIpForwarderPropertyKey = getProperty("logging.ip.forwarder.key");
    }

    @Override
    protected Logger getLog() {
        return LOGGER;
    }

    @Override
    public void exec() {
        LOGGER.debug("Validating parameters");

        // The billing id and tracking host are required, so a blank value for either ends exec
        // before any database work is done.
        if (HubExecUtil.isBlank(billingId)) {
            setErrorMessage("The 'billingid' parameter must be provided");
            return;
        }

        // Execution continues past this check, so a blank instance id is still written below as
        // log_instanceId.
        if (HubExecUtil.isBlank(instanceId)) {
            setErrorMessage("The 'instanceid' parameter must be provided");
            // Not fatal
        }

        if (HubExecUtil.isBlank(trackingHost)) {
            setErrorMessage("The 'trackinghost' parameter must be provided");
            return;
        }

        LOGGER.debug("Validating properties");

        // The blank check comes first, so an absent property gives the same message as an invalid
        // one; for example "true" or "2" fails, while "1" passes.
        if (HubExecUtil.isBlank(loggingEnabled) || !HubExecUtil.isOneOf(loggingEnabled, BOOLEAN_INT_VALUES)) {
            setErrorMessage("The 'logging.enabled' property must be set to 1 or 0");
            return;
        }

        if (HubExecUtil.isBlank(loggingOutputDir)) {
            setErrorMessage("The 'logging.output.dir' property must be set");
            return;
        }

        // The numeric properties must be set and must parse as integers, so the Integer.valueOf
        // calls below cannot fail part way through the inserts.
        if (HubExecUtil.isBlank(loggingLinesPerFile) || !QueryValueUtils.isInteger(loggingLinesPerFile)) {
            setErrorMessage("The 'logging.output.lines.per.file' property must be set");
            return;
        }

        if (HubExecUtil.isBlank(loggingRolloverInterval) || !QueryValueUtils.isInteger(loggingRolloverInterval)) {
            setErrorMessage("The 'logging.output.rollover.interval' property must be set");
            return;
        }

        if (HubExecUtil.isBlank(loggingProductFamily)) {
            setErrorMessage("The 'logging.product.family' property must be set");
            return;
        }

        if (HubExecUtil.isBlank(loggingEngagementRequestSecure) || !HubExecUtil.isOneOf(loggingEngagementRequestSecure, BOOLEAN_INT_VALUES)) {
            setErrorMessage("The 'logging.engagement.request.secure' property must be set to 1 or 0");
            return;
        }

        if (HubExecUtil.isBlank(loggingIpForwarderPropertyFile)) {
            setErrorMessage("The 'logging.ip.forwarder.file' property must be set");
            return;
        }

        if (HubExecUtil.isBlank(loggingIpForwarderPropertyKey)) {
            setErrorMessage("The 'logging.ip.forwarder.key' property must be set");
            return;
        }

        LOGGER.debug("Inserting logging properties into database '" + databaseName + "'");
        try {
            // The connection factory is built from this command's own arguments by HubExecUtil,
            // and the DAO is taken from the JDBC strategy created on that factory.
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);

            ConfigPropertyDAO configPropertyDAO = StorageLocator.createJDBCStrategy(connectionFactory).getConfigPropertyDAO();

            // Each insert is a separate DAO call; if one throws HubRuntimeException, the catch
            // below reports it and the remaining inserts are skipped.
            configPropertyDAO.insertStringProperty("log_billingId",billingId,true);
            configPropertyDAO.insertStringProperty("log_instanceId",instanceId,true);
            configPropertyDAO.insertStringProperty("log_trackingHost",trackingHost,true);

            // Validation has already limited this value to "0" or "1", so for example "1" is
            // stored as the integer 1.
            configPropertyDAO.insertIntProperty("log_enabled",Integer.valueOf(loggingEnabled),true);
            configPropertyDAO.insertStringProperty("log_outputDirectory",loggingOutputDir,true);
            // The earlier isInteger check means a value such as "5000" is stored as the int 5000.
            configPropertyDAO.insertIntProperty("log_outputRecordPerFile",Integer.valueOf(loggingLinesPerFile),true);
            configPropertyDAO.insertIntProperty("log_outputRolloverInterval",Integer.valueOf(loggingRolloverInterval),true);
            configPropertyDAO.insertStringProperty("log_productFamily",loggingProductFamily,true);
            configPropertyDAO.insertIntProperty("log_engagementRequestSecure",Integer.valueOf(loggingEngagementRequestSecure),true);
            configPropertyDAO.insertStringProperty("log_ipForwarderPropertyFile",loggingIpForwarderPropertyFile,true);
            configPropertyDAO.insertStringProperty("log_ipForwarderPropertyKey",loggingIpForwarderPropertyKey,true);

            LOGGER.debug("Logging parameters inserted.");

            // Success is reported only after every insert has returned without throwing.
            setSuccess(true);

        } catch (HubRuntimeException e) {
            LOGGER.error("Error inserting logging properties", e);
            // The exception text is appended directly after the full stop, with no space between
            // them.
            setErrorMessage("Error inserting logging properties." + e.getMessage());
            return;
        }   
    }    
}
