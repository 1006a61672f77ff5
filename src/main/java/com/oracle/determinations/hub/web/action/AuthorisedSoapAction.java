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

/**
 * Action class that can handle authenticated soap requests.
 *
 * The implementation is very basic. It just looks for the specific elements of the SOAP header
 * that we need rather than being a generic soap library.
 */
public abstract class AuthorisedSoapAction extends Action
{
  /**
   * Selects which credentials authenticate() checks in the SOAP header.
   */
  public static enum AuthType
  {
    NORMAL,
    GSE,// authenticates the GSE system user
    API// also accepts an OAuth access token as a binary security token
  }
  static final Logger hubLog = LogManager.getLogger("OPAHubLogger");

  private final AuthType type;
  /**
   * The walker and header are set in init, so authenticate() and getXMLWalker() need init to have
   * run first.
   */
  private XMLWalker walker;
  private SOAPHeader header;

  /**
   * This is set only when a hub security token was presented. It stays null for OAuth and
   * username/password logins.
   */
  private String authenticatedToken;
  private AuthenticationEntity authenticatedClient;

  private OAuthTokenValidator tokenValidator;

  protected AuthorisedSoapAction()
  {
    this(AuthType.NORMAL);
  }

  protected AuthorisedSoapAction(AuthType type)
  {
    this.type = type;
  }

  public final AuthenticationEntity getAuthenticatedUser()
  {
    return authenticatedClient;
  }

  public final String getAuthenticatedToken()
  {
    return authenticatedToken;
  }

  XMLWalker getXMLWalker()
  {
    return walker;
  }

  @Override
  public void init(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine) throws ServletException, IOException
  {
    super.init(request, response, templateEngine);
    try
    {
      // The request body is consumed here. The header is parsed up front so that a malformed
      // envelope fails init with a ServletException before submit runs.
      walker = new XMLWalker(request.getInputStream());
      header = SOAPUtil.getSOAPHeader(walker);
    }
    catch (Exception ex)
    {
      messageLogError("error parsing soap request header", ex);
      throw new ServletException("error parsing soap request header", ex);
    }
  }

  protected void messageLogError(String message)
  {
    hubLog.error(message);
  }

  /**
   * Coded-message arguments are appended as " {name: value, ...}". For example, names [a, b] with
   * args [x, 7] give "msg - detail {a: x, b: 7}". args must be at least as long as names.
   */
  protected void messageLogError(String message, Exception ex)
  {
    StringBuffer b = new StringBuffer(message);
    b.append(" - ");
    b.append(ex.getMessage());
    if (ex instanceof CodedMessage)
    {
      String[] names = ((CodedMessage)ex).getArgumentNames();
      Object[] args = ((CodedMessage)ex).getMessageArgs();
      if (names.length > 0)
      {
        b.append(" {");
        for (int i = 0; i < names.length; i++)
        {
          if (i > 0)
          {
            b.append(", ");
          }
          b.append(names[i]);
          b.append(": ");
          b.append(args[i]);
        }
        b.append('}');
      }
    }
    hubLog.error(b.toString(), ex);
  }

  /**
   * Authenticate the soap request.
   *
   * For the GSE type the username and password of the header are checked against the GSE system user.
   * Otherwise either the security header will reference a security token (a hub token or, when a token
   * validator is set, an OAuth access token), or the security header must contain a valid username and
   * password token.
   *
   * @return true if we have a valid credential
   * @throws InvalidTokenException
   * @throws LoginFailedException
   * @throws HubRuntimeException
   */
  public final boolean authenticate() throws InvalidTokenException, LoginFailedException, ForceChangePasswordException, LoginTokenExpiredException, HubRuntimeException
  {
    AuthenticationEntity client = null;
    UserService userService = ServiceLocator.getInstance().getUserService();
    SecurityTokenService tokenService = ServiceLocator.getInstance().getSecurityTokenService();
    Audit audit = getCurrentAudit(this);
    // GSE returns before any token handling and leaves authenticatedClient null. That is why
    // getAuthenticationToken() tests the type before the client. The audit records user id -1.
    if (this.type == AuthType.GSE)
    {
      String userText = header.getUsernameTokenUsername();
      String passwordText = header.getUsernameTokenPasswordText();
      userService.authenticationGSESysUser(userText, passwordText);
      if (audit != null)
      {
        audit.setAuthentication(userText, -1, true);
      }
      return true; // return here if we have validated the GSE system user
    }

    // A token reference takes precedence over any username/password in the same header.
    if (header.getSecurityTokenReference() != null)
    {
      if (header.isBinarySecurityToken())
      {
        // A binary token without a validator yields false rather than an exception.
        if (tokenValidator == null)
        {
          // without a token validator we can't deal with a binary security token
          return false;
        }
        // The access token must be valid for the "opa-hub/api" audience. Its subject is then
        // looked up as the login identifier.
        String identifier = tokenValidator.validateAccessToken(header.getSecurityTokenReference(), true, "opa-hub/api").getSubject();
        client = userService.getAuthEntityAndRecordLogin(identifier);
      }
      // Existing token 
      else
      {
        authenticatedToken = header.getSecurityTokenReference();
        client = tokenService.verifyClientToken(authenticatedToken, false);
      }
    }
    else if (header.getUsernameTokenUsername() != null && header.getUsernameTokenPasswordText() != null)
    {
      // New session.
      // Did we already get hub authentication tokens
      AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
      if (auth != null)
      {
        // We have already authenticated the user, re-use that client
        authenticatedClient = userService.getAuthEntityAndRecordLogin(auth.getUserName());
        if (audit != null)
        {
          audit.setAuthentication(authenticatedClient);
        }
        return authenticatedClient != null;
      }
      else
      {
        // For new sessions we may still have a token, that's fine as we can take the
        // user details out of that
        if (header.getSecurityTokenReference() != null)
        {
          authenticatedToken = header.getSecurityTokenReference();
          client = tokenService.verifyClientToken(header.getSecurityTokenReference(), false);
        }
        // Or we may just have username/password
        else if (header.getUsernameTokenUsername() != null && header.getUsernameTokenPasswordText() != null)
        {
          client = userService.authenticateAndGetClient(header.getUsernameTokenUsername(), header.getUsernameTokenPasswordText());
        }
        else
        {
          return false;
        }
      }
    }
    else
    {
      return false;
    }

    // A user flagged for a forced password change gets an exception rather than false, and
    // authenticatedClient is left unset.
    if (client == null)
    {
      return false;
    }
    else if (client.isUser() && ((User)client).isForceChangePassword())
    {
      throw new ForceChangePasswordException();
    }
    authenticatedClient = client;
    if (audit != null)
    {
      audit.setAuthentication(authenticatedClient);
    }
    return true;
  }

  /**
   * This is valid only after a successful authenticate(), except for GSE, which needs no client.
   */
  public final AuthenticationToken getAuthenticationToken() throws HubRuntimeException
  {
    if (type == AuthType.GSE)
    {
      return AuthenticationToken.makeTokenForGSEUser();
    }
    else if (authenticatedClient == null)
    {
      throw new HubRuntimeException("No user found for authorised soapaction");
    }
    return AuthenticationToken.makeTokenForUser(authenticatedClient);
  }

  /**
   * Until this is set, binary security tokens are refused.
   */
  public void setOAuthTokenValidator(OAuthTokenValidator validator)
  {
    this.tokenValidator = validator;
  }
}
