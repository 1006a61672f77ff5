/*
 * Runs a complete private-cloud install as a chain of other commands that all share this command's
 * properties, argument map and switch set. exec first prepares the database, either updating the
 * encoding key of an existing one or creating a new one. It then builds the enterprise application
 * and deploys it with WLST from the directory the build used. Finally it deletes the built war
 * files unless told to keep them. A failing step stops the chain, and printResult reports each
 * step from whichever sub-commands were created.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.InstallDatabaseCommand;
import com.oracle.determinations.hub.exec.ProductType;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.UpdateEncodingKeyCommand;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FullInstallCommand extends HubExecCommand implements SettableExecCommand {
    private static final Logger log = LogManager.getLogger(FullInstallCommand.class);

    public static final String CMD = "install";

    private BuildPrivateCloudEarCommand buildCommand;
    private InstallDatabaseCommand installDBCommand;
    private UpdateEncodingKeyCommand updateEncodingKeyCommand;
    private DeployWebappsWLSTCommand deployCommand;
    private boolean existingDatabase = false;
    /**
     * Read by printResult to decide whether to show the manual deployment path.
     */
    private boolean keepBuiltWebapps = false;
    private String deployDir = null;
    private String deployName = null;
    private boolean noEncryptionKey = false;
    private String encryptionKey = null;
    /**
     * Set only when init created the key itself; printActionSummary uses it to tell a generated
     * key from one the user supplied.
     */
    private boolean keyGenerated = false;

    public FullInstallCommand(Properties props, Map<String, String> argsMap, Set<String> switchSet) {
        super(props, argsMap, switchSet);
        init();
    }

    /**
     * Writes straight into the shared argument map, so the value is seen by getArgument here and
     * by every sub-command created later in exec.
     */
    @Override
    public void setArgument(String arg, String value) {
        getArgumentMap().put(arg, value);
    }

    @Override
    public void setSwitch(String name, boolean value) {
        if (value) {
            getSwitchSet().add(name);
        }
        else {
            getSwitchSet().remove(name);
        }
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * When there is neither a key argument nor the no-encryption-key switch, a random UUID string
     * becomes the key. It is stored as the "key" argument, so the build step picks it up just like
     * a supplied one.
     */
    public void init() {
        keepBuiltWebapps = hasSwitch("keep-deployed-webapps");
        existingDatabase = hasSwitch("existing-database");
        deployDir = getArgument("out");
        deployName = getArgument("name");

        noEncryptionKey = hasSwitch("no-encryption-key");
        encryptionKey = getArgument("key");
        if (encryptionKey == null && !noEncryptionKey) {
            log.debug("No encryption key provided and 'no-encryption-key' switch is not set. Generating new encryption key");
            encryptionKey = UUID.randomUUID().toString();
            keyGenerated = true;
            setArgument("key", encryptionKey);
        }
    }

    @Override
    public void exec() throws HubRuntimeException {
        log.debug("FullInstallAndDeployCommand exec");

        // Read again here rather than relying on init, since setArgument and setSwitch may have
        // changed the shared map and set after construction.
        keepBuiltWebapps = hasSwitch("keep-deployed-webapps");
        existingDatabase = hasSwitch("existing-database");
        deployDir = getArgument("out");
        deployName = getArgument("name");

        if (deployName == null) {
            setErrorMessage("Deployment name must be provided");
            return;
        }

        // This default directory is used only by the database step; deployment later uses the
        // build command's own output directory.
        if (deployDir == null) {
            deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
        }

        // An existing database only has its encoding key updated. On failure the step's message is
        // printed but not stored as this command's error message, and success stays false.
        if (existingDatabase) {
            updateEncodingKeyCommand = new UpdateEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
            updateEncodingKeyCommand.exec();
            if (!updateEncodingKeyCommand.isSuccess()) {
                printlnAndLogInfo("Could not update OPA database. " + updateEncodingKeyCommand.getErrorMessage());
                return;
            }
        }
        else {
            installDBCommand = new InstallDatabaseCommand(ProductType.PRIVATE_CLOUD, getProperties(),
                    getArgumentMap(), getSwitchSet(), true);
            // The new database is created with the admin password reset and the create-SQL-on-fail
            // option on, with its output going into the deployment directory.
            installDBCommand.setResetAdminPassword(true);
            installDBCommand.setCreateSqlOnFail(true);
            installDBCommand.setOutputDir(deployDir);
            installDBCommand.exec();
            if (!installDBCommand.isSuccess()) {
                printlnAndLogInfo("Error creating OPA database. " + installDBCommand.getErrorMessage());
                setErrorMessage("Error creating OPA database. " + installDBCommand.getErrorMessage());
                return;
            }
        }

        buildCommand = new BuildPrivateCloudEarCommand(getProperties(), getArgumentMap(), getSwitchSet());
        buildCommand.setOutputDir(deployDir);
        buildCommand.exec();
        if (!buildCommand.isSuccess()) {
            printlnAndLogInfo("Error creating OPA Enterprise Application. " + buildCommand.getErrorMessage());
            setErrorMessage("Error creating OPA Enterprise Application. " + buildCommand.getErrorMessage());
            return;
        }

        // Shadows the field with the directory the build reports, so deployment reads the war
        // files from where they were actually written.
        final String deployDir = buildCommand.getOutputDir();

        deployCommand = new DeployWebappsWLSTCommand(getProperties(), getArgumentMap(), getSwitchSet());
        deployCommand.setOutputDir(deployDir);
        deployCommand.exec();

        if (!deployCommand.isSuccess()) {
            printlnAndLogInfo("Error Deploying OPA Web applications. " + deployCommand.getErrorMessage());
            setErrorMessage("Error Deploying OPA Web applications. " + deployCommand.getErrorMessage());
            return;
        }
        else {
            if (hasSwitch("keep-deployed-webapps")) {
                log.info("Keep built web applications .war files");
            }
            else {
                try {
                    // A failure to delete the war files is only logged; the install still counts
                    // as successful.
                    HubExecUtil.deleteWebapps(buildCommand.getDeployName(), buildCommand.getOutputDir());

                }
                catch (Exception e) {
                    log.error("There were errors deleting the web application war files");
                }
            }
        }
        // Reached only when every step succeeded, whether or not the war files were deleted.
        setSuccess(true);
    }

    @Override
    public void printResult() {
        if (isSuccess()) {
            printlnAndLogInfo("Installation successful");
        }
        else {
            printlnAndLogInfo("** Installation was not successful **");
            if (getErrorMessage() != null) {
                printlnAndLogInfo(getErrorMessage());
            }
        }
        // The database section is printed only for a new database whose install command was
        // created.
        if (!existingDatabase && installDBCommand != null) {
            printlnAndLogInfo("\nDatabase Creation: ");
            if (installDBCommand != null) {
                installDBCommand.printResult();
            }
            else {
                printlnAndLogInfo("Database was not created");
            }
        }

        printlnAndLogInfo("\nWeb Application Creation: ");
        if (buildCommand != null) {
            buildCommand.printResult();
        }
        else {
            printlnAndLogInfo("Web applications were not created");
        }

        printlnAndLogInfo("\nWeb Application Deployment: ");
        if (deployCommand != null) {
            deployCommand.printResult();
        }
        else {
            printlnAndLogInfo("Web applications were not deployed");
        }

        // The key shown comes from the build command, so a key generated in init is printed here
        // for the user to record.
        if (buildCommand != null && buildCommand.isSuccess()) {
            if (!HubExecUtil.isBlank(buildCommand.getEncryptionKey())) {
                System.out.println("Encryption key: " + buildCommand.getEncryptionKey());
                System.out.println("Please take note of the Encryption key. This will be needed if you need to redeploy the web applications");
                System.out.println();
            }

            // The built files are pointed out when they were kept, or when deployment never ran or
            // failed, since they then still need deploying.
            if (keepBuiltWebapps || deployCommand == null || !deployCommand.isSuccess()) {
                printlnAndLogInfo("Web applications available for manual deployment at: "
                        + Paths.get(buildCommand.getOutputDir()).normalize());
            }
        }
    }

    @Override
    public void printActionSummary() {
        System.out.println("Action: Full Install");

        final String dbType = getArgument("dbtype");

        System.out.println("Deployment Name: " + getArgument("name"));

        System.out.println("Database Type: " + dbType);
        System.out.println("Database connection server, port and identifier: " + getArgument("dbconn"));
        System.out.println("Database connection user: " + getArgument("dbuser"));
        if (hasSwitch("createuser")) {
            System.out.println("Database user: will be created");
        }
        if (getArgument("dbadminuser") != null) {
            System.out.println("Database admin user:" + getArgument("dbadminuser"));
        }
        if (hasSwitch("existing-database")) {
            System.out.println("OPA Hub Admin user password: use existing");
        }
        else {
            if (HubExecUtil.isBlank(getArgument("resetpass"))) {
                System.out.println("OPA Hub Admin user password: will be generated");
            }
            else {
                System.out.println("OPA Hub Admin user password: specified");
            }
        }
        if (hasSwitch("no-encryption-key")) {
            System.out.println("Encryption Key: none");
        }
        else {
            // The key counts as generated when it is blank, or when it still equals the one init
            // generated. For example, with no key argument, init stores a UUID, and this branch
            // still reports "will be generated".
            if (HubExecUtil.isBlank(getArgument("key"))
                    || (keyGenerated && encryptionKey.equals(getArgument("key")))) {
                System.out.println("Encryption Key: will be generated");
            }
            else {
                System.out.println("Encryption Key: specified");
            }
        }
        // Secure cookies are off only when non-secure-cookie is "true" in any letter case; any
        // other value, or no value, gives "on".
        final String secureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie")) ? "off" : "on";
        System.out.println("Secure session cookie: " + secureCookie);

        System.out.println("Weblogic Domain Dir: " + getArgument("wldomain"));
        System.out.println("Weblogic WSLT Dir: " + getArgument("wlstdir"));
        System.out.println("Weblogic Admin URL: " + getArgument("wladminurl"));
        System.out.println("Weblogic Admin Server: " + getArgument("wladmin"));

        System.out.println("Deployment Target: " + getArgument("target"));
    }
}
