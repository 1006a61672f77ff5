package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubCSRFFailedException;
import com.oracle.determinations.hub.exception.HubNotLoggedInException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.LocalizationFactory;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.IAudit;
import com.oracle.determinations.util.http.HttpUtils;
import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for all Actions; subclasses provide the submit operation.
 */
public abstract class Action
{
    private static final Logger log = LogManager.getLogger(Action.class);

    /**
     * Set by init; the getters, localizer and header checks need init to have run first.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;
    private TemplateEngine templateEngine;
    private HubLocalizer localizer;
    private boolean mobileContext;

    /** Template folder location */
    public static final String TEMPLATE_LOC = "hub/templates";

    /**
     * Either a single Audit or an Audits group; see getCurrentAudit.
     */
    private IAudit genericAudit;

    /**
     * @return the request
     */
    public final HttpServletRequest getRequest()
    {
        return request;
    }

    /**
     * @return the response
     */
    public final HttpServletResponse getResponse()
    {
        return response;
    }

    /**
     * Declares whether or not this action requires a feature set or not. If it does, the command
     * will be blocked before performing any logic.
     * 
     * @return bitset of hub features required for accessing this action. return 0 for a feature
     *         which is not sensitive to feature set restrictions.
     */
    public byte requiresFeatures()
    {
        return 0;
    }

    /**
     * @return True if this is a mobile context (mobile site or REST API), false otherwise.
     */
    public boolean isMobileContext()
    {
        return mobileContext;
    }

    public void setMobileContext(boolean mobileContext)
    {
        this.mobileContext = mobileContext;
    }

    /**
     *
     * @return IAudit interface implementation if set.
     */
    public IAudit getAudit()
    {
        return genericAudit;
    }

    /**
     *
     * @param audit Audit for REST API to be initialized by derived classes.
     */
    public void setAudit(IAudit audit)
    {
        genericAudit = audit;
    }

    /**
     * Get the HubLocalizer instance for the locale the client requested.
     * 
     * @return the HubLocalizer instance for the specified Locale.
     */
    public final synchronized HubLocalizer getLocalizer()
    {
        // Resolved lazily from the request locale and kept for the life of this action.
        if (localizer == null)
        {
            synchronized (this)
            {
                localizer = LocalizationFactory.getLocalizer(WebUtil.getLocale(request));
            }
        }
        return localizer;
    }

    public final String localize(Localizable message)
    {
        return getLocalizer().localize(message);
    }

    /**
     * @return the templateEngine
     */
    public final TemplateEngine getTemplateEngine()
    {
        return templateEngine;
    }

    /**
     * Initialize the template and request information.
     *
     * @param request The incoming request.
     * @param response The resulting response.
     * @param templateEngine The template engine to use.
     * @throws ServletException When a servlet exception occurs.
     * @throws IOException When an error occurs.
     */
    public void init(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine)
            throws ServletException, IOException
    {
        this.request = request;
        this.response = response;
        this.templateEngine = templateEngine;
    }

    /**
     * Assert that the PermissionContext indicates the user is logged in.
     *
     * @param ctx The permission context.
     * @throws HubNotLoggedInException If the user is not logged in.
     */
    protected final void assertLoggedIn(PermissionContext ctx) throws HubNotLoggedInException
    {
        if (ctx == null || !ctx.isLoggedIn())
        {
            throw new HubNotLoggedInException();
        }
    }

    /**
     * Assert that the AuthenticationToken is not null.
     *
     * @param token The authentication token.
     * @throws HubNotLoggedInException If the auth token was null.
     */
    protected final void assertLoggedIn(AuthenticationToken token) throws HubNotLoggedInException
    {
        if (token == null)
        {
            throw new HubNotLoggedInException();
        }
    }

