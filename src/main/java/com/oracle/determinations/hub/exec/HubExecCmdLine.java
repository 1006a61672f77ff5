/*
 * Main command-line entry point for install and maintenance tasks. It loads opahub_exec.properties
 * from the working directory, appends arguments read through StdinTimedReader to the process
 * arguments, and maps args[0] to one of twenty HubExecCommand implementations. The chosen command
 * runs through exec, reports through printResult, and sets the exit status through isSuccess: 0 on
 * success, 1 on failure. Missing or unknown command names are logged, and only a title line is
 * printed.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exec.cloud.BuildEarCommand;
import com.oracle.determinations.hub.exec.cloud.ClearUserEmailCommand;
import com.oracle.determinations.hub.exec.cloud.DataServiceCmd;
import com.oracle.determinations.hub.exec.cloud.InstallFullCmd;
import com.oracle.determinations.hub.exec.cloud.InstallLoggingCommand;
import com.oracle.determinations.hub.exec.cloud.ListPublicConfigPropertiesCommand;
import com.oracle.determinations.hub.exec.cloud.SetPublicConfigPropertiesCommand;
import com.oracle.determinations.hub.exec.cloud.UninstallDatabaseCommandCloud;
import com.oracle.determinations.hub.exec.cloud.UpdateGSEPasswordCmd;
import com.oracle.determinations.hub.exec.cloud.UpdateXACMLCommand;
import com.oracle.determinations.hub.exec.customer.UninstallDatabaseCommand;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HubExecCmdLine {

	private static final Logger log = LogManager.getLogger(HubExecCmdLine.class);

	public static final String HUB_EXEC_PROP_FILE = "opahub_exec.properties";

	public static void main(String[] args) {
		try {
			Properties prop = new Properties();
			// The relative name is resolved against the working directory; if the file is missing,
			// the exception reaches the catch below and the process exits with status 1.
			try (FileInputStream propIn = new FileInputStream(HUB_EXEC_PROP_FILE)) {
				prop.load(propIn);
			}

			HubExecCommand command = null;

			// check if args were provided in stdin
			StdinTimedReader stdinReader = new StdinTimedReader(20, 1);
			String[] stdinArgs = stdinReader.getStdinArgs();

			// merge args from different sources
			String[] argsEx = new String[args.length + stdinArgs.length];
			// Process arguments go first, so the command name stays at argsEx[0]; each command
			// receives the whole merged array, name included.
			System.arraycopy(args, 0, argsEx, 0, args.length); // copy first array to start of merged
			System.arraycopy(stdinArgs, 0, argsEx, args.length, stdinArgs.length); // copy second array second

			// Only process arguments can name the command; stdin arguments are passed along but
			// never switched on.
			if (args.length > 0) {
				String commandName = args[0];
				switch (commandName) {
				case "install_full": command = new InstallFullCmd(prop, argsEx); break;
				case "dataservice": command = new DataServiceCmd(prop, argsEx); break;
				case "build_ear": command = new BuildEarCommand(prop, argsEx); break;
				// The database install and upgrade commands both receive
				// ProductType.SERVICE_CLOUD, so this entry point runs them for that product type
				// only.
				case "install_database": command = new InstallDatabaseCommand(ProductType.SERVICE_CLOUD, prop, argsEx); break;
				case "uninstall_database": command = new UninstallDatabaseCommand(prop, argsEx); break;
				case "uninstall_database_cloud": command = new UninstallDatabaseCommandCloud(prop, argsEx); break;
				case "install_logging": command = new InstallLoggingCommand(prop, argsEx); break;
				case "update_memcached": command = new UpdateMemcachedCommand(prop, argsEx); break;
				case "reset_password": command = new ResetPasswordCmd(prop, argsEx); break;
				case "check_empty_database": command = new CheckEmptyDatabaseCommand(prop, argsEx); break;
				case "clear_user_email": command = new ClearUserEmailCommand(prop, argsEx); break;
				case "upgrade_database": command = new UpgradeDatabaseCommand(ProductType.SERVICE_CLOUD, prop, argsEx); break;
				case "list_properties": command = new ListPublicConfigPropertiesCommand(prop, argsEx); break;
				case "set_properties": command = new SetPublicConfigPropertiesCommand(prop, argsEx); break;
				case "update_encodingkey": command = new UpdateEncodingKeyCommand(prop, argsEx); break;
				case "update_xacml": command = new UpdateXACMLCommand(prop, argsEx); break;
				case "reset_encoded": command = new ResetEncodedData(prop, argsEx); break;
				case "kick_memcached": command = new KickMemcachedCommand(prop, argsEx); break;
				case "reset_gse_password" : command = new UpdateGSEPasswordCmd(prop, argsEx); break;
				case "post_deploy_update": command = new PostDeployUpdateDBCmd(prop,argsEx); break;	
				// An unrecognised name is logged and leaves command null, so control reaches
				// printHelp.
				default :
					log.error("Command not found for " + commandName);
				}

			} else {
				log.error("No command argument provided");
			}

			if (command != null) {
				// execute the command
				log.debug("executing command");
				command.exec();
				command.printResult();

				// exec and printResult both finish before System.exit; a failed command gives
				// status 1 and a successful one 0.
				if (command.isSuccess() == false) {
					System.exit(1);
				} else {
					System.exit(0);
				}

			} else {
				// Only the title line is printed, with no per-command help, and main returns
				// without calling System.exit.
				printHelp();
			}

		} catch (Throwable t) {
			// Any Throwable, including one thrown while constructing a command, prints a stack
			// trace and exits with status 1.
			t.printStackTrace();
			System.exit(1);
		}
	}

	private static void printHelp() {
		System.out.println("OPA Hub Command Line\n");
	}
}
