/*
 * Reads servlet settings once, at construction, from an OPAExtendedProperties set into fields that
 * start from built-in defaults. The constructor runs init, which rejects negative attachment,
 * timeout and interview limits and any connector API version other than "v1_2" or "v1_4" by
 * throwing IllegalArgumentException. It also turns the rulebase and data paths, and the template,
 * configuration and resource paths unless those load from the classpath, into full paths through
 * the servlet context. Most getters return these fields. The attachment, timeout-warning, CORS and
 * connector getters instead ask the WDConfigProvider whenever one was supplied.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.web.platform.plugins.WDConfigProvider;

import java.util.Map;

public class WebDeterminationsServletConfiguration {
	
	// Configuration properties keys
	public final static String SCREEN_TEMPLATE_PROP = "screen.template";
	public final static String RULEBASE_PATH_PROP = "rulebase.path";
	public final static String RULEBASE_AS_RESOURCE_PROP = "load.rulebase.as.resource";
	public final static String CACHE_LOADED_RULEBASES = "cache.loaded.rulebases";
	public final static String ENABLE_SECOND_PERSON = "enable.second.person";
	public final static String RESOURCE_FROM_CP_PROP = "use.classpath.resource.loader";
	public final static String CACHE_RESOURCES_PROP = "cache.resources";
	public final static String RESOURCES_PATH_PROP = "static.resources.path";
	public final static String CONFIG_PATH_PROP = "configuration.path";
	public final static String TEMPLATES_PATH_PROP = "templates.path";
	public final static String STATIC_RESOURCES_HTTP_EXP_PROP = "static.resource.http.expiry";
	public final static String ENABLE_DEBUGGER_PROP = "enable.debugger";
	public final static String PLUGIN_LIBRARIES_PROP = "plugin.libraries";
	public final static String DOCGEN_SERVER_URL = "plugin.docgen.server.url";
	public final static String DEFAULT_LOCALE = "default.locale";
	public final static String XDS_DATA_PATH_PROP = "xds.file.path";
	public final static String SCREENS_VALIDATE_HTML_TAGS = "screens.validate.html";
	public final static String SCREENS_HTML_TAG_WHITELIST = "screens.html.tags.whitelist";
	public final static String FILE_ATTACH_MAX_MB_SINGLE = "file.attach.max.mb.single";
	public final static String FILE_ATTACH_MAX_MB_TOTAL = "file.attach.max.mb.total";
	public final static String FILE_ATTACH_NAME_MAX_CHARS = "file.attach.name.max.chars";
	public final static String OSvC_CONNECT_API_VERSION = "osvc.connect.api.version";
	public final static String OSvC_ALLOW_DUPLICATE_EMAILS = "osvc.allow.duplicate.emails";
	public final static String CLUSTER_SESSION_PROP = "session.cluster";
	public final static String MAX_INTERVIEWS = "max.interviews.per.http.session";
	public final static String INTERVIEW_TIMEOUT = "interview.timeout";
	public final static String SHOW_TIMEOUT_WARNING = "interview.timeout.warning";
	public final static String FILE_EXTENSION_KEY = "extension";
	
	// Properties and their default values
	private String rulebasePath = "rulebases";
	private boolean loadRulebaseFromClasspath = false;
	private boolean cacheLoadedRulebases = false;
	private String pluginLibraries = "";
	private String documentGenerationServerUrl = "";
	private String documentGenerationServerPattern = "";
	private boolean resourcesFromCP = false;
	private boolean cacheResources = true;
	private String templatesPath = "templates";
	private String configPath = "configuration";
	private String resourcesPath = "resources";
	private int staticContentHttpExpiry = 0;
	private boolean enableDebugger = false;
	private String defaultLocale = "en-US";
	private String xdsDataPath = "data";
	private boolean validateHTML = true;
	/**
	 * The default whitelist is a single semicolon-separated string of tag names, and
	 * getHtmlTagWhiteList returns it unsplit.
	 */
	private String htmlTagWhiteList = "b;i;del;s;div;p;span;pre;table;td;tr;ol;ul;li;blockquote;font;a;h1;h2;h3;h4;h5;h6;img;hr;br";
	/**
	 * Kept after init so that getRawProperties can expose every key, including keys never parsed
	 * into fields.
	 */
	private final OPAExtendedProperties configProperties;
	/**
	 * May be null; each getter that consults it checks for null first and otherwise falls back to
	 * the value parsed in init.
	 */
	private final WDConfigProvider overrides;
	
	// File attachment properties and defaults
	private int fileAttachMaxMbSingle;
	private int fileAttachMaxMbTotal;
	private int fileAttachNameMaxChars = 0;
	
	//OSvC Cloud Connector parameters
	private String osvcApiVersion;
	private boolean osvcAllowDuplicateEmails;
	
	/**
	 * Read in init from session.cluster, falling back to this false value.
	 */
	private boolean clusterSession = false;

	// max interviews per http session
	private int maxInterviews = 1;

	// interview timeout, default 0
	private int interviewTimeout = 0;

	// whether timeout warning is enabled or not
	private boolean timeoutWarning = false;

	/**
	 * init never fills this array, so without overrides getCorsWhitelist returns an empty array.
	 */
	private String [] corsWhitelist = new String[] {};

	/**
	 * The context is used only during init to resolve paths and is not stored; a property that
	 * fails init's checks throws out of this constructor, so no partly configured object is
	 * returned.
	 */
	public WebDeterminationsServletConfiguration(OPAExtendedProperties configProperties, WebDeterminationsServletContext context, WDConfigProvider overrides) {
		this.configProperties = configProperties;
		this.overrides = overrides;
		init(context);
	}

	private void init(WebDeterminationsServletContext context) {

		// Each call passes the field's current value as the fallback, so the initializers above
		// act as defaults when a key is absent; for example, with no default.locale the locale
		// stays "en-US".
		defaultLocale = configProperties.getString(DEFAULT_LOCALE, defaultLocale);

		rulebasePath = configProperties.getString(RULEBASE_PATH_PROP, rulebasePath);
		cacheLoadedRulebases = configProperties.getBoolean(CACHE_LOADED_RULEBASES, cacheLoadedRulebases);

		resourcesFromCP = configProperties.getBoolean(RESOURCE_FROM_CP_PROP, resourcesFromCP);
		cacheResources = configProperties.getBoolean(CACHE_RESOURCES_PROP, cacheResources);

		templatesPath = configProperties.getString(TEMPLATES_PATH_PROP, templatesPath);
		resourcesPath = configProperties.getString(RESOURCES_PATH_PROP, resourcesPath);
		configPath = configProperties.getString(CONFIG_PATH_PROP, configPath);
		// Falls back to the literal 0 rather than to the field.
		staticContentHttpExpiry = configProperties.getInt(STATIC_RESOURCES_HTTP_EXP_PROP, 0);
		
		//When running embedded, always enable the debugger.
		if("1".equals(System.getProperty("opm.embedded"))) {
			enableDebugger = true;
		} else {
			enableDebugger = configProperties.getBoolean(ENABLE_DEBUGGER_PROP, enableDebugger);
		}
		validateHTML = configProperties.getBoolean(SCREENS_VALIDATE_HTML_TAGS, validateHTML);
		htmlTagWhiteList = configProperties.getString(SCREENS_HTML_TAG_WHITELIST, htmlTagWhiteList);
		pluginLibraries = configProperties.getString(PLUGIN_LIBRARIES_PROP, pluginLibraries);
		documentGenerationServerUrl = configProperties.getString(DOCGEN_SERVER_URL, documentGenerationServerUrl);
		documentGenerationServerPattern = configProperties.getString(DOCGEN_SERVER_URL, documentGenerationServerUrl);
		
		// file attach max size
		fileAttachMaxMbSingle = configProperties.getInt(FILE_ATTACH_MAX_MB_SINGLE);
		// A negative value aborts construction.
		if (fileAttachMaxMbSingle < 0) {
			throw new IllegalArgumentException(
					"Invalid value for property \"" + FILE_ATTACH_MAX_MB_SINGLE + "\". Value is less than zero");
		}

		fileAttachMaxMbTotal = configProperties.getInt(FILE_ATTACH_MAX_MB_TOTAL);
		// A negative value aborts construction here as well.
		if (fileAttachMaxMbTotal < 0) {
			throw new IllegalArgumentException(
					"Invalid value for property \"" + FILE_ATTACH_MAX_MB_TOTAL + "\". Value is less than zero");
		}
		
		// The name-length limit falls back to 0 when the key is absent, and only a negative value
		// is rejected.
		fileAttachNameMaxChars = configProperties.getInt(FILE_ATTACH_NAME_MAX_CHARS, 0);
		if (fileAttachNameMaxChars < 0) {
			throw new IllegalArgumentException(
					"Invalid value for property \"" + FILE_ATTACH_NAME_MAX_CHARS + "\". Value is less than zero");
		}

		//OSvC Cloud Connector parameters
		osvcApiVersion = configProperties.getString(OSvC_CONNECT_API_VERSION);
		// The comparison is exact and case-sensitive, so "v1_4" passes while "V1_4" or "v1_3"
		// throws.
		if (!osvcApiVersion.equals("v1_2") && !osvcApiVersion.equals("v1_4")) {
			throw new IllegalArgumentException(
					"Invalid value for property \"" + OSvC_CONNECT_API_VERSION + "\". Value must be 'v1_2' or 'v1_4'");
		}		
		osvcAllowDuplicateEmails = configProperties.getBoolean(OSvC_ALLOW_DUPLICATE_EMAILS, false);
		clusterSession = configProperties.getBoolean(CLUSTER_SESSION_PROP, clusterSession);

		// A timeout of 0 is accepted; only negative values abort construction.
		interviewTimeout = configProperties.getInt(INTERVIEW_TIMEOUT);
		if (interviewTimeout < 0) {
			throw new IllegalArgumentException(
					"Invalid value for property \"" + INTERVIEW_TIMEOUT + "\". Value is less than zero");
		}

		timeoutWarning = configProperties.getBoolean(SHOW_TIMEOUT_WARNING, timeoutWarning);

		// The check rejects only negatives, so 0 passes here as well.
		maxInterviews = configProperties.getInt(MAX_INTERVIEWS);
		if (maxInterviews < 0) {
			throw new IllegalArgumentException(
					"Invalid value for property \"" + MAX_INTERVIEWS + "\". Value is less than zero");
		}

		xdsDataPath = configProperties.getString(XDS_DATA_PATH_PROP, xdsDataPath);
		// The configured or default value, such as "data", is read first and then resolved, so a
		// relative setting becomes a full path through the context.
		xdsDataPath = context.resolveFullPath(xdsDataPath);

		// The rulebase path is resolved even when other resources load from the classpath.
		rulebasePath = context.resolveFullPath(rulebasePath);
		// When loading from the classpath, these three keep their raw configured values, such as
		// "templates", with no resolution.
		if (!resourcesFromCP) {
			// load templates, config and resources from local filesystem
			templatesPath = context.resolveFullPath(templatesPath);
			configPath = context.resolveFullPath(configPath);
			resourcesPath = context.resolveFullPath(resourcesPath);
		}
	}

	public String getRulebasePath() {
		return rulebasePath;
	}

	public boolean isLoadResourcesFromCP() {
		return resourcesFromCP;
	}

	public String getTemplatesPath() {
		return templatesPath;
	}

	public String getConfigPath() {
		return configPath;
	}

	public boolean isCacheResources() {
		return cacheResources;
	}

	public boolean isCacheLoadedRulebases() {
		return cacheLoadedRulebases;
	}

	public String getPluginLibraries() {
		return pluginLibraries;
	}


	public String getDefaultLocale() {
		return defaultLocale;
	}

	public String getResourcesPath() {
		return resourcesPath;
	}

	public int getStaticContentHttpExpiry() {
		return staticContentHttpExpiry;
	}

	public String getXdsDataPath() {
		return xdsDataPath;
	}

	public boolean isEnableDebugger() {
		return enableDebugger;
	}
	/**
	 * Returns a view that cannot be modified, covering all loaded properties rather than only the
	 * parsed fields.
	 */
	public Map<String,Object> getRawProperties() {
		return OPAExtendedProperties.unmodifiableProperties(configProperties);
	}

	public boolean isValidateHTML() {
		return validateHTML;
	}

	public String getHtmlTagWhiteList() {
		return htmlTagWhiteList;
	}

	public boolean isClusterSession() {
		return clusterSession;
	}

	/**
	 * When overrides exist, their answer is used and the interview.timeout.warning property is
	 * ignored entirely.
	 */
	public boolean getTimeoutWarning() {
		return overrides != null ? overrides.isInterviewExpiryWarningEnabled() : timeoutWarning;
	}

	public int getMaxInterviews() {
		return maxInterviews;
	}

	public int getInterviewTimeout() {
		return interviewTimeout;
	}

	/**
	 * Values from overrides are returned as given; the negative-value check in init applies only
	 * to the parsed property.
	 */
	public int getFileAttachmentMaxMbSingle() {
		return overrides != null ? overrides.getFileAttachMaxMbSingle() : fileAttachMaxMbSingle;
	}
	
	public int getFileAttachmentMaxMbTotal() {
		return overrides != null ? overrides.getFileAttachMaxMbTotal() : fileAttachMaxMbTotal;
	}

	/**
	 * Without overrides this returns the field array itself, which is always empty.
	 */
	public String[] getCorsWhitelist() {
		return overrides != null ? overrides.getCorsWhitelist() : corsWhitelist;
	}

	public int getFileAttachNameMaxChars() {
		return overrides != null ? overrides.getFileAttachNameMaxChars() : fileAttachNameMaxChars;
	}

	/**
	 * Only the property value was checked against "v1_2" and "v1_4"; an override's string is
	 * returned unchecked.
	 */
	public String getOSvC_ConnectApiVersionString() {
		return overrides != null ? overrides.getOSvC_ConnectApiVersionString() : osvcApiVersion;
	}
	
	public boolean getOSvC_AllowDuplicateEmails() {
		return overrides != null ? overrides.getOSvC_AllowDuplicateEmails() : osvcAllowDuplicateEmails;
	}
}