    /**
     * Handles a permission failure by redirecting to the given page with an error message.
     *
     * @param e The permission exception.
     * @param redirect The redirect page.
     * @throws IOException For errors in sendRedirect.
     */
    protected void handlePermissionsException(HubPermissionException e, String redirect) throws IOException
    {
        // The exception is not used; every permission failure shows the same text.
        WebMessage message = new WebMessage(
                new LocalizableMessage("You do not have permission to perform that action"),
                WebMessage.ERROR);
        handleErrorRedirect(message, redirect);
    }

    /**
     * Handles a permission failure by redirecting to the root page with an error message.
     *
     * @param e The permission exception.
     * @throws IOException For errors in sendRedirect.
     */
    protected void handlePermissionsException(HubPermissionException e) throws IOException
    {
        WebMessage message = new WebMessage(
                new LocalizableMessage("You do not have permission to perform that action"),
                WebMessage.ERROR);
        handleErrorRedirect(message);
    }

    /**
     * Handles the error by redirecting with the input message.
     *
     * @param message The message to put into the session for later redirection.
     * @throws IOException For errors in sendRedirect.
     */
    protected final void handleErrorRedirect(WebMessage message) throws IOException
    {
        // "/" is resolved against the web app root by handleErrorRedirect.
        handleErrorRedirect(message, "/");
    }

    /**
     * Handles the error by redirecting with the input message.
     *
     * @param message The message to put into the session for later redirection.
     * @param redirect The redirect page.
     * @throws IOException For errors in sendRedirect.
     */
    protected final void handleErrorRedirect(WebMessage message, String redirect) throws IOException
    {
        // Stored in the session before redirecting so the next page's initBasicContext shows it
        // once.
        WebUtil.setSessionPageMessage(getRequest(), message);
        // redirect is relative to the web app root and becomes an absolute URL here.
        redirect = WebUtil.getWebAppURL(getRequest(), redirect);
        // encodeRedirectURL may append the session id for clients without cookies.
        getResponse().sendRedirect(getResponse().encodeRedirectURL(redirect));
    }

    public final String getErrorRedirectURL()
    {
        return getResponse().encodeRedirectURL(WebUtil.getWebAppURL(getRequest(), "/"));
    }

    /**
     * submit method
     *
     * @throws ServletException
     * @throws IOException
     */
    public abstract void submit() throws ServletException, IOException;

    /**
     * Assert that the request as a X-Requested-With header, which need to be set for AJAX/JSON
     * requests to mitigate CSRF.
     *
     * @throws HubPermissionException
     */
    protected final void assertRequestedWith() throws HubPermissionException
    {
        HttpServletRequest request = this.getRequest();
        String requestedWith = request.getHeader("X-Requested-With");
        // Only presence is checked; any value, even empty, passes.
        if (requestedWith == null)
        {
            log.error("Request missing X-Requested-With");
            throw new HubCSRFFailedException();
        }
    }

    /**
     * Assert that the origin or referer headers match the host. Input parameter is to support
     * transitional use of this method in servers where requests may come from UI pages where these
     * headers are missing.
     *
     * @param allowMissingOriginReferer If true, this method will first check if neither header has
     *                                  been set. If so, the method will return success, else
     *                                  failure if there is no match.
     * @throws HubPermissionException    If the origin does not match.
     */
    protected final void assertMatchingOrigin(boolean allowMissingOriginReferer) throws HubPermissionException
    {
        HttpServletRequest request = this.getRequest();
        String origin = request.getHeader("origin");
        String host = request.getHeader("host");
        // Origin is preferred; referer is the fallback.
        if (origin == null)
        {
            origin = request.getHeader("referer");
        }
        // This only excuses both headers being absent; a present but mismatched origin still
        // fails, as does a missing host.
        if (origin == null && allowMissingOriginReferer)
        {
            // Neither header has been set; the caller accepts lack of origin/referer.
            return;
        }
        boolean isValid = false;
        if (origin != null && host != null)
        {
            // Header: host=my-host:port, origin=my-scheme://my-host:port
            // Header: host=my-host, referer=my-scheme://my-host/foo?bar
            try
            {
                URI originURI = new URI(origin);
                String originScheme = originURI.getScheme();
                // Expected scheme comes from whether this request arrived over a secure
                // connection, not from any header.
                String hostScheme = request.isSecure() ? "https" : "http";
                int hostColonIdx = host.indexOf(":");
                String hostHost;
                int hostPort;
                if (hostColonIdx >= 0)
                {
                    hostHost = host.substring(0, hostColonIdx);
                    // A non-numeric port throws here and the request is treated as invalid.
                    hostPort = Integer.parseInt(host.substring(hostColonIdx + 1));
                }
                else
                {
                    hostHost = host;
                    // URI returns -1 if no explicit port is set in the origin.
                    hostPort = -1;
                }
                if (originScheme.equalsIgnoreCase(hostScheme) && originURI.getHost().equalsIgnoreCase(hostHost)
                        && originURI.getPort() == hostPort)
                {
                    isValid = true;
                }
            }
            catch (Exception ex)
            {
                // An unparsable origin is treated as invalid.
            }
        }
        if (!isValid)
        {
            log.error("Request from invalid origin: '" + origin + "'");
            throw new HubCSRFFailedException();
        }
    }

