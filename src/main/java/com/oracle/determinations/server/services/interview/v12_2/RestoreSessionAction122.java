package com.oracle.determinations.server.services.interview.v12_2;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidSnapshotException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2.xml.InterviewWriter122;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * <p/>
 * SOAP Action to restore a snapshot into a new session.
 * <p/>
 * <p/>
 */
public final class RestoreSessionAction122 extends AbstractInterviewAction
{
	/**
	 * Name of the operation
	 */
	public final static String NAME = "RestoreSession";

	/**
	 * Constructor.
	 *
	 * @param parent
	 * 		Parent service.
	 */
	public RestoreSessionAction122(NativeService parent)
	{
		super(parent, NAME, getAction(parent), "restore-session");
	}

	public static String getAction(NativeService parent)
	{
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}

	/**
	 * This method is responsible for handling the SOAP messages
	 * A Response SOAP message is returned. The first parameter
	 * is the SOAP document recieved.
	 */
	@Override
	protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request)
	{
		// Restores a base64 snapshot into a new session and returns its goal and screen, with
		// optional rulebase version info and any warnings.
		boolean showVersion;
		ByteBuffer snapshot;

		// Read the XML document
		try
		{
			XMLWalker xr = request.getPayload();
			xr.enterElement(getRequestElement());
			showVersion = RulebaseXmlUtils.parseVersionInfo(xr);
			xr.enterElement("snapshot");
			snapshot = xr.getBase64Buffer();
			xr.leaveElement();
			xr.leaveElement();
		}
		catch (Exception ex)
		{
			// Check if the exception is one of the known types.
			if (ex instanceof SoapClientException)
				throw (SoapClientException) ex;
			// If an unknown type
			else
				throw new SoapClientException(ex.getMessage(), ex);
		}

		// Try to restore this interview session
		RestoredSession restoredSession;
		// The snapshot is restored against the latest rulebase, which is also the one reported in
		// the version info.
		InterviewRulebase rulebase = service.getLatestRulebase();
		try
		{
			restoredSession =
				restoreInterview(request, rulebase, super.getLanguage(request), snapshot);
		}

		catch (SessionRestoreException ex)
		{
			// Snapshot restore failures become an invalid snapshot fault; anything else is a
			// server fault.
			throw new InvalidSnapshotException(ex.getMessage(), ex);
		}
		catch (Exception ex)
		{
			throw new SoapServerException(ex.getMessage(), ex);
		}

		// Check for errors
		if (restoredSession.getErrors().size() > 0)
		{
			// Send the error message back to the user
			XMLStringBufferWriter xwDetail =
				InterviewXmlUtils121.getTransactionFaultDetail(
					"The following error(s) occurred when attempting update "
						+ "the session with the provided data.", service.getNamspacePrefix(),
					restoredSession.getErrors());
			throw new CustomSoapFaultException("SOAP-ENV:Client",
				"Restore session error", xwDetail);
		}

		// Work out the navigations
		NavigationData navData =
			NavigationData.generate(restoredSession.getGoal(), context.getVisitedScreens());

		// Start writing the XML document
		XMLStringBufferWriter xw = service.createResponseWriter();
		xw.openElement(getResponseElement());

		if (showVersion)
			RulebaseXmlUtils.writeRulebaseVersionInfo(rulebase, xw);

		// Write the warnings (if any)
		List<Warning> warnings = restoredSession.getWarnings();
		// A null or empty warning list writes no warning-list element.
		if (warnings != null && warnings.size() > 0)
		{
			xw.openElement("warning-list");
			for (Warning w : warnings)
			{
				// The warning code is the simple class name of the warning.
				xw.writeElement("warning", new String[]
				{ "code" }, new String[]
				{ w.getClass().getSimpleName() }, w.getMessage());
			}
			xw.closeElement("warning-list");
		}
		InterviewWriter122.writeGoal(xw, restoredSession.getGoal());
		// No transaction result is written, as the restore makes no screen submit.
		InterviewWriter122.writeScreen(xw, restoredSession.getScreen(), navData,
			null);
		xw.closeElement(getResponseElement());

		return xw;
	}

	@Override
	protected boolean requiresContext()
	{
		// No existing context is needed, since the restore builds a new session.
		return false;
	}

	@Override
	protected boolean updatesSession()
	{
		return true;
	}

}
