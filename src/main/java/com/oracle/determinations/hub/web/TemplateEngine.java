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
 * Engine for velocity templates
 *
 */
public final class TemplateEngine {

    private static final Logger log = LogManager.getLogger(TemplateEngine.class);

    public static final String HUB_LOCALE_KEY = "hub-locale";
    private static final String HUB_VERSION_KEY = "hub-version";
    private static final String HUB_VERSION_BUILD_KEY = "build-number";
    private static final String HUB_RELEASE_DATE_KEY = "build-date";
    private static final String HUB_RELEASE_NAME = "build-name";
    private static final String IMAGE_PATH_KEY = "image-path";
    private static final String STYLE_PATH_KEY = "style-path";
    private static final String RESOURCE_PATH_KEY = "resource-path";
    private static final String CONTEXT_PATH_KEY = "context-path";
    private static final String OPA_APP_PATH_KEY = "opa-app-path";  //points to the current opa application
    private static final String SERVER_PATH_KEY = "server-path";
    private static final String HUB_API_PATH_KEY = "api-path";
    private static final String JSON_PATH_KEY = "json-path";
    private static final String HELP_URL_KEY = "help-url";
    private static final String USER_KEY = "current-user";
    private static final String USER_MENU_KEY = "current-user-menu";
    private static final String AUTH_TOKEN_KEY = "current-user-auth";
    private static final String TMENU_ACTIVE = "tmenu-active";
    public static final String TMENU_USERS = "users";
    public static final String TMENU_DEPLOYMENTS = "deployments";
    private static final String DATE_FORMAT_KEY = "date-format";
    private static final String TIMEZONE_KEY = "timezone";
    private static final String HUB_LOCALIZE_KEY = "i18n";
    private static final String FEATURE_SET_KEY = "features";
    private static final String DISPLAY_LOGOUT_KEY = "displayLogout";
    private static final String EXTERNAL_IDENTITY_KEY = "externalIdentity";

    /**
     * One engine serves all renders. parentContext holds the build values that every per-request
     * context chains to.
     */
    private final VelocityEngine vEngine;
    private VelocityContext parentContext;


    /**
     * Create the template engine and take note of any system values
     * like version + build number
     */
    public TemplateEngine() {
        // set up velocity engine
        Properties properties = new Properties();
        // Velocity's own log output goes through Log4J under this class's logger name.
        properties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        properties.put("runtime.log.logsystem.log4j.logger", TemplateEngine.class.getName());

        // get templates from class path
        properties.setProperty("resource.loader", "class");
        // Template names resolve against the class path, not the file system.
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

        // Everything put into parentContext below stays fixed for this engine's lifetime.
        this.vEngine = new VelocityEngine(properties);
        // This context will be used by all contexts
        this.parentContext = new VelocityContext();

        // Add context items that will not change between templates or requests
        this.parentContext.put(HUB_VERSION_KEY, "12.2.17.350");
        this.parentContext.put(HUB_VERSION_BUILD_KEY, "350");
        this.parentContext.put(HUB_RELEASE_DATE_KEY, "Wednesday, 18 March 2020 11:43");
        this.parentContext.put(HUB_RELEASE_NAME, "19D");
    }

    /**
     * Render the template into the writer
     */
    public void evaluate(String templateName, VelocityContext context, Writer writer) {
        try {
            // Templates are read as UTF-8. A false result and any thrown exception both surface as
            // a RuntimeException.
            boolean result = this.vEngine.mergeTemplate(templateName, "UTF-8", context, writer);
            if (!result) {
                throw new RuntimeException("mergeTemplate returned false");
            }
        }
        catch (Exception ex) {
            throw new RuntimeException("EvaluatedString", ex);
        }
    }

