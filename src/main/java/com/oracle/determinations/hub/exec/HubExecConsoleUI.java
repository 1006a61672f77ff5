package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Console prompts that fill in only the arguments missing from a command. Each collect method does
 * nothing for values that are already set.
 */
public final class HubExecConsoleUI {
	/** option value that can be prompted for from UI */
	public static final int FULL_INSTALL_ACTION 						= 1;
	public static final int INSTALL_DATABASE_ACTION 				= 2;
	public static final int BUILD_WEBAPP_ACTION 						= 3;
	/**
	 * Never returned by getAction. Its prompt allows only 1-3, and the switch rejects any other
	 * value.
	 */
	public static final int RESET_ADMIN_USER_ACTION					= 4;
	private static final ExecArgumentEnum ACTION_ARG_NAME = ExecArgumentEnum.ACTION;

	private final HubExecConsolePrompter out;

	public HubExecConsoleUI() {
		out = new HubExecConsolePrompter();
	}

	public HubExecConsoleUI(HubExecConsolePrompter prompter) {
		this.out = prompter;
	}

	/**
	 * Show a menu of action options.
	 * @param argMap
	 * @return
	 * @throws HubRuntimeException
	 */
	public int getAction(Map<String, String> argMap) throws HubRuntimeException {
		// Prompt for Settings to perform install and deploy process.
		// Decide what to do 
		String title = "OPA runtime installer\n=====================";
		String description = "Select an action:\n"
				+ "  1. Full Install\n"
				+ "  2. Create OPA Hub Database\n"
				+ "  3. Create OPA web applications (for manual deployment)\n\n"
				+ "  Type 'quit'<enter> to exit this installer.";
		
		ArgumentPrompt actionPrompt = getActionArgumentPrompt();
		Map<ExecArgumentEnum, String> actionsArgs = out.collectArgument(title, description, actionPrompt);
		
		// The prompt limits input to 1-3, and the switch below rejects anything else with a
		// HubRuntimeException.
		int action = Integer.parseInt(actionsArgs.get(HubExecConsoleUI.ACTION_ARG_NAME));
		
		switch (action) {
		case HubExecConsoleUI.FULL_INSTALL_ACTION:
		case HubExecConsoleUI.INSTALL_DATABASE_ACTION:
		case HubExecConsoleUI.BUILD_WEBAPP_ACTION:
			break;
		default:
			throw new HubRuntimeException("Invalid action selected " + action);
		}
		return action;
	}
	
	/**
	 * Collect Settings to undeploy the OPA Runtime webapps
	 * if the deployment name has not been given as a parameter.
	 * @param cmd
	 */
	public void collectUndeploymentParams( SettableExecCommand cmd) {
		Map<ExecArgumentEnum, String> values = null;
		String deployName = cmd.getArgument("name");
		if (deployName == null) {
			String title = "OPA runtime undeployment\n========================";
			String description = "The deployment name, " + 
					"is used to identify the OPA runtime web applications, \n " +
					"and datasource that will be undeployed.\n" +
					"\nType 'quit'<enter> to exit this installer.";
			values = out.collectArgument(title, description, HubExecCommonPrompts.getDeployNamePrompt(ExecArgumentEnum.NAME));
			deployName = values.get(ExecArgumentEnum.NAME);
			cmd.setArgument("name", deployName);
			// use the default deployment directory if it has an opahub_wlst.properties file, otherwise prompt.
			String deploymentDir = cmd.getArgument("out");
			if (deploymentDir == null) {
				deploymentDir = HubExecUtil.getDefaultDeploymentDir( deployName );
				File wlstProps = new File(deploymentDir, "opahub_wlst.properties" );
				// An existing opahub_wlst.properties in the default directory makes that directory
				// the "out" argument. Otherwise the web container details are asked for.
				if (wlstProps.canRead()) {
					cmd.setArgument("out", deploymentDir);
				} else {
					WeblogicArgumentPrompts waps = new WeblogicArgumentPrompts(out);
					waps.collectWebContainerParams(cmd);
				}
			}
			
		}
	}