    /**
     * @return True if the If-Match header has been set, false otherwise.
     */
    public boolean hasIfMatchHeader()
    {
        return this.request.getHeader("If-Match") != null;
    }

    /**
     * Determines if an If-Match header exists and if so, whether it has an ETag that matches the
     * argument.
     *
     * @param targetETag The required ETag
     * @return True if the header is "*" or contains targetETag. False if targetETag is null, the
     *         header is missing or empty, or no ETag in it matches.
     */
    public boolean ifMatchETag(String targetETag)
    {
        String ifMatch = this.request.getHeader("If-Match");
        // A blank header, a missing header or a null target ETag gives false.
        if (targetETag != null && ifMatch != null && ifMatch.trim().length() != 0)
        {
            if (ifMatch.trim().equals("*"))
            {
                return true;
            }
            // A token must equal targetETag exactly.
            List<String> tokens = HttpUtils.tokenizeETag(ifMatch);
            return tokens.contains(targetETag);
        }
        return false;
    }

    /**
     * @return True if the If-None-Match header has been set, false otherwise.
     */
    public boolean hasIfNoneMatchHeader()
    {
        return this.request.getHeader("If-None-Match") != null;
    }

    /**
     * Determines if an If-None-Match header exists and if so, whether it has an ETag that matches
     * the argument.
     * 
     * @param targetETag The required ETag
     * @return True if the header is "*" or contains targetETag. False if targetETag is null, the
     *         header is missing or empty, or no ETag in it matches.
     */
    public boolean ifNoneMatchETag(String targetETag)
    {
        String ifNoneMatch = this.request.getHeader("If-None-Match");
        // Same rules as ifMatchETag: "*" matches anything, and blank or missing gives false.
        if (targetETag != null && ifNoneMatch != null && ifNoneMatch.trim().length() != 0)
        {
            if (ifNoneMatch.trim().equals("*"))
            {
                return true;
            }
            List<String> tokens = HttpUtils.tokenizeETag(ifNoneMatch);
            return tokens.contains(targetETag);
        }
        return false;
    }

    /**
     *
     * @param action Action instance
     * @return the current Audit of the action's audit, or the audit itself if it is an Audit. null otherwise.
     */
    public static Audit getCurrentAudit(Action action)
    {
        IAudit audit = action.getAudit();

        // An Audits group yields its current audit.
        if (audit instanceof Audits)
        {
            return ((Audits) audit).current();
        }
        else if (audit instanceof Audit)
        {
            return (Audit) audit;
        }

        return null;
    }

    /**
     *
     * @param action Action instance
     * @return true if successfully committed audit, false otherwise
     */
    public static boolean commitAudit(Action action)
    {
        // False when the action or its audit is null, otherwise the result of commit.
        if (action != null && action.getAudit() != null)
        {
            return action.getAudit().commit();
        }

        return false;
    }
}
