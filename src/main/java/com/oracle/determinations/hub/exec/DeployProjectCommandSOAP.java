/*
 * Deploys a zipped project to a hub over SOAP from the command line. Both constructors fill the
 * fields through init from the named arguments and switches. exec then gets a token by logging in
 * unless one was passed, reads the zip, works out the OPA version from its contents, sends the
 * deploy request and prints the result. Finally it revokes the token, but only one it obtained
 * itself. Most failures are reported through setSuccess and setErrorMessage, but a failed login
 * throws. exec also overwrites m_Token with the token from a login.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.util.OPAProjectUtil;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubDeployProjectRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubDeployProjectResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationResponseParser;
import com.oracle.determinations.util.io.StreamUtils;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to deploy a project to a HUB server.
 */
@Deprecated
public final class DeployProjectCommandSOAP extends HubExecCommand
{
    /*--------------- Constants ---------------*/
    
    public static final String CMD = "upload_deployment";

    /*--------------- Variables ---------------*/
    
    private String          m_HubURL;
    private String          m_Username;
    private String          m_Password;
    private String          m_Token;
    
    private String          m_DeployName;
    private String          m_DeployZipName;
    private String          m_DeployMessage;
    
    private String          m_Collection;
    private boolean         m_ActivateImmediately;
    private boolean         m_ConfirmCreate;
    private boolean         m_ConfirmReplaceActive;

    private static final Logger log = LogManager.getLogger(DeployProjectCommandSOAP.class);
    
    /*--------------- Constructor ---------------*/
    
    public DeployProjectCommandSOAP(Properties p, String[] args)
    {
        super(p, args);
        // Both constructors end in init, so the fields are filled the same way whether the
        // arguments came as an array or as a map and switch set.
        init();
    }

    public DeployProjectCommandSOAP(Properties p, Map<String, String> argumentMap, Set<String> switchSet)
    {
        super(p, argumentMap, switchSet);
        init();
    }
    
    private void init() {
    	// Obtain URL attributes
    	m_HubURL = HubExecUtil.getHubSoapURL(getArgument("huburl"));

        // Obtain user name and password
        m_Username = getArgument("hubuser");
        m_Password = getArgument("hubpass");

		// Check for a passed token
        m_Token = getArgument("token");

        // Obtain name of deployment
        m_DeployName = getArgument("deployname");
        m_Collection = getArgument("collection");

        // Obtain name of the deployment zip
        m_DeployZipName = getArgument("deployzip");

        // If no zip name was provided use the deployment name with a .zip extension
        if (m_DeployZipName == null)
            m_DeployZipName = m_DeployName + ".zip";
        
        m_DeployMessage = getArgument("message");
        // Switches are plain flags: present means true and absent means false, and they are passed
        // straight into the deploy request.
        m_ActivateImmediately  = hasSwitch("activate");

        m_ConfirmCreate        = hasSwitch("confirmCreate");
        m_ConfirmReplaceActive = hasSwitch("confirmReplaceActive");
    }
    
    /*-------------------- HubExecCommand implementation --------------------*/
    
    protected Logger getLog()
    {
        return(log);
    }
    
