package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.LocalizationFactory;
import com.oracle.determinations.hub.util.TemplateUtil;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.hub.web.action.validation.Warnings;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.util.WebUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Template Engine.
 */
public final class TemplateEngine
{
    /** Logging */
    private static final Logger log = LogManager.getLogger(TemplateEngine.class);

    /** Http Attribute containing the locale. */
    public static final String HUB_LOCALE_KEY = "hub-locale";

    /** Http Attribute containing the version number. */
    private static final String HUB_VERSION_KEY = "hub-version";
    /**
     * Build number, release date and release name are set once on the shared parent context, next
     * to the version.
     */
    private static final String HUB_VERSION_BUILD_KEY = "build-number";
    private static final String HUB_RELEASE_DATE_KEY = "build-date";
    private static final String HUB_RELEASE_NAME = "build-name";

    /** Http Attribute containing path to use for images. */
    private static final String IMAGE_PATH_KEY = "image-path";

    /** Http Attribute containing the path to use for css, js scripts. */
    private static final String STYLE_PATH_KEY = "style-path";
    /**
     * Resource path is built from the same folder as the style path.
     */
    private static final String RESOURCE_PATH_KEY = "resource-path";

    /** Http Attribute containing context path to use for REST endpoints. */
    private static final String CONTEXT_PATH_KEY = "context-path";

    /**
     * Application path comes from the OPA servlet, not from this request's context path.
     */
    private static final String OPA_APP_PATH_KEY = "opa-app-path";

    /** Http Attribute containing the top level path of the server. */
    private static final String SERVER_PATH_KEY = "server-path";

    /** Http Attribute containing the REST api path. */
    private static final String HUB_API_PATH_KEY = "api-path";

    private static final String JSON_PATH_KEY = "json-path";

    private static final String HELP_URL_KEY = "help-url";

    /** Http Attributes containing the current user. */
    private static final String USER_KEY = "current-user";
    private static final String USER_MENU_KEY = "current-user-menu";
    private static final String AUTH_TOKEN_KEY = "current-user-auth";

    /** Http Attribute containing the active top menu tab. */
    private static final String TMENU_ACTIVE = "tmenu-active";

    /** Http Attribute containing the top level tab menu type for users. */
    public static final String TMENU_USERS = "users";

    /** Http Attribute containing the top level tab menu type for deployments. */
    public static final String TMENU_DEPLOYMENTS = "deployments";

    /** Http Attribute for containing the date format. */
    private static final String DATE_FORMAT_KEY = "date-format";

    /** Http Attribute containing the timezone. */
    private static final String TIMEZONE_KEY = "timezone";

    /** Http Attribute containing the I18N provider. */
    private static final String HUB_LOCALIZE_KEY = "i18n";

    /**
     * Feature set, logout and external identity are put only by initContext, so templates rendered
     * with initBasicContext alone do not see them.
     */
    private static final String FEATURE_SET_KEY = "features";

    private static final String DISPLAY_LOGOUT_KEY = "displayLogout";

    private static final String EXTERNAL_IDENTITY_KEY = "externalIdentity";

    /** The Velocity engine. */
    private final VelocityEngine vEngine;

    /**
     * Shared by every request context; child contexts read through to it, and a put on a child
     * shadows a key without changing this one.
     */
    private VelocityContext parentContext;

