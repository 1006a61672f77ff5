/*
 * Asks the console user for the WebLogic settings a command still lacks and writes the answers
 * back into that command. Each constructor checks whether the os.name property contains "Windows"
 * and builds a WeblogicEnv, which supplies the default values and the directory checks.
 * collectWebContainerParams first finds which arguments are null. It builds one prompt for each of
 * them, asks them all in a single collectArgument call, and then copies each answer into the
 * command. Every prompt is an anonymous BaseArgumentPromp subclass with its own validate rule and,
 * for most of them, a default.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exec.customer.UndeployWebappsWLSTCommand;

import java.util.ArrayList;
import java.util.Map;

/**
 * Gathers details about the weblogic container
 *
 */
public final class WeblogicArgumentPrompts {
	private final HubExecConsolePrompter out;
	private final WeblogicEnv weblogic;

	/**
	 * Creates its own console prompter. The WeblogicEnv variant depends only on whether the OS
	 * name contains "Windows".
	 */
	public WeblogicArgumentPrompts() {
		this.out = new HubExecConsolePrompter();
		String os = System.getProperty("os.name");
        boolean windowsOS = os.contains("Windows");
        this.weblogic = new WeblogicEnv(windowsOS);
	}
	/**
	 * Uses the given prompter in place of a new one. The OS detection matches the no-argument
	 * constructor.
	 */
	public WeblogicArgumentPrompts( HubExecConsolePrompter out) {
		this.out = out;
		String os = System.getProperty("os.name");
        boolean windowsOS = os.contains("Windows");
        this.weblogic = new WeblogicEnv(windowsOS);
	}

	public void collectWebContainerParams(SettableExecCommand cmd ) {
		ArrayList<ArgumentPrompt> prompts = new ArrayList<>();
		Map<ExecArgumentEnum, String> values = null;

		boolean includeTarget = true;

		// Undeploy commands never get the target prompt, so their TARGET argument is left as it
		// is.
		if ( cmd instanceof UndeployWebappsWLSTCommand ) {
			includeTarget = false;
		}
		
		// These flags are computed once, before any prompting. The same set of flags then decides
		// both which prompts are shown and which values are written back. An argument that is
		// already set is never asked for and never overwritten.
		boolean collectWlDomainDir = (cmd.getArgument(ExecArgumentEnum.WLDOMAIN) == null);
		boolean collectWlstDir = (cmd.getArgument(ExecArgumentEnum.WLST_DIR) == null);
		boolean collectWlAdminUrl = (cmd.getArgument(ExecArgumentEnum.WL_ADMIN_URL) == null);
		boolean collectWlAdminServer = (cmd.getArgument(ExecArgumentEnum.WL_ADMIN) == null);
		boolean collectWlTarget = (includeTarget) && (cmd.getArgument(ExecArgumentEnum.TARGET) == null);

		if (collectWlDomainDir)
			prompts.add(getWeblogicDomainDirPrompt(ExecArgumentEnum.WLDOMAIN));
		if (collectWlstDir)
			prompts.add( getWLSTDirPrompt(ExecArgumentEnum.WLST_DIR) );
		if (collectWlAdminUrl)
			prompts.add(getWebLogicAdminUrlPrompt(ExecArgumentEnum.WL_ADMIN_URL));
		if (collectWlAdminServer)
			prompts.add(getWebLogicAdminServerPrompt(ExecArgumentEnum.WL_ADMIN));
		if (collectWlTarget)
			prompts.add(getTargetPrompt(ExecArgumentEnum.TARGET));

		// When nothing is missing, nothing is printed and values stays null. In that case the map
		// is never read.
		if ( prompts.size()>0 ){
			String title = "Weblogic Details\n================";
			String description = "Enter the weblogic details. You should ensure that the WebLogic Admin server \n" +
					"for the Domain is running and contactable.\n\n"+
					"Type 'quit'<enter> to exit this installer.\n";
			// The map that comes back is keyed by each prompt's argument enum. That is why the
			// lookups below use the same keys that were passed to the prompt factories.
			values = out.collectArgument(title, description,
					prompts.toArray( new ArgumentPrompt[prompts.size()] ));

			if (collectWlDomainDir)
				cmd.setArgument(ExecArgumentEnum.WLDOMAIN, values.get( ExecArgumentEnum.WLDOMAIN ) );
			if (collectWlstDir)
				cmd.setArgument(ExecArgumentEnum.WLST_DIR, values.get( ExecArgumentEnum.WLST_DIR ) );
			if (collectWlAdminUrl)
				cmd.setArgument(ExecArgumentEnum.WL_ADMIN_URL, values.get( ExecArgumentEnum.WL_ADMIN_URL ) );
			if (collectWlAdminServer)
				cmd.setArgument(ExecArgumentEnum.WL_ADMIN, values.get( ExecArgumentEnum.WL_ADMIN ) );
			if (collectWlTarget)
				cmd.setArgument(ExecArgumentEnum.TARGET, values.get( ExecArgumentEnum.TARGET ) );
		}
	}

