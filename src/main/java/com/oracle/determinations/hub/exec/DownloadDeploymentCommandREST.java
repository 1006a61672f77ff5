/*
 * Command-line download of a deployment snapshot from a hub's REST deployment service into a local
 * zip file. The constructors fill the fields through init, defaulting the zip name and version.
 * exec validates the hub URL and credentials, builds a client either by username and password
 * login or with a bearer token, and asks the service to write the named version to the file.
 * RESTClientException failures, including its own validation errors, are recorded through
 * setSuccess and setErrorMessage instead of being thrown.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.restclient.service.RESTDeploymentService;
import com.oracle.determinations.hub.restclient.service.RESTLoginUtil;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.authorization.RESTBearerTokenAuthorization;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DownloadDeploymentCommandREST extends HubExecCommand
{
   public static final String CMD = "download_deployment";
   
   private String m_HubURL;
   
   private String m_Username;
   private String m_Password;
   
   private String m_Token;
   
   private String m_DeployName;
   private String m_DeployZipName;
   private String m_DeployVersion;
      
   private static final Logger log = LogManager.getLogger(DownloadDeploymentCommandREST.class);
         
   public DownloadDeploymentCommandREST(Properties props, String[] args)
   {
     super(props, args);

     init();
   }
   
   public DownloadDeploymentCommandREST(Properties props, Map<String, String> argumentMap,
         Set<String> switchSet)
   {
      super(props, argumentMap, switchSet);
      init();
   }
   
   private void init()
   {
      m_HubURL = HubExecUtil.getHubRootURL(getArgument("huburl"));
             
      m_Username = getArgument("hubuser"             );      
      m_Password = getArgument("hubpass"             );
      
      m_Token    = getArgument("token"               );
      
      m_DeployName = getArgument("deployname"        );
      
      m_DeployZipName = getArgument("deployzip"      );
      if (m_DeployZipName == null)
      {
         // Without deployzip the output file is named after the deployment: deployname=Claims
         // gives Claims.zip, resolved against the working directory.
         m_DeployZipName = m_DeployName + ".zip";
      }
      
      String deployVersion = getArgument("version");
      if (deployVersion == null)
      {
      	// With no version argument the literal text latest is sent as the version to download.
      	m_DeployVersion = "latest";
      }
      else
      {
      	m_DeployVersion = deployVersion;
      }
   }
   
   @Override
   protected Logger getLog() {
      return log;
   }
   
	@Override
	public void exec() throws HubRuntimeException
   {
		// A present token selects bearer authorization even if a username is also given; that
		// username still needs a password to pass validation.
		boolean binaryToken = m_Token != null;
	   
      try
      {
      	if (m_HubURL == null)
      	{
      		throw new RESTClientException("Hub URL is required");
      	}

      	// if a token is provided, no username is needed
      	if (m_Token == null && m_Username == null)
      	{
      		throw new RESTClientException("Username is required");
      	}

      	if (m_Username != null && m_Password == null)
      	{
      		throw new RESTClientException("Password is required");
      	}

      	HttpRESTClient rc;
      	
      	if (!binaryToken)
      	{
      		rc = RESTLoginUtil.login(m_HubURL, m_Username, m_Password);
      	}
      	else
      	{
      		// The token path skips the login call and sets the user agent and bearer authorization
      		// directly on a fresh client.
      		rc = new HttpRESTClient();
      		
      		rc.setUserAgent(RESTLoginUtil.USER_AGENT);
      		
         	rc.setAuthorization(new RESTBearerTokenAuthorization(m_Token));
      	}
      	
        RESTDeploymentService deploymentService = new RESTDeploymentService(rc, m_HubURL);
        
        File outputFile = new File(m_DeployZipName);
        // Writes the snapshot for this name and version into the local output file; success is set
        // only if this call returns normally.
        deploymentService.downloadSnapshot(m_DeployName, m_DeployVersion, outputFile);
                        
        setSuccess(true);
      }
      catch (RESTClientException e)
      {
         setSuccess(false);
         
         this.setErrorMessage(e.getMessage());
      }
   }
   
   /**
    * Prints the usage line for this command, with the optional credential and token arguments in
    * brackets.
    */
   public static void printHelp()
   {
      System.out.println("Download Deployment:");
      System.out.println("download_deployment -huburl=<opa hub url> [-hubuser=<hubuser>] [-hubpass=<hubpass>] [-token=<accesstoken>] -deployname=<name of deployment to download> -version=<version of deployment to download> -deployzip=<name of resulting zip file>");
   }

}
