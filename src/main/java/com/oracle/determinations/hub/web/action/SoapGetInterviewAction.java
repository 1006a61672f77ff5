/*
 * Returns a deployment's rulebase data, base64-encoded, inside a SOAP GetInterviewResponse. The
 * request names the deployment in ProjectID and may name a version in ProjectVersion; without a
 * version the activated rulebase is fetched, otherwise that numbered version. Parse errors produce
 * a client fault and lookup or permission errors a server fault.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapGetInterviewAction extends AuthorisedSoapAction
{
	private static final Logger log = LogManager.getLogger(SoapGetInterviewAction.class);
	private final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
	/**
	 * Default audit text; submit replaces it with the deployment name, and the version when one is
	 * given, before the lookup runs.
	 */
	private Audit audit = new Audit("Retrieved data in base 64 of active version of deployment", "Cannot retrieve data in base 64 of active version of deployment", AuditObjectType.DEPLOYMENT, AuditOperation.READ);

	public SoapGetInterviewAction()
	{
		setAudit(audit);
	}

	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/getinterview\"";

	@Override
	public void submit() throws ServletException, IOException
	{
		log.debug("SoapGetInterviewAction");

		// parse the parameter values from the SOAP message
		Integer interviewVersion = null;
		String interviewName = null;

		XMLWalker reader = getXMLWalker();
		HttpServletResponse response = getResponse();

		try
		{
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("GetInterviewRequest");

			// ProjectID is read with enterElement rather than enterRequiredElement; its text
			// becomes the deployment name for both lookups.
			reader.enterElement("ProjectID");
			interviewName = reader.getString();
			reader.leaveElement();

			// ProjectVersion is optional; when present its text must parse as an int, so "3"
			// selects version 3 while "three" throws NumberFormatException and ends in the parse
			// fault below.
			if (reader.enterElement("ProjectVersion"))
			{
				interviewVersion = Integer.parseInt(reader.getString());
			}

			reader.leaveElement(); // exit top-level element

		}
		catch (Exception e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getinterview\" Error parsing request for SoapGetInterviewAction", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}

		// now process the request
		// The rulebase is fetched before the OK status and any response output, so a lookup
		// fault is the whole response.
		byte rulebaseData[] = null;
		XMLWriterWriter writer;

		try
		{
			AuthenticationToken authToken = getAuthenticationToken();
			PermissionContext ctx = new PermissionContext(authToken, null);
			audit.setAuthentication(ctx);

			// A null version, meaning ProjectVersion was absent, selects the activated rulebase;
			// the audit messages are set to match the branch before the lookup, so a failure is
			// recorded with the right text.
			if (null == interviewVersion)
			{
				audit.overrideMessages(String.format("Retrieved data in base 64 of active version of deployment '%s'", interviewName), String.format("Cannot retrieve data in base 64 of active version of deployment '%s'", interviewName));
				rulebaseData = service.getActivatedRulebase(interviewName, ctx).getData();
			}
			else
			{
				audit.overrideMessages(String.format("Retrieved data in base 64 of version %d of deployment '%s'", interviewVersion, interviewName), String.format("Cannot retrieve data in base 64 of version %d of deployment '%s'", interviewVersion, interviewName));
				rulebaseData = service.getRulebase(interviewName, interviewVersion, ctx).getData();
			}

			// successfully processed
			SOAPUtil.setSoapResponseOK(response);

			// write out the XML
			writer = new XMLWriterWriter(response.getWriter());

			writer.writeProlog();
			SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

			writer.setCurrentPrefix("hub");
			writer.openElement("GetInterviewResponse");

			writer.openElement("InterviewData");
			writer.writeBase64Bytes(rulebaseData);
			writer.closeElement("InterviewData");
			// Success is recorded once the data element is written, before the response element
			// and SOAP body are closed and flushed after the try.
			audit.setSuccess();
		}
		catch (HubPermissionException e)
		{
			// Only permission failures mark the audit failed; both failure paths send the same
			// server fault text built from the exception message.
			audit.setFail(e);
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getinterview\" Error getting interview", e);
			log.error("Error getting interview ", e);
			SOAPUtil.writeSoapFault(response, "Error getting interview " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
			return; // finish the HTTP response
		}
		catch (Exception e)
		{
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/getinterview\" Error getting interview", e);
			log.error("Error getting interview ", e);
			SOAPUtil.writeSoapFault(response, "Error getting interview " + e.getMessage(), SOAPUtil.SOAP_ERROR_SERVER);
			return; // finish the HTTP response
		}

		// The response element opened inside the try is closed here, after the catches, since
		// reaching this point means every write inside it succeeded.
		writer.closeElement("GetInterviewResponse");
		SOAPUtil.closeSoapBody(writer);
		writer.flush();
		response.flushBuffer();
		log.debug("SoapGetInterviewAction finished");

	}

}