    /**
     * Render the template directly to a response
     */
    public void evaluate(String templateName, VelocityContext context, HttpServletResponse response) {
        // Renders fully into memory first so Content-Length can be exact and nothing reaches the
        // response if rendering fails. The 1536-byte initial size only presizes the buffer; it
        // grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1536);
        try {
            OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
            boolean result = this.vEngine.mergeTemplate(templateName, "UTF-8", context, osw);
            if (!result) {
                throw new RuntimeException("mergeTemplate returned false");
            }

            // OutputStreamWriter buffers internally, so without this flush bos.size() could
            // undercount and the tail would be lost.
            osw.flush();

            // return as resource
            response.setContentLength(bos.size());
            bos.writeTo(response.getOutputStream());
            // Failures while writing the response are wrapped the same way as render failures.
            response.flushBuffer();
        }
        catch (Exception ex) {
            throw new RuntimeException("EvaluatedString", ex);
        }
    }

    /**
     * Initialise the velocity context for normal text menu pages
     */
    public VelocityContext initContext(HttpServletRequest request) {

        // Builds on initBasicContext, which sets HUB_LOCALE_KEY before it is used to format the
        // help URL below.
        VelocityContext ctx = initBasicContext(request);

        ConfigPropertyService cpService = ServiceLocator.getInstance().getConfigPropertyService();

        // Each lookup below only logs a HubRuntimeException and keeps a default, so a
        // configuration failure still lets the page render.
        String helpURL = "";
        try {
            helpURL = cpService._getOPAHelpURL();
        }
        catch (HubRuntimeException e) {
            log.error("Could not get help URL", e);
        }

        boolean externalIdentity = false;
        try {
            externalIdentity = ServiceLocator.getInstance().getIdentityManagementService().getIdentityManagement() != IdentityManagement.INTERNAL;
        }
        catch (HubRuntimeException e) {
            log.error("Could not get if hub is using external identity", e);
        }

        // Logout shows for internal identity, and for external identity only when an external
        // logout URL is configured. If the identity lookup failed, externalIdentity stays false
        // and logout shows.
        boolean displayLogout = !externalIdentity;
        try {
            displayLogout = displayLogout || !StringUtils.isEmpty(cpService._getExternalLogoutUrl());
        }
        catch (HubRuntimeException e) {
            log.error("Could not get external logout URL", e);
        }

        HubFeatureSet featureSet = null;
        try {
            featureSet = cpService._getHubFeatureSet();
        }
        catch (HubRuntimeException e) {
            //can't get config properties so return the default feature set to be safe  - none
            featureSet = new HubFeatureSet(0);
        }
        ctx.put(FEATURE_SET_KEY, featureSet);

        // helpURL is a MessageFormat pattern: {0} receives the fixed release string and {1} the
        // locale string, e.g. "en-US". Single quotes in the URL act as MessageFormat quoting. An
        // empty URL stays empty.
        // An unset opa_help_url (NULL in the seed data) counts as empty.
        ctx.put(HELP_URL_KEY, helpURL == null ? "" : MessageFormat.format(helpURL, "cloud19d", ctx.get(HUB_LOCALE_KEY)));
        ctx.put(EXTERNAL_IDENTITY_KEY, externalIdentity);
        ctx.put(DISPLAY_LOGOUT_KEY, displayLogout);

        return ctx;
    }

