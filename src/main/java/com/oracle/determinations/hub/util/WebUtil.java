package com.oracle.determinations.hub.util;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.oracle.determinations.hub.exception.HubCSRFFailedException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationArgs;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.model.PaginationInfo;
import com.oracle.determinations.hub.web.HubRequestWrapper;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.web.platform.util.OPASessionUtil;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.util.OPACloudRequestWrapper;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common utility class for the web app layer. This class contains methods which are generally
 * useful for translating between Java servlet layer stuff (e.g. HttpServletRequest) and middleware and
 * transport layer stuff (e.g. Session, cookies, locale, etc.)
 */
public final class WebUtil
{
  private static final Logger log = LogManager.getLogger(WebUtil.class);
  
  public static final String REQUEST_HEADER_PATH_PREPEND = "x-path-prepend";

  public  static final String LOGIN_URI = "/login";
  
  public  static final String HUB_SERVLET_PATH = "/manager";

  public  static final String HUB_APP_PATH = "/opa-hub";
  
  // OPM 19D installer URI
  public  static final String OPM_INSTALLER_URI = "/auth/install/Oracle_Policy_Modeling_19D.exe";
  
  /** Session key for the user's authentication arguments. */
  public  static final String AUTH_USER_SESSION_KEY = "opa.hub.authUser";
  
  /** Session key for a (single one time use) message to be set - holds a WebMessage instance. */
  public  static final String PAGE_MESSAGE_SESSION_KEY = "opa.hub.page.message";
  
  /** Session key for pagination informormation on lists. */
  public  static final String PAGE_PAGINATION_SESSION_KEY = "opa.hub.page.pagination";

  /** Request attribute key for the user's authentication args when this is set */
  public  static final String AUTH_USER_REQUEST_ATTR = "opa.hub.authUser";
  
  /** Session key for the user's password to be changed flag. */
  public  static final String FORCE_CHANGE_PASSWORD_SESSION_KEY = "opa.hub.forceChangePassword";
  
  /** Cookie name for the user's authentication */
  public  static final String AUTH_USER_COOKIE = "opa.hub.auth";

  /** Request attribute key for JWT claims */
  public  static final String JWT_CLAIMS_REQUEST_ATTR = "opa.hub.jwtClaims";
  
  /** Timezone used for session */
  public static final String TIMEZONE_SESSION_KEY = "opa.hub.tz";

  /** Locale to use for the session (allows user to override from Accept-Language) */
  public static final String LOCALE_SESSION_KEY = "opa.hub.locale";

  /** OAuth refresh token */
  public static final String OAUTH_REFRESH_TOKEN_SESSION_KEY = "opa.hub.oauth.RefreshToken";
  
  /** OAuth access token */
  public static final String OAUTH_ACCESS_TOKEN_SESSION_KEY = "opa.hub.oauth.AccessToken";
  
  /** Sting value for identitfying oauth conection */
  public static final String OAUTH_CONNECTION_SESSION_KEY = "oauth.connection";
  
  // Match < > " ` and script:
  private static final Pattern XSS_PATTERN_1 = Pattern.compile("([<>\"`]|script\\s*:)", Pattern.CASE_INSENSITIVE); 

  /**
   * Removes whole <...> tags (shortest match), "script:" in any case, double quotes and backticks.
   * A lone < or > with no partner is left in place, so "a<b" is unchanged.
   */
  private static final Pattern XSS_SANITISE = Pattern.compile("(<.*?>|script\\s*:|[\"`])", Pattern.CASE_INSENSITIVE); 
  
  private static final String LOCALE_COOKIE_NAME = "locale"; 

  public static final String OAUTH2_STATE_COOKIE = "opa-oauth2-state";
  
  /**
   * The session attribute name used to store the CSRF token.
   */
  public static final String CSRF_TOKEN_SESSION_KEY = "opa.hub.CSRF-Token";

  /**
   * The Cookie name used to store the CSRF Token.
   */
  public static final String CSRF_COOKIE_NAME = "Hub-CSRF-Cookie";
  
  /** Path prefix to login */
  public static final String AUTHENTICATION_SERVLET_PATH = "/authenticate";

  /** Path prefix to external login */
  public static final String AUTHENTICATION_EXTERNAL_LOGIN = AUTHENTICATION_SERVLET_PATH + "/external_login";

  /** Path prefix to IDCS login */
  public static final String AUTHENTICATION_IDCS_LOGIN = AUTHENTICATION_SERVLET_PATH + "/idcs";
  
  /** OPM Login Case Path **/
  public static final String OPM_LOGIN = "/opm_login";
  
  /** Mobile Login Case Path **/
  public static final String MOBILE_LOGIN = "/mobile";
  
  /** Default locale for when nothing is requested, user defined */
  public static final Locale DEFAULT_LOCALE = new Locale("en", "US");
      
  /** Locales are ISO language + country */
  public static final String[] SUPPORTED_LOCALES = {"en-US", "en-GB", "de-DE", "es-ES", "nl-NL", "fr-FR", "it-IT",
      "da-DK", "nb-NO", "fi-FI", "sv-SE", "pl-PL", "ru-RU", "tr-TR", "pt-BR", "pt-PT", "in-ID", "ms-MY", "ja-JP",
      "ko-KR", "zh-CN", "zh-HK"};

  /**
   * Mapping from a language ID (i.e. "zh-TW") to
   * a matching supported language ID from SUPPORTED_LOCALES.
   */
  private static HashMap<String, String> localeLanguageAliases = new HashMap<String, String>();

  static
  {
    // Accept-Language tags that have no supported locale of their own are redirected here before
    // matching.
    localeLanguageAliases.put("zh-TW", "zh-HK");
  }

  /**
   * All members are static; instances are not needed.
   */
  private WebUtil()
  {
  }


  /**
   * Get an absolute URL to the web app server path, building the URL from the http request.
   * @param request the http request containing the base url paths
   * @param url relative url to the web app
   * @return resolved url
   */
  public static String getWebAppURL(HttpServletRequest request, String url)
  {
    return getWebAppURL(request, url, false);
  }


  /**
   * Get an absolute URL to the web app server path, building the URL from the http request.
   * @param request the http request containing the base url paths
   * @param url relative url to the web app
   * @param requestForward if this is a request forward URL then we can't use
   * the context path on the web app request, we need a URL in relation to the servlet.
   * @return resolved url
   */
  public static String getWebAppURL(HttpServletRequest request, String url, boolean requestForward)
  {
    return getWebAppURL(request, url, requestForward, false);
  }

  /**
   * Get an absolute URL to the web app server path, building the URL from the http request.
   * @param request the http request containing the base url paths
   * @param url relative url to the web app
   * @param requestForward if this is a request forward URL then we can't use
   * the context path on the web app request, we need a URL in relation to the servlet.
   * @param absolute use the full absolute address including protocol, host, port, etc
   * @return resolved url
   */
  public static String getWebAppURL(HttpServletRequest request, String url, boolean requestForward, boolean absolute)
  {
    StringBuilder b = new StringBuilder();
    if (absolute)
    {
      b.append(request.isSecure() ? "https://" : "http://");
      b.append(request.getServerName());
      if ((request.isSecure() && request.getServerPort() != 443)
           || (!request.isSecure() && request.getServerPort() != 80))
      {
        b.append(":").append(request.getServerPort());
      }
    }
    // Request forward paths are resolved inside the current context, so the context path is left
    // out.
    if (!requestForward)
    {
      b.append(request.getContextPath());
    }
    b.append(HUB_SERVLET_PATH).append(url);
    return b.toString();
  }


