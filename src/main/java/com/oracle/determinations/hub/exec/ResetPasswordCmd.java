/*
 * Resets one user's password in a deployment database. init reads the arguments into fields and
 * runs again after every setArgument or setOrClearArgument call, so the fields follow changes made
 * after construction. exec finds the user by name, defaulting to admin, and stores the encoded
 * form of the supplied password or of a generated one. It then enables the account, clears its
 * failed-login count and decides whether a password change is forced. printResult reports the
 * outcome as JSON by default, or as text lines after setJsonOutput(false).
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.util.PasswordGenerator;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPasswordCmd extends HubExecCommand implements SettableExecCommand {

	private final static Logger log = LogManager.getLogger(ResetPasswordCmd.class);

	public static final String CMD = "reset_password";

	private static final String DEFAULT_RESET_USER = "admin";

	private String connectionURL;
	private String deployName;
	private Encoder encoder = EncoderFactory.getStandardEncoder();
	private String resetUser;
	private String resetPassword;
	private boolean forceChangePassword;
	private boolean jsonOutput = true;
	private String newPassword;

	/**
	 * Creates the command from an argument Map instead of a String array.
	 */
	public ResetPasswordCmd(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
		super(p, argumentMap, switchSet);
		init();
	}

	/**
	 * Creates the command from command line arguments.
	 */
	public ResetPasswordCmd(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		// Any first element other than reset_password stops construction with an exception.
		if (!CMD.equals(args[0])) {
			throw new HubRuntimeException("expected " + CMD + " as first argument");
		}
		init();
	}

	@Override
	public void setArgument(ExecArgumentEnum name, String value) {
		super.setArgument(name, value);
		// init re-reads every field, so a blank user or password that an earlier exec replaced is
		// read again from the arguments.
		init();
	}

	@Override
	public void setOrClearArgument(ExecArgumentEnum name, boolean set) {
		super.setOrClearArgument(name, set);
		init();
	}

	public void setJsonOutput(boolean jsonOutput) {
		this.jsonOutput = jsonOutput;
	}

	private void init() {
		connectionURL = getArgument(ExecArgumentEnum.DBCONN);
		deployName = getArgument(ExecArgumentEnum.NAME);
		resetPassword = getArgument(ExecArgumentEnum.PASSWORD_RESET);
		// Only the presence of this argument matters, not its value.
		forceChangePassword = hasArgument(ExecArgumentEnum.FORCE_CHANGE_PASSWORD_CHECK);
		resetUser = getArgument(ExecArgumentEnum.PASSWORD_RESET_USER);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException {

		log.debug("exec called");
		try {

			if (HubExecUtil.isBlank(deployName)) {
				setErrorMessage("Deploy name cannot connection must be specified");
				return;
			}

			if (HubExecUtil.isBlank(connectionURL)) {
				setErrorMessage("Database connection must be specified");
				return;
			}

			// A blank password counts as none, which leads to a generated password and a forced
			// change.
			if (HubExecUtil.isBlank(resetPassword)) {
				log.debug("Blank password treated as none");
				resetPassword = null;
			}

			// The default name is stored back in resetUser, so error messages and printResult show
			// "admin".
			if (HubExecUtil.isBlank(resetUser)) {
				log.debug("Blank user treated as 'admin'");
				resetUser = DEFAULT_RESET_USER;
			}

			final JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);

			final JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);

			final AuthenticationPasswordDAO passwordDAO = strategy.getAuthenticationPasswordDAO();
			final UserDAO userDao = strategy.getUserDAO();
			// TODO handle multiple users with same name?
			final AuthenticationEntity user = userDao.getUserByName(resetUser);

			// An unknown user ends the run here before any password or status change.
			if (user == null) {
				setErrorMessage("user '" + resetUser + "' could not be found.");
				return;
			}

			final PasswordGenerator gen = new PasswordGenerator();

			String passwordEncoded = null;
			// resetPassword stays null when a password is generated. Later that null forces a
			// change at next login and makes the text output show the new password.
			if (resetPassword == null) {
				log.debug("generating new password");
				newPassword = gen.generate();
			} else {
				log.debug("using password provided");
				newPassword = resetPassword;
			}
			
			// Encoding happens before any write, so an encoding error leaves the user's record
			// untouched.
			try {
				passwordEncoded = encoder.encodeToString(newPassword);
			} catch (HubEncodingException e) {
				log.error("Error encoding password.", e);
				setErrorMessage("Error encoding password: " + e.getMessage());
				return;
			}

			// make sure we have a clear password
			passwordDAO.addUserPassword(user.getId(), passwordEncoded);

			// make sure the user is enabled
			userDao.changeUserStatus(user.getId(), AuthenticationEntity.STATUS_ENABLED);

			// reset failed counter
			userDao.setInvalidLogin(user.getId(), 0);

			// if we set the password then we don't need a forced change to happen, unless
			// we've asked for it
			final int changePassword = resetPassword == null || forceChangePassword ? AuthenticationEntity.CHANGE_PASSWORD : AuthenticationEntity.NO_CHANGE_PASSWORD;

			// set the force change password flag
			userDao.setChangePassword(user.getId(), changePassword);

			// Reached only when the user lookup and all four updates returned without an
			// exception.
			setSuccess(true);

		} catch (HubRuntimeException e) {
			// Only HubRuntimeException is caught here. The message names the user, which is
			// already defaulted to admin if none was given.
			setErrorMessage("Error setting password for user " + resetUser + ". " + e.getMessage());
			return;
		}

	}

	@Override
	public void printResult() {

		if (isSuccess()) {

			if (jsonOutput) {
				// Keys and braces are written as literal text, while both values go through
				// JSONObject.quote. The password appears even when it was supplied by the caller.
				System.out.println("{ \"user\" :" + JSONObject.quote(resetUser) + ", \"password\" : " + JSONObject.quote(newPassword) + " }");
			} else {
				printlnAndLogInfo("** Password successfully Reset **");
				// In text mode a supplied password is never echoed, and only a generated one is
				// printed.
				if (resetPassword == null) {
					System.out.println("User " + resetUser + " password reset to " + newPassword);
				} else {
					System.out.println("User " + resetUser + " password reset");
				}
				// This repeats the rule exec used: a generated password or the force-change
				// argument means a change is forced.
				if (resetPassword == null || forceChangePassword) {
					System.out.println("User will be forced to change password at next login");
				}
			}
		} else {
			super.printResult();
		}
	}

	public static void printHelp() {
		System.out.println("Reset Admin Password:");
		System.out.println(
				"reset_password -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass> [-resetpass=<new password>]");
	}
}
