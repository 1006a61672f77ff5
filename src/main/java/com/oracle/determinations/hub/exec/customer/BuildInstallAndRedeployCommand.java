/*
 * Runs a private cloud redeployment as a chain of subcommands that all share this command's
 * properties, argument map and switch set: database upgrade, web application build, redeploy of
 * the built output, then encoding key update. Each step runs only after the one before it has
 * succeeded, and the first failure copies its error message here and ends exec. The build's output
 * directory is handed to the redeploy step. Unless the keep-deployed-webapps switch is set, the
 * built war files are then deleted. printResult reads the subcommands' state after exec to report
 * the outcome, any generated key and where the files are.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.ProductType;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.UpdateEncodingKeyCommand;
import com.oracle.determinations.hub.exec.UpgradeDatabaseCommand;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuildInstallAndRedeployCommand extends HubExecCommand implements SettableExecCommand{
    private static final Logger log = LogManager.getLogger(BuildInstallAndRedeployCommand.class);

    public final static String CMD = "redeploy";

    private BuildPrivateCloudEarCommand buildCommand;
    private RedeployWebappsWLSTCommand redeployCommand;
    private UpdateEncodingKeyCommand updateEncodingKeyCommand;
    private UpgradeDatabaseCommand upgradeDatabaseCommand;
    private String deployDir;

    /**
     * Read from the keep-deployed-webapps switch at the start of exec and read again by
     * printResult.
     */
    private boolean keepBuiltWebapps;

    /**
     * @param initialProps properties to configure the HubExecCommand
     * @param argumentMap parameter values to use as arguments to the command.
     * @param switchSet switches (i.e. boolean flags) to set for this command
     */
    public BuildInstallAndRedeployCommand(Properties initialProps, HashMap<String,String> argumentMap, HashSet<String> switchSet){
        super(initialProps, argumentMap, switchSet);
    }

    @Override
    public void setArgument(String name, String value) {
        // Writes into the shared argument map, so subcommands created later in exec see the value.
        this.getArgumentMap().put(name, value);
    }

    @Override
    public void setSwitch(String name, boolean value) {
        // Adding or removing the name in the shared switch set is what subcommands later read as
        // the switch's state.
        if (value) {
            this.getSwitchSet().add(name);
        } else {
            this.getSwitchSet().remove(name);
        }
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        keepBuiltWebapps = hasSwitch("keep-deployed-webapps");
        // The database is upgraded before anything is built, and a failed upgrade stops exec
        // before the build starts.
        upgradeDatabaseCommand = new UpgradeDatabaseCommand(ProductType.PRIVATE_CLOUD, this.getProperties(), getArgumentMap(),
                getSwitchSet());
        upgradeDatabaseCommand.exec();

        if(!upgradeDatabaseCommand.isSuccess()) {
            setErrorMessage(upgradeDatabaseCommand.getErrorMessage());
            return;
        }

        // Created here with the same shared state but executed only after a successful redeploy.
        updateEncodingKeyCommand = new UpdateEncodingKeyCommand(this.getProperties(), getArgumentMap(), getSwitchSet());
        buildCommand = new BuildPrivateCloudEarCommand(this.getProperties(), getArgumentMap(), getSwitchSet());
        // With key generation turned off, the build fails unless a key argument or the
        // no-encryption-key switch is given.
        buildCommand.setNoEncryptionKeyGeneration(true);
        buildCommand.exec();

        if (!buildCommand.isSuccess()) {
            this.setErrorMessage(buildCommand.getErrorMessage());
            return;
        }

        // The build fills in a default output directory when no out argument was given, so the
        // redeploy takes the directory from the build rather than from the arguments.
        deployDir = buildCommand.getOutputDir();
        redeployCommand = new RedeployWebappsWLSTCommand(this.getProperties(), getArgumentMap(), getSwitchSet());
        redeployCommand.setOutputDir(deployDir);
        redeployCommand.exec();

        if (!redeployCommand.isSuccess()) {
            this.setErrorMessage(redeployCommand.getErrorMessage());
            return;
        }else{
            updateEncodingKeyCommand.exec();
            if(updateEncodingKeyCommand.isSuccess()){
                // Success is only set here, after all four steps have passed.
                this.setSuccess(true);
            }else{
                this.setErrorMessage(updateEncodingKeyCommand.getErrorMessage());
                return;
            }
        }

        if(keepBuiltWebapps){
            log.info("Keep built web applications .war files");
        }else if(this.isSuccess()) {
            try{
                // Deletion errors are only logged and leave the success result as it is.
                HubExecUtil.deleteWebapps(buildCommand.getDeployName(), buildCommand.getOutputDir());
            } catch(Exception e) {
                log.error("There were errors deleting the web application war files");
            }
        }
    }

    @Override
    public void printResult() {
        if (isSuccess()) {
            printlnAndLogInfo("Redeployment was successful.");
        } else {
            printlnAndLogInfo("** There were errors redeploying. **");
            if (this.getErrorMessage() != null) {
                printlnAndLogInfo(this.getErrorMessage());
            }
        }

        // The key and the location are reported only when the build ran and succeeded. The
        // location is shown when the files were kept, or when the redeploy did not run or failed,
        // so they can be deployed by hand.
        if (buildCommand != null && buildCommand.isSuccess()) {
            if (!HubExecUtil.isBlank(buildCommand.getEncryptionKey())) {
                System.out.println("Encryption key: " + buildCommand.getEncryptionKey());
                System.out.println("Please take note of the Encryption key. This will be needed if you need to redeploy the web applications");
                System.out.println();
            }

            if (keepBuiltWebapps || redeployCommand == null || !redeployCommand.isSuccess()) {
                printlnAndLogInfo("Web applications available for manual deployment at: "
                        + Paths.get(buildCommand.getOutputDir()).normalize());
            }
        }
    }
}
