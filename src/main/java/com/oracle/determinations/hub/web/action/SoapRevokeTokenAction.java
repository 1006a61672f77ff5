/*
 * Revokes the caller's session credentials in answer to a SOAP revoke request. submit checks that
 * the body holds a RevokeTokenRequest element. Through the security token service, it then revokes
 * either the token the caller authenticated with or, when there is none, by the authenticated
 * user's identifier. A parse or revocation failure writes a client fault and returns. Otherwise an
 * OK envelope holding just a RevokeTokenResponse element is written.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Revokes a session token
 * 
 */
public class SoapRevokeTokenAction extends AuthorisedSoapAction {
    
    private static final Logger log = LogManager.getLogger(SoapRevokeTokenAction.class);
    
    public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/revoke\"";   

    @Override
    public void submit() throws ServletException, IOException {
        
        log.debug("SoapRevokeTokenAction called");
        
        // Get the reader and response
        XMLWalker reader = getXMLWalker();
        HttpServletResponse response = getResponse();
        
        try {
            reader.enterRequiredElement("Body");
            reader.enterRequiredElement("RevokeTokenRequest");
            reader.leaveElement(); // RevokeTokenRequest
            reader.leaveElement(); // Body
        } catch (XMLWalkerException e) {
            // Only XMLWalkerException is caught here. A malformed request is reported as a client
            // fault, and nothing is revoked.
            SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: "+e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT);
            return;
        }

        // Revoke the token, or the user's tokens when no token was supplied
        try {
        	String token = getAuthenticatedToken();
        	if (token != null) {
        		// When a token is present, revocation targets that token alone.
        		ServiceLocator.getInstance().getSecurityTokenService().revokeToken(token);
        	}else {
        		// Without a token, revocation is keyed on the authenticated user's identifier
        		// instead.
        		ServiceLocator.getInstance().getSecurityTokenService().revokeTokenByIdentifier(getAuthenticatedUser().getIdentifier());
        	}
                	
        } catch ( HubRuntimeException e ) {
            // report any exception raised while revoking as a fault
            SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_CLIENT);
            return;
        }

        // Revocation succeeded
        SOAPUtil.setSoapResponseOK(response);                
        XMLWriterWriter writer = new XMLWriterWriter( response.getWriter( )  );
        writer.writeProlog( );
        SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);
        
        // Construct a response
        writer.setCurrentPrefix("hub");
        // The response carries no data beyond the RevokeTokenResponse element, whose content is
        // passed as null.
        writer.writeElement("RevokeTokenResponse", null);
        SOAPUtil.closeSoapBody(writer);
        
        // Flushing the writer and then the response buffer sends the envelope; nothing further is
        // written afterwards.
        writer.flush( );
        response.flushBuffer( );
    }
}
