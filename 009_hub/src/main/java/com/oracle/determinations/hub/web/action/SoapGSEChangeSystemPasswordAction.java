/*
 * Handles a SOAP request that replaces the password of the GSE system user. submit parses the
 * Password element and refuses a blank value. It then passes the value, with a token-based
 * permission context, to updateGSESystemUserPassword and answers with a fault or a success
 * message. The audit record is attached in the constructor and updated by submit according to the
 * outcome.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SoapGSEChangeSystemPasswordAction is used to change the password of the GSE system user.
 */
public class SoapGSEChangeSystemPasswordAction  extends AuthorisedSoapAction {

	private static final Logger log = LogManager.getLogger(SoapGSEChangeSystemPasswordAction.class);
	/**
	 * Kept with its double quotes, matching how SOAPAction header values are quoted in SOAP 1.1.
	 */
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/gse/update_system_user_password\"";	
	private static final String SUCCESS_MESSAGE ="System User password updated";
	/**
	 * The record is typed as a GSE password update, unlike the all-users action, which audits a
	 * user update.
	 */
	private Audit audit = new Audit(
	   "Updated GSE system user password",
      "Cannot update GSE system user password",
      AuditObjectType.GSE_PASSWORD,
      AuditOperation.UPDATE
	   );
	
	public SoapGSEChangeSystemPasswordAction() {
	   super(AuthType.GSE);
	   this.setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		log.debug("submit called");
		String newPassword = null;
		// get XMLWalker and response
		XMLWalker reader = getXMLWalker();
		HttpServletResponse response = getResponse();
		// process request
		try {
			// The expected path is Body/GSEUpdateSystemUserPasswordRequest/Password. Any exception
			// while reading it is caught and answered as a parse fault.
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("GSEUpdateSystemUserPasswordRequest");
			reader.enterRequiredElement("Password");
			newPassword = reader.getString();
			reader.leaveElement();
			reader.leaveElement();
			reader.leaveElement();
		} catch (Exception e) {
			log.error("Error parsing request", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e),
					(byte) 2);
			return;
		}

		// trim() makes a whitespace-only password such as " " count as empty, so the service never
		// receives one.
		if (newPassword == null || newPassword.trim().isEmpty()) {
			log.error("Action called with empty password");
			SOAPUtil.writeSoapFault(response, new HubXMLException(
					"action called with empty password"), (byte) 2);
			return;

		}
		List<WebMessage> errors;
		try {
			// get authentication token
			AuthenticationToken authToken = getAuthenticationToken();
			// Null as the second value leaves the authentication token as the only input to the
			// permission check.
			PermissionContext ctx = new PermissionContext(authToken, null);
			errors = ServiceLocator.getInstance().getUserService().updateGSESystemUserPassword(newPassword, ctx);
			// Policy violations come back as a list of messages rather than as an exception. They
			// are answered with a fault, with 400 passed as the last argument, and the audit is
			// not marked.
			if (errors.size() > 0) {
				log.error("password did not meet policy requirements");
				StringBuffer errorText = new StringBuffer();
				for (WebMessage error : errors) {
					errorText.append(", ");
					errorText.append(error.getMessage());
				}
				// substring(2) removes the ", " added before the first message. A single message
				// "Too short" builds ", Too short" and ends as "Too short".
				SOAPUtil.writeSoapFault(response, errorText.toString().substring(2), null, (byte) 2, 400);
				return;
			}
			// Success is recorded before the response is written, once the service has accepted
			// the password.
			audit.setSuccess();

		} catch (HubPermissionException e) {
		   // Only permission errors fail the audit. A HubRuntimeException below produces a fault
		   // with the audit unchanged.
		   audit.setFail(e );
			log.error("error getting Hub Versions", e);
			SOAPUtil.writeSoapFault(response, e);
			return;
		} catch (HubRuntimeException e) {
			log.error("error getting Hub Versions", e);
			SOAPUtil.writeSoapFault(response, e);
			return;
		}

		// write response
		SOAPUtil.setSoapResponseOK(response);
		// Only reached after a successful update, because each failure branch above has already
		// written its fault and returned.
		XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
		writer.setCurrentPrefix("hub");
		writer.openElement("GSEUpdateUserPasswordsResponse");
		writer.writeElement("Message", SUCCESS_MESSAGE );
		writer.closeElement("GSEUpdateUserPasswordsResponse");
		SOAPUtil.closeSoapBody(writer);
		writer.flush();
		response.flushBuffer();

		log.debug("SoapGSEChangeAllPasswordsAction finished");
	}

	@Override
	public byte requiresFeatures() {
		return 32;
	}

}
