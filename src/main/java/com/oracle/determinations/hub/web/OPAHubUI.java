/*
 * Builds the single HTML page for the hub web UI. handleHubUI collects a JSON object of build
 * details, enabled features, user flags and per-workspace roles (the roles come from
 * writePermissions). It then takes a locale-specific template from getUIPageTemplate and fills its
 * placeholders with that JSON and with the script and stylesheet URLs. getUIPageTemplate merges a
 * translations JSON resource into the HTML template and caches the result per locale string in
 * pageCache, with access guarded by synchronizing on the map. Only the localized template is
 * cached; the page data and URLs are recomputed on every request.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.io.PathUtils;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class for generating the OPM Hub UI page.
 */
public class OPAHubUI {

    public static boolean newHubUIActive = true;
    /**
     * Read once at class load from the hub.uidev environment variable, and only the exact string
     * "true" selects the development template. Pages already in pageCache keep whichever template
     * was used when they were built.
     */
    private static boolean developmentMode = "true".equals(System.getenv("hub.uidev"));

    /**
     * A per locale cache of html pages
     */
    public static HashMap<String,String> pageCache = new HashMap<>();

    /**
     * Returns the HTML template with {translations} and {language} filled in for the locale,
     * taking it from the cache when present. The cache key is language-country when a country is
     * set, e.g. "fr-CA", and otherwise just the language, e.g. "fr".
     */
    private static String getUIPageTemplate(Locale locale) throws IOException {

        final String country = locale.getCountry(); String language = locale.getLanguage();
        final String localeString = !"".equals(country) ? language + "-" + country : language;

        // The lock is not held while the page is loaded. Two threads that miss together can
        // therefore both build the page, and the later put replaces the earlier one.
        synchronized (OPAHubUI.pageCache) {
            final String cache = OPAHubUI.pageCache.get(localeString);
            if (cache != null) return cache;
        }

        final String resourceLocation = "hub/langui/" + locale.getLanguage();

        InputStream languageResource = null;
        // Lookup falls back from the country file to the language file. For fr-CA,
        // hub/langui/fr-CA.json is tried first, then hub/langui/fr.json, and the result is still
        // cached under "fr-CA".
        if (!"".equals(country)) {
            languageResource = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(resourceLocation + "-" + country + ".json");
        }
        if (languageResource == null) {
            languageResource = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(resourceLocation + ".json");
        }

        String translations;
        if (languageResource != null) {
            try (final InputStream in = languageResource) {
                translations = new String(StreamUtils.readAll(in), StandardCharsets.UTF_8);
            }
        } else {
            // With no translation resource, the page gets an empty JSON object instead of failing.
            translations = "{}";
        }

        // The template is loaded through the class with an absolute path, while the translations
        // use the thread's context class loader.
        try (final InputStream ui = OPAHubUI.class.getResourceAsStream(OPAHubUI.developmentMode ? "/hub/templates/hubUIdev.html" : "/hub/templates/hubUI.html")) {
            String pageTemplate = new String(StreamUtils.readAll(ui), StandardCharsets.UTF_8);
            // {language} receives only the language code, e.g. "fr" for the fr-CA locale.
            pageTemplate = pageTemplate.replace("{translations}", translations)
            .replace("{language}", language);
            synchronized (OPAHubUI.pageCache) {
                OPAHubUI.pageCache.put(localeString, pageTemplate);
            }
            return pageTemplate;
        }
    }

    /**
     * Writes a "permissions" object holding the user name, the admin flag and an array of the
     * enabled workspaces on which the user holds any role. The writer must already be inside an
     * open object, as handleHubUI arranges.
     */
    public static void writePermissions(JSONWriter writer, AuthenticationToken auth) throws HubRuntimeException, HubPermissionException {

        final PermissionContext ctx = PermissionContext.getInternalSystemPermissionContext();
        // Collections are read with the internal system context, so this list does not depend on
        // the caller's own rights. The user's roles are checked below through the token.
        final List<HubCollection> hubCollections = ServiceLocator.getInstance().getHubCollectionService().getAllCollections(true, ctx);

        writer.key("permissions").object();
        writer.key("userName").value(auth.getUserName());
        writer.key("hubAdmin").value(auth.isAdmin());
        writer.key("workspaces").array();

        for (HubCollection collection: hubCollections) {
            // Workspaces whose status is not STATUS_ENABLED are left out.
            if (collection.getStatus() != HubCollection.STATUS_ENABLED) continue;

            final String name = collection.getName();

            // 63: any workspace role
            if (auth.hubCollectionMatchesAnyRoles(name, 63)) {
                writer.object();
                writer.key("name").value(name);
                writer.key("roles").array();
                // Role names are added only for the values 1, 2 and 16. A workspace that passed
                // the 63 check without matching any of these gets an empty roles array.
                if (auth.hubCollectionMatchesAnyRoles(name, 1))
                    writer.value("Policy Author");
                if (auth.hubCollectionMatchesAnyRoles(name, 2))
                    writer.value("Deploy Admin");
                if (auth.hubCollectionMatchesAnyRoles(name, 16))
                    writer.value("Mobile User");
                writer.endArray();
                writer.endObject();
            }
        }

        writer.endArray();
        writer.endObject();
    }

