/*
 * Authenticates a SOAP request from its WS-Security header and records the result for the action
 * and its audit. init reads the request body into an XMLWalker and extracts the SOAP header, so
 * init must run before authenticate. authenticate then picks one credential path from that header:
 * GSE system user, OAuth bearer token, hub client token, session token, or username and password.
 * On success it stores the authenticated entity, which getAuthenticationToken later needs. The
 * OAuth path works only after setOAuthTokenValidator has supplied a validator.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.exception.ForceChangePasswordException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthTokenValidator;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.CodedMessage;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.SecurityTokenService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.SOAPHeader;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AuthorisedSoapAction extends Action {

  /**
   * Only GSE changes the path taken in authenticate and getAuthenticationToken; NORMAL and API
   * follow the same code here.
   */
  public static enum AuthType { NORMAL, GSE, API }

  static final Logger hubLog = LogManager.getLogger("OPAHubLogger");

  private final AuthType type;
  /**
   * Built in init from the request input stream and handed to package code through getXMLWalker,
   * so the body is parsed from one reader.
   */
  private XMLWalker walker;
  private SOAPHeader header;
  /**
   * Set only when a non-binary security token reference is verified; it stays null for the other
   * paths.
   */
  private String authenticatedToken;
  /**
   * Assigned only by a successful authenticate; while it is null, getAuthenticationToken throws
   * for non-GSE actions.
   */
  private AuthenticationEntity authenticatedClient;
  private OAuthTokenValidator tokenValidator;

  protected AuthorisedSoapAction() {
    this(AuthType.NORMAL);
  }

  protected AuthorisedSoapAction(AuthType type) {
    this.type = type;
  }

  public final AuthenticationEntity getAuthenticatedUser() {
    return authenticatedClient;
  }

  public final String getAuthenticatedToken() {
    return authenticatedToken;
  }

  XMLWalker getXMLWalker() {
    return walker;
  }

  @Override
  public void init(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine)
      throws ServletException, IOException {
    super.init(request, response, templateEngine);
    try {
      // A servlet request body can be read only once, so the walker created here is the single
      // reader of it. Any parse failure is logged and rethrown, so init fails instead of leaving
      // the header null.
      walker = new XMLWalker(request.getInputStream());
      header = SOAPUtil.getSOAPHeader(walker);
    }
    catch (Exception e) { messageLogError( "error parsing soap request header", e ); throw new ServletException("error parsing soap request header", e); }
  }

  protected void messageLogError( final String message ) {
    hubLog.error( message );
  }

  /**
   * Builds "message - cause" and, for a CodedMessage with argument names, appends each name paired
   * with the argument at the same index. For example, "bad", cause "x", names [a, b] and args [1,
   * 2] give "bad - x {a: 1, b: 2}". The args array must be at least as long as names.
   */
  protected void messageLogError( final String message, final Exception e ) {
    StringBuffer b = new StringBuffer( message );

    b.append(" - ");
    b.append( e.getMessage() );

    if (e instanceof CodedMessage) {
      String[] names = ((CodedMessage)e).getArgumentNames();
      Object[] args = ((CodedMessage)e).getMessageArgs();

      if( names.length > 0 ) {
        b.append( " {" );
        for(int i = 0; i < names.length; i++ ) {
          if( i > 0 ) {
            b.append( ", " );
          }
          b.append( names[ i ] );
          b.append( ": ");
          b.append( args[ i ] );
        }
        b.append( '}' );
      }
    }

    hubLog.error( b.toString(), e );
  }

  /**
   * Returns true when a client is found, false when the header carries no usable credentials or a
   * lookup yields null, and throws for rejected tokens, failed logins or a forced password change.
   */
  public final boolean authenticate() throws InvalidTokenException,
  LoginFailedException, ForceChangePasswordException, LoginTokenExpiredException,
  HubRuntimeException {
    AuthenticationEntity client = null;
    UserService userService = ServiceLocator.getInstance().getUserService();
    SecurityTokenService tokenService = ServiceLocator.getInstance().getSecurityTokenService();

    Audit audit = Action.getCurrentAudit(this);

    // The result of the GSE check is not inspected, so this path returns true unless that call
    // throws. The audit records the user name with id -1.
    if (type == AuthType.GSE) {
      String userText = header.getUsernameTokenUsername();
      String passwordText = header.getUsernameTokenPasswordText();
      userService.authenticationGSESysUser(userText, passwordText);
      if (audit != null) {
        audit.setAuthentication(userText, -1, true);
      }
      return true;
    }
    else if (header.getSecurityTokenReference() != null) {
      // A binary token is validated as an OAuth access token for "opa-hub/api". Its subject is
      // then used to look up the hub entity. Without a configured validator, the request is
      // treated as unauthenticated.
      if (header.isBinarySecurityToken()) {
        if (tokenValidator == null) {
          return false;
        }
        String identifier =
            tokenValidator.validateAccessToken(header.getSecurityTokenReference(), true, "opa-hub/api").getSubject();
        client = userService.getAuthEntityAndRecordLogin(identifier);
      }
      else {
        // A non-binary reference is verified as a hub-issued client token and kept for
        // getAuthenticatedToken.
        authenticatedToken = header.getSecurityTokenReference();
        client = tokenService.verifyClientToken(authenticatedToken, false);
      }
    }
    else if (header.getUsernameTokenUsername() != null && header.getUsernameTokenPasswordText() != null ) {
      // First check for an auth token. If found, there is no need to
      // authenticate with the given credentials.
      final AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
      // An existing session token takes precedence over the header credentials. This branch
      // returns directly, so it skips the force-change-password check below.
      if (auth != null) {
        authenticatedClient = userService.getAuthEntityAndRecordLogin(auth.getUserName());
        if (audit != null) {
          audit.setAuthentication(authenticatedClient);
        }
        return authenticatedClient != null;
      }
      else {
        if (header.getSecurityTokenReference() != null) {
          authenticatedToken = header.getSecurityTokenReference();
          client = tokenService.verifyClientToken(header.getSecurityTokenReference(), false);
        }
        else if (header.getUsernameTokenUsername() != null && header.getUsernameTokenPasswordText() != null ) {
          client = userService.authenticateAndGetClient(header.getUsernameTokenUsername(), header.getUsernameTokenPasswordText() );
        }
        else {
          return false;
        }
      }
    }
    else {
      return false;
    }

    // A failed lookup gives false rather than an exception, so callers must check the return
    // value.
    if (client == null) {
      return false;
    }

    // The exception is thrown before the client is stored, so a user who must change their
    // password never becomes authenticatedClient.
    if (client.isUser() && ((User)client).isForceChangePassword()) {
      throw new ForceChangePasswordException();
    }

    authenticatedClient = client;

    if (audit != null) {
      audit.setAuthentication(authenticatedClient);
    }

    return true;
  }

  /**
   * GSE actions get a fixed GSE token. All other actions must have authenticated successfully
   * first, or this throws.
   */
  public final AuthenticationToken getAuthenticationToken()
      throws HubRuntimeException {
    if (type == AuthType.GSE) {
      return AuthenticationToken.makeTokenForGSEUser();
    }
    else {
      if (authenticatedClient == null) {
        throw new HubRuntimeException("No user found for authorised soapaction");
      }

      return AuthenticationToken.makeTokenForUser(authenticatedClient, null);
    }
  }

  public void setOAuthTokenValidator(OAuthTokenValidator tokenValidator) {
    this.tokenValidator = tokenValidator;
  }

}