  /**
   * Set the page message in the session which will be available to any app during the
   * next page request.
   * @param request the http request
   * @param message a canned message to be set in the session
   */
  public static void setSessionPageMessage(HttpServletRequest request, WebMessage message)
  {
    request.getSession().setAttribute(PAGE_MESSAGE_SESSION_KEY, message);
  }


  /**
   * Set the page pagination which will be available to any app during the
   * next page request.
   * @param request the http request
   * @param paginationInfo paginationInfo
   */
  public static void setSessionPagePagination(HttpServletRequest request, PaginationInfo paginationInfo)
  {
    request.getSession().setAttribute(PAGE_PAGINATION_SESSION_KEY, paginationInfo);
  }
  
  
  
  /**
   * Get the cookie value for a named cookie. If the cookie doesn't exist, or there
   * are no cookies, null is returned.
   * @param request the http request
   * @param name the name of the cookie
   * @return the cookie value or null
   */
  public static String getCookieValue(HttpServletRequest request, String name)
  {
    if (request.getCookies() != null)
    {
      for (Cookie cookie : request.getCookies())
      {
        // Names are compared case-sensitively, and the first matching cookie wins.
        if (cookie.getName().equals(name))
        {
          return cookie.getValue();
        }
      }
    }
    return null;
  }
  
  /**
   * Invalidate the calling user's session. When not sessionless a new session is created.
   * @param request the http request
   */
  public static void invalidateSession(HttpServletRequest request) 
  {
    // The request must be a HubRequestWrapper, or this cast throws ClassCastException.
    if (((HubRequestWrapper) request).isSessionless()) 
    {
      HttpSession session = request.getSession();
      if (session != null) 
      {
        session.invalidate();
      }
    } 
    else 
    {
      OPASessionUtil.invalidateAndCreateSession(request);
    }
  }
  
  /**
   * Populate the Session with the user's authentication information. This is retrieved
   * in some context later (getAuthenticationArgs) to navigate the deployment server.
   * @param request the http request
   * @param authToken the authentication token containing the authentication
   * information for this user. 
   * @throws HubRuntimeException on error
   */
  public static void setAuthenticationToken(HttpServletRequest request, 
                                            HttpServletResponse response, 
                                            AuthenticationToken authToken) throws HubRuntimeException
  {
    /*
     * Get HttpSession for the request (never null)
     * Store the AuthenticationArgs for the user in the HttpSession
     */
    request.getSession(true).setAttribute(AUTH_USER_SESSION_KEY, authToken.getAuthenticationArgs());

    /*
     * Get a unique token to validate anti Cross-Site Request Forgery
     * - when sessionless or ODS hub login is enabled, set the secure hub authentication cookie
     * - set an anti CSRF token cookie
     */
    
    String uuid = UUID.randomUUID().toString();
    
    // The same UUID is used for the auth cookie and the CSRF token, so both credentials come from
    // one login. The auth cookie is only set when there is a user name and one of the two feature
    // flags is on.
    if (authToken.getUserName() != null && (FeatureFlags.OPA_HUB_SESSIONLESS || FeatureFlags.ODS_HUB_LOGIN))
    {
      WebAuthorizationUtil.setAuthCookie(request, response, authToken.getUserName(), uuid, authToken.getIdToken());
    }
    // This must run on every login. Without the session token and its matching cookie,
    // getAuthenticationArgs returns null even though the args are stored in the session.
    setCSRFToken(request, response, uuid);
  }


  /**
   * Get a flag indicating if the user has to reset the password.
   * @param request the http request
   */
  public static boolean isForceChangePassword(HttpServletRequest request) 
  {
    HttpSession session = request.getSession(false);
    if (session == null) 
       return false;
    
    Boolean forceChangePassword = (Boolean)session.getAttribute(FORCE_CHANGE_PASSWORD_SESSION_KEY);
    // No session, or no flag set, counts as false.
    return forceChangePassword != null ? forceChangePassword : false;
  }


  /**
   * Set a flag for if the user has to change the password. Set to true when authenticating and 
   * password change is necessary, set to false when a new password is chosen. On successful login
   * this flag is used to decide if the user must be redirected to the new password page.
   * @param request the http request
   */
  public static void setForceChangePassword(HttpServletRequest request, boolean forceChange) 
  {
    request.getSession().setAttribute(FORCE_CHANGE_PASSWORD_SESSION_KEY, forceChange);
  }

  
  
  /**
   * Wipe the auth usercookie now the user is logged into a session.
   * @param request connection
   * @param response connection
   */
  public static void clearAuthUserCookie(HttpServletRequest request, HttpServletResponse response) 
  {
    // Uses the same path rule as the auth cookie so that this cookie is the one cleared.
    String path = com.oracle.determinations.web.util.WebUtil.getAppPathFromOPAServlet(request);
    com.oracle.determinations.web.util.WebUtil.clearCookie(response, AUTH_USER_COOKIE, path);
  }
  
  
  /**
   * Get the authentication token from the session for a logged in user.
   * @param request the http request containing the HttpSession
   * @return authentication token or null if there are no authentication arguments.
   */
  public static AuthenticationToken getAuthenticationToken(HttpServletRequest request)
  {
    AuthenticationArgs args = getAuthenticationArgs(request);
    return (args == null) ? null : args.toAuthenticationToken();
  }
  
  
  /**
   * Get the authentication arguments from the Session. This is used to  navigate the deployment server.
   * Returns null if the arguments are not set in the http session or if the Hub-CSRF-Cookie does not match the
   * session's CSRF-Token.
   *   
   * @param request the http request containing the HttpSession
   * @return authentication arguments or null if they do not exist in the request. null can indicate that
   * the hub-csrf cookie did not match the session, or the session does not exist.
   */
  public static AuthenticationArgs getAuthenticationArgs(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);
    if (session == null)
      return null;
    
    // verify Hub-CSRF-Cookie is the same as the session's CSRF token
    String csrfCookie = WebUtil.getCookieValue(request, CSRF_COOKIE_NAME);
    String matchToken = (String)session.getAttribute(CSRF_TOKEN_SESSION_KEY);