	/**
	 * Collect the type of database schema that should be installed,
	 * if it has not been given as a parameter.
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectDatabaseTypeParameter(SettableExecCommand cmd) throws HubRuntimeException {
		Map<ExecArgumentEnum, String> values = null;
		// dbtype=<MySQL|Oracle>
		if (cmd.getArgument("dbtype") == null) {
			//Prompt dbtype
			String title = "Database Type\n=============";
			String description = "Enter the type of database to which the schema will be installed:\n"
					+ "  1. MySQL 5.1 to 5.7\n"
					+ "  2. Oracle 11g or later";
			// Enter with no input selects option 1, which is MySQL.
			ArgumentPrompt dbme = new NumberArgumentPrompt(ExecArgumentEnum.DBTYPE, "Choose an option 1-2", 1, 2) {
				@Override
				public String getDefault() {
					return "1";
				}
			};
			values = out.collectArgument(title, description, dbme);
			int typeInt = Integer.parseInt(values.get(ExecArgumentEnum.DBTYPE));

			// Maps 1 to "mysql" and 2 to "oracle". Any other value leaves dbtype unset.
			switch(typeInt) {
			case 1: cmd.setArgument("dbtype", "mysql");
			break;
			case 2: cmd.setArgument("dbtype", "oracle");
			break;
			}
		}
	}

	/**
	 * Collect the data source connection details that have not been given as parameters.
	 *  
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectDataSourceParams( SettableExecCommand cmd) throws HubRuntimeException {
		ArrayList<ArgumentPrompt> prompts = new ArrayList<ArgumentPrompt>(5);
		Map<ExecArgumentEnum, String> values = null;

		boolean collectDbURL = ( cmd.getArgument("dbconn") == null );
		boolean collectDbUser =  (cmd.getArgument("dbuser") == null) ;
		boolean collectDbPassword = (cmd.getArgument("dbpass") == null) ;
		
		// Uses the type already held by cmd, so collectDatabaseTypeParameter must run first for
		// the Oracle connection prompt to be chosen.
		boolean isOracleDB = ("oracle".equals(HubExecUtil.getDBType(cmd)));
		// Database details
		if ( collectDbURL ) {
			if (isOracleDB) {
				prompts.add(HubExecCommonPrompts.getOracleDBConnectionPrompt(ExecArgumentEnum.DBCONN));
			} else {
				// Prompt database URL.
				prompts.add(HubExecCommonPrompts.getDBConnectionPrompt(ExecArgumentEnum.DBCONN));
			}
		}
		// Prompt database username, password.
		if (collectDbUser)
			prompts.add(HubExecCommonPrompts.getDBUserPrompt(ExecArgumentEnum.DBUSER));
		if (collectDbPassword)
			prompts.add(HubExecCommonPrompts.getDBPasswordPrompt(ExecArgumentEnum.DBPASS));
		
		// When dbconn, dbuser and dbpass were all given, nothing is prompted. The Oracle
		// administration details are then not collected either.
		if (prompts.size() > 0) {
			String title = "Datasource Details\n==================";
			String description = "Enter the Data source details.\n" +
					"\nType 'quit'<enter> to exit this installer.";
			values = out.collectArgument(title, description, prompts.toArray(new ArgumentPrompt[prompts.size()]));
			// copy values to exec command.
			for (Map.Entry<ExecArgumentEnum, String> entry : values.entrySet() ) {
				cmd.setArgument( entry.getKey(), entry.getValue() );
			}

			// For an Oracle database, collect the database administration details.
			if (isOracleDB && ! cmd.hasSwitch("dbnoadmin")) {				
				collectAdminDatabasePrompts(cmd);
			}
		}
	}

	/**
	 * Collect the database administration params.
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectAdminDatabasePrompts(SettableExecCommand cmd) throws HubRuntimeException {
		// Skipped entirely when dbadminuser was given; the createuser switch is then left
		// untouched.
		if (cmd.getArgument("dbadminuser") == null) {
			String title = "Database Administration\n=======================";
			String description =  "Do you want to create a new database user?\n"
					+ "  1. Yes, create a new user\n"
					+ "  2. No, I'm installing to an existing user account";
			ArgumentPrompt createUser = new NumberArgumentPrompt(ExecArgumentEnum.DBCREATE_USER_SWITCH, "Choose an option 1-2", 1,2 ) {
				@Override
				public String getDefault() { return "1"; }
			};
			Map<ExecArgumentEnum, String> values = out.collectArgument(title, description, createUser );
			// Option 1 creates a new user and asks for admin credentials. Option 2 installs into
			// an existing account with no further questions.
			boolean createUserBool = (1 ==  Integer.parseInt( values.get(ExecArgumentEnum.DBCREATE_USER_SWITCH) ));
			cmd.setSwitch("createuser", createUserBool);

			// if create user, then prompt for dba user params.
			if (createUserBool) {
				ArrayList<ArgumentPrompt> prompts = new ArrayList<ArgumentPrompt>(3);
				prompts.add(HubExecCommonPrompts.getDBAdminUserPrompt(ExecArgumentEnum.DBADMINUSER));
				prompts.add(HubExecCommonPrompts.getDBAdminPasswordPrompt(ExecArgumentEnum.DBADMINPASS));
				// A null title and description continue the current section without a new heading.
				values = out.collectArgument(null, null, prompts.toArray(new ArgumentPrompt[prompts.size()]));
				// copy values to exec command.
				for (Map.Entry<ExecArgumentEnum, String> entry : values.entrySet() ) {
					cmd.setArgument( entry.getKey(), entry.getValue() );
				}
			}
		}
	}


	/**
	 * Set the deployment name (name of database schema).
	 * If the name is already set, then don't ask again.
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectDeployName(SettableExecCommand cmd) throws HubRuntimeException {
		Map<ExecArgumentEnum, String> values;
		String deployName = cmd.getArgument("name");

		if (deployName == null) {
			String title = "OPA runtime details\n===================";
			String description = "The deployment name, " + 
					"is used to identify the OPA runtime web applications, \n" +
					"datasource, and database schema.\n" +
					"\nType 'quit'<enter> to exit this installer.";
			values = out.collectArgument(title, description, HubExecCommonPrompts.getDeployNamePrompt(ExecArgumentEnum.NAME));
			deployName = values.get(ExecArgumentEnum.NAME);
			cmd.setArgument("name", deployName);
		}
	}

	public void collectEncryptionDetails( SettableExecCommand cmd) throws HubRuntimeException {
		Map<ExecArgumentEnum, String> values;

		// With this switch, no key is asked for.
		if (cmd.hasSwitch("no-encryption-key"))
			return;
		
		// if no encryption key, then ask for one.
		String deployKey = cmd.getArgument("key");
		if (deployKey == null) {
			String title = "OPA Encryption details\n===================";
			String description = "The encryption key is used to encrypt sensitive data within the \n" +
					"OPA runtime database.\n\n" +
					"IMPORTANT: You must take note of this encryption key, as you will \n" +
					"be required to enter it again if you redeploy or update your \n" +
					"web applications. You should keep this encryption key secure.\n\n" +
					"Hit enter to generate new encryption key.\n\n" +
					"Type 'quit'<enter> to exit this installer.";
			values = out.collectArgument(title, description, HubExecCommonPrompts.getEncryptionKeyPrompt(ExecArgumentEnum.ENCRYPT_KEY));
			deployKey = values.get(ExecArgumentEnum.ENCRYPT_KEY);
			// A blank entry leaves "key" unset rather than storing an empty value.
			if ( ! HubExecUtil.isBlank(deployKey)) {
				// set the new key in memory.
				cmd.setArgument("key", deployKey);
			}
		}
	}

	public void collectSecureCookieOption( SettableExecCommand cmd) throws HubRuntimeException {
		Map<ExecArgumentEnum, String> values;
		// secure cookie option
		if (cmd.getArgument("non-secure-cookie") == null) {
			String title = "Secure Session Cookie\n=====================";
			String description = "By default OPA web applications are deployed with a secure session cookie.\n"
					+ "  1. Leave secure session cookies on\n"
					+ "  2. Turn off secure session cookies";
			ArgumentPrompt cookiePrompt = new NumberArgumentPrompt(ExecArgumentEnum.NON_SECURE_COOKIE, "Choose an option 1-2", 1, 2) {
				@Override
				public String getDefault() { return "1"; }
			};
				values = out.collectArgument( title, description, cookiePrompt);
				int cookieOpt = Integer.parseInt( values.get(ExecArgumentEnum.NON_SECURE_COOKIE));
			// Option 2 turns secure cookies off ("true"). Option 1, the default, gives "false".
			String nonSecureCookie = ( (2 == cookieOpt) ? "true" : "false");
			cmd.setArgument("non-secure-cookie", nonSecureCookie);
		}
	}

	/**
	 * Collect the admin password to be used to configure services
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectAdminPasswordParams( SettableExecCommand cmd) 
			throws HubRuntimeException {
		Map<ExecArgumentEnum, String> values;	
		String title, description, pwd;
		// Prompted only when "resetpass" is absent. The entered value is stored as is, even when
		// blank.
		boolean blankPwd = cmd.getArgument("resetpass") == null;
		if (blankPwd) {
			ArgumentPrompt prompt = getAdminPasswordPrompt(ExecArgumentEnum.PASSWORD_RESET);
			title = "Admin password\n==============";
			description = "An password is required to configure services provided by the Hub. \n" +
					"This password corresponds to the user \"admin\".\n\nHit enter to generate a random password.\n" +
					"\nType 'quit'<enter> to exit this installer.";
			values = out.collectArgument(title, description, prompt);
			pwd = values.get(ExecArgumentEnum.PASSWORD_RESET);
			cmd.setArgument("resetpass", pwd);
		}
	}

	/**
	 * Collect the admin password to be used to reset the admin password, or configure services
	 * @param cmd
	 */
	public void collectResetAdminPasswordParams( SettableExecCommand cmd) 
			{
		// Same as collectAdminPasswordParams, except for a shorter description and no 'quit' hint.
		Map<ExecArgumentEnum, String> values;	
		String title, description, pwd;
		boolean blankPwd = cmd.getArgument("resetpass") == null;
		if (blankPwd) {
			ArgumentPrompt prompt = getAdminPasswordPrompt(ExecArgumentEnum.PASSWORD_RESET);
			title = "Admin password\n==============";
			description = "An password is required to configure services provided by the Hub.\n" +
					"  This password corresponds to the user \"admin\".";
			values = out.collectArgument(title, description, prompt);
			pwd = values.get(ExecArgumentEnum.PASSWORD_RESET);
			cmd.setArgument("resetpass", pwd);
		}
	}
	/**
	 * Return a prompt for an admin password. Designed so that it calls for confirmation
	 * @param name
	 * @return
	 */
	private ArgumentPrompt getAdminPasswordPrompt(ExecArgumentEnum name) {
		// Input is hidden and must be entered twice to match.
		return new BaseArgumentPromp(name, "Enter an admin password for the Hub") {

			@Override
			public boolean isProtected() {
				return true;
			}

			@Override
			public boolean isConfirm() {
				return true;
			}

			@Override
			public String getConfirmPrompt() {
				return "Confirm the admin password";
			}};
	}

	private ArgumentPrompt getActionArgumentPrompt() {
		// The range must match the menu in getAction and the actions its switch accepts.
		return new NumberArgumentPrompt(ACTION_ARG_NAME, "Enter an action (1-3)", 1, 3 );
	}

	
}
