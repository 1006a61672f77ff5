/*
 * Runs a full cloud installation as a fixed chain of sub-commands that all share this command's
 * properties, argument map and switches. init builds each sub-command once in the constructor; the
 * logging and GSE-password steps are built only when a switch or argument asks for them. exec then
 * runs the database install, logging, memcached update, password reset, the optional GSE password
 * update and the EAR build in that order, copying the first failing step's error message and
 * stopping there. printResult adds the reset-password output only after a fully successful run.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.InstallDatabaseCommand;
import com.oracle.determinations.hub.exec.ProductType;
import com.oracle.determinations.hub.exec.ResetPasswordCmd;
import com.oracle.determinations.hub.exec.UpdateMemcachedCommand;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A command running the full cloud install: database, logging, memcached,
 * password reset, optional GSE password update and EAR build.
 */
public class InstallFullCmd extends HubExecCommand {

    private static final Logger log = LogManager.getLogger(InstallFullCmd.class);

    public static final String CMD = "install_full";

    /**
     * Runs last, after every database and configuration step has succeeded.
     */
    BuildEarCommand buildEar;

    InstallDatabaseCommand installDb;

    /**
     * Stays null when the noacs switch is present; exec checks includeACSLogger before using it.
     */
    InstallLoggingCommand installLog;

    UpdateMemcachedCommand updateMemcached;

    ResetPasswordCmd resetPwd;

    /**
     * Stays null unless a non-blank -gsepass was given; updateGsePassword guards every use of it.
     */
    UpdateGSEPasswordCmd updateGse;

    private boolean includeACSLogger;

    private boolean updateGsePassword;

    /**
     * Sub-commands are built here, so a problem creating any of them shows up at construction
     * time, not during exec.
     */
    public InstallFullCmd(Properties p, String[] args) throws HubRuntimeException {

        super(p, args);

        init();
    }

    @Override
    protected Logger getLog() {

        return log;
    }

    private void init() {

        // The ACS logging step runs by default, and the noacs switch turns it off.
        includeACSLogger = !hasSwitch("noacs");
        if (includeACSLogger) {
            installLog = new InstallLoggingCommand(getProperties(), getArgumentMap(), getSwitchSet());
        }
        // The final false is passed to the database install and is not changed by any argument of
        // this command.
        installDb = new InstallDatabaseCommand(ProductType.SERVICE_CLOUD, getProperties(), getArgumentMap(), getSwitchSet(), false);
        buildEar = new BuildEarCommand(getProperties(), getArgumentMap(), getSwitchSet());
        updateMemcached = new UpdateMemcachedCommand(getProperties(), getArgumentMap(), getSwitchSet());
        resetPwd = new ResetPasswordCmd(getProperties(), getArgumentMap(), getSwitchSet());
        // A blank or missing -gsepass means the GSE step is neither built nor run.
        updateGsePassword = !HubExecUtil.isBlank(getArgument("gsepass"));
        if (updateGsePassword) {
            log.debug("Updating Gse password command");
            updateGse = new UpdateGSEPasswordCmd(getProperties(), getArgumentMap(), getSwitchSet());
        }
    }

    /**
     * Executes the command.
     *
     * @throws HubRuntimeException
     */
    public void exec() throws HubRuntimeException {

        //Create database schema
        //Each sub command is checked for success and execution stops at the first failure.
        installDb.exec();
        // A failing step stops the chain with that step's error message, so no later step runs on
        // a database that was not installed.
        log.debug("installDb executed, success = " + installDb.isSuccess());
        if (!installDb.isSuccess()) {
            setErrorMessage(installDb.getErrorMessage());
            return;
        }

        if (includeACSLogger) {
            installLog.exec();
            log.debug("installLog executed, success = " + installLog.isSuccess());
            if (!installLog.isSuccess()) {
                setErrorMessage(installLog.getErrorMessage());
                return;
            }
        }

        updateMemcached.exec();
        log.debug("updateMemcached executed, success = " + updateMemcached.isSuccess());
        if (!updateMemcached.isSuccess()) {
            setErrorMessage(updateMemcached.getErrorMessage());
            return;
        }

        resetPwd.exec();
        log.debug("resetPwd executed, success = " + resetPwd.isSuccess());
        if (!resetPwd.isSuccess()) {
            setErrorMessage(resetPwd.getErrorMessage());
            return;
        }

        // Runs only when -gsepass was given, after the password reset and before the EAR build.
        if (updateGsePassword) {
            updateGse.exec();
            log.debug("updateGse executed, success = " + updateGse.isSuccess());
            if (!updateGse.isSuccess()) {
                setErrorMessage(updateGse.getErrorMessage());
                return;
            }
        }

        buildEar.exec();
        log.debug("buildEar executed, success = " + buildEar.isSuccess());
        if (!buildEar.isSuccess()) {
            setErrorMessage(buildEar.getErrorMessage());
            return;
        }
        // Reached only when every enabled step has reported success.
        setSuccess(true);
    }

    /**
     * On success, the reset step's output is printed before the superclass prints the general
     * result.
     */
    public void printResult() {
        log.debug("print result called");
        if (isSuccess()) {
            resetPwd.printResult();
        }
        super.printResult();
    }

}