    /**
     * Writes the whole UI page as UTF-8 HTML. Hub service failures are wrapped in
     * ServletException, while an IOException from reading templates or writing the response
     * propagates unchanged.
     */
    public static void handleHubUI(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String contextRoot = System.getProperty("opm.debug.webpack.url");
        final String cssUri;
        final String jsUri;
        // A non-empty opm.debug.webpack.url system property replaces the context root, so the CSS
        // and script load from that location instead of from hub/ under the context path.
        // {context} in the template receives the same value.
        if (contextRoot != null && contextRoot.length() > 0) {
            cssUri = PathUtils.combine(contextRoot, "css/HubUI.css");
            jsUri = PathUtils.combine(contextRoot, "HubUI.js");
        } else {
            contextRoot = request.getContextPath();
            cssUri = PathUtils.combine(contextRoot, "hub/HubUI.css");
            jsUri = PathUtils.combine(contextRoot, "hub/HubUI.js");
        }

        final Locale locale = WebUtil.getLocale(request);
        final String country = locale.getCountry(); final String language = locale.getLanguage();
        // Built the same way as the cache key in getUIPageTemplate. Here it becomes argument {1}
        // of the help URL.
        final String localeString = !"".equals(country) ? language + "-" + country : language;

        try {
            final ConfigPropertyService configService = ServiceLocator.getInstance().getConfigPropertyService();
            final HubFeatureSet features = configService._getHubFeatureSet();
            String helpUrl = configService._getOPAHelpURL();
            boolean useLocalJetFiles = configService._useLocalJetFiles();

            // auth may be null. In that case every user-specific flag below is written as false,
            // and the user and permissions objects are omitted.
            final AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
            final StringWriter stringBuffer = new StringWriter();
            final JSONWriter pageData = new JSONWriter(stringBuffer);
            pageData.object();
            pageData.key("buildName").value("19D");
            pageData.key("opaVersion").value("12.2.17");
            pageData.key("hubVersion").value("12.2.17.350");
            pageData.key("buildDate").value("Wednesday, 18 March 2020 11:43");
            pageData.key("idp").value(ServiceLocator.getInstance().getIdentityManagementService().getIdentityManagement().name());
            // Feature flag 64 drives both showCompatibilityMode and the "compatibility" entry in
            // the features array.
            pageData.key("showCompatibilityMode").value(features.isEnabled(64));
            pageData.key("features").array();
            if (features.isEnabled(64)) {
                pageData.value("compatibility");
            }
            if (features.isEnabledMobile()) {
                pageData.value("mobile");
            }
            if (features.isEnabledModules()) {
                pageData.value("webrules");
            }
            if (features.isEnabledRepository()) {
                pageData.value("repository");
            }
            if (features.isEnabledLinkedSites()) {
                pageData.value("linkedSites");
            }
            if (features.hasOfferAnonAssess()) {
                pageData.value("anonAssess");
            }
            pageData.endArray();
            pageData.key("contextPath").value(request.getContextPath());
            pageData.key("forceChangePassword").value(WebUtil.isForceChangePassword(request));
            // helpUrl is a MessageFormat pattern. {0} receives the release tag and {1} the locale
            // string, e.g. "en-GB".
            // An unset opa_help_url (NULL in the seed data) gives an empty help URL.
            pageData.key("helpUrl").value(helpUrl == null ? "" : MessageFormat.format(helpUrl, "cloud19d", localeString));
            pageData.key("isEnabledMobile").value(features.isEnabledMobile());
            // Each show flag needs a token. Modules and projects also need their feature enabled,
            // while deployments need only the author or deployment-admin role.
            pageData.key("showModules").value(features.isEnabledModules() && auth != null && auth.isProjectAuthor());
            pageData.key("showDeployments").value(auth != null && (auth.isProjectAuthor() || auth.isDeploymentAdmin()));
            pageData.key("showProjects").value(features.isEnabledRepository() && auth != null && auth.isProjectAuthor());
            pageData.key("isEnabledAssessAPI").value(features.isEnabledAssessAPI());
            // The installer path is added only when OPAHubResourceServlet reports that the file
            // exists in the servlet context.
            if (OPAHubResourceServlet.resourceExists(request.getSession().getServletContext(), "/auth/install/Oracle_Policy_Modeling_19D.exe")) {
                pageData.key("opmInstall").value("/auth/install/Oracle_Policy_Modeling_19D.exe");
            }

            if (auth != null) {
                // User details are read with the internal system context, not with the caller's
                // rights.
                final User user = ServiceLocator.getInstance().getUserService().getUser(auth.getUserName(), PermissionContext.getInternalSystemPermissionContext());
                pageData.key("user").object();
                pageData.key("admin").value(auth.isAdmin());
                pageData.key("projectAuthor").value(auth.isProjectAuthor());
                pageData.key("deploymentAdmin").value(auth.isDeploymentAdmin());
                pageData.key("name").value(auth.getUserName());
                pageData.key("fullname").value(user.getFullName());
                pageData.key("email").value(user.getEmail());
                pageData.endObject();
            }

            if (auth != null) {
                writePermissions(pageData, auth);
            }

            // Closes the page-data object; the JSON text in stringBuffer is complete only after
            // this.
            pageData.endObject();

            // The bytes written below are encoded as UTF-8, which matches this content type.
            response.setContentType("text/html; charset=utf-8");
            // The cached template is an immutable String, so the replacements below build new
            // strings and leave the cached copy unchanged.
            String pageTemplate = getUIPageTemplate(locale);
            // Chooses where the stylesheet, the RequireJS loader and the config script come from:
            // the hub's own files under the computed hub URL, or the static content host
            // otherwise.
            if (useLocalJetFiles) {
                String hubUrl = request.getRequestURL().toString();
                // Keeps the URL up to and including "/opa-hub", e.g. ".../opa-hub/manager" becomes
                // ".../opa-hub".
                // Under any other context path, the URL is cut back to the request context path.
                final int hubIndex = hubUrl.indexOf("/opa-hub");
                hubUrl = hubIndex >= 0 ? hubUrl.substring(0, hubIndex + "/opa-hub".length())
                        : hubUrl.substring(0, hubUrl.length() - request.getRequestURI().length()) + request.getContextPath();

                // JET 7.2.0 Alta Stylesheet file
                pageTemplate = pageTemplate.replace("{stylesheetUrl}", hubUrl + "/hub/oraclejet/css/libs/oj/v7.2.0/alta/oj-alta-min.css");

                // JET 7.2.0 RequireJS file
                pageTemplate = pageTemplate.replace("{requireJsUrl}", hubUrl + "/hub/oraclejet/js/libs/require/require.js");

                // JET config file for JET 7.2.0
                pageTemplate = pageTemplate.replace("{jetConfigUrl}", hubUrl + "/manager/oraclejet.js");
            } else {
                // JET 7.2.0 Alta Stylesheet file
                pageTemplate = pageTemplate.replace("{stylesheetUrl}", "https://static.oracle.com/cdn/jet/v7.2.0/default/css/alta/oj-alta-min.css");

                // JET 7.2.0 RequireJS file
                pageTemplate = pageTemplate.replace("{requireJsUrl}", "https://static.oracle.com/cdn/jet/v7.2.0/3rdparty/require/require.js");

                // JET config file for JET 7.2.0
                pageTemplate = pageTemplate.replace("{jetConfigUrl}", "https://static.oracle.com/cdn/jet/v7.2.0/default/js/bundles-config.js");
            }

            // The braces are escaped because replaceAll takes a regular expression as its pattern.
            pageTemplate = pageTemplate.replaceAll("\\{context\\}", contextRoot);
            pageTemplate = pageTemplate.replaceAll("\\{cssUri\\}", cssUri);
            pageTemplate = pageTemplate.replaceAll("\\{jsUri\\}", jsUri);
            // {pageData} is filled last with a plain replace, so the JSON text is inserted
            // literally.
            pageTemplate = pageTemplate.replace("{pageData}", stringBuffer.toString());

            WebUtil.setWebResponseOK(request, response);
            // Closing the stream in try-with-resources ends the response body.
            try (OutputStream out = response.getOutputStream()) {
                out.write(pageTemplate.getBytes(StandardCharsets.UTF_8));
            }
        } catch (HubRuntimeException | HubPermissionException e) {
            // Only hub exceptions are wrapped; anything else leaves the method unchanged.
            throw new ServletException("Error generating UI", e);
        }
    }
}