    // The args are only returned when the CSRF cookie equals the token stored in the session. A
    // missing cookie, a missing session token or a mismatch all give null, just as a missing
    // session does.
    if (csrfCookie != null && matchToken != null && matchToken.equals(csrfCookie))
    {
      return (AuthenticationArgs)session.getAttribute(AUTH_USER_SESSION_KEY);
    }
    return null;
  }



  /**
   * Set the response header OK. This sets the status for the response indicating
   * http success and indicates that the content is in html format.
   * @param response the http response
   */
  public static void setWebResponseOK(HttpServletResponse response)
  {
    setWebResponse(response, HttpServletResponse.SC_OK);
  }
  

  
  /**
   * Set the response header OK. This sets the status for the response indicating
   * http success and indicates that the content is in html format.
   * @param request the http request
   * @param response the http response
   */
  public static void setWebResponseOK(HttpServletRequest request, HttpServletResponse response)
  {
    setWebResponse(response, HttpServletResponse.SC_OK);
  }
  
  
  /**
   * Set the response header. This sets the status for the response, indicates
   * the content is in html format and sets the encoding to UTF-8.
   * @param response the http response
   * @param httpResponseStatus the http status code
   */
  public static void setWebResponse(HttpServletResponse response, int httpResponseStatus)
  {
    response.setContentType("text/html");
    response.setStatus(httpResponseStatus);
    response.setCharacterEncoding("UTF-8");

    response.setHeader("X-Frame-Options", "DENY");
    // disable caching of the response
    response.setHeader( "Cache-Control", "no-cache, no-store");
    response.setHeader( "Expires", "-1");
    response.setHeader( "Pragma", "no-cache");
  }


  /**
   * Provides the base path to the host server including protocol, port, and host name.
   * This does not include the context.
   * @param request connection
   * @return full base server path
   */
  public static String getServerPath(HttpServletRequest request)
  {
    String serverPath = request.isSecure() ? "https://" : "http://";
    serverPath += request.getServerName();
    if (request.getServerPort() != 80 && request.getServerPort() != 443)
    {
      serverPath += ":" + request.getServerPort();
    }
    return serverPath;
  }

  
  /**
   * Utility method for encoding used when constructing urls
   *
   * @param text The value to be encoded
   * @return The URL encoded value of the text supplied.
   */
  public static String urlPathEncode(String text)
  {
    return URLUTF8Encoder.encode(text);
  }

  
  /**
   * Utility method for encoding used when constructing urls
   *
   * @param text The value to be encoded
   * @return The URL encoded value of the text supplied.
   */
  public static String urlParamEncode(String text)
  {
    return URLUTF8Encoder.encode(text);
  }
  
  public static String urlFilenameEncode(String text) {
    try {
      // URLEncoder uses form encoding, where a space becomes '+'. The pluses are turned back into
      // spaces; a literal '+' in the input was already encoded as %2B and is not affected. Returns
      // null if the encoding fails.
      return URLEncoder.encode(text, "UTF-8").replace("+"," ");
    } catch (UnsupportedEncodingException e) {
      log.error("error getting encoded string");
      return null;
    }
  }


  /**
   * Store the timezone as a session based parameter. This is used repeatedly when interacting with
   * middleware to generate date formats for the locale.
   * @param request connection
   * @param timezoneOffset a server acceptable view of timezone for the current user
   */
  public static void setTimezone(HttpServletRequest request, SimpleTimeZone timezoneOffset)  
  {
    request.getSession().setAttribute(TIMEZONE_SESSION_KEY, timezoneOffset);
  }


  /**
   * Get the timezone from the session. Will return null if it has not been set.  
   * @param request
   * @return timezone offset or null if it has not been provided by the client.
   */
  public static SimpleTimeZone getTimezone(HttpServletRequest request) 
  {
    SimpleTimeZone tz = null;
    HttpSession session = request.getSession(false);
    if (session != null)
    {
      tz = (SimpleTimeZone)session.getAttribute(TIMEZONE_SESSION_KEY);
    }

    return tz;
  }

  /**
   * Return SimpleTimeZone based on (negated) Javascript timezone offset
   * @param tzOffsetText
   * @return SimpleTimeZone
   */
  public static SimpleTimeZone getTimezoneOffsetFromJavaScriptOffset(String tzOffsetText)
  {
    SimpleTimeZone jsTimezone = null;
    try
    {

      int jsOffset = Integer.parseInt(tzOffsetText);
      // Only offsets of -900..780 minutes are accepted, which is UTC+15 to UTC-13 after negation;
      // anything outside gives null. A non-numeric string is logged and also gives null.
      if(jsOffset < -900 || jsOffset > 780)
      {
        log.error("value for jsOffset " + jsOffset + " is not in a valid range");
        return null;
      }
      // Negate offset since Javascript returns difference of UTC from local time whereas SimpleDateTime
      // expects offset of UTC from local
      jsTimezone = new SimpleTimeZone(-1 * jsOffset * 60 * 1000, "");
    }
    catch (NumberFormatException e)
    {
      log.error("Could not get timezone offset from " + tzOffsetText);
    }

    return jsTimezone;
  }
  
  
  /**
   * Set the character encoding for the request to UTF-8 .
   * @param request the request to set the character encoding on.
   */
  public static void setRequestCharacterEncoding(HttpServletRequest request)
  {
    try
    {
      log.trace("Setting character encoding for request to UTF-8");
      request.setCharacterEncoding("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      log.error("error setting UTF-8 encoding");
    }
  }

  
  /**
   * Get the encoded full path info from the request (contant path + servlet path + path info).
   * This is the "correct" way to call getPathInfo and avoids having to worry about context
   * and servlet path issues.
   * @param request the http request to be processed
   * @return encoded path info
   * @see HttpServletRequest.getPathInfo
   */
  public static String getEncodedPathInfo(HttpServletRequest request)
  {
    String contextPath = request.getContextPath();
    String servletPath = request.getServletPath();
    // The raw request URI keeps its percent-encoding, unlike getPathInfo. For example,
    // "/ctx/manager/a%20b" with context "/ctx" and servlet "/manager" gives "/a%20b". The URI must
    // start literally with each prefix or IllegalArgumentException is thrown.
    String pathInfo = request.getRequestURI();
    if (contextPath != null)
    {
      if (!pathInfo.startsWith(contextPath))
        throw new IllegalArgumentException("expected requestURI to have the context path");
      pathInfo = pathInfo.substring(contextPath.length());
    }
    if (servletPath != null)
    {
      if (!pathInfo.startsWith(servletPath))
        throw new IllegalArgumentException("expected requestURI to have the context path");
      pathInfo = pathInfo.substring(servletPath.length());
    }
    return pathInfo;
  }


  /**
   * Same as <em>getPathInfo</em>, optionally sanitised for display.
   * This string may be null if there is no path.
   * @param request the http request to be processed
   * @return decoded path info
   * @see HttpServletRequest.getPathInfo
   */
  public static String getDecodedUTF8URL(HttpServletRequest request, boolean sanitiseForDisplay)
  {
    String decodedURL = null;
    String encodedURL = request.getPathInfo();
    if (encodedURL != null)
    {
      if (sanitiseForDisplay)
      {
        decodedURL = WebUtil.sanitiseText(encodedURL);
      }
      else
      {
        decodedURL = encodedURL;
      }
    }
    return decodedURL;
  }



  /**
   * Same as a <em>getParameter</em> but the string has been UTF-8 decoded
   * and contains the correct UTF-8. This does not sanitise the resultant string.
   * @param request connection
   * @param paramName name of the param to be read.
   * @param defaultValue returned if the param is not set with this request
   * @return decoded and unsanitised (for display) value of the named parameter or null
   * @see HttpServletRequest.getParameter
   */
  public static String getDecodedUTF8URLParameter(HttpServletRequest request, String paramName, String defaultValue)
  {
    Map<String, String> params = getDecodedUTF8URLParameterMap(request);
    String actualValue = params.get(paramName);
    return (actualValue != null) ? actualValue : defaultValue;
  }

  
  /**
   * Same as a <em>getParameter</em> but the string has been UTF-8 decoded
   * and contains the correct UTF-8. This does not sanitise the resultant string.
   * @param request connection
   * @param paramName name of the param to be read.
   * @return decoded and unsanitised (for display) value of the named parameter or null
   * @see HttpServletRequest.getParameter
   */
  public static String getDecodedUTF8URLParameter(HttpServletRequest request, String paramName)
  {
    Map<String, String> params = getDecodedUTF8URLParameterMap(request);
    return params.get(paramName);
  }


  /**
   * Same as a <em>getParameter</em> but for the entire set of keys, the string has been UTF-8 decoded
   * and contains the correct UTF-8. The returned strings are not sanitised.
   * @param request
   * @return map of parameter keys to decoded and unsanitised values
   */
  public static Map<String, String> getDecodedUTF8URLParameterMap(HttpServletRequest request)
  {
    Map<String, String> parameterMap = new HashMap<String, String>();
    String paramString = request.getQueryString();
    if (paramString != null)
    {
      // Only the query string is parsed; form fields in a POST body are not read. A pair must
      // split into exactly two parts, so "c" and "d=" (empty value) and "e=1=2" are all skipped. A
      // repeated name keeps its last value. For example, "a=1&b=x%20y&c&d=" gives {a=1, b=x y}.
      String[] pairs = paramString.split("&");
      for (int i = 0; i < pairs.length; i++)
      {
        String[] pair = pairs[i].split("=");
        if (pair.length == 2)
        {
          try
          {
            // URLDecoder also turns '+' into a space.
            parameterMap.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
          }
          catch (UnsupportedEncodingException e)
          {
            // NB: it's UTF-8 so this shouldn't happen
          }
        }
      }
    }
    return parameterMap;
  }
  
 
  /**
   * Set the locale for the user's session (or the request when there is no session)
   * and store it in the locale cookie.
   * @param request connection
   * @param response connection
   * @param locale the locale to set
   */
  public static final void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale)
  {
    log.debug("Setting session locale to locale=" + locale);
    
    HttpSession session = request.getSession(false);
    // Without a session, the locale is kept only for this request. getLocale reads it from the
    // request attribute.
    if (session != null) {
      request.getSession().setAttribute(LOCALE_SESSION_KEY, locale);
    } else {
      request.setAttribute(LOCALE_SESSION_KEY, locale);
    }

    // locale string xx-YY (or xx) format so cookie term is easily
    // migrated by JS or anyone else.
    String localeString = (locale.getCountry() != null && !locale.getCountry().isEmpty()) ? locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage();
    com.oracle.determinations.web.util.WebUtil.setCookie(
        response, LOCALE_COOKIE_NAME, localeString, 
        request.getContextPath(), 315569260, true, request.isSecure()
    );

  }  
  
  /**
   * Retrieve the locale for the user's session. Does not return null. The locale
   * is set in the session or request, read from the cookie, inferred from the
   * Accept-Language header, or DEFAULT_LOCALE.
   * @param request connection
   * @return the session Locale
   */
  public static final Locale getLocale(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);

    if (session != null)
    {
      Locale loc = (Locale)session.getAttribute(LOCALE_SESSION_KEY);
      if (loc != null)
        return loc;
    }

    // "no session" but the locale may be set as an attribute - used in filters and sessionless app.
    if (request.getAttribute(LOCALE_SESSION_KEY) != null)
      return (Locale)request.getAttribute(LOCALE_SESSION_KEY);
    
    // get the locale stored as a cookie
    Locale cookieLocale = getRequestCookieLocale(request);
    if (cookieLocale != null)
    {
      return cookieLocale;
    }
    
    /*
     * Attempt to determine the locale based on the Accept-Language header
     * If we know for sure that the locale is unsupported, we will use DEFAULT_LOCALE as locale instead.
     * For explanation of Accept-Language header and how the possible values parsed in this logic:
     *    https://tools.ietf.org/html/rfc7231#section-5.3.5
     *    https://tools.ietf.org/html/rfc4647#section-2.1
     *    https://tools.ietf.org/html/rfc5646#section-2.1
     */
    String acceptLanguage = request.getHeader("accept-language");
    if (acceptLanguage != null) 
    {
      // Clauses are tried in header order and q-values are ignored. For example, "de-CH;q=0.9, fr"
      // does not match on de-CH (only de-DE is supported) and then falls to "fr", giving fr-FR. A
      // clause such as "*" never matches.
      String[] clauses = acceptLanguage.split(",");
      for (int idx = 0; idx < clauses.length; ++idx) 
      {
        String clause = clauses[idx];
        int semiPos = clause.indexOf(';');
        String language;
        if (semiPos > 0)
        {
          language = clause.substring(0, semiPos).trim();
        }
        else
        {
          language = clause.trim();
        }
        /*
         * language is of form xx-YY where YY is the country subtag (precise).
         * the '-'YY part may be omitted for more ambiguity.
         *
         * Aliased languages (e.g. Chinese Traditional (Taiwan), zh-TW) are mapped
         * to a supported locale (zh-HK).
         */
        if (localeLanguageAliases.containsKey(language))
        {
          language = localeLanguageAliases.get(language);
        }

        for (String knownLocale : SUPPORTED_LOCALES)
        {
          // Expectation: always knownLocale is xx-YY ( e.g. en-US, en-GB, etc.)
          int localeSplit = knownLocale.indexOf("-");
          String localeLanguage = knownLocale.substring(0,localeSplit);
          String localeLocation = knownLocale.substring(localeSplit+1);

          /**
           * An example how this checks against SUPPORTED_LOCALES (en-US, en-GB, zh-CN, zh-HK, etc.)
           *
           * If browser settings or clients that requested in API localization format en-US:
           * It is exactly matched with en-US.
           *
           * However if the xx-YY is not defined.. E.g. en (English without country location):
           * This is matched in loop:
           *  knownlocale: en-US e.g matched (en -> en)
           *
           * if http client stores ja but is semantically matched to ja-JP
           */
          if (language.equalsIgnoreCase(knownLocale) || language.equalsIgnoreCase(localeLanguage))
          {
            return new Locale(localeLanguage, localeLocation);
          }
        }
      }
    }

    /*
     * Unable to determine locale from Accept-Language
     * Return DEFAULT_LOCALE as locale.
     */
    return DEFAULT_LOCALE;
  }

  /**
   * Get the current locale for a request in OPA printable string format.
   * Set to en-US if locale isn't set, otherwise return the OPA locale string.
   */
  public static String getLocaleString(HttpServletRequest request)
  {
    String localeString = null;
    Locale locale = getLocale(request);
    if (locale != null)
    {
      localeString = (locale.getCountry() != null && !locale.getCountry().isEmpty()) ? locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage();
    }
    else
    {
      localeString = "en-US";
    }
    return localeString;
  }
  
  /**
   * Check to see if this URI matches a login URI: <em>LOGIN_URI</em> optionally
   * followed by a locale path.
   * 
   * @param uri the uri without a context path
   * @return true if this looks like login.
   */
  public static final boolean isLoginURI(String uri)
  {
    // only match the login URI or the login URI followed by /xx or /xx-YY
    return uri != null && (uri.equals(LOGIN_URI) || uri.matches(LOGIN_URI + "/[a-z][a-z]/?") || uri.matches(LOGIN_URI + "/[a-z][a-z]-[A-Z][A-Z]/?"));
  }
  
  /**
   * Check to see if this URI is a IDCS 3 legged oauth callback URI
   *
   * @param uri the uri without a context path
   * @return true if this looks like IDCS 3 legged oauth callback URI
   */
  public static final boolean isIDCSLoginURI(String uri)
  {
    return uri != null && uri.equals("/idcs");
  }
  
  /**
   * Get the login URI used for the application.
   *
   * @param request needed to build the url
   * @param requestForward if this is going to go through a request forward then there is no
   *                       context path so it has to be added
   * @param addRedirect add redirect parameter to allow user to be redirected to the login URL.
   */
  public static final String getLoginURI(HttpServletRequest request, boolean requestForward, boolean addRedirect)
  {  
    boolean params = false;
    StringBuffer loginURL = new StringBuffer(LOGIN_URI);
    // check for lang, otherwise use the request
    Locale locale = WebUtil.getInitialLocaleFromRequest(request);
    if (locale == null)
    {
      // final fallback, get the locale from the session or whatever fallback is setup.
      // the benefit of this is that the use of a cookie is inserted into the 
      // login URL if present.
      locale = WebUtil.getLocale(request);
    }
    // The default locale is not added to the URL. For example, fr-FR with a redirect gives
    // "/login?locale=fr-FR&redirect=...", which is then prefixed by getWebAppURL.
    if (locale != null && !WebUtil.DEFAULT_LOCALE.equals(locale))
    {
      loginURL.append("?locale=").append(locale.getLanguage());
      if (!"".equals(locale.getCountry()))
      {
        loginURL.append("-").append(locale.getCountry());
      }
      params = true;
    }
    // No redirect is added for a request forward, even when one is asked for.
    if (addRedirect && !requestForward)
    {
      if (params)
      {
        loginURL.append("&redirect=");
      }
      else
      {
        loginURL.append("?redirect=");
      }
      loginURL.append(WebUtil.urlPathEncode(request.getContextPath()))
              .append(WebUtil.urlPathEncode(request.getServletPath()))
              .append(WebUtil.urlPathEncode(request.getPathInfo()));
      // The query string is encoded together with its "?" so it stays inside the redirect value.
      if (request.getQueryString() != null && request.getQueryString().length() > 1)
      {
        loginURL.append(WebUtil.urlPathEncode( "?" )).append(WebUtil.urlPathEncode(request.getQueryString()));
      }
    }
    return WebUtil.getWebAppURL(request, loginURL.toString(), requestForward);
  }
  
  public static String getExternalLoginURI(HttpServletRequest request, boolean doRedirect) 
  {
    String redirect = "";
    if (doRedirect)
    {
      redirect = request.getRequestURI();
      redirect = "redirect="+urlPathEncode(redirect.substring(redirect.indexOf(request.getContextPath())));
      String lang = request.getParameter("lang");
      if (lang != null)
      {
        redirect = "lang="+lang+"&"+redirect;
      }
      redirect = "?"+redirect;
    }
    return request.getContextPath()+AUTHENTICATION_EXTERNAL_LOGIN+redirect;
  }
  
  public static String getIDCSLoginURI() 
  {
        return AUTHENTICATION_IDCS_LOGIN;
  }
  
  /**
   *  Get the locale from a cookie on the request, null if not set or incorrect. The cookie value
   *  must be of the form xx-YY or xx.
   */  
  public static final Locale getRequestCookieLocale(HttpServletRequest request)
  {  
    Locale locale = null;
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (Cookie c : cookies)
      {
        if (LOCALE_COOKIE_NAME.equals(c.getName()))
        {
          String value = c.getValue();
          // Only "xx" or "xx-YY" with exactly that case are accepted; other values are ignored.
          // Because the loop keeps going, the last valid locale cookie wins.
          if (value.matches("^[a-z][a-z]-[A-Z][A-Z]$"))
          {
            // xx-YY, e.g. en-US
            locale = new Locale(value.substring(0, 2), value.substring(3, 5));
          }
          else if (value.matches("^[a-z][a-z]$"))
          {
            // xx, e.g. en is a language without country
            locale = new Locale(value);
          }
        }
      }
    }
    return locale;    
  }
  

  /**
   * Get the requested locale from the request, always 5 character xx-YY if present.
   * Initial environment locale switch.
   */
  public static final Locale getInitialLocaleFromRequest(HttpServletRequest request)
  {
    return getInitialLocaleFromRequest(request, false);
  }
  
  /**
   * Get the requested locale from the request, always 5 character xx-YY if present.
   * Initial environment locale switch.
   */
  public static final Locale getInitialLocaleFromRequest(HttpServletRequest request, boolean ignoreCookie)
  {
    Locale locale = null;
    // accept lang=xx-YY or lang=xx
    String lang = request.getParameter("lang");
    if (lang != null)
    {
      // A lang parameter takes precedence over the cookie; an invalid lang value falls through to
      // the cookie check.
      if (lang.matches("^[a-z][a-z]-[A-Z][A-Z]$"))
      {
        // xx-YY, e.g. en-US
        locale = new Locale(lang.substring(0, 2), lang.substring(3, 5));
      }
      else if (lang.matches("^[a-z][a-z]$"))
      {
        // xx, e.g. en is a language/country form without country.
        locale = new Locale(lang.substring(0, 2));
      }
    }
    
    // Cookie locale
    if (locale == null && !ignoreCookie)
    {
      locale = getRequestCookieLocale(request);
    }

    return locale;
  }  
  
  
  /**
   * Utility method to check a request for XSS. 
   * 
   * Currently this will check the requestURI, queryparams, queryparam values and queryparam names
   *  
   * @param request
   * @throws HubRuntimeException if illegal characters or encoding found
   */
  public static final void checkRequestForXSS(HttpServletRequest request) throws HubRuntimeException
  {
    // A single match anywhere aborts the whole request with HubRuntimeException. The path info,
    // the raw query string, every parameter name and every value of multi-valued parameters are
    // all checked.
    checkTextForXSS(request.getPathInfo());
    checkTextForXSS(request.getQueryString());
    // no need to check headers
    for (String paramName : request.getParameterMap().keySet())
    {
      checkTextForXSS(paramName);

      String[] paramValues = request.getParameterValues(paramName);
      for (String paramValue : paramValues)
        checkTextForXSS(paramValue);
    }
  }
  
  
  /**
   * Utility method to check some text for XSS. If there is any then an exception is thrown.
   * This method will look for occurrences of the characters <>"` and of script:
   * 
   * @param text a string out of a web protocol connection to OPA
   * @throws HubRuntimeException if XSS detected
   */
  public static final void checkTextForXSS(String text) throws HubRuntimeException
  {
    if (text != null)
    {
      // This will not fault a valid char code string, those must be decoded
      if (XSS_PATTERN_1.matcher(text).find())
      {
        throw new HubRuntimeException("Characters which are not allowed found in text");
      }
    }
  }


  public static String sanitiseText(String text) 
  {
    if (text != null) 
    {
      Matcher m = XSS_SANITISE.matcher(text);
      // Replacement is repeated until nothing matches, because removing one match can join the
      // text around it into a new match. For example, "scrip<x>t:" becomes "script:" after the
      // first pass and "" after the second.
      while (m.find())
      {
        text = m.replaceAll("");
        m = XSS_SANITISE.matcher(text);
      }
    }
    return text;
  }
  
  
  /**
   * Get the local deployment server URL using the request.
   * @param request the http
   * @return deployment server url
   */
  public static String getLocalDeploymentUrl(HttpServletRequest request)
  {
    OPACloudRequestWrapper opaCloudWrapper = null;
    HttpServletRequest req = request;
    // Walks down the wrapper chain to the OPACloudRequestWrapper, if there is one. The context
    // path of the request it wraps is used in preference to this request's own.
    while (req != null && !(req instanceof OPACloudRequestWrapper))
    {
      if (req instanceof HttpServletRequestWrapper)
        req = (HttpServletRequest) ((HttpServletRequestWrapper) req).getRequest();
      else
        req = null;
    }
    opaCloudWrapper = (OPACloudRequestWrapper) req;
    
    // get contextPath from OPACloudRequestWrapper
    String contextPath;
    if( opaCloudWrapper !=null )
    {
      contextPath= ((HttpServletRequest)opaCloudWrapper.getRequest()).getContextPath();
      log.debug("contextPath from opaCloudWrapper="+contextPath);
    }
    else
    { // by default use standard request
      contextPath=  request.getContextPath();
      log.debug("contextPath from request.getContextPath()="+contextPath);
    }
    
    StringBuilder buffer = new StringBuilder();
    String localAddr = request.getLocalAddr();
    int localPort = request.getLocalPort();
    // The scheme is chosen from the local port alone: only 443 gives https.
    if (localPort == 443)
    {
      buffer.append("https://");
    }
    else
    {
      buffer.append("http://");
    }
    buffer.append(formatHostName( localAddr, localPort ));
    if (contextPath != null && contextPath.length() > 0)
    {
      // remove the last part of context path which is the webapp name
      contextPath = contextPath.substring(0, contextPath.lastIndexOf('/'));
      buffer.append(contextPath);
      log.debug("contextPath after removing the webapp name="+contextPath);
    }
    return buffer.toString();
  }
  
  
  /**
   * Provide the protocol, host, port, and deployment name for the deployment server.
   * The strings will be in a specific order - protocol, host, port and deployment name.
   * @param request the servlet request
   * @return the deployment server protocol, host, port and name.
   */
  public static String[] getLocalDeploymentComponents(HttpServletRequest request)
  {
    OPACloudRequestWrapper opaCloudWrapper = null;
    HttpServletRequest req = request;
    // Same wrapper walk and context-path choice as in getLocalDeploymentUrl.
    while (req != null && !(req instanceof OPACloudRequestWrapper))
    {
      if (req instanceof HttpServletRequestWrapper)
        req = (HttpServletRequest) ((HttpServletRequestWrapper) req).getRequest();
      else
        req = null;
    }
    opaCloudWrapper = (OPACloudRequestWrapper) req;
    
    // get contextPath from OPACloudRequestWrapper
    String contextPath;
    if( opaCloudWrapper !=null )
    {
      contextPath= ((HttpServletRequest)opaCloudWrapper.getRequest()).getContextPath();
      log.debug("contextPath from opaCloudWrapper="+contextPath);
    }
    else
    { // by default use standard request
      contextPath=  request.getContextPath();
      log.debug("contextPath from request.getContextPath()="+contextPath);
    }
    
    String[] components = new String[4];
    String localAddr = request.getLocalAddr();
    int localPort = request.getLocalPort();
    String protocol;
    if (localPort == 443)
    {
      protocol = "https";
    }
    else
    {
      protocol = "http";
    }
    components[0] = protocol;
    // The result is always four entries: protocol, host (IPv6 bracketed), port, and the context
    // path minus its last segment ("" when there is no context path).
    components[1] = (localAddr.indexOf(':') > 0)? '['+localAddr+']' : localAddr;
    components[2] = String.valueOf(localPort);
    if (contextPath != null && contextPath.length() > 0)
    {
      // remove the last part of context path which is the webapp name
      String deploymentName = contextPath.substring(0, contextPath.lastIndexOf('/'));
      components[3] = deploymentName;
      log.debug("contextPath after removing the webapp name="+contextPath);
    }
    else
    {
      components[3] = "";
    }
    return components;
  }
  

  /**
   * Format a host or node name and port number into the standard HTTP form.
   * IPv6 addresses are enclosed in square brackets: http://[::1]:80/
   *  
   * @param ipAddress the IP address (IPv4 or IPv6) of the host
   * @param port the port number
   * @return formatted node and port number
   */
  public static final String formatHostName(String ipAddress, int port)
  {
    return ((ipAddress.indexOf(':') > 0) ? '['+ipAddress+']' : ipAddress) + ":" + String.valueOf(port);
  }
  
  
  /**
   * Construct a URL to a (relative) resource from a relative url. The relative url mostly like has the /manager servlet mapping
   * then the rest of the url after that. e.g. /manager/xyz/project_overview 
   */
  public static String getWebAppRelativeUrl(HttpServletRequest hubRequest, String relativeUrl)
  {
    // There are three forms. "/x" becomes server path + "/x"; "~/css/a" becomes "resource:/css/a";
    // "a/b" becomes "resource:/manager/a/b".
    String serverPath = getServerPath(hubRequest);
    if (relativeUrl.indexOf('/') == 0)
    {
      // absolute path based on host
      return serverPath + relativeUrl;
    }
    else if (relativeUrl.startsWith("~/"))
    {
      // relative path based on context path
      return "resource:" + relativeUrl.substring(1);
    }
    // relative path based on this servlet
    return "resource:" + HUB_SERVLET_PATH+"/"+relativeUrl;
  }

  
  /**
   * Check to see if this is a HTTP based url. Must begin with http (case insensitive)
   * but no circumfix spaces.
   */
  public static boolean isHTTPUrl(String url)
  {
    // Any string starting with "http" in any case passes, including "https".
    return url != null && url.toLowerCase().startsWith("http");
  }

  
  /**
   * Construct an external interview URL for a deployment based on the hubRequest. This
   * method uses knowledege of the runtime location beyond its own context by constructing
   * the url as follows: hub-url (without /opa-hub) + /web-determinations/startsession + deployment-name 
   * 
   * @param hubRequest so we know the host and (non)secure mode
   * @param deploymentName the deployment name, URL encoded into the path
   * @return the interview URL
   */
  public static String getInterviewUrl(HttpServletRequest hubRequest, String deploymentName)
  {
    String serverPath = getServerPath(hubRequest);
    String ctxPath = hubRequest.getContextPath();
    
    // chop off the end .../opa-hub => app
    ctxPath = ctxPath.substring(0, ctxPath.length() - HUB_APP_PATH.length());
    
    String url = serverPath + ctxPath + "/web-determinations/startsession/" + WebUtil.urlPathEncode(deploymentName);
    
    return url;
  }

  /**
   * Constructs a URL to the JavaScript based interview.
   */
  public static String getEmbedJSUrl(HttpServletRequest hubRequest, String deploymentName)
  {
    String serverPath = getServerPath(hubRequest);
    String ctxPath = hubRequest.getContextPath();
    
    // chop off the end .../opa-hub => app
    ctxPath = ctxPath.substring(0, ctxPath.length() - HUB_APP_PATH.length());
    
    String url = serverPath + ctxPath + "/determinations-server/EmbedJS/" + WebUtil.urlPathEncode(deploymentName);
    
    return url;
  }
  
  /**
   * Constructs a URL to the deployment under the determinations-server webGUI
   */
  public static String getWebServiceUrl(HttpServletRequest hubRequest, String deploymentName)
  {
    String serverPath = getServerPath(hubRequest);
    String ctxPath = hubRequest.getContextPath();
    
    // chop off the end .../opa-hub => app
    ctxPath = ctxPath.substring(0, ctxPath.length() - HUB_APP_PATH.length());
    
    String url = serverPath + ctxPath + "/determinations-server/display/" + WebUtil.urlPathEncode(deploymentName);
    
    return url;
  }
  
  /**
   * Format an IP address string in canonical form (IPv4 or IPv6). 
   * 
   * IPv4 address processing will convert "127.000.0.01" to "127.0.0.1".
   * IPv6 address processing writes the groups in lower case hex without leading zeros
   * and compresses the longest run of zero groups to "::".
   *
   * @param ipAddress the IP address text
   * @return the canonical IP address
   * @throws UnknownHostException if the value is not a valid IP address
   */
  public static final String formatCanonicalIP(String ipAddress) throws UnknownHostException
  {
    try
    {
      // parse using the JVM, formatting the address afterwards.
      byte[] address = InetAddress.getByName(ipAddress).getAddress();
      switch (address.length)
      {
      case 4:
        return formatCanonicalIPv4(address);
      case 16:
        return formatCanonicalIPv6(address);
      default:
        // should be never
        throw new IllegalArgumentException("Address must have 4 (IPv4) or 16 (IPv6) bytes");
      }
    }
    catch (IllegalArgumentException ex)
    {
      // Length errors are rethrown as UnknownHostException so callers only handle the one declared
      // exception.
      throw new UnknownHostException("Value '" + ipAddress + "' is not a valid IP address: " + ex.getMessage());
    }
  }
  
  
  /**
   * Format an IPv4 address to its canonical form.
   * 
   * @param address IPv4 address (4 bytes)
   */
  private static final String formatCanonicalIPv4(byte[] address) throws IllegalArgumentException
  {
    if (address.length != 4)
    {
      throw new IllegalArgumentException("IPv4 address must have four bytes");
    }
    
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < address.length; i++)
    {
      if (i > 0) 
      {
          b.append('.');
      }
      // The mask turns a signed byte into its unsigned value; for example, byte -64 prints as 192.
      b.append(address[i] & 0xff);
    }
    
    return b.toString();
  }
  
  
  /**
   * Format an IPv6 address to its canonical form.
   * 
   * @param address IPv6 address (16 bytes)
   */
  private static final String formatCanonicalIPv6(byte[] address) throws IllegalArgumentException
  {
    if (address.length != 16)
    {
      throw new IllegalArgumentException("IPv6 address must have 16 bytes");
    }
    
    // Builds the text form of a 16-byte address as eight 16-bit groups, then collapses the longest
    // run of zero groups. A run only replaces an earlier one when it is strictly longer, so among
    // equal runs the first wins.
    int[] groups = new int[8];
    int currentZeroStart = -1;
    int currentZeroLength = 0;
    int longestZeroStart = -1;
    int longestZeroLength = 0;

    for (int i = 0; i < groups.length; i++) 
    {
      // Each byte is masked because Java bytes are signed; without the masks a byte such as 0x80
      // would sign-extend into the other half of the group.
      groups[i] = ((address[i * 2] << 8) & 0xff00) | (address[i * 2 + 1] & 0xff);
      if (groups[i] == 0) 
      {
        currentZeroLength = (currentZeroStart == -1) ? 1 : currentZeroLength + 1;
        currentZeroStart = (currentZeroStart == -1) ? i : currentZeroStart;
        
        if (currentZeroLength > longestZeroLength) 
        {
          longestZeroLength = currentZeroLength;
          longestZeroStart = currentZeroStart;
        }
      }
      else 
      {
        currentZeroLength = 0;
        currentZeroStart = -1;
      }
    }
    
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < groups.length; i++) 
    {
      // Only runs of two or more zero groups are collapsed, so a single zero group prints as "0".
      // For example, 2001:0db8:0:0:0:0:0:1 has its run at index 2 with length 5; i jumps to 6 and
      // ":" is written, then group 7 adds ":1", giving "2001:db8::1".
      if (i == longestZeroStart && longestZeroLength > 1) 
      {
        i += longestZeroLength - 1;
        // A run that reaches the last group needs a second colon because no later group supplies
        // one. For example, 1:0:0:0:0:0:0:0 gives "1::", an all-zero address gives "::", and
        // 0:0:0:0:0:0:0:1 gives ":" followed by ":1", which is "::1".
        b.append((i == groups.length - 1) ? "::" : ":");
      } 
      else 
      {
        if (i > 0)
        {
          b.append(':');
        }
        b.append(String.format("%x", groups[i]));
      }
    }
    
    return b.toString();
  }

  
  public static void destroyCSRFTokenCookie(HttpServletRequest request, HttpServletResponse response)
  {
    // The path must match the context path used in setCSRFToken for the browser to drop the
    // cookie.
    com.oracle.determinations.web.util.WebUtil.clearCookie(response, CSRF_COOKIE_NAME, request.getContextPath());
  }
  
  
  /**
   * Get the (single use) page message from the session. If it does not exist, null is returned.
   * @param request the http request
   */
  public static WebMessage getPageMessage(HttpServletRequest request)
  {
    WebMessage message = null;
    HttpSession session = request.getSession(false);
    if (session != null)
    {
      message = (WebMessage)session.getAttribute(PAGE_MESSAGE_SESSION_KEY);
    }
    return message;
  }
  
  
  /**
   * Clear the (single use) page message from the session.
   * @param request the http request
   */
  public static void clearSessionPageMessage(HttpServletRequest request)
  {
    request.getSession(false);
    HttpSession session = request.getSession(false);
    if (session != null)
    {
      session.removeAttribute(PAGE_MESSAGE_SESSION_KEY);
    }
  }
  
  
  /**
   * Get the (single use) pagination information from the session.
   * @param request the http request
   * @return PaginationInfo
   */
  public static PaginationInfo getPaginationInfo(HttpServletRequest request)
  {
    PaginationInfo pageInfo = null;
    HttpSession session = request.getSession(false);
    if (session != null)
    {
      pageInfo = (PaginationInfo)session.getAttribute(PAGE_PAGINATION_SESSION_KEY);
    }
    return pageInfo;
  }
  
  
  /**
   * Get the session CSRF token
   * @param request the http request
   */
  public static String getCSRFToken(HttpServletRequest request)
  {
    String sessionId = null;
    HttpSession session = request.getSession(false);
    if (session != null)
    {
      sessionId = (String)session.getAttribute(CSRF_TOKEN_SESSION_KEY);
    }
    return sessionId;
  }
  
  
  /**
   * Set the session CSRF token and the matching CSRF cookie
   * @param request the http request
   * @param bareToken the unique token to be added to the session
   */
  private static void setCSRFToken(HttpServletRequest request, HttpServletResponse response, String bareToken)
  {
    HttpSession session = request.getSession();  
    session.setAttribute(CSRF_TOKEN_SESSION_KEY, bareToken);
    
    // maxAge 0 makes this a session-length cookie. httpOnly is false, so page script can read the
    // value; matchCSRFToken expects that same value back in the X-CSRF-Token header.
    setCookie(response, CSRF_COOKIE_NAME, bareToken, request.getContextPath(), 0, false, request.isSecure());
  }
  

  /**
   * Set OAuth Access Token
   * @param request the http request
   * @param accessToken OAuth Access Token
   */
  public static void setOAuthAccessTokenToSession(HttpServletRequest request, OAuthTokenSessionWrapper accessToken)
  {
     //set request scope
     request.setAttribute(OAUTH_ACCESS_TOKEN_SESSION_KEY, accessToken);
     
     //set session scope
     request.getSession().setAttribute(OAUTH_ACCESS_TOKEN_SESSION_KEY, accessToken);
  }
  
  /**
   * Get OAuth Access Token from the request
   * @param request the http request
   * @return OAuth Access Token from the request
   */
  public static OAuthTokenSessionWrapper getOAuthAccessTokenFromSession(HttpServletRequest request)
  {
    // getSession() creates a session if none exists.
    HttpSession session = request.getSession();
    return (session != null) ? (OAuthTokenSessionWrapper)session.getAttribute(OAUTH_ACCESS_TOKEN_SESSION_KEY) : null;
  }
  
  /**
   * Set OAuth Refresh Token
   * @param request the http request
   * @param refreshToken OAuth Refresh Token
   */
  public static void setOAuthRefreshTokenToSession(HttpServletRequest request, OAuthTokenSessionWrapper refreshToken)
  {
    HttpSession session = request.getSession();  
    session.setAttribute(OAUTH_REFRESH_TOKEN_SESSION_KEY, refreshToken);
  }
  
  /**
   * Get OAuth Refresh Token from the request
   * @param request the http request
   * @return OAuth Refresh Token from the request
   */
  public static OAuthTokenSessionWrapper getOAuthRefreshTokenFromSession(HttpServletRequest request)
  {
    HttpSession session = request.getSession();
    return (session != null) ? (OAuthTokenSessionWrapper)session.getAttribute(OAUTH_REFRESH_TOKEN_SESSION_KEY) : null;
    
  }
  
  /**
   * Get hub auth Nonce from the request
   * @param request
   * @return hub auth nonce from the request
   */
  public static String getHubAuthNonce(HttpServletRequest request)
  {
    // getSession() creates a session if none exists, in which case this returns null.
    HttpSession session = request.getSession();  
    return (String)session.getAttribute("hub.auth.nonce");
  }
  
  public static String getPostLoginRedirect(HttpServletRequest request, String defaultUri)
  {
    HttpSession session = request.getSession();  
    String redirect = (String)session.getAttribute("hub.auth.redirect");
    // The stored redirect is used when present; otherwise defaultUri is returned.
    return (redirect != null) ? redirect : defaultUri;
  }

  
  /**
   * Extract the bearer access token from the request header.
   * @param request the http request
   * @return the bearer access token
   */
  public static String getAccessTokenFromRequestHeader(HttpServletRequest request)
  {
    String accessToken = request.getHeader("Authorization");
    if (accessToken != null)
    {
      // Only a case-sensitive "Bearer" prefix and the whitespace after it are removed. For
      // example, "  Bearer abc " gives "abc", and other schemes are returned trimmed but otherwise
      // unchanged.
      accessToken = accessToken.trim().replaceAll("^Bearer\\s+", "");
    }
    
    return accessToken;
  }

  /**
   * Extract the random string value (used for preventing CSRF) within the Cookie header
   * 
   * @param request the http request
   */
  public static String[] getOAuthStateFromCookie(HttpServletRequest request) throws InvalidBase64DataException
  {
    String[] state = null;
    String cValue = getCookieValue(request, OAUTH2_STATE_COOKIE);
    if (cValue != null)
    {
      cValue = new String(Base64.decode(cValue));
      int index = cValue.indexOf(":");
      if (index > 0)
      {
        // The value is split at the first ':' only, so the nonce cannot contain ':' but the state
        // can. For example, "n1:a:b" gives ["n1", "a:b"]. A value with no ':', or one starting
        // with ':', gives [value, null].
        state = new String[] {cValue.substring(0,cValue.indexOf(":")), cValue.substring(cValue.indexOf(":")+1)};
      }
      else
      {
        state = new String[]{cValue, null};
      }
    }
    
    return state;
  }
  

  /**
   * Set the OAuth state cookie. This values stored as the concatination of 
   * the mandatory nonce value and an optional user defined state value, separated by a ':'
   * Base64 encoded.
   * @param request the http request
   * @param nonce random string (sanitised) to prevent CSRF 
   * @param state optional state describing action before redirection
   */
  public static void setOAuthStateCookie(HttpServletRequest request, HttpServletResponse response,
                                         String nonce, String state)
  {
    // Only checked when the JVM runs with assertions enabled.
    assert (nonce != null);
    // An empty or null state stores just the nonce. Both sides use the platform default charset
    // for the byte conversion.
    String value = StringUtils.isEmpty(state) ? nonce : nonce + ":" + state;
    com.oracle.determinations.web.util.WebUtil.setCookie(
        response, OAUTH2_STATE_COOKIE, Base64.encodeToString(value.getBytes()), 
        com.oracle.determinations.web.util.WebUtil.getAppPathFromOPAServlet(request), 0, true, request.isSecure()
    );
  }

  /**
   * Clear the OAuth State
   * 
   * @param request - HttpServletRequest instance.
   */
  public static void clearOAuthStateFromCookie(HttpServletRequest request, HttpServletResponse response)
  {
    com.oracle.determinations.web.util.WebUtil.clearCookie(
        response, OAUTH2_STATE_COOKIE, com.oracle.determinations.web.util.WebUtil.getAppPathFromOPAServlet(request)
    );
  }
  
  /**
   * Add a parameter to a URL. This properly uses any ? or & before adding
   * the &param=... to the request.
   * @param url base url string
   * @param paramName name of parameter
   * @param paramValue unescaped / encoded parameter value
   * @return base url with parameter added
   */
  public static String addParameterToUrl(String url, String paramName, String paramValue)
  {
    String param = urlParamEncode(paramName) + "=" + paramValue;
    // The name is encoded but the value is appended as given, so the caller must encode it. For
    // example, "page?x=1" gives "page?x=1&n=v" and "page" gives "page?n=v".
    if (url.contains("?") && !url.endsWith("?") && !url.endsWith("&"))
    {
      return url + "&" + param;
    }
    return url + "?" + param;
  }
  
  
  /**
   * Remove any param from a url
   * @param url base URL string containing optional parameters to remove
   * @param paramName parameter name to remove
   * @return the base URL with the parameter removed
   */
  public static String removeParameterFromUrl(String url, String paramName)
  {
    // remove any param, empty or otherwise
    return url.replaceAll( "\\?" + urlParamEncode(paramName) + "=[^&;]*\\&", "?")
              .replaceAll( "(\\?|\\&)" + urlParamEncode(paramName) + "=.*?(\\&|;|$)", "$2");
  }

  
  /**
   * Get the authentication subject parsed from a JWT Token (i.e. username). Null is returned
   * if no subject is available.
   * @param request the http request
   * @return subject of the JWT token
   * @throws HubRuntimeException on error
   * @throws JOSEException 
   * @throws ParseException 
   */
  public static String getAuthSubject(HttpServletRequest request, HttpServletResponse response,
      boolean rollExpiration) throws HubRuntimeException, JOSEException, ParseException
  {
    JWTClaimsSet claims = WebAuthorizationUtil.getJWTClaims(request, response, rollExpiration);
    // Returns null when no JWT claims are available.
    return (claims != null) ? claims.getSubject() : null;
  }


  /**
   * Set up a cookie, allowing the httpOnly aspect.
   * @param response the http response
   * @param name cookie name
   * @param value cookie value
   * @param path the absolute server / uri path to the context
   * @param maxAge cookie duration in seconds - 0 is session length only
   * @param httpOnly the httpOnly switch, if true the cookie can not be read by Javascript
   * @param secure if true the cookie can only be transmitted via SSL
   */
  public static void setCookie(HttpServletResponse response, String name, String value, 
                               String path, int maxAge, boolean httpOnly, boolean secure)
  {
    com.oracle.determinations.web.util.WebUtil.setCookie(response, name, value, path, maxAge, httpOnly, secure);
  }


  /**
   * Test if the Anti-CSRF (Cross Site Request Forgery) token on the X-CSRF-Token header 
   * matches the session value.
   */
  public static boolean matchCSRFToken(HttpServletRequest request) throws HubCSRFFailedException
  {
    String headerToken = request.getHeader("X-CSRF-Token");
    HttpSession session = request.getSession(false);
    if (session != null)
    {
      String matchToken = (String)session.getAttribute(CSRF_TOKEN_SESSION_KEY);
    
      // Both the header and the session token must be present and equal. A request with no session
      // always fails.
      return (headerToken != null && matchToken != null && matchToken.equals(headerToken));
    }
    return false;
  }
  

  public static String getOPMVersionFromUserAgent(HttpServletRequest request) {
    Enumeration<String> headerEnum = request.getHeaders("User-Agent");
    String callingOpmVersion = null;
    // Returns the text after "OPM/" from the first User-Agent header that starts with it, or null
    // if none does.
    while (headerEnum.hasMoreElements() && callingOpmVersion == null) {
      String userAgent = headerEnum.nextElement();
      if (userAgent.startsWith("OPM/")) {
        callingOpmVersion = userAgent.substring(4);
      }
    }
    return callingOpmVersion;
  }
  
  /**
   * The OPM release version from an "OPM/<version>" User-Agent header, cut to its first three
   * dotted parts (e.g. "12.2.13" from "12.2.13.401"), or null when no such header was sent.
   */
  public static String getOPMReleaseVersionFromUserAgent(HttpServletRequest request) {
    String version = getOPMVersionFromUserAgent(request);
    if (version == null) {
      return null;
    }
    version = version.trim();
    int space = version.indexOf(' ');
    if (space > 0) {
      version = version.substring(0, space);
    }
    String[] parts = version.split("\\.");
    if (parts.length <= 3) {
      return version;
    }
    return parts[0] + "." + parts[1] + "." + parts[2];
  }

}
