/*
 * Runs two database updates after a deployment: an encoding key update, unless the skip-key-check
 * argument is present, then an OPA app update. Both sub-commands are built in init from this
 * command's properties, argument map and switch set, so they see the same arguments. The first
 * failing step copies its error message here and stops the run, and success is set only when every
 * step that ran succeeded.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostDeployUpdateDBCmd extends HubExecCommand {
	
	private final static Logger log = LogManager.getLogger(PostDeployUpdateDBCmd.class);
	
	public static final String CMD = "post_deploy_update";
	
	private UpdateEncodingKeyCommand encodingKeyCmd;
	private UpdateOPAAppCmd updateOPAAppCmd;
	private boolean skipKeyCheck;

	public PostDeployUpdateDBCmd(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		init();
	}
	
	private void init() {
		updateOPAAppCmd = new UpdateOPAAppCmd(getProperties(), getArgumentMap(), getSwitchSet());
		this.skipKeyCheck = hasArgument(ExecArgumentEnum.SKIP_KEY_CHECK);
		// When skipping, encodingKeyCmd stays null, so exec must test the same flag before using
		// it.
		if (!skipKeyCheck) {
			encodingKeyCmd = new UpdateEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
		}
	}

	@Override
	public void exec() throws HubRuntimeException {
		
		if (!skipKeyCheck) {
			//encoding key step
			encodingKeyCmd.exec();
			// Returning here means the app update never runs after a failed key update.
			if (!encodingKeyCmd.isSuccess()) {
				setErrorMessage(encodingKeyCmd.getErrorMessage());
				return;
			}
		}
		
		//opa app step
		updateOPAAppCmd.exec();
		if (!updateOPAAppCmd.isSuccess()) {
			setErrorMessage(updateOPAAppCmd.getErrorMessage());
			return;
		}

		setSuccess(true);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

}
