/*
 * Command-line upload of a deployment zip to a hub through its REST deployment service. The
 * constructors parse arguments and switches into fields via init. exec validates them and builds a
 * client, either by logging in with username and password or by attaching a bearer token. It then
 * sends one deploy request and records the outcome with setSuccess and setErrorMessage rather than
 * throwing for client and I/O errors. The response flags wouldCreate and wouldReplaceActive are
 * reported as a deployment not performed, which the confirm switches are meant to override.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.restclient.service.RESTDeploymentService;
import com.oracle.determinations.hub.restclient.service.RESTLoginUtil;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.authorization.RESTBearerTokenAuthorization;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DeployProjectCommandREST extends HubExecCommand
{
   public static final String CMD = "upload_deployment";
   
   private String m_HubURL;
   
   private String m_Username;
   private String m_Password;
   
   private String m_Token;
   
   private String m_DeployName;

   private String m_DeployZipName;
   private String m_DeployMessage;
   
   private String m_Collection;
   
   private boolean m_ActivateImmediately;
   private boolean m_ConfirmCreate;
   private boolean m_ConfirmReplaceActive;
   
   private static final Logger log = LogManager.getLogger(DeployProjectCommandREST.class);
         
   public DeployProjectCommandREST(Properties props, String[] args)
   {
     super(props, args);

     init();
   }
   
   public DeployProjectCommandREST(Properties props, Map<String, String> argumentMap,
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
      m_Collection = getArgument("collection"        );
      
      m_DeployZipName = getArgument("deployzip"      );
      if (m_DeployZipName == null)
      {
         // Without deployzip the path is derived from the deployment name: deployname=Claims gives
         // Claims.zip, resolved against the working directory. If deployname is also absent,
         // string concatenation yields null.zip.
         m_DeployZipName = m_DeployName + ".zip";
      }
      
      m_DeployMessage = getArgument("message"        );
      
      m_ActivateImmediately = hasSwitch("activate"             );
      
      m_ConfirmCreate = hasSwitch("confirmCreate"             );
      m_ConfirmReplaceActive = hasSwitch("confirmReplaceActive"             );
   }
   
   @Override
   protected Logger getLog() {
      return log;
   }
         
	@Override
	public void exec() throws HubRuntimeException
   {
		// The token alone picks the login path, so when both a token and a username are given the
		// token is used. A password is still demanded for that username by the check below.
		boolean binaryToken = m_Token != null;
	   
      try
      {
      	// These checks throw RESTClientException so that the catch block below turns them into an
      	// ordinary failed result with the message text.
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
        
         File deploymentFile = new File(m_DeployZipName);
         
         RESTDeploymentService.DeployProjectRequest request = new RESTDeploymentService.DeployProjectRequest();
         request.deploymentName = m_DeployName;
         request.description = m_DeployMessage;
         request.collection = m_Collection;
         request.activate = m_ActivateImmediately;
         request.confirmCreate = m_ConfirmCreate;
         request.confirmReplaceActive = m_ConfirmReplaceActive;
         // Only the local path is set here; whether the file exists is not checked before the
         // request is sent.
         request.projectData = deploymentFile;
         
         RESTDeploymentService.DeployProjectResponse response = deploymentService.deployProject(request);
         
         // Success is set first and then cleared by any of the branches below. They are checked in
         // order, so only the first matching reason is reported: create before replace-active
         // before server error data.
         setSuccess(true);
         
         if (response.wouldCreate)
         {
         	setErrorMessage("Deployment not performed, because this would create a new deployment. Use the -confirmCreate switch to override.");
         	setSuccess(false);
         }
         else if (response.wouldReplaceActive)
         {
         	setErrorMessage("Deployment not performed, because this would overwrite an active deployment. Use the -confirmReplaceActive switch to override.");
         	setSuccess(false);
         }
         else if (response.errorData != null)
         {
         	setErrorMessage(response.errorData.getDetail());         	
         	setSuccess(false);
         }
         else
         {
            String deploymentName = response.deploymentName;
            // A null deployment name prints as an empty value rather than the text null.
            System.out.println("Deployment name: " + (deploymentName == null ? "" : deploymentName));
            System.out.println("Deployment version: " + response.snapshotVersion);
         }
      }
      catch (IOException | RESTClientException e)
      {
         // Client and I/O failures, including the validation errors thrown above, end as an
         // unsuccessful result with the exception's message; other runtime exceptions still
         // propagate to the caller.
         setSuccess(false);
         
         this.setErrorMessage(e.getMessage());
      }
   }
   
   /**
    * Prints the usage line for this command to standard output.
    */
   public static void printHelp()
   {
      System.out.println("Upload Deployment:");
      System.out.println("upload_deployment -huburl=<opa hub url> -hubuser=<hubuser> -hubpass=<hubpass> -deployname=<name of deployment to upload> -collection=<collection name> -deployzip=<zip file to upload> -message=<descriptive message> -activate -confirmCreate -confirmReplaceActive");
   }

}
