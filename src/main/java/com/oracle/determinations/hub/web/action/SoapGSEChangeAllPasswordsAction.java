/*
 * Handles a GSE SOAP request that sets every user's password to the value it carries. submit walks
 * Body, GSEUpdateUserPasswordsRequest and Password, and answers unparsable or blank input with a
 * client fault before the user service is called. The service returns a list of policy messages;
 * any message stops the request with a 400 fault listing them. Permission and runtime exceptions
 * also become faults. Only when the service returns no messages is the audit marked successful and
 * a response body written.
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

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements a SOAP WS in the GSE API that updates the passwords of all users.
 */
public class SoapGSEChangeAllPasswordsAction extends  AuthorisedSoapAction {
	private static final Logger log = LogManager.getLogger(SoapGSEChangeAllPasswordsAction.class);
	
	public static final String SOAP_ACTION = 
			"\"http://oracle.com/determinations/opahub/gse/update_user_passwords\"";
	
	private static final String SUCCESS_MESSAGE = "All user password updated";
	
	private Audit audit = new Audit("Updated all user passwords", "Cannot update all user passwords",
			AuditObjectType.USER, AuditOperation.UPDATE);
		
	public SoapGSEChangeAllPasswordsAction() {
		// The audit instance is registered with the base action here and is marked as a success or
		// a failure in submit.
		super(AuthType.GSE);
		this.setAudit(audit);
	}

	/**
	 * Updates the passwords of all users to the password in the request
	 */	
	@Override
	public void submit() throws ServletException, IOException {
		log.debug("submit called");

		XMLWalker reader = this.getXMLWalker();
		HttpServletResponse response = this.getResponse();

		String newPassword = null;
		try {
			// Any exception while walking these elements is logged and returned as a client fault,
			// and submit stops there.
			reader.enterRequiredElement("Body");
			reader.enterRequiredElement("GSEUpdateUserPasswordsRequest");
			reader.enterRequiredElement("Password");
			newPassword = reader.getString();
			// One leave for each enter, in reverse order.
			reader.leaveElement();
			reader.leaveElement();
			reader.leaveElement();
		} catch (Exception e) {
			log.error("Error parsing request", e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), 
					SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}		
		
		// Reject the request if the password is missing
		if (newPassword == null || newPassword.trim().isEmpty()) 	{ 
			log.error("action called with empty password");
			SOAPUtil.writeSoapFault(response, new HubXMLException("SoapGSEChangeAllPasswordsAction called with empty password"),
					SOAPUtil.SOAP_ERROR_CLIENT);
			return;
		}					
	
		try {
			
			AuthenticationToken authToken = this.getAuthenticationToken();
			PermissionContext ctx = new PermissionContext(authToken, null);
			ServletContext context = this.getRequest().getSession().getServletContext();

			// Policy violations come back as messages rather than exceptions, so an empty list is
			// the only success signal.
			List<WebMessage> errors = ServiceLocator.getInstance().getUserService().updateAllUserPasswords(newPassword, ctx);
			if (errors.size() > 0) {
				log.error("password did not meet policy getting Hub Versions");
				// Each message is prefixed with ", " and substring(2) drops the first prefix:
				// messages A and B give ", A, B", then "A, B". The list is non-empty here, so the
				// string always has at least two characters.
				StringBuffer errorText = new StringBuffer();
				for (WebMessage error : errors) {
					errorText.append(", ");
					errorText.append(error.getMessage());
				}
				SOAPUtil.writeSoapFault(response, errorText.toString().substring(2), null, SOAPUtil.SOAP_ERROR_CLIENT,
						HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			audit.setSuccess();
		} catch (HubPermissionException e) {
			// Only a permission denial is recorded as an audit failure; the policy-message and
			// runtime paths return without setting the audit outcome.
			audit.setFail(e);
			log.error("error getting Hub Versions", e);
			SOAPUtil.writeSoapFault(response, e);
			return;
		} catch (HubRuntimeException e) {
			log.error("error getting Hub Versions", e);
			SOAPUtil.writeSoapFault(response, e);
			return;
		}

		// fall through indicates success
		SOAPUtil.setSoapResponseOK(response);
		// The success body binds the hub prefix to the service namespace, then writes the response
		// element with a fixed Message.
		XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());

		writer.writeProlog();
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
		writer.setCurrentPrefix("hub");
		writer.openElement("GSEUpdateUserPasswordsResponse");
		writer.writeElement("Message", SUCCESS_MESSAGE);
		writer.closeElement("GSEUpdateUserPasswordsResponse");
		SOAPUtil.closeSoapBody(writer);
		// Flushes the XML writer before the response buffer so the whole envelope is pushed to the
		// client.
		writer.flush();
		response.flushBuffer();
		
		log.debug("SoapGSEChangeAllPasswordsAction finished");
	}
	
	@Override
	public byte requiresFeatures() {
		// Returns the same constant byte as the system password action.
		return 32;
	}

}
