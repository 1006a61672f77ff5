/*
 * Switches a deployment back to internal identity management and restores admin access. exec
 * checks the name and dbconn arguments, stores internal as the externally_managed_identity
 * property, picks an admin user and gives it a freshly generated password. It then enables that
 * account, clears its failed-login count and forces a password change, and finally disables client
 * accounts and the other user accounts. On success printResult prints the chosen user name and
 * plain password as JSON. Either constructor reads the arguments through init, and the array form
 * also requires the command name as its first element.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.util.PasswordGenerator;
import com.oracle.determinations.util.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetIdentityManagementCmd extends HubExecCommand {

	private final static Logger log = LogManager.getLogger(ResetIdentityManagementCmd.class);

	public static final String CMD = "reset_idm";

	private static final String DEFAULT_ADMIN_USER = "admin";

	private String connectionURL;
	private String deployName;
	private Encoder encoder = EncoderFactory.getStandardEncoder();
	private String adminUserName;
	private String newPassword;

	/**
	 * Creates the command from an argument Map instead of a String array.
	 */
	public ResetIdentityManagementCmd(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
		super(p, argumentMap, switchSet);
		init();
	}

	/**
	 * Creates the command from command line arguments.
	 */
	public ResetIdentityManagementCmd(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		// Any first element other than reset_idm stops construction with an exception.
		if (!CMD.equals(args[0])) {
			throw new HubRuntimeException("expected " + CMD + " as first argument");
		}
		init();
	}

	private void init() {
		connectionURL = getArgument(ExecArgumentEnum.DBCONN);
		deployName = getArgument(ExecArgumentEnum.NAME);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException {

		log.debug("exec called");
		try {

			// Both checks run before any connection is made, so missing arguments change nothing
			// in the database.
			if (HubExecUtil.isBlank(deployName)) {
				setErrorMessage("Deploy name cannot connection must be specified");
				return;
			}

			if (HubExecUtil.isBlank(connectionURL)) {
				setErrorMessage("Database connection must be specified");
				return;
			}

			final JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);

			final JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);

			final ConfigPropertyDAO propertyDAO = strategy.getConfigPropertyDAO();
			final AuthenticationPasswordDAO passwordDAO = strategy.getAuthenticationPasswordDAO();
			final UserDAO userDao = strategy.getUserDAO();
			final PasswordGenerator gen = new PasswordGenerator();

			// set idm to internal
			propertyDAO.insertIntProperty("externally_managed_identity", IdentityManagement.INTERNAL.index, true);

			// the admin user password will be reset
			User adminUser = null;

			// the admin user must be an existing admin, so find one that fits the bill
			final List<User> adminUsers = userDao.getAdminUsers();
			// An admin named "admin" wins outright and ends the loop, and otherwise the first
			// enabled admin is kept. For example, with [bob enabled, admin disabled], bob is taken
			// first, then admin replaces him and the loop breaks, so the disabled admin is chosen
			// and enabled below.
			for (User u : adminUsers) {
				if (DEFAULT_ADMIN_USER.equals(u.getIdentifier())) {
					adminUser = u;
					break;
				}
				if (u.isEnabled() && adminUser == null) {
					adminUser = u;
				}
			}

			// This return happens after the identity property was already set to internal above,
			// so that change stays in place.
			if (adminUser == null) {
				setErrorMessage("Could not find admin user");
				return;
			}

			adminUserName = adminUser.getIdentifier();
			// The plain password is kept in a field because printResult needs it after exec
			// returns.
			newPassword = gen.generateValidPassword();

			String passwordEncoded = null;
			try {
				// Only the encoded form is written to storage, so a failure here returns before
				// any user row is touched.
				passwordEncoded = encoder.encodeToString(newPassword);
			} catch (HubEncodingException e) {
				log.error("Error encoding password.", e);
				setErrorMessage("Error encoding password: " + e.getMessage());
				return;
			}
			// make sure we have a clear password
			passwordDAO.addUserPassword(adminUser.getId(), passwordEncoded);

			// make sure the user is enabled
			userDao.changeUserStatus(adminUser.getId(), AuthenticationEntity.STATUS_ENABLED);

			// reset failed counter
			userDao.setInvalidLogin(adminUser.getId(), 0);

			// set force change password to true
			userDao.setChangePassword(adminUser.getId(), AuthenticationEntity.CHANGE_PASSWORD);

			// update the status of the remaining users
			userDao.changeAllUserStatus(AuthenticationEntity.STATUS_DISABLED, AuthenticationEntity.AUTH_TYPE_CLIENT, null);
			// This runs after the chosen admin was enabled. The user-type call receives the
			// admin's id where the client-type call receives null.
			userDao.changeAllUserStatus(AuthenticationEntity.STATUS_DISABLED, AuthenticationEntity.AUTH_TYPE_USER, adminUser.getId());

			setSuccess(true);

		} catch (HubRuntimeException e) {
			log.error("Error Resetting identity management", e);
			setErrorMessage("Error Resetting identity management" + e.getMessage());
		}
	}

	@Override
	public void printResult() {

		// The JSON output is where the generated password is shown, since the database holds only
		// its encoded form.
		if (isSuccess()) {
			JSONObject jsonResult = new JSONObject().put("user", adminUserName).put("password", newPassword);
			System.out.println(jsonResult.toString());

		} else {
			super.printResult();
		}
	}
}