	private ArgumentPrompt getWeblogicDomainDirPrompt( ExecArgumentEnum argName ) {
		return new BaseArgumentPromp(argName,
				"Enter the WebLogic Domain Directory"
				) {
			// The default domain is looked up once, when the prompt is created. The admin URL and
			// server defaults are looked up again on every getDefault call.
			String defaultDomain = weblogic.getDefaultWeblogicDomain();
			// Rejects a value by throwing. The exception message states the reason.
			@Override public void validate(String value ) throws Exception {
				if ( !weblogic.validateWLDomainDir( value ) )
					throw new Exception( "Does not seem to be a valid WebLogic Domain directory" );
			}
			@Override public String getDefault() {
				return defaultDomain;
			}
		};
	}

	private ArgumentPrompt getWLSTDirPrompt( ExecArgumentEnum argName ) {
		return new BaseArgumentPromp(argName,
				"Enter the WebLogic wlst directory"
				) {
			// Like the domain default, this value is read once, when the prompt is built.
			private String wlstDir = weblogic.getDefaultWeblogicWLSTDir();
			@Override public void validate(String value ) throws Exception {
				if ( !weblogic.validateWLSTDir( value ) )
					throw new Exception( "Does not seem to be the WebLogic WLST dir. Could not detect wlst.sh" );
			}
			@Override public String getDefault() {
				return wlstDir;
			}
		};
	}

	private ArgumentPrompt getTargetPrompt( ExecArgumentEnum argName ) {
		return new BaseArgumentPromp(argName,
				"Enter the deployment target (cluster or server) on the WebLogic domain"
				) {
			// There is no getDefault override, so the target's default is whatever
			// BaseArgumentPromp supplies. Input that is only whitespace is rejected: for example,
			// "  " trims to length 0, which is less than 1.
			@Override public void validate(String value ) throws Exception {
				if ( value==null || value.trim().length()<1)
					throw new Exception( "Empty target is not valid" );
			}
		};
	}

	private ArgumentPrompt getWebLogicAdminUrlPrompt( ExecArgumentEnum argName ) {
		return new BaseArgumentPromp(argName,
				"Enter WebLogic admin URL"
				) {
			// The input is trimmed before its length is checked, so a value of only spaces fails.
			@Override public void validate(String value ) throws Exception {
				if ( value==null || value.trim().length()<1)
					throw new Exception( "Empty admin url is not valid" );
			}
			@Override public String getDefault() {
				return weblogic.getDefaultAdminServerURL();
			}
		};
	}

	private ArgumentPrompt getWebLogicAdminServerPrompt( ExecArgumentEnum argName ) {
		return new BaseArgumentPromp(argName,
				"Enter WebLogic admin server name"
				) {
			@Override public void validate(String value ) throws Exception {
				if ( value==null || value.trim().length()<1)
					throw new Exception( "Empty admin url is not valid" );
			}
			@Override public String getDefault() {
				return weblogic.getDefaultAdminServer();
			}
		};
	}
}