    /**
     * Init basic hub context for all html cases where any value are needed.
     */
    public VelocityContext initBasicContext(HttpServletRequest request) {
        // Chains to parentContext, so the build values are visible in every request without
        // copying, and keys put here shadow them.
        VelocityContext ctx = new VelocityContext(parentContext);

        // Only this path includes the servlet path. The image, api, json, style and resource paths
        // use the bare context path.
        ctx.put(CONTEXT_PATH_KEY, request.getContextPath() + request.getServletPath());
        ctx.put(OPA_APP_PATH_KEY, com.oracle.determinations.web.util.WebUtil.getAppPathFromOPAServlet(request));
        ctx.put(IMAGE_PATH_KEY, request.getContextPath() + "/hub/images");
        ctx.put(HUB_API_PATH_KEY, request.getContextPath() + "/api");
        ctx.put(JSON_PATH_KEY, request.getContextPath() + "/json");
        ctx.put(STYLE_PATH_KEY, request.getContextPath() + "/hub");
        ctx.put(RESOURCE_PATH_KEY, request.getContextPath() + "/hub");
        ctx.put(SERVER_PATH_KEY, WebUtil.getServerPath(request));

        AuthenticationToken auth = com.oracle.determinations.hub.util.WebUtil.getAuthenticationToken(request);
        // With no authentication token, the user keys are left absent rather than set to empty.
        if (auth != null) {
            ctx.put(USER_KEY, auth.getUserName());
            ctx.put(USER_MENU_KEY, auth.getUserName());
            ctx.put(AUTH_TOKEN_KEY, auth);
        }

        //TODO: record user/client timezone and save in session
        TimeZone tz = com.oracle.determinations.hub.util.WebUtil.getTimezone(request);
        // The timezone key is omitted when null, but TemplateUtil still receives the null as is.
        if (tz != null) {
            ctx.put(TIMEZONE_KEY, tz);
        }
        // A fresh SimpleDateFormat per context, since that class is not thread-safe and contexts
        // are per request.
        ctx.put(DATE_FORMAT_KEY, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        Locale locale = com.oracle.determinations.hub.util.WebUtil.getLocale(request);

        HubLocalizer localizer = LocalizationFactory.getLocalizer(locale);

        ctx.put("util", new TemplateUtil(tz, localizer)); //NB: localized version. Should just have one

        WebMessage message = com.oracle.determinations.hub.util.WebUtil.getPageMessage(request);
        if (message != null) {
            // Moves the session's page message into this request and clears it from the session,
            // so it shows once.
            setPageMessage(ctx, message);
            com.oracle.determinations.hub.util.WebUtil.clearSessionPageMessage(request);
        }

        //TODO: move localization logic into one place
        String localeString = !"".equals(locale.getCountry()) ? locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage();

        ctx.put(HUB_LOCALIZE_KEY, localizer);
        // Language alone, or language and country joined by a hyphen, e.g. "en" or "en-US".
        ctx.put(HUB_LOCALE_KEY, localeString);

        AuthenticationToken userToken = com.oracle.determinations.hub.util.WebUtil.getAuthenticationToken(request);
        if (userToken != null) {
            // Warnings are only available to templates when a user is authenticated.
            ctx.put("warnings", new Warnings(userToken));
        }

        return ctx;
    }

    /**
     * Clear the menu focus for the current request
     */
    public static void setTopMenuFocusNone(VelocityContext ctx) {
        // An empty value means no top-menu item is highlighted.
        ctx.put(TMENU_ACTIVE, "");
    }

    /**
     * Set the focus for the current request on the top menu
     */
    public static void setTopMenuFocusProjects(VelocityContext ctx) {
        ctx.put(TMENU_ACTIVE, "projects");
    }

    /**
     * Set the focus for the current request on the top menu
     */
    public static void setTopMenuFocusModules(VelocityContext ctx) {
        ctx.put(TMENU_ACTIVE, "modules");
    }

    /**
     * Set the focus for the current request on the top menu
     */
    public static void setTopMenuFocusDeployments(VelocityContext ctx) {
        ctx.put(TMENU_ACTIVE, "deployments");
    }

    /**
     * Set the focus for the current request on the top menu
     */
    public static void setTopMenuFocusLogs(VelocityContext ctx) {
        ctx.put(TMENU_ACTIVE, "logs");
    }

    /**
     * Set the focus for the current request on the top menu
     */
    public static void setTopMenuFocusDataSources(VelocityContext ctx) {
        ctx.put(TMENU_ACTIVE, "data-sources");
    }

    /**
     * Set the focus for the current request on the top menu
     */
    public static void setTopMenuFocusUsers(VelocityContext ctx) {
        ctx.put(TMENU_ACTIVE, TMENU_USERS);
    }

    /**
     * Retrieve the per request page message object
     */
    public static WebMessage getPageMessage(VelocityContext ctx) {
        // Null when no message was set for this request.
        return (WebMessage) ctx.get("message");
    }

    /**
     * Set the message for this request only
     */
    public static void setPageMessage(VelocityContext ctx, WebMessage message) {
        ctx.put("message", message);
    }


}
