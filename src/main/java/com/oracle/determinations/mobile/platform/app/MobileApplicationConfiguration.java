package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.util.Map;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

/**
 * Holds the mobile app's settings, read once at construction. Each property falls back to the
 * field's initial value when its key is absent. The resource paths are fixed and cannot be set
 * through properties.
 */
public class MobileApplicationConfiguration {

    // The rulebase path
    public static final String RULEBASE_PATH_PROP = "rulebase.path";

    // Are rulebases cached once loaded
    public static final String CACHE_LOADED_RULEBASES = "cache.loaded.rulebases";

    // Should resources be cached
    public static final String CACHE_RESOURCES_PROP = "cache.resources";

    // Enable second person content AKA "communication guidelines"
    public static final String ENABLE_SECOND_PERSON = "enable.second.person";

    // Should the screen definitions be checked for unsafe HTML tags/attributes
    public static final String SCREENS_VALIDATE_HTML_TAGS = "screens.validate.html";

    // A semicolon delimited list of HTML tags that are considered safe
    public static final String SCREENS_HTML_TAG_WHITELIST = "screens.html.tags.whitelist";

    // The rulebase path
    private String rulebasePath = "rulebases"; //$NON-NLS-1$

    // Should rulebases be cached or reloaded every time they are accessed?
    private boolean cacheLoadedRulebases = false;

    // Should resources be cached
    private boolean cacheResources = true;

    // The application resources path
    private String appResourcesPath;

    // Optional templates path
    private String templatesPath;

    // Optional configuration path
    private String configPath;

    // The resources path for images and stylesheets
    private String resourcesPath;

    // Should screen definition be checked for unsafe HTML
    private boolean validateHTML = true;

    // List of HTML tags that considered safe
    private String htmlTagWhiteList =
        // @formatter:off
        "a;abbr;acronym;b;bdo;big;blockquote;br;caption;cite;code;col;" + //$NON-NLS-1$
        "colgroup;dd;del;dfn;div;dl;dt;em;h1;h2;h3;h4;h5;h6;hr;i;img;kbd;" + //$NON-NLS-1$
        "li;ol;p;pre;q;s;samp;small;span;strike;strong;sub;sup;table;tbody;" + //$NON-NLS-1$
        "td;tfoot;th;thead;tr;tt;u;ul;var"; //$NON-NLS-1$
        // @formatter:on

    private final OPAExtendedProperties configProperties;

    public MobileApplicationConfiguration(OPAExtendedProperties configProperties, MobileApplicationContext context) {
        Log.info(this, "Java Version: " + System.getProperty("java.version")); //$NON-NLS-1$ //$NON-NLS-2$

        this.configProperties = configProperties;

        // The path fields are assigned only after init returns, so they are still null inside
        // init. init must not read them.
        init(configProperties, context);

        DeviceManagerFactory.getDeviceManager();

        // These paths ignore configProperties. The templates and configuration paths are built
        // from this base, e.g. ".adf/META-INF/opa/resources/templates".
        appResourcesPath = ".adf/META-INF/opa/resources"; //$NON-NLS-1$
        templatesPath = appResourcesPath + "/templates"; //$NON-NLS-1$
        configPath = appResourcesPath + "/configuration";//$NON-NLS-1$
        resourcesPath = "../FARs/ViewController/public_html/resources"; //$NON-NLS-1$
    }

    /**
     * Field initializers have already run, so each current value serves as the default for a
     * missing key.
     */
    private void init(OPAExtendedProperties configProperties, MobileApplicationContext context) {
        rulebasePath = configProperties.getString(RULEBASE_PATH_PROP, rulebasePath);
        cacheLoadedRulebases = configProperties.getBoolean(CACHE_LOADED_RULEBASES, cacheLoadedRulebases);
        cacheResources = configProperties.getBoolean(CACHE_RESOURCES_PROP, cacheResources);
        validateHTML = configProperties.getBoolean(SCREENS_VALIDATE_HTML_TAGS, validateHTML);
        // A configured list replaces the default list entirely rather than adding to it. Entries
        // are separated by semicolons.
        htmlTagWhiteList = configProperties.getString(SCREENS_HTML_TAG_WHITELIST, htmlTagWhiteList);

    }

    public String getRulebasePath() {
        return rulebasePath;
    }

    public String getTemplatesPath() {
        return templatesPath;
    }

    public String getConfigPath() {
        return configPath;
    }

    public boolean isCacheLoadedRulebases() {
        return cacheLoadedRulebases;
    }

    public boolean isCacheResources() {
        return cacheResources;
    }

    public String getResourcesPath() {
        return resourcesPath;
    }

    @SuppressWarnings("unchecked")
    public Map getRawProperties() {
        return OPAExtendedProperties.UmodifiableProperties(configProperties);
    }
    
    public boolean isValidateHTML(){
        return validateHTML;
    }
    
    public String getHtmlTagWhiteList(){
        return htmlTagWhiteList;
    }

    public String getAppResourcesPath() {
        return appResourcesPath;
    }

}
