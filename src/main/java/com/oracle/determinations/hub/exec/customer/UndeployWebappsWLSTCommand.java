/*
 * Undeploys web applications, and the datasource unless told to keep it, from a WebLogic domain by
 * running a WLST script from the working directory. The constructor resolves WebLogic settings
 * from arguments or WeblogicEnv defaults and picks the deployment directory. exec fills remaining
 * gaps from the deployment's opahub_wlst.properties, checks all four settings, then calls
 * WeblogicEnv.executeWLST. printResult reports the outcome together with any error message.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.WeblogicEnv;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UndeployWebappsWLSTCommand extends HubExecCommand {
    private static final Logger log = LogManager.getLogger(UndeployWebappsWLSTCommand.class);
    
    private static final String WLST_SCRIPT = "/opahub_wlst_undeploy.py";
    
    public static final String CMD = "undeploy";
    
    private String deployName;
    private String wlstDir;
    private String wlDomainDir;
    private String wlAdminUrl;
    private String wlAdminServer;
    /**
     * Deployment directory whose opahub_wlst.properties is read for settings; it defaults to the
     * directory derived from deployName.
     */
    private String exstingDeployDir;
    
    private boolean keepDataSource; 
    
    private String workingDir;
    
    private WeblogicEnv weblogic;
    
    public UndeployWebappsWLSTCommand( Properties p, Map<String, String> argumentMap, Set<String> switchSet){
        super(p, argumentMap, switchSet);
        init();
    }
    
    /**
     * deployName may be null here, and the default deployment directory is then derived from that
     * null name.
     */
    private void init(){
    	weblogic = new WeblogicEnv(isWindowsOS());
    	wlstDir = getArgument(ExecArgumentEnum.WLST_DIR);
        wlDomainDir = getArgument(ExecArgumentEnum.WLDOMAIN);
        wlAdminUrl = getArgument(ExecArgumentEnum.WL_ADMIN_URL);
        wlAdminServer = getArgument(ExecArgumentEnum.WL_ADMIN);
        if(wlstDir == null){
        	wlstDir = weblogic.getDefaultWeblogicWLSTDir();
        }
        if(wlDomainDir == null){
        	
        	wlDomainDir = weblogic.getDefaultWeblogicDomain();
        }
        if(wlAdminUrl == null){
        	wlAdminUrl = weblogic.getDefaultAdminServerURL();
        }
        if(wlAdminServer == null){
        	wlAdminServer = weblogic.getDefaultAdminServer();
        }
        deployName = getArgument(ExecArgumentEnum.NAME);
        exstingDeployDir = getArgument(ExecArgumentEnum.OUT_DIR);
        if(exstingDeployDir == null){
        	exstingDeployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
        }
        
        
    }
    
    

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec()throws HubRuntimeException {
        log.debug("Undeploy execute");
        // Read at execution time, unlike the other settings read in init.
        keepDataSource = hasArgument(ExecArgumentEnum.KEEP_DS);
     
        workingDir = System.getProperty("user.dir");
        String wlstFileFull = workingDir + WLST_SCRIPT;
        
        // The deployment's own properties file is preferred; when it cannot be read, the copy in
        // the working directory is only passed as -propfile and is not used to fill missing
        // settings.
        File propertiesFile = new File(exstingDeployDir, "opahub_wlst.properties");
        try{
        	if(!getExistingDeploymentProperties(propertiesFile)){
        		propertiesFile = new File(workingDir, "opahub_wlst.properties");
        	}
        }catch(IOException e){
        	log.error("Error loading properties file", e);
        	setErrorMessage("Error loading properties file");
        	return;
        }
        
        
        // These checks come after the properties file so values stored there count.
        if(wlstDir == null ){
        	setErrorMessage("wlst directory cannot be null");
        	return;
        }
        if(wlDomainDir == null){
        	setErrorMessage("WebLogic domain directory cannot be null");
        	return;
        }
        if(wlAdminUrl == null ){
        	setErrorMessage("WebLogic admin URL cannot be null");
        	return;
        }
        if(wlAdminServer == null){
        	setErrorMessage("WebLogic admin server name cannot be null");
        	return;
        }
        
        ArrayList<String> wlstArgs = new ArrayList<String>();
        wlstArgs.add("-scriptdir=" + workingDir);
        wlstArgs.add("-propfile=" + propertiesFile.getAbsolutePath());
        wlstArgs.add("-name=" + deployName);
        
        if(wlAdminServer != null){
        	wlstArgs.add("-adminserver=\"" + wlAdminServer + "\"");
        }
        if(wlAdminUrl != null){
        	wlstArgs.add("-adminurl=\"" + wlAdminUrl + "\"");
        }
        // Without -keepds the script is asked to remove the datasource as well.
        if(keepDataSource){
        	wlstArgs.add("-keepds");
        }
        
        printlnAndLogInfo("Undeploying web applications using wlst");
        
        try {
			
			// No standard input is passed, as undeployment needs no database password.
			int exitValue = weblogic.executeWLST(
					wlstFileFull,
					wlstDir,
					wlDomainDir,
					wlstArgs.toArray(new String[wlstArgs.size()]),
					null	
			);
			// Success means exit code 0; an exception records an error message that printResult
			// shows.
			setSuccess(exitValue == 0);
		} catch (Exception e) {
			log.error("Error executing undeployment wlst script", e);
			setErrorMessage("Error executing undeployment wlst script");
		}
        
    }
    
    @Override
    public void printResult(){
        if(isSuccess()){
            printlnAndLogInfo("Undeployment of web applications and data sources from the Weblogic domain completed.");
        }else{
        	printlnAndLogInfo("** There were problems undeploying and removing web applications and data sources. **");
        	if(getErrorMessage() != null){
        		printlnAndLogInfo("Error: " + getErrorMessage());
        	}
        	printlnAndLogInfo("You can remove the Intelligent Advisor runtime web applications and datasource from Weblogic manually using the Weblogic Console");
        }
    }

	/**
	 * Returns false without reading when the file is unreadable; otherwise fills only still-null
	 * WebLogic fields from the file, and read errors propagate as IOException.
	 */
	private boolean getExistingDeploymentProperties(File wlstPropsFile) throws IOException{
		if(wlstPropsFile.canRead()){
			Properties wlstProperties = new Properties();
			try (FileReader reader = new FileReader(wlstPropsFile)) {
				wlstProperties.load(reader);
			}
			
			if(wlstDir == null)
				wlstDir = wlstProperties.getProperty("wlst.dir");
			if(wlDomainDir == null)
				wlDomainDir = wlstProperties.getProperty("domain.dir");
			if(wlAdminServer == null)
				wlAdminServer = wlstProperties.getProperty("admin.server");
			if(wlAdminUrl == null)
				wlAdminUrl = wlstProperties.getProperty("admin.url");
			return true;
		}
		return false;
	}    
    
    
}
