/*
 * Implements the upload_deployment command, which reads a zipped project from disk, finds its OPA
 * version and sends it to the hub through SOAP requests. Each constructor has init copy the
 * arguments into fields once. exec then either uses a supplied token or logs in with user name and
 * password, sends the deploy request and prints the outcome. A finally block revokes any token
 * that exec obtained itself. Results are reported through setSuccess and setErrorMessage, except a
 * login failure, which is thrown as HubRuntimeException.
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

@Deprecated
public final class DeployProjectCommandSOAP extends HubExecCommand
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

	private static final Logger log = LogManager.getLogger(DeployProjectCommandSOAP.class);

	public DeployProjectCommandSOAP(Properties properties, String[] args)
	{
	    super(properties, args);

        init();
	}

	public DeployProjectCommandSOAP(Properties properties, Map<String, String> argMap, Set<String> switchSet)
	{
	    super(properties, argMap, switchSet);

        init();
	}

	/**
	 * Both constructors call this once, after the superclass constructor, to copy argument values
	 * and switch presence into fields.
	 */
	private void init() {
	    m_HubURL = HubExecUtil.getHubSoapURL(getArgument("huburl"));
        m_Username = getArgument("hubuser");
        m_Password = getArgument("hubpass");
        m_Token = getArgument("token");
        m_DeployName = getArgument("deployname");
        m_Collection = getArgument("collection");
        m_DeployZipName = getArgument("deployzip");
        // Without -deployzip the file name is derived from the deployment name, so
        // deployname=Benefits gives Benefits.zip; if deployname is also missing, string
        // concatenation yields null.zip.
        if(m_DeployZipName == null)
            m_DeployZipName = m_DeployName + ".zip";
        m_DeployMessage = getArgument("message");
        // The three switches are presence-only flags, so an absent switch means false.
        m_ActivateImmediately = hasSwitch("activate");
        m_ConfirmCreate = hasSwitch("confirmCreate");
        m_ConfirmReplaceActive = hasSwitch("confirmReplaceActive");
	}

	@Override
	protected Logger getLog()
	{
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException
	{
		ExecSOAPServiceRequestSender requestSender = new ExecSOAPServiceRequestSender();
		boolean success = false;
		boolean gotToken = false;
		// A supplied token is passed on as a binary token and is never revoked here; only a token
		// obtained by logging in below is revoked in the finally block.
		boolean binaryToken = (m_Token != null);

		if(!binaryToken)
		{
		    if(m_Username == null)
		    {
		        setSuccess(false);
		        setErrorMessage("No user name or token provided.");
		        return;
		    }
			HubAuthenticationRequest opaAuthUserRequest = new HubAuthenticationRequest(m_HubURL, m_Username, m_Password);
			HubAuthenticationResponseParser authenticationResponseParser = new HubAuthenticationResponseParser();
			success = requestSender.send(opaAuthUserRequest, authenticationResponseParser);

			// A login failure throws instead of setting an error message, and it happens before
			// the try, so no revoke is attempted.
			if(!success)
				throw new HubRuntimeException(requestSender.getError());

			m_Token = authenticationResponseParser.getAuthenticationToken();
			// Set only after a successful login; the finally block checks it to decide whether to
			// revoke.
			gotToken = true;
		}

		try
		{
	        // Get the project data
			ByteBuffer projectData;
			
			// A read failure that surfaces as RuntimeException is reported as a failed command,
			// and the return still runs the finally block, so a login token is revoked.
			try {
			    projectData = StreamUtils.readFileToBuffer(m_DeployZipName);
			}
			catch(RuntimeException ex)
			{
			    setSuccess(false);
			    setErrorMessage(ex.getMessage());
			    return;
			}

	        // Get OPA version from project
	        String opaVersion = OPAProjectUtil.getOPAVersionFromZippedProject(projectData.asReadOnlyBuffer());

	        // The deploy request needs the version, so without one the command fails before the
	        // deploy request is sent.
	        if(opaVersion == null)
	        {
	            setSuccess(false);
	            setErrorMessage("Unable to determine OPA version of project");
                return;
	        }

			// Each reader gets its own view from asReadOnlyBuffer, so reading the version above
			// does not move the position of the buffer sent here.
			HubDeployProjectRequest getDeploymentRequest = new HubDeployProjectRequest(m_HubURL, m_Token, binaryToken, m_DeployName, opaVersion, m_DeployMessage, m_Collection, m_ActivateImmediately, m_ConfirmCreate, m_ConfirmReplaceActive, projectData.asReadOnlyBuffer());
			HubDeployProjectResponseParser getDeploymentResponse = new HubDeployProjectResponseParser();
			success = requestSender.send(getDeploymentRequest, getDeploymentResponse);
			// Success is recorded from the deploy call alone; a later revoke failure can still
			// overwrite it with false.
			setSuccess(success);

			if(!success)
			{
			    setErrorMessage(requestSender.getError());
				return;
			}

			// A successful call can still deploy nothing: the response may flag that the deploy
			// would create a new deployment or replace an active one. These two cases match the
			// -confirmCreate and -confirmReplaceActive switches, so the command prints advice
			// instead of a name and version.
			if(getDeploymentResponse.getWouldCreate())
			{
				System.out.println("Deployment not performed, because this would create a new deployment.");
				System.out.println("Use the -confirmCreate switch to override.");
			}
			else if(getDeploymentResponse.getWouldReplaceActive())
			{
				System.out.println("Deployment not performed, because this would overwrite an active deployment.");
				System.out.println("Use the -confirmReplaceActive switch to override.");
			}
			else
			{
			    String deployName = getDeploymentResponse.getDeploymentName();
				System.out.println("Deployment name: " + (deployName == null ? "" : deployName));
				System.out.println("Deployment version: " + getDeploymentResponse.getSnapshotVersion());
			}
		}
		finally
		{
			// Runs on every exit from the try, including the early returns, so revoking a login
			// token is attempted on each path.
			if(gotToken)
			{
				// Revoke the authentication token
				HubRevokeAuthenticationRequest opaRevokeAuthenticationRequest = new HubRevokeAuthenticationRequest(m_HubURL, m_Token);
				HubRevokeAuthenticationResponseParser revokeAuthenticationResponseParser = new HubRevokeAuthenticationResponseParser();
				// Reuses the success variable: a revoke failure marks the whole command failed and
				// replaces any earlier error message, while a successful revoke leaves the deploy
				// result as it was.
				success = requestSender.send(opaRevokeAuthenticationRequest, revokeAuthenticationResponseParser);

				if(!success)
				{
					setSuccess(success);
					setErrorMessage(requestSender.getError());
				}
			}
		}
	}

	/**
	 * Square brackets mark optional arguments; exec needs either a token or a user name.
	 */
	public static void printHelp() {
        System.out.println("Upload Deployment:");
        System.out.println("upload_deployment -huburl=<opa hub url> [-hubuser=<hubuser>] [-hubpass=<hubpass>] [-token=<accesstoken>] -deployname=<name of deployment to upload> -collection=<collection name> -deployzip=<zip file to upload> -message=<descriptive message> -activate -confirmCreate -confirmReplaceActive");
    }
}
