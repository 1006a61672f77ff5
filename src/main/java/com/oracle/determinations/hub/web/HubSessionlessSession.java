/*
 * Keeps session state in browser cookies instead of server memory. The constructor rebuilds
 * attributes from the request's authentication token and cookies, and writeAttributesToCookie
 * turns attributes set during the request back into cookies on the response. Two maps share the
 * work: sessionAttributues holds everything readable, and newSessionAttributues holds only what
 * setAttribute stored during this request. OAuth tokens and the connection are written as JWE
 * strings from the EncoderService, the page message as Base64 JSON and the time zone as a plain
 * offset. Callers must call writeAttributesToCookie before the response is committed, and
 * HttpSession methods that need server-side state throw instead.
 */
package com.oracle.determinations.hub.web;

import com.nimbusds.jose.JOSEException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.model.OAuthTokenSessionWrapper;
import com.oracle.determinations.hub.model.SimpleDisplayableMessage;
import com.oracle.determinations.hub.service.EncoderService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.AuthenticationTokenWrapper;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JWEBuilder;
import com.oracle.determinations.hub.util.LocalizationFactory;
import com.oracle.determinations.hub.util.WebAuthorizationUtil;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.util.CookieSession;
import com.oracle.determinations.web.util.WebUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HubSessionlessSession implements HttpSession, CookieSession {
    private static final Logger LOG = LogManager.getLogger(HubSessionlessSession.class);

    /**
     * Cleared at the context path by invalidate; it covers every cookie writeAttributesToCookie
     * can set, plus the ACS session ID.
     */
    private static final String[] CLEAR_HUB_SESSION_COOKIES = {
            "opa.hub.page.message",
            "opa.hub.tz",
            "opa.hub.oauth.RefreshToken",
            "opa.hub.oauth.AccessToken",
            "opa.ACS-Session-ID",
            "oauth.connection",
    };
    /**
     * Cleared at the path given by WebUtil.getAppPathFromOPAServlet rather than at the context
     * path.
     */
    private static final String[] CLEAR_OPA_SESSION_COOKIES = {
            "opa-oauth2-state"
    };

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServletContext servletContext;
    /**
     * Everything getAttribute can return: values restored from cookies and the auth token, plus
     * any set or removed during this request.
     */
    private HashMap<String, Object> sessionAttributues = new HashMap<>();
    /**
     * Holds only values set during this request; writeAttributesToCookie persists just these, so
     * restored values are not rewritten.
     */
    private HashMap<String, Object> newSessionAttributues = new HashMap<>();
    /**
     * Holds the raw auth cookie string when its token is valid, otherwise a fresh random UUID, so
     * an unauthenticated client gets a different ID on each request.
     */
    private String id = null;
    
    public HubSessionlessSession(HttpServletRequest request,  HttpServletResponse response, ServletContext servletContext) {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
        // A failure while restoring is logged and swallowed, and the session keeps whatever
        // attributes were stored before it.
        try {
            readAttributesFromCookies();
        } catch (Throwable t) {
            LOG.error("Error reconstituting Session", t);
        }
    }     
    
    public static boolean requestHasSessionState(HttpServletRequest request, HttpServletResponse response) {
        // True only when the auth cookie yields a token; other cookies, such as the time zone
        // alone, do not count.
        return null != WebAuthorizationUtil.getAuthenticationTokenFromCookie(request, response);
    }

    public final void writeAttributesToCookie() {
        String path = request.getContextPath();
        // Passed as the secure flag for every cookie written below, so cookies follow the scheme
        // of the current request.
        boolean secure = request.isSecure();
        
        try {
            for (Map.Entry<String, Object> entry : newSessionAttributues.entrySet()) {
                String value;
                Object obj = entry.getValue();
                // The auth user, ACS session ID and CSRF token are skipped because reading
                // restores them from the auth token, and the locale because reading takes it from
                // the request.
                switch (entry.getKey()) {
                    case "opa.hub.authUser":   
                        //Don't restore
                        break;
                    case "opa.hub.locale":
                        //Not written to a cookie here
                        break;    
                    case "opa.hub.page.message":
                        value = pageMessageToCookieValue((WebMessage) obj);
                        WebUtil.setCookie(response, entry.getKey(), value, path, 0, true, secure);
                        break;     
                    case "opa.hub.tz":
                        // Example: a zone with a raw offset of +5:30 is written as "19800000"
                        // (milliseconds); daylight saving rules are not kept.
                        value = timezoneToCookieValue((SimpleTimeZone) obj);
                        WebUtil.setCookie(response, entry.getKey(), value, path, 0, true, secure);
                        break;   
                    case "opa.hub.oauth.RefreshToken":
                        value = oauthTokenToCookieValue((OAuthTokenSessionWrapper) obj);
                        WebUtil.setCookie(response, entry.getKey(), value, path, 0, true, secure);
                        break;                      
                    case "opa.hub.oauth.AccessToken":
                        value = oauthTokenToCookieValue((OAuthTokenSessionWrapper) obj);
                        WebUtil.setCookie(response, entry.getKey(), value, path, 0, true, secure);
                        break;                            
                    case "oauth.connection":
                        value = idcsConnectionToCookieValue((IDCSConnection) obj);
                        WebUtil.setCookie(response, entry.getKey(), value, path, 0, true, secure);
                        break;
                    case "opa.ACS-Session-ID":
                        //short-circuit for this cookie
                        break;
                    case "opa.hub.CSRF-Token":
                        //short-circuited
                        break;
                    default:
                        // This throw lands in the catch below and is rethrown as a generic
                        // RuntimeException; because HashMap order is unspecified, which other
                        // entries got their cookies first is not fixed.
                        throw new RuntimeException("Unexpected session attribute name=" + entry.getKey() + ", value=" + entry.getValue());                
                    }
            }
        } catch (Exception e) {
             LOG.error("Error writing cookies", e);
             throw new RuntimeException("Error writing cookies");
        }
    }

    /**
     * Encrypts the connection's JSON as a JWE through the EncoderService; a null connection yields
     * a null cookie value.
     */
    private String idcsConnectionToCookieValue(IDCSConnection conn) throws JOSEException, HubRuntimeException {
         if (conn == null) {
            return null;
        }
        
        String jsonString = conn.toJson().toString();
        return ServiceLocator.getInstance().getEncoderService().getJWEBuilder().makeJwe(jsonString);
    }
    
    /**
     * The JWE holds the wrapper's JSON, and getOAuthTokenSessionWrapperFromJson reads it back,
     * expecting a token key and an optional expiry; null stays null.
     */
    private String oauthTokenToCookieValue(OAuthTokenSessionWrapper token) throws JOSEException, HubRuntimeException {
        if (token == null) {
            return null;
        }
        
        return ServiceLocator.getInstance().getEncoderService().getJWEBuilder().makeJwe(token.toJson().toString());
    }
    
    
    /**
     * Localizes the message now for the request locale and stores Base64 of a JSON object with
     * message and type, so the next request gets the already translated text; both directions use
     * the platform default charset.
     */
    private String pageMessageToCookieValue(WebMessage message) throws IOException {
        if (message == null) {
            return null;
        }

        JSONObject valueJson = new JSONObject();
        HubLocalizer localizer = LocalizationFactory.getLocalizer(com.oracle.determinations.hub.util.WebUtil.getLocale(request));
        valueJson.put("message", localizer.localize(message)).
            put("type", message.getType());
	return Base64.encodeToString(valueJson.toString().getBytes());
    }
     
    /**
     * Reverses pageMessageToCookieValue; the restored message wraps the stored text as is, so it
     * is not localized again.
     */
    private WebMessage pageMessageFromCookie(String value) throws IOException, InvalidBase64DataException {
        JSONObject valueJson = new JSONObject(new String(Base64.decode(value)));
        return new WebMessage(new SimpleDisplayableMessage(valueJson.getString("message")), 
                        valueJson.getInt("type"));
    }
      
     private String timezoneToCookieValue(SimpleTimeZone tz) {
         if (tz == null) {
            return null;
        }
        return ((tz.getRawOffset()) + "");
     }

     /**
      * Only the raw offset comes back, under an empty ID; a non-numeric value throws
      * NumberFormatException, which the read loop logs before moving on.
      */
     private SimpleTimeZone timezoneFromCookieValue(String value)  {
        return new SimpleTimeZone(Integer.parseInt(value), "");
    }

    /**
     * The auth token attributes are stored first, so an opa.ACS-Session-ID cookie met later in the
     * loop replaces the JWT ID with its decrypted value.
     */
    private final void readAttributesFromCookies() throws IOException {
        String authCookieValue = WebAuthorizationUtil.getAuthStringFromCookie(request);
        AuthenticationTokenWrapper authWrapper = WebAuthorizationUtil.getAuthenticationTokenFromCookie(authCookieValue, request, response);
        if (authWrapper != null) {
            id = authCookieValue;
            sessionAttributues.put("opa.hub.authUser", authWrapper.auth);
            sessionAttributues.put("opa.ACS-Session-ID", authWrapper.claims.getJWTID());
            sessionAttributues.put("opa.hub.CSRF-Token", authWrapper.claims.getJWTID());
        } else {
            id = UUID.randomUUID().toString();
        }
        Cookie[] cookies = request.getCookies();
        // With no cookies only the auth-derived attributes, if any, are kept, and the encoder
        // service is never looked up.
        if (cookies == null) {
            return;
        }
        EncoderService encoderService;
        JWEBuilder jweBuilder;
        try {
            encoderService = ServiceLocator.getInstance().getEncoderService();
            jweBuilder = encoderService.getJWEBuilder();
        } catch (Exception e) {
            // Failing to get the encoder stops all cookie restoring; the constructor logs it and
            // keeps the auth-derived attributes.
            throw new IOException("Error reading cookies", e);
        }
        for (Cookie cookie : request.getCookies()) {
            // Each cookie is parsed on its own, so a bad one is logged by name and skipped without
            // losing the others.
            try {
                String value = cookie.getValue();
                String name = cookie.getName();
                JSONObject json;
                switch (name) {
                    case "opa.hub.authUser":   
                        //Don't restore 
                        break;
                    case "opa.hub.locale":
                        // The locale comes from the request through the helper, not from this
                        // cookie's value.
                        sessionAttributues.put(name, com.oracle.determinations.hub.util.WebUtil.getRequestCookieLocale(request));
                        break;    
                    case "opa.hub.page.message":
                        sessionAttributues.put(name, pageMessageFromCookie(value));
                        break;     
                    case "opa.hub.tz":
                        sessionAttributues.put(name,timezoneFromCookieValue(value));
                        break;  
                    case "opa.hub.oauth.RefreshToken":
                        json = new JSONObject(jweBuilder.getString(value));
                        sessionAttributues.put(name, getOAuthTokenSessionWrapperFromJson(json));
                        break;                         
                    case "opa.hub.oauth.AccessToken":
                        json = new JSONObject(jweBuilder.getString(value));
                        sessionAttributues.put(name, getOAuthTokenSessionWrapperFromJson(json));
                        break;                      
                    case "oauth.connection":
                        json = new JSONObject(jweBuilder.getString(value));
                        sessionAttributues.put(name, new IDCSConnection(json, encoderService.getDefaultEncoder()));
                        break;
                    case "opa.ACS-Session-ID":
                        sessionAttributues.put(name, jweBuilder.getString(value));
                        break;                            
                    case "opa.hub.CSRF-Token":
                        //short-circuited
                        break;
                    // Unknown cookies are ignored here, unlike writeAttributesToCookie, which
                    // throws on names it does not know.
                    default:
                        break;
                    }
                } catch (Exception e) {
                    LOG.error("Error getting value from cookie " + cookie.getName());
                }    
        }
        
    }
    
	/**
	 * This and every other HttpSession method that needs server-side bookkeeping throws; the ones
	 * that work are the attribute methods, getId, getServletContext and invalidate.
	 */
	public long getCreationTime() {
           throw new RuntimeException("Not implemented in Sessionless mode");
	}

	@Override
	public String getId() {
       return id;
	}

	public long getLastAccessedTime() {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	@Override
	public ServletContext getServletContext() {
	    return servletContext;
    }

	public void setMaxInactiveInterval(int interval) {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	public int getMaxInactiveInterval() {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	public HttpSessionContext getSessionContext() {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	@Override
	public Object getAttribute(String name) {
        return sessionAttributues.get(name);
    }

	public Object getValue(String name) {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	@Override
	public Enumeration<String> getAttributeNames() {
        // Lists restored names and set names alike, including auth-derived ones such as
        // opa.hub.authUser.
        return Collections.enumeration(sessionAttributues.keySet());
    }

	public String[] getValueNames() {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	@Override
	public void setAttribute(String name, Object value) {
        // The value is readable at once but is persisted only when writeAttributesToCookie runs,
        // and a name that method does not know makes it throw then.
        sessionAttributues.put(name, value);
        newSessionAttributues.put(name, value);
    }

	public void putValue(String name, Object value) {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	@Override
	public void removeAttribute(String name) {
        // Both maps are updated before the name check, so a name such as opa.hub.authUser is
        // dropped from memory and then throws without clearing any cookie.
        sessionAttributues.remove(name);
        newSessionAttributues.remove(name);
        String path = request.getContextPath();
        switch (name) {
            case "opa.hub.page.message":
            case "opa.hub.tz":
            case "opa.hub.locale":
            case "opa.hub.oauth.RefreshToken":
            case "opa.hub.oauth.AccessToken":
            case "opa.ACS-Session-ID":
            case "oauth.connection":
                // Clears the cookie at the context path, the same path writeAttributesToCookie
                // uses.
                WebUtil.clearCookie(response, name, path);
                break;
            default:
                throw new RuntimeException("Unknown session attribute name");                
        }
    }

	public void removeValue(String name) {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

	@Override
	public void invalidate() {
        // Both maps are cleared, so values set earlier in this request are not written by
        // writeAttributesToCookie.
        sessionAttributues.clear();
        newSessionAttributues.clear();
        for (String cookie : CLEAR_HUB_SESSION_COOKIES) {
            WebUtil.clearCookie(response, cookie, request.getContextPath());
        }
        for (String cookie : CLEAR_OPA_SESSION_COOKIES) {
            WebUtil.clearCookie(response, cookie, WebUtil.getAppPathFromOPAServlet(request));
        }        
    }

	public boolean isNew() {
        throw new RuntimeException("Not implemented in Sessionless mode");
    }

    private OAuthTokenSessionWrapper getOAuthTokenSessionWrapperFromJson(JSONObject json) {
        // Expiry is optional epoch milliseconds, and without it the wrapper gets a null date; a
        // missing token key throws, and the read loop then skips that cookie.
        Date expiry = json.has("expiry") ? new Date(json.getLong("expiry")) : null;

        return new OAuthTokenSessionWrapper(json.getString("token"), expiry);
    }

    public boolean isAuthenticatedSession() {
        // True when a valid auth cookie was read at construction or opa.hub.authUser was set
        // since; that attribute is never written back to a cookie.
        return this.getAttribute("opa.hub.authUser") != null;
    }

}