    /** Constructor. */
    public TemplateEngine()
    {
        Properties properties = new Properties();
        // Velocity log output goes to Log4J under this class's logger name.
        properties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        properties.put("runtime.log.logsystem.log4j.logger", this.getClass().getName());
        // With a developer path set, templates are read from that folder with caching off, so
        // edits show on the next render; otherwise they load from the classpath.
        if (TemplateEngineDebugging.DeveloperVelocityTemplatePath != null)
        {
            properties.setProperty("resource.loader", "dev");
            properties.setProperty("dev.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
            properties.setProperty("dev.resource.loader.path", TemplateEngineDebugging.DeveloperVelocityTemplatePath);
            properties.setProperty("dev.resource.loader.cache", "false");
        }
        else
        {
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        }
        vEngine = new VelocityEngine(properties);
        parentContext = new VelocityContext();
        // Expose the Hub version and release date to all contexts.
        parentContext.put(HUB_VERSION_KEY, "12.2.14.202");
        parentContext.put(HUB_VERSION_BUILD_KEY, "202");
        parentContext.put(HUB_RELEASE_DATE_KEY, "Tuesday, 30 April 2019 12:07");
        parentContext.put(HUB_RELEASE_NAME, "19A");
    }

    /**
     * This is the core of the template engine, all other services call this
     * 
     * @param templateName
     * @param context
     * @param writer
     */
    public void evaluate(String templateName, VelocityContext context, Writer writer)
    {
        try
        {
            // A false result becomes an exception, so callers never get silently empty output.
            boolean result = vEngine.mergeTemplate(templateName, "UTF-8", context, writer);
            if (!result)
            {
                throw new RuntimeException("mergeTemplate returned false");
            }
        }
        catch (Exception ex)
        {
            // Every failure, including a missing template or a write error, is rethrown unchecked
            // with the cause kept.
            throw new RuntimeException("EvaluatedString", ex);
        }
    }

    /**
     * Evaluates the template and writes the contents to the servlet output
     * stream. The output is buffered so the content length can be set, and the
     * buffer is flushed at the end.
     * 
     * @param templateName
     * @param context
     * @param response
     * 
     */
    public void evaluate(String templateName, VelocityContext context, HttpServletResponse response)
    {
        // Output is buffered so Content-Length can be set before any byte reaches the client; 1536
        // is only the starting capacity.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1536);
        try
        {
            OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
            boolean result = vEngine.mergeTemplate(templateName, "UTF-8", context, osw);
            if (!result)
            {
                throw new RuntimeException("mergeTemplate returned false");
            }

            // Must flush before taking the size, or characters still held by the writer are
            // missing from both the count and the body.
            osw.flush();
            // Length is in UTF-8 bytes, not characters: "é" counts as 2.
            response.setContentLength(bos.size());
            bos.writeTo(response.getOutputStream());
            response.flushBuffer();
        }
        catch (Exception ex)
        {
            throw new RuntimeException("EvaluatedString", ex);

        }
    }

    /**
     * Initialize the context with the basic context plus the help URL, feature set
     * and identity/logout settings.
     * 
     * @param request the request.
     * @return a new velocity context.
     */
    public VelocityContext initContext(HttpServletRequest request)
    {
        // Each lookup below fails on its own: the error is logged and a default kept, so the page
        // still renders.
        VelocityContext ctx = initBasicContext(request);
        ConfigPropertyService cpService = ServiceLocator.getInstance().getConfigPropertyService();
        String helpURL = "";
        try
        {
            helpURL = cpService._getOPAHelpURL();
        }
        catch (HubRuntimeException e)
        {
            log.error("Could not get help URL", e);
        }
        boolean externalIdentity = false;
        try
        {
            externalIdentity = ServiceLocator.getInstance().getIdentityManagementService()
                    .getIdentityManagement() != IdentityManagement.INTERNAL;
        }
        catch (HubRuntimeException e)
        {
            log.error("Could not get if hub is using external identity", e);
        }
        // Logout is shown for internal identity, or for external identity only when an external
        // logout URL is configured.
        boolean displayLogout = !externalIdentity;
        try
        {
            displayLogout = displayLogout || !StringUtils.isEmpty(cpService._getExternalLogoutUrl());
        }
        catch (HubRuntimeException e)
        {
            log.error("Could not get external logout URL", e);
        }
        HubFeatureSet featureSet = null;
        try
        {
            featureSet = cpService._getHubFeatureSet();
        }
        catch (HubRuntimeException e)
        {
            // This failure is not logged; a set built from 0 stands in.
            featureSet = new HubFeatureSet(0);
        }
        ctx.put(FEATURE_SET_KEY, featureSet);
        // helpURL is a MessageFormat pattern: {0} receives "cloud19a" and {1} the locale string
        // from initBasicContext, e.g. "en-US". An empty helpURL gives an empty link, and single
        // quotes in it act as MessageFormat quoting.
        ctx.put(HELP_URL_KEY, MessageFormat.format(helpURL, "cloud19a", ctx.get(HUB_LOCALE_KEY)));
        ctx.put(EXTERNAL_IDENTITY_KEY, externalIdentity);
        ctx.put(DISPLAY_LOGOUT_KEY, displayLogout);
        return ctx;
    }

    /**
     * Initialize the context with various basics such as the thread timezone,
     * formatter, and others.
     * 
     * @param request the request.
     * @return a new velocity context.
     */
    public VelocityContext initBasicContext(HttpServletRequest request)
    {
        // A new child context per call, so per-request values never reach the shared parent.
        VelocityContext ctx = new VelocityContext(parentContext);
        // Only this path includes the servlet path: context "/app" and servlet "/hub" give
        // "/app/hub".
        ctx.put(CONTEXT_PATH_KEY, request.getContextPath() + request.getServletPath());
        ctx.put(OPA_APP_PATH_KEY, WebUtil.getAppPathFromOPAServlet(request));
        ctx.put(IMAGE_PATH_KEY, request.getContextPath() + "/hub/images");
        ctx.put(HUB_API_PATH_KEY, request.getContextPath() + "/api");
        ctx.put(JSON_PATH_KEY, request.getContextPath() + "/json");
        ctx.put(STYLE_PATH_KEY, request.getContextPath() + "/hub");
        ctx.put(RESOURCE_PATH_KEY, request.getContextPath() + "/hub");
        ctx.put(SERVER_PATH_KEY, WebUtil.getServerPath(request));

        AuthenticationToken auth = com.oracle.determinations.hub.util.WebUtil.getAuthenticationToken(request);
        if (auth != null)
        {
            ctx.put(USER_KEY, auth.getUserName());
            ctx.put(USER_MENU_KEY, auth.getUserName());
            ctx.put(AUTH_TOKEN_KEY, auth);
        }

        // tz may be null; then no timezone key is set and TemplateUtil receives null.
        TimeZone tz = com.oracle.determinations.hub.util.WebUtil.getTimezone(request);
        if (tz != null)
        {
            ctx.put(TIMEZONE_KEY, tz);
        }
        // SimpleDateFormat is not thread-safe, so each context gets its own instance.
        ctx.put(DATE_FORMAT_KEY, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

        Locale locale = com.oracle.determinations.hub.util.WebUtil.getLocale(request);
        HubLocalizer localizer = LocalizationFactory.getLocalizer(locale);

        ctx.put("util", new TemplateUtil(tz, localizer));
        // Get a 1-time usage message.
        WebMessage message = com.oracle.determinations.hub.util.WebUtil.getPageMessage(request);
        if (message != null)
        {
            setPageMessage(ctx, message);
            // Removed from the session once copied, so the message shows on one page only.
            com.oracle.determinations.hub.util.WebUtil.clearSessionPageMessage(request);
        }

        // "en" with country "US" gives "en-US"; a locale with no country gives just "fr".
        String localeString = "".equals(locale.getCountry())
                ? locale.getLanguage()
                : locale.getLanguage() + "-" + locale.getCountry();
        ctx.put(HUB_LOCALIZE_KEY, localizer);
        ctx.put(HUB_LOCALE_KEY, localeString);

        AuthenticationToken userToken = com.oracle.determinations.hub.util.WebUtil.getAuthenticationToken(request);
        if (userToken != null)
        {
            // Only present for logged-in users; templates must handle its absence.
            ctx.put("warnings", new Warnings(userToken));
        }

        return ctx;
    }

    /**
     * Set the top menu tab to be none.
     * 
     * @param ctx the velocity context.
     */
    public static void setTopMenuFocusNone(VelocityContext ctx)
    {
        // An empty value means no tab is highlighted.
        ctx.put(TMENU_ACTIVE, "");
    }

    /**
     * Set the top menu tab.
     * 
     * @param ctx the velocity context.
     */
    public static void setTopMenuFocusProjects(VelocityContext ctx)
    {
        ctx.put(TMENU_ACTIVE, "projects");
    }

    /**
     * Set the top menu tab.
     * 
     * @param ctx the velocity context.
     */
    public static void setTopMenuFocusModules(VelocityContext ctx)
    {
        ctx.put(TMENU_ACTIVE, "modules");
    }

    /**
     * @param ctx the velocity context.
     */
    public static void setTopMenuFocusDeployments(VelocityContext ctx)
    {
        ctx.put(TMENU_ACTIVE, TMENU_DEPLOYMENTS);
    }

    /**
     * @param ctx the velocity context.
     */
    public static void setTopMenuFocusLogs(VelocityContext ctx)
    {
        ctx.put(TMENU_ACTIVE, "logs");
    }

    /**
     * @param ctx the velocity context.
     */
    public static void setTopMenuFocusDataSources(VelocityContext ctx)
    {
        ctx.put(TMENU_ACTIVE, "data-sources");
    }

    /**
     * Set the top menu tab.
     * 
     * @param ctx the velocity context.
     */
    public static void setTopMenuFocusUsers(VelocityContext ctx)
    {
        ctx.put(TMENU_ACTIVE, TMENU_USERS);
    }

    /**
     * Get the single-use page message.
     * 
     * @param ctx the velocity context.
     * @return the web message or null if not set.
     */
    public static WebMessage getPageMessage(VelocityContext ctx)
    {
        // Null when unset; anything other than a WebMessage under this key throws
        // ClassCastException.
        return (WebMessage) ctx.get("message");
    }

    /**
     * Set a single-use page message.
     * 
     * @param ctx the velocity context.
     * @param message the message to display.
     */
    public static void setPageMessage(VelocityContext ctx, WebMessage message)
    {
        ctx.put("message", message);
    }
}
