/*
 * Admin command-line entry point: loads opahub_exec.properties, adds any arguments read through
 * StdinTimedReader to the process arguments, picks a HubExecCommand by the first process argument,
 * then runs it and exits with status 0 on success or 1 on failure. When no command name matches,
 * help text for the commands is printed instead.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exec.customer.ListConfigPropertiesCustomerCommand;
import com.oracle.determinations.hub.exec.customer.SetConfigPropertiesCustomerCommand;

import java.io.FileInputStream;
import java.util.Properties;

public class HubExecAdminCmdLine {
	
	public static final String HUB_EXEC_PROP_FILE = "opahub_exec.properties";

	public static void main(String[] args) {
		try {
			Properties prop = new Properties();
			// The file name is relative, so it is resolved against the working directory; a
			// missing file throws and ends in the catch below with exit status 1.
			try (FileInputStream propIn = new FileInputStream(HUB_EXEC_PROP_FILE)) {
				prop.load(propIn);
			}
			HubExecCommand command = null;

			// check if args were provided in stdin
			StdinTimedReader stdinReader = new StdinTimedReader(20, 1);
			String[] stdinArgs = stdinReader.getStdinArgs();
			// merge args from different sources
			String[] argsEx = new String[args.length + stdinArgs.length];
			// Process arguments go first, so argsEx[0] stays the command name; for example args
			// {"set_property","a"} plus stdin {"b"} gives {"set_property","a","b"}.
			System.arraycopy(args, 0, argsEx, 0, args.length); // copy first array to start of merged
			System.arraycopy(stdinArgs, 0, argsEx, args.length, stdinArgs.length); // copy second array second

			// The command is chosen only from args[0]; arguments given only on stdin never select
			// a command.
			if (args.length > 0) {
				String commandName = args[0];
				// With no default branch, an unknown name leaves command null and leads to the
				// help output.
				switch (commandName) {
				case "reset_password":
					ResetPasswordCmd cmd = new ResetPasswordCmd(prop, argsEx);
					// Only this entry point calls setJsonOutput(false) on reset_password;
					// HubExecCmdLine leaves the command as constructed.
					cmd.setJsonOutput(false);
					command = cmd;
					break;
				case "list_properties": command = new ListConfigPropertiesCustomerCommand(prop, argsEx); break;
				case "set_property": command = new SetConfigPropertiesCustomerCommand(prop, argsEx); break;
				case "external_auth": command = new SetExternalAuthCmd(prop, argsEx); break;
				case "kick_memcached": command = new KickMemcachedCommand(prop, argsEx); break;
				case "upload_deployment": command = new DeployProjectCommandREST(prop, argsEx); break;
				case "download_deployment": command = new DownloadDeploymentCommandREST(prop, argsEx); break;
				}
			}

			if (command != null) {
				// execute the command
				command.exec();
				command.printResult();
				if (command.isSuccess() == true) {
					System.exit(0);

				} else {
					System.out.println("Check the install log file for details");
					System.exit(1);
				}
			} else {
				// The help path never calls System.exit, so main simply returns.
				printHelp();
				System.out.println();
				ListConfigPropertiesCustomerCommand.printHelp();
				System.out.println();
				SetConfigPropertiesCustomerCommand.printHelp();
				System.out.println();
				ResetPasswordCmd.printHelp();
				System.out.println();
				DownloadDeploymentCommandREST.printHelp();
				System.out.println();
				DeployProjectCommandREST.printHelp();
				System.out.println();
				SetExternalAuthCmd.printHelp();
				System.out.println();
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
