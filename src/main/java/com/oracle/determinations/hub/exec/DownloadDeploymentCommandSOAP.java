/*
 * Implements the download_deployment command, which fetches a deployment's zipped content from the
 * hub over SOAP and writes it to a local file. Each constructor has init copy the arguments into
 * fields once. exec uses a supplied token or logs in with user name and password, sends the
 * get-deployment request and writes any returned buffer. A finally block revokes only a token that
 * exec obtained itself. Results are reported through setSuccess and setErrorMessage rather than
 * thrown.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubAuthenticationResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubGetDeploymentRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubGetDeploymentResponseParser;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationRequest;
import com.oracle.determinations.hub.webservice.hubclient.HubRevokeAuthenticationResponseParser;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public final class DownloadDeploymentCommandSOAP extends HubExecCommand
{
	public static final String CMD = "download_deployment";

	private String m_HubURL;
	private String m_Username;
	private String m_Password;
	private String m_Token;
	private String m_DeployName;
	private String m_DeployZipName;
	private int m_DeployVersion;

	private static final Logger log = LogManager.getLogger(DownloadDeploymentCommandSOAP.class);

    public DownloadDeploymentCommandSOAP(Properties properties, String[] args)
    {
        super(properties, args);

        init();
    }

    public DownloadDeploymentCommandSOAP(Properties properties, Map<String, String> argMap, Set<String> switchSet)
    {
        super(properties, argMap, switchSet);

        init();
    }

    private void init() {
        m_HubURL = HubExecUtil.getHubSoapURL(getArgument("huburl"));
        m_Username = getArgument("hubuser");
        m_Password = getArgument("hubpass");
        m_Token = getArgument("token");
        m_DeployName = getArgument("deployname");
        m_DeployZipName = getArgument("deployzip");
        // Without -deployzip the output name comes from the deployment name, so
        // deployname=Benefits writes Benefits.zip.
        if(m_DeployZipName == null)
            m_DeployZipName = m_DeployName + ".zip";

        String deployVersion = getArgument("version");
        // A missing -version is sent as -1; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException from the constructor.
        if(deployVersion == null)
            m_DeployVersion = -1;
        else
            m_DeployVersion = Integer.parseInt(deployVersion);

    }

    @Override
    protected Logger getLog() {
        return log;
    }

	@Override
	public void exec() throws HubRuntimeException
	{
		boolean success = false;
		boolean gotToken = false;

		ExecSOAPServiceRequestSender requestSender = new ExecSOAPServiceRequestSender();
		// Creating the File object does not touch the disk; the file is only created or
		// overwritten when the response carries data.
		File zipFile = new File(m_DeployZipName);
		boolean binaryToken = (m_Token != null);

		// Unlike the upload command, a missing user name is not rejected here. The login request
		// is sent with whatever user name and password were given, and a failure is recorded
		// rather than thrown.
		if(!binaryToken)
		{
			HubAuthenticationRequest opaAuthUserRequest = new HubAuthenticationRequest(m_HubURL, m_Username, m_Password);
			HubAuthenticationResponseParser authenticationResponseParser = new HubAuthenticationResponseParser();
			success = requestSender.send(opaAuthUserRequest, authenticationResponseParser);

			if(!success)
			{
				setSuccess(success);
				setErrorMessage(requestSender.getError());
				// Returning before the try means no revoke is attempted, as no token exists yet.
				return;
			}

			m_Token = authenticationResponseParser.getAuthenticationToken();
			gotToken = true;
		}

		try
		{
			HubGetDeploymentRequest getDeploymentRequest = new HubGetDeploymentRequest(m_HubURL, m_Token, binaryToken, m_DeployName, m_DeployVersion);
			HubGetDeploymentResponseParser getDeploymentResponse = new HubGetDeploymentResponseParser();
			success = requestSender.send(getDeploymentRequest, getDeploymentResponse);
			// Success reflects the request alone; an IOException while writing or a failed revoke
			// can later turn it to false.
			setSuccess(success);

			if(!success)
			{
				setErrorMessage(requestSender.getError());
				return;
			}

			ByteBuffer deploymentData = getDeploymentResponse.getDeploymentBuffer();
			// A null buffer writes no file yet still counts as success.
			if(deploymentData != null)
			{
			    // try-with-resources closes the stream even when writing fails; an IOException
			    // from opening or writing is caught below.
			    try(FileOutputStream fos = new FileOutputStream(zipFile))
			    {
			        StreamUtils.writeBufferToStream(deploymentData, fos);
			    }
			}
		}
        catch(IOException e)
        {
            setSuccess(false);
            setErrorMessage(e.getMessage());
        }
        finally
        {
			// Runs on every exit from the try, including the early return, so revoking a login
			// token is attempted on each path. A revoke failure overrides both the success flag
			// and any earlier error message.
			if(gotToken)
			{
				// Revoke the authentication token
				HubRevokeAuthenticationRequest opaRevokeAuthenticationRequest = new HubRevokeAuthenticationRequest(m_HubURL, m_Token);
				HubRevokeAuthenticationResponseParser revokeAuthenticationResponseParser = new HubRevokeAuthenticationResponseParser();
				success = requestSender.send(opaRevokeAuthenticationRequest, revokeAuthenticationResponseParser);

				if(!success)
				{
					setSuccess(success);
					setErrorMessage(requestSender.getError());
				}
			}
		}
	}

	public static void printHelp() {
        System.out.println("Download Deployment:");
        System.out.println("download_deployment -huburl=<opa hub url> [-hubuser=<hubuser>] [-hubpass=<hubpass>] [-token=<accesstoken>] -deployname=<name of deployment to download> -version=<version of deployment to download> -deployzip=<name of resulting zip file>");
    }
}
