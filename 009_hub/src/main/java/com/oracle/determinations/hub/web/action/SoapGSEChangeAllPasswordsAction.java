/*
 * Handles a SOAP request that sets one new password on every user account. submit reads the
 * password from the request body and refuses a blank value. It then passes the password, with a
 * permission context built from the caller's token, to the user service and answers with a SOAP
 * fault or a short success message. The audit record is handed to the superclass in the
 * constructor, and submit marks it as a success or a failure.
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
 * The SoapGSEChangeAllPasswordsAction is used to update the passwords of all users.
 */
public class SoapGSEChangeAllPasswordsAction extends AuthorisedSoapAction {

	private static final Logger log = LogManager.getLogger(SoapGSEChangeAllPasswordsAction.class);
	/**
	 * The literal keeps its surrounding double quotes, which is how a SOAPAction header value is
	 * written under SOAP 1.1.
	 */
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/gse/update_user_passwords\"";	
	private static final String SUCCESS_MESSAGE = "All user password updated";
	/**
	 * Held per instance because submit changes its state; the superclass works on this same object
	 * after setAudit.
	 */
	private Audit audit = new Audit(
	   "Updated all user passwords",
	   "Cannot update all user passwords",
	   AuditObjectType.USER,
	   AuditOperation.UPDATE
	   );
	
	public SoapGSEChangeAllPasswordsAction() {
	   super(AuthType.GSE);
	   this.setAudit( audit );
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
			// The password must sit at Body/GSEUpdateUserPasswordsRequest/Password. A missing
			// element or a read error of any kind lands in the catch below and becomes a parse
			// fault.
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("GSEUpdateUserPasswordsRequest");
			reader.enterRequiredElement("Password");
			newPassword = reader.getString();
			reader.leaveElement();
			reader.leaveElement();
			reader.leaveElement();
		} catch (Exception e) {
			log.error("Error parsing request", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), (byte) 2);
			return;
		}

		// Because of trim(), a password of only spaces such as "   " is refused here before the
		// user service is called.
		if (newPassword == null || newPassword.trim().isEmpty()) {
			log.error("action called with empty password");
			SOAPUtil.writeSoapFault(response, new HubXMLException(
					"SoapGSEChangeAllPasswordsAction called with empty password"), (byte) 2);
			return;

		}
		List<WebMessage> errors;
		try {
			// get authentication token
			AuthenticationToken authToken = getAuthenticationToken();
			// No second value is given to the context, so the permission check rests on the token
			// alone.
			PermissionContext ctx = new PermissionContext(authToken, null);
			errors = ServiceLocator.getInstance().getUserService().updateAllUserPasswords(newPassword, ctx);
			// A non-empty list means the service rejected the password, for example on policy
			// grounds. Nothing is thrown in that case, and the audit is not marked as a success.
			if (errors.size() > 0) {
				log.error("password did not meet policy getting Hub Versions");
				StringBuffer errorText = new StringBuffer();
				for (WebMessage error : errors) {
					errorText.append(", ");
					errorText.append(error.getMessage());
				}
				// Each message was prefixed with ", ", so substring(2) drops only the first
				// separator. The messages "Too short" and "No digit" become "Too short, No digit".
				// The list is non-empty here, so the text always has at least two characters.
				SOAPUtil.writeSoapFault(response, errorText.toString().substring(2), null, (byte) 2, 400);
				return;
			}
			audit.setSuccess();

		} catch (HubPermissionException e) {
		   // Only permission errors are recorded as audit failures. The HubRuntimeException branch
		   // below writes a fault and leaves the audit as it was.
		   audit.setFail( e );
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
		// Reached only when parsing, validation and the update all succeeded. Every failure branch
		// has already written its own fault and returned.
		XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
		writer.setCurrentPrefix("hub");
		writer.openElement("GSEUpdateUserPasswordsResponse");
		writer.writeElement("Message", SUCCESS_MESSAGE);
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
