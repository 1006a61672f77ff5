package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.customer.BuildInstallAndRedeployCommand;
import com.oracle.determinations.hub.exec.customer.BuildPrivateCloudEarCommand;
import com.oracle.determinations.hub.exec.customer.FullInstallCommand;
import com.oracle.determinations.hub.exec.customer.UndeployWebappsWLSTCommand;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command-line entry point. A run is interactive when there are no arguments or the first one is a
 * switch; otherwise the first argument names the command.
 */
public class HubExecCmdLineCustomer {
	private static final Logger log = LogManager.getLogger(HubExecCmdLineCustomer.class);
	public static final String HUB_EXEC_PROP_FILE = "opahub_exec.properties";
	
	/**
	 * Command Line UI for Hub product automation.
	 * 
	 * This enables a customer to install the OPA runtime to a Webserver / Apps Server.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			String ver = System.getProperty("java.version");
			// Checked before anything else, so an unsupported JVM exits with status 1 before the
			// properties file is opened.
			if ( ! HubExecUtil.validateJavaVersion( ver )) { // java 7
				System.out.printf("This program requires Java version 7 as a minimum. Cannot run with the java version %s\n", ver);
				System.exit(1);
			}
		
			Properties props = new Properties();
			// Resolved against the working directory. If the file is missing, the exception
			// reaches the outer catch and the program exits with status 1.
			try (FileInputStream propsIn = new FileInputStream(HUB_EXEC_PROP_FILE)) {
				props.load(propsIn);
			}

			String cmdName = null;
			HubExecCommand command = null;

			boolean isInteractive = isInteractive(args);

			// Parse the given arguments
			HashMap<String, String> paramValMap = new HashMap<String, String>();
			HashSet<String> switches =  new HashSet<String>();
			HubExecUtil.setArguments(paramValMap, switches, args);
			// Added after parsing, so every command sees this switch whatever the user passed.
			switches.add("privatecloud");

			if (isInteractive) { // get Settings from console
				HubExecConsolePrompter prompt = new HubExecConsolePrompter();
				HubExecConsoleUI ui = new HubExecConsoleUI(prompt);
				
				// 1. Choose Action
				int action = ui.getAction(paramValMap);
								
				// 2. build the command for the selected action
				switch (action) {
				case HubExecConsoleUI.FULL_INSTALL_ACTION:
					log.debug("Build and deploy OPA runtime webapps");
					// weblogic PC params
					WeblogicArgumentPrompts waps = new WeblogicArgumentPrompts(prompt);
					// full install
					FullInstallCommand fullInstallCommand = new FullInstallCommand(props, paramValMap, switches);
					// Deployable name that is used for database schema and weblogic deployment.
					ui.collectDeployName(fullInstallCommand);
					// Get database type to install schema
					ui.collectDatabaseTypeParameter(fullInstallCommand);
					// Get database and data source params.
					ui.collectDataSourceParams(fullInstallCommand);
					// Admin password param.
					if ( ! fullInstallCommand.hasSwitch("existing-database") ) {
						// Not asked for when installing into an existing database.
						ui.collectAdminPasswordParams(fullInstallCommand);
					}
					// Get encryption settings
					ui.collectEncryptionDetails(fullInstallCommand);
					// Get secure cookie option.
					ui.collectSecureCookieOption(fullInstallCommand);
					// get webapps container information such as URL
					waps.collectWebContainerParams( fullInstallCommand);
					command = fullInstallCommand;
					break;
				case HubExecConsoleUI.INSTALL_DATABASE_ACTION:
					InstallDatabaseCommand installDBCommand = new InstallDatabaseCommand(ProductType.PRIVATE_CLOUD, props, paramValMap, switches, true);
					installDBCommand.setCreateSqlOnFail(true);
					// set a flag to prompt for a reset password if the current password fails.
					installDBCommand.setResetAdminPassword(true);
					
					// db type param.
					ui.collectDatabaseTypeParameter(installDBCommand);
					// name for create db schema
					if ( installDBCommand.getArgument("dbtype").equalsIgnoreCase("mysql")) {
						// The deployment name is only needed for MySQL. If dbtype was not given,
						// the previous step has already set it to "mysql" or "oracle".
						ui.collectDeployName(installDBCommand);
					}
					// Get database params.
					ui.collectDataSourceParams(installDBCommand);
					// admin user params
					ui.collectAdminPasswordParams(installDBCommand);
					command = installDBCommand;
					break;
				case HubExecConsoleUI.BUILD_WEBAPP_ACTION:
					BuildPrivateCloudEarCommand buildInstallCommand = new BuildPrivateCloudEarCommand(props, paramValMap, switches);
					// Set before the data source prompts so collectDataSourceParams skips the
					// Oracle administration questions for this action.
					buildInstallCommand.setSwitch("dbnoadmin", true);
					// Deployable name
					ui.collectDeployName(buildInstallCommand);
					// Get database params.
					ui.collectDatabaseTypeParameter(buildInstallCommand);
					ui.collectDataSourceParams(buildInstallCommand);
					// Get encryption settings
					ui.collectEncryptionDetails(buildInstallCommand);
					// Get secure cookie option.
					ui.collectSecureCookieOption(buildInstallCommand);
					command = buildInstallCommand;
					break;
				default:
					throw new HubRuntimeException("Unknown Action " + action);
				}
			
				// confirm action
				System.out.println("\n\nSummary\n=======\n");
				command.printActionSummary();
				prompt.confirmPrompt("Ready to Install\n================", 
						"All the information for this installation has been collected.", 
						"Press <enter> to proceed, or type quit<enter> to exit: ");
				
			} else { // not interactive
			
				// Arguments read from stdin are applied after the command-line ones, into the same
				// map and switch set.
				StdinTimedReader stdInReader = new StdinTimedReader(20, 1);
				String[] stdinArgs = stdInReader.getStdinArgs();
				
				HubExecUtil.setArguments(paramValMap, switches, stdinArgs);
				// Defaults are applied last, after both argument sources have been read.
				HubExecUtil.setNoUIDefaults(HubExecUtil.isWindowsOS(), paramValMap, switches);
	
				// Get commmand name
				cmdName = args[0];
	
				switch (cmdName) {
				case "install_database":
					InstallDatabaseCommand installCommand = new InstallDatabaseCommand(ProductType.PRIVATE_CLOUD, props, paramValMap, switches, true);
					command = installCommand;
					break;
				case "install":
					command = new FullInstallCommand(props, paramValMap, switches);
					break;
				case "redeploy":
					command = new BuildInstallAndRedeployCommand(props, paramValMap, switches);
					break;
				case "undeploy":
					command = new UndeployWebappsWLSTCommand(props, paramValMap, switches);
					break;
				case "reset_password":
					command = new ResetPasswordCmd(props, paramValMap, switches);
					((ResetPasswordCmd) command).setJsonOutput(false);
					break;
				case "update_memcached":
					command = new UpdateMemcachedCommand(props, paramValMap, switches);
					break;
				case "upgrade_database":
					command = new UpgradeDatabaseCommand(ProductType.PRIVATE_CLOUD, props, paramValMap, switches);
					break;
				// An unknown command leaves command null, so the help text is printed instead of
				// running anything.
				default:
	    			break;
				}
	
			}

			if (command != null) {
				command.exec();
				// Print UI friendly summary
				System.out.println();
				command.printResult();
				// The exit status reflects the command result: 0 on success, 1 otherwise.
				if (command.isSuccess())
					System.exit(0);
				else {
					System.out.println("Check the install log file for details");
					System.exit(1);
				}
			} else {
				printHelp();
			}
			
	       } catch (Throwable t) {
	    	   t.printStackTrace();
	    	   System.exit(1);
	       }
	}

	/**
	 * We are calling this interactive if we have no arguments, or the first argument specifies a switch "-xx" instead of a command
	 * @param args
	 * @return true if the command line should run interactively
	 */
	private static boolean isInteractive(String[] args) {
		return (args.length < 1) || args[0].startsWith("-");
	}

	private static void printHelp() {
		
		System.out.println("OPA Hub Command Line (Customer)\n");
		
	}
	
}
