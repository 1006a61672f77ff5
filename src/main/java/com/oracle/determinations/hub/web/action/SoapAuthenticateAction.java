/*
 * Logs a caller into the hub over SOAP and issues a security token. submit first checks that the
 * body contains an AuthenticateRequest element. It then gets the authenticated entity, an optional
 * password-expiry warning value and the deployment size limit, and issues a token for the entity's
 * identifier. A failure in that stage becomes a server fault. The response carries the token only
 * when the caller did not already present one, and adds the warning and the project limits only
 * when their conditions hold.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SoapAuthenticateAction provides an action to log in to the Hub using SOAP. The SoapAuthenticateAction processes
 * a SOAP Envelope containing an &lt;AuthenticateRequest&gt; element. For the authenticated caller a security token is
 * issued and, if the caller did not authenticate with a token, returned in the response.
 */
public class SoapAuthenticateAction extends AuthorisedSoapAction {


   private static final Logger log = LogManager.getLogger(SoapAuthenticateAction.class);

   public SoapAuthenticateAction() {
      super(AuthType.API);
   }
   
    /**
     * True when the request was not authenticated by an existing token, so the newly issued token
     * has to be sent back.
     */
    private boolean responseNeedsToken() {
        return getAuthenticatedToken() == null;
    }

    @Override
    public void submit() throws ServletException, IOException {
        
        log.debug("AuthenticateSoapAction called");
        int deploymentMaxSize;
        HttpServletResponse response = getResponse();
        AuthenticationEntity client;
        String tokenValue;
        // -1 means no warning. It stays -1 unless the caller is a user who is not already forced
        // to change password, and the service itself may also return -1.
        int warnPasswordExpire = -1;
        // parse request
        try {
            XMLWalker reader = getXMLWalker();
            // No fields are read from AuthenticateRequest; entering and leaving it only confirms
            // that the request has the expected structure.
            reader.enterRequiredElement("Body");
            reader.enterRequiredElement("AuthenticateRequest");
            reader.leaveElement();
            reader.leaveElement();
        }
        catch (Exception e) {
            messageLogError("Error parsing SOAP request " + SoapAuthenticateAction.SOAP_ACTION, e);
            SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: " + e.getMessage(), e), SOAPUtil.SOAP_ERROR_CLIENT );
            return;
        }
        
        // process request
        try {
            // get authenticated user and warn of password expiry if necessary
            client = getAuthenticatedUser();
            // The cast to User is guarded by isUser(), so entities that are not users skip the
            // expiry lookup.
            if (client.isUser() && !((User) client).isForceChangePassword()) {
				warnPasswordExpire = ServiceLocator.getInstance().getUserService().warnPasswordExpire( client.getId() );
            }
            // The limit is read for every caller, although only project roles receive it in the
            // response.
            deploymentMaxSize = ServiceLocator.getInstance().getConfigPropertyService()._getDeploymentMaxSize();

            // issue a token
            SecurityToken securityToken = ServiceLocator.getInstance().getSecurityTokenService().issueUserToken(client.getIdentifier());
            // client and tokenValue are assigned only in this block, and any exception returns
            // early, so both are set when the response is written.
            tokenValue = securityToken.getTokenValue();
        }
        catch (Exception e) {
            messageLogError("Error creating security token",e);
            SOAPUtil.writeSoapFault(response, e, SOAPUtil.SOAP_ERROR_SERVER );
            return;
        }
        // write response
        SOAPUtil.setSoapResponseOK( response );
        XMLWriterWriter writer = new XMLWriterWriter(response.getWriter());
        writer.writeProlog();
        SOAPUtil.openSoapBody( null, null, "hub", "http://oracle.com/determinations/opahub/", writer );
        writer.setCurrentPrefix("hub");
        writer.openElement( "AuthenticateResponse" );
      // A caller that sent a token gets an AuthenticateResponse without a Token element. A caller
      // that logged in another way receives the new token value.
      if ( responseNeedsToken() ) {
         writer.openElement("Token");
         writer.writeString( tokenValue );
         writer.closeElement("Token");
      }
      // Written only when the expiry lookup ran and returned something other than -1.
      if ( warnPasswordExpire != -1) {
         writer.writeElement( "WarnPasswordExpire", Integer.toString( warnPasswordExpire ) );
      }
      // Project Limits
      // Only Project Author and Project Admin have permissions to deploy
         if ( client.getPermissions().hasRole("Project Author") || client.getPermissions().hasRole("Project Admin") ) {
            // Callers with the Project Author or Project Admin role get a ProjectLimits element
            // whose MaxProjectSize attribute holds the deployment size limit.
            writer.writeElement( "ProjectLimits", new String[]{"MaxProjectSize"}, new String[]{Integer.toString(deploymentMaxSize)} );
      }

      		
      writer.closeElement( "AuthenticateResponse" );
        SOAPUtil.closeSoapBody( writer );
        writer.flush();
        response.flushBuffer();
    }

   public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/authenticate\"";
}