    public void exec() throws HubRuntimeException
    {
        ExecSOAPServiceRequestSender    sender;
        HubAuthenticationResponseParser authenticationResponse;
        HubDeployProjectResponseParser  getDeploymentResponse;
        boolean                         success;
        // Set only after a login succeeds, so the finally block revokes only a token this method
        // requested and never one supplied by the caller.
        boolean                         gotToken = false;
        // Records whether the caller supplied the token. It decides whether to log in and is also
        // passed to the deploy request.
        boolean                         binaryToken = ( m_Token != null );
        
        sender = new ExecSOAPServiceRequestSender();

        // If no token has been passed we need to log in and obtain a token...
        if (!binaryToken)
        {
            HubAuthenticationRequest    authenticationRequest;

            // Only the user name is checked; a missing password is passed on to the authentication
            // request as it stands.
            if (m_Username != null)
            {
                authenticationRequest = new HubAuthenticationRequest(m_HubURL, m_Username, m_Password);
                authenticationResponse = new HubAuthenticationResponseParser();
                success = sender.send(authenticationRequest, authenticationResponse);

	            if (!success)
                {
	                // The login failure throws instead of setting an error result. It happens
	                // before the try, so no revoke is attempted, and none is needed because no
	                // token exists yet.
	                throw(new HubRuntimeException(sender.getError()));
                } 

                m_Token = authenticationResponse.getAuthenticationToken();
                gotToken = true;
            }
            else
            {
                setSuccess(false);
                setErrorMessage("No user name or token provided.");
                return;
            } 
        }
        
        // The try starts after the login, so the finally block runs on every later exit path,
        // including the early returns for an unreadable zip or an unknown version.
        try
        {

            ByteBuffer      projectData;

            try
            {
	            // The file read is deployzip, or deployname plus .zip when deployzip was not
	            // given; deployname=Benefits gives Benefits.zip. A RuntimeException here becomes a
	            // failure result instead of propagating.
	            projectData = StreamUtils.readFileToBuffer(m_DeployZipName);
            }
            catch (RuntimeException ex)
            {
            	setSuccess(false);
            	setErrorMessage(ex.getMessage());
            	return;
            }
	        
	        // Pick the OPA version string for this project
	        String              opaVersion;

            // Each use of the buffer gets its own read-only view with its own position. Reading
            // the version here therefore does not move the position seen by the deploy request
            // below.
            opaVersion = OPAProjectUtil.getReleaseVersionCompatFromZippedProject(projectData.asReadOnlyBuffer());

            if (opaVersion == null)
            {
            	setSuccess(false);
            	setErrorMessage("Unable to determine OPA version of project");
            	return;
            }

            // Send the deploy request
            HubDeployProjectRequest               getDeploymentRequest;

            getDeploymentRequest = new HubDeployProjectRequest(m_HubURL, m_Token, binaryToken, m_DeployName, opaVersion, m_DeployMessage, m_Collection, m_ActivateImmediately, m_ConfirmCreate, m_ConfirmReplaceActive, projectData.asReadOnlyBuffer());
            getDeploymentResponse = new HubDeployProjectResponseParser();
            success = sender.send(getDeploymentRequest, getDeploymentResponse);
            // Success means the request was sent and answered. A reply saying the deploy would
            // create a deployment or replace an active one still counts as success, and only a
            // hint is printed.
            setSuccess(success);

            if (!success)
            {
            	setErrorMessage(sender.getError());
            }
	        else if (getDeploymentResponse.getWouldCreate())
            {
	            // The server declined because the new deployment was not confirmed; rerunning with
	            // -confirmCreate lets it go ahead.
	            System.out.println("Deployment not performed, because this would create a new deployment.");
                System.out.println("Use the -confirmCreate switch to override.");
            }
	        else if (getDeploymentResponse.getWouldReplaceActive())
            {
	            System.out.println("Deployment not performed, because this would overwrite an active deployment.");
                System.out.println("Use the -confirmReplaceActive switch to override.");
            }
            else
            {
	       		String deploymentName = getDeploymentResponse.getDeploymentName();
	       		
                // A null name is printed as an empty string so the output line never shows "null".
                System.out.println("Deployment name: " + (deploymentName == null ? "" : deploymentName));
                System.out.println("Deployment version: " + getDeploymentResponse.getSnapshotVersion());
            }
        }
        finally
        {
         
            // We only request a token when using a user name and password,
            // and only revoke that token
            if (gotToken)
            {
    	        HubRevokeAuthenticationRequest      revokeRequest;
    	        HubRevokeAuthenticationResponseParser       revokeResponse;

    	       	revokeRequest = new HubRevokeAuthenticationRequest(m_HubURL, m_Token);
    	       	revokeResponse = new HubRevokeAuthenticationResponseParser();
    	       	// The success variable is reused here, so it now reflects only the revoke and not
    	       	// the deploy.
    	       	success = sender.send(revokeRequest, revokeResponse);

    	       	if (!success)
    	       	{
    	       		// A failed revoke marks the whole command as failed, even after a good deploy,
    	       		// and its message replaces any deploy error set earlier.
    	       		setSuccess(success);
    	       		setErrorMessage(sender.getError());
    	       	}
            } 
     
        }
    }
    
    /*-------------------- Help --------------------*/
    
    public static void printHelp()
    {
        System.out.println("Upload Deployment:");
        // Arguments in brackets are optional. The user name is needed only when no token is given,
        // and -deployzip defaults to the deploy name plus .zip.
        System.out.println("upload_deployment -huburl=<opa hub url> [-hubuser=<hubuser>] [-hubpass=<hubpass>] [-token=<accesstoken>] -deployname=<name of deployment to upload> -collection=<collection name> -deployzip=<zip file to upload> -message=<descriptive message> -activate -confirmCreate -confirmReplaceActive");
    }
}
