/*
 * Runs two steps after deployment: an encoding key update, then an application version update,
 * both built from this command's own properties, arguments and switches. Execution stops at the
 * first step that reports failure, copying that step's error message and leaving success unset.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to run the post-deployment updates: the encoding key check and the OPA application version update
 */
public class PostDeployUpdateDBCmd extends HubExecCommand{

    private static final Logger log = LogManager.getLogger(PostDeployUpdateDBCmd.class);

    public static final String CMD = "post_deploy_update";

    private UpdateEncodingKeyCommand encodingKeyCmd;

    private UpdateOPAAppCmd updateOPAAppCmd;

    private boolean skipKeyCheck;

    public PostDeployUpdateDBCmd(final Properties p, final String[] args) throws HubRuntimeException {
        super(p, args);
        this.init();
    }

    private void init(){
        updateOPAAppCmd = new UpdateOPAAppCmd(getProperties(), getArgumentMap(), getSwitchSet());
        // With skipkeycheck set, encodingKeyCmd is never created, so exec must test the same flag
        // before using it.
        skipKeyCheck = hasSwitch("skipkeycheck");
        if (!skipKeyCheck) {
            encodingKeyCmd = new UpdateEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
        }
    }

    @Override
    public void exec() throws HubRuntimeException {
        if (!skipKeyCheck) {
            encodingKeyCmd.exec();
            if (!encodingKeyCmd.isSuccess()) {
                setErrorMessage(encodingKeyCmd.getErrorMessage());
                return; //abort
            }
        }

        // Reached only when the key step succeeded or was skipped; success is set only if this
        // step also succeeds.
        updateOPAAppCmd.exec();
        if (!updateOPAAppCmd.isSuccess()) {
            setErrorMessage(updateOPAAppCmd.getErrorMessage());
            return;
        }
        setSuccess(true);
    }


    @Override
    protected Logger getLog () {
        return log;
    }
}
