/*
 * Redeploys web applications, and when the datasource switch is given also the datasource, to a
 * WebLogic domain by running a WLST script from the working directory. The constructor resolves
 * arguments, falling back to WeblogicEnv defaults. exec then reads an opahub_wlst.properties file
 * from the deployment directory to fill any settings still missing, rewriting it when current
 * values differ, or creates it from the template in the working directory when none exists.
 * Finally it passes script, properties and deployment paths to WeblogicEnv.executeWLST and reports
 * the outcome from the exit code.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.WeblogicEnv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RedeployWebappsWLSTCommand extends HubExecCommand {
    private static final Logger log = LogManager.getLogger(RedeployWebappsWLSTCommand.class);
    
    /**
     * Appended to the working directory to form the script path, so it keeps its leading slash.
     */
    private static final String WLST_SCRIPT = "/opahub_wlst_redeploy.py";
    
    public static final String CMD = "redeploy_webapps";
    
    private String deployName;
    private String dbUrl;
    private String dbUser;
    private String dbPassword;
    private String dbType;
    private String wlstDir;
    private String wlDomainDir;
    private String wlAdminUrl;
    private String wlAdminServer;
    /**
     * Drives three things: the database argument checks, the ds.* keys written to the properties
     * file, and whether the script runs with -action=all and the password on standard input.
     */
    private boolean redeployDS;
    
    private String workingDir;
    private String deployDir;
    
    private WeblogicEnv weblogic;
    
    public RedeployWebappsWLSTCommand( Properties p, Map<String, String> argumentMap, Set<String> switchSet){
        super(p, argumentMap, switchSet);
        init();
    }
    
    /**
     * Updates both the argument map and the field so later reads agree; it replaces the default
     * directory chosen in init, so it only takes effect when called before exec.
     */
    public void setOutputDir(String deployDir){
    	getArgumentMap().put(ExecArgumentEnum.OUT_DIR.argName, deployDir);
    	this.deployDir = deployDir;
    }
    /**
     * Called once from the constructor; every WebLogic setting still null after argument lookup is
     * filled from WeblogicEnv, and the default deployment directory is derived from deployName,
     * which may still be null here.
     */
    private void init(){
    	weblogic = new WeblogicEnv(isWindowsOS());
    	
    	deployName = getArgument(ExecArgumentEnum.NAME);
        dbUrl = getArgument(ExecArgumentEnum.DBCONN);
        dbUser = getArgument(ExecArgumentEnum.DBUSER);
        dbPassword = getArgument(ExecArgumentEnum.DBPASS);
        dbType = HubExecUtil.getDBType(getArgumentMap());
        wlstDir = getArgument(ExecArgumentEnum.WLST_DIR);
        wlDomainDir = getArgument(ExecArgumentEnum.WLDOMAIN);
        wlAdminUrl = getArgument(ExecArgumentEnum.WL_ADMIN_URL);
        wlAdminServer = getArgument(ExecArgumentEnum.WL_ADMIN);
        deployDir = getArgument(ExecArgumentEnum.OUT_DIR);
        redeployDS = hasArgument(ExecArgumentEnum.DATASOURCE_SWITCH);
        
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
        if(deployDir == null){
        	deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
        }
        
    }
    
    

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec()throws HubRuntimeException {
        log.debug("Install Intelligent Advisor runtime execute");
        // Checked first because readAndUpdateWlstProperties calls deployName.equals and needs it
        // non-null.
        if(deployName == null){
        	setErrorMessage("deployName must be provided");
        	return;
        }
        // Example: with user.dir /opt/hub the script path becomes
        // /opt/hub/opahub_wlst_redeploy.py.
        workingDir = System.getProperty("user.dir");
        String wlstFileFull = workingDir + WLST_SCRIPT;
        
        File propertiesFile = new File(deployDir, "opahub_wlst.properties");
        
        // Runs before the null checks below so values stored by an earlier deployment can fill
        // settings that neither the arguments nor the defaults supplied; the result says whether
        // the file existed.
        boolean hasExistingProperties = readAndUpdateWlstProperties(propertiesFile);
        // Database details are only required when the datasource is redeployed as well.
        if(redeployDS){
			if(dbUrl == null){
	        	setErrorMessage("database connection url must be provided");
	        	return;
	        }
	        if(dbUser == null){
	        	setErrorMessage("database user name must be provided");
	        	return;
	        }
	        if(dbPassword == null){
	        	setErrorMessage("database password must be provided");
	        	return;
	        }
        }
        // A second try at the WeblogicEnv defaults; only a setting still null after this makes
        // exec stop with an error.
        if(wlstDir == null){
        	log.info("trying to get default WLST directory");
            wlstDir = weblogic.getDefaultWeblogicWLSTDir();
            if(wlstDir == null){
            	setErrorMessage("Weblogic wlst directory must be provided");
            	return;
            }
        }
        if(wlDomainDir == null){
        	log.info("trying to get default WebLogic domain directory");
            wlDomainDir = weblogic.getDefaultWeblogicDomain();
            if(wlDomainDir == null){
            	setErrorMessage("Weblogic domain directory must be provided");
            	return;
            }
        }
        if(wlAdminUrl == null){
        	log.info("trying to get default WebLogic admin server URL");
            wlAdminUrl = weblogic.getDefaultAdminServerURL();
            if(wlAdminUrl == null){
            	setErrorMessage("Weblogic admin URL must be provided");
            	return;
            }
        }
        if(wlAdminServer == null){
        	log.info("trying to get default WebLogic admin server name");
            wlAdminServer = weblogic.getDefaultAdminServer();
            if(wlAdminServer == null){
            	setErrorMessage("Weblogic admin server name must be provided");
            	return;
            }
        }
        // With no existing file, a fresh one is built from the template in the working directory.
        if(!hasExistingProperties)
        	copyWsltProperties(workingDir, deployDir);
        
        ArrayList<String> wlstArgs = new ArrayList<String>();
        // Each path is wrapped in double quotes so a path containing spaces reaches the script as
        // one value.
        wlstArgs.add("-scriptdir=\"" + workingDir + "\"");
        wlstArgs.add("-propfile=\"" + propertiesFile + "\"");
        wlstArgs.add("-deploydir=\"" + deployDir + "\"");
        InputStream wlstStdIn = null;
        
        // The password goes to the script through standard input, so it appears neither in the
        // argument list nor in the properties file.
        if(redeployDS){
        	wlstStdIn = new ByteArrayInputStream(dbPassword.getBytes());
        	wlstArgs.add("-action=all");
        }
        else {
        	wlstArgs.add("-action=webapps");
        }
        
        printlnAndLogInfo("Redeploying web applications using wlst");
        
        try {
			int exitValue = weblogic.executeWLST(
					wlstFileFull,
					wlstDir,
					wlDomainDir,
					wlstArgs.toArray(new String[wlstArgs.size()]),
					wlstStdIn
			);
			// Success means exit code 0; when executeWLST throws, the error is logged and success
			// is not set here.
			setSuccess(exitValue == 0);
		} catch (Exception e) {
			log.error("Error executing redeploy wlst script", e);
		}
        if(isSuccess()){
        	
        	printlnAndLogInfo("Web applications redeployed to weblogic domain.");
        	if(redeployDS)
        		printlnAndLogInfo("Data source redeployed to weblogic domain.");
        }else{
        	printlnAndLogInfo("There was some problems executing the redeployment action.");
        	printlnAndLogInfo("You should check to see if the web applications were redeployed.");
        }
    }
    
  
	/**
	 * Loads the template properties from sourceDir, overrides the WebLogic and deployment keys
	 * with the current fields, and stores the result in destinationDir, replacing any file already
	 * there; IO failures become HubRuntimeException.
	 */
	private void copyWsltProperties(String sourceDir, String destinationDir) throws HubRuntimeException {
		
		File wlstProperties = new File(sourceDir, "opahub_wlst.properties");
		File destination = new File(destinationDir, "opahub_wlst.properties");
		if(destination.exists())
			destination.delete();
		try {
			destination.createNewFile();
		}catch (IOException e) {
			throw new HubRuntimeException("Error copying properties file", e);
		}
		try(FileReader reader = new FileReader(wlstProperties);
				FileOutputStream out = new FileOutputStream(destination); ) {
			Properties copyProps = new Properties();
			copyProps.load(reader);
			copyProps.setProperty("admin.url", this.wlAdminUrl);
			copyProps.setProperty("admin.server", this.wlAdminServer);
			copyProps.setProperty("deploy.name", this.deployName);
			copyProps.setProperty("wlst.dir", this.wlstDir);
			copyProps.setProperty("domain.dir", this.wlDomainDir);
			// ds.* keys are written only for a datasource redeploy; the password is never stored.
			if(this.redeployDS){
				copyProps.setProperty("ds.url", this.dbUrl);
				copyProps.setProperty("ds.user", this.dbUser);
				copyProps.setProperty("ds.dbtype", this.dbType);
			}
			copyProps.store(out, "Created by Redeploy Command");
			
			
		} catch (IOException e) {
			throw new HubRuntimeException("Error copying properties file", e);
		}
		
		
	}

    
    /**
     * Returns true when the file is readable, after copying its wlst.dir, domain.dir, admin.server
     * and admin.url into any still-null fields; returns false without touching anything otherwise.
     * Read or write failures become HubRuntimeException.
     */
    private boolean readAndUpdateWlstProperties(File wlstPropsFile) throws HubRuntimeException{
    	if(wlstPropsFile.canRead()){
    		try {
    			Properties wlstProperties = new Properties();
				try(FileReader reader = new FileReader(wlstPropsFile)) {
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
				
				// Because && binds tighter than ||, the ds.* keys are only compared when
				// redeployDS is set. Example: file admin.server=AdminServer while the field holds
				// Admin2 makes this true and the file is rewritten; Objects.equals treats two
				// nulls as equal.
				boolean updateNeeded = !Objects.equals(this.wlAdminUrl, wlstProperties.getProperty("admin.url"))
						|| !Objects.equals(this.wlAdminServer, wlstProperties.getProperty("admin.server"))
						|| !this.deployName.equals(wlstProperties.getProperty("deploy.name"))
						|| !Objects.equals(this.wlstDir, wlstProperties.getProperty("wlst.dir"))
						|| !Objects.equals(this.wlDomainDir, wlstProperties.getProperty("domain.dir"))
						|| this.redeployDS && !Objects.equals(this.dbUrl, wlstProperties.getProperty("ds.url"))
						|| this.redeployDS && !Objects.equals(this.dbUser, wlstProperties.getProperty("ds.user"))
						|| this.redeployDS && !Objects.equals(this.dbType, wlstProperties.getProperty("ds.dbtype"));
				
				// The rewrite starts from the loaded properties, so keys this command does not
				// manage are kept; null fields leave the stored value unchanged.
				if(updateNeeded){
					wlstPropsFile.delete();
					try {
						wlstPropsFile.createNewFile();
					} catch (IOException e) {
						throw new HubRuntimeException("Error updating properties file", e);
					}
					
					try(Writer w = new FileWriter(wlstPropsFile);) {
						copyIfNotNull(wlstProperties, "admin.url", this.wlAdminUrl);
						copyIfNotNull(wlstProperties, "admin.server", this.wlAdminServer);
						copyIfNotNull(wlstProperties, "deploy.name", this.deployName);
						copyIfNotNull(wlstProperties, "wlst.dir", this.wlstDir);
						copyIfNotNull(wlstProperties, "domain.dir", this.wlDomainDir);
						if(this.redeployDS){
							copyIfNotNull(wlstProperties, "ds.url", this.dbUrl);
							copyIfNotNull(wlstProperties, "ds.user", this.dbUser);
							copyIfNotNull(wlstProperties, "ds.dbtype", this.dbType);
						}
						wlstProperties.store(w, "Updated by Redeploy Command");
						
						
					} catch (IOException e) {
						throw new HubRuntimeException("Error updating properties file", e);
					}

				}
				
			} catch (IOException e) {
				throw new HubRuntimeException("error reading properties file" + wlstPropsFile.getAbsolutePath() , e );
				
			}
    		
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Skips null values because Properties, a Hashtable, rejects them with NullPointerException;
     * the existing entry for that key is left as it was.
     */
    private static void copyIfNotNull(Properties copyProps, String propName, String propValue){
    	if(propValue != null)
    		copyProps.setProperty(propName, propValue);
    	else
    		log.debug("Not copying property " + propName + " because it was null");
    }
    
}
