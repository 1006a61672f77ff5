package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to a Web-Eligibility configuration object, which is formed
 * using the application.properties file.
 */
public class WebDeterminationsServletConfiguration
{
    public static final String SCREEN_TEMPLATE_PROP = "screen.template";

    /**
     * Property which defines the path in which rulebases are loaded from
     */
    public static final String RULEBASE_PATH_PROP = "rulebase.path";
    /**
     * Property which defines whether or not rulebases should be loaded as
     * resource (from ServletContext) or via a File.
     */
    public static final String RULEBASE_AS_RESOURCE_PROP = "load.rulebase.as.resource";
    /**
     * Property which defines whether or not rulebases should be loaded from the
     * application classpath.
     */
    public static final String RULEBASE_FROM_CLASSPATH_PROP = "load.rulebase.from.classpath";
    /**
     * Property which defines whether or not new loaded rulebases should be
     * cached on initial load, or if they should be loaded on-demand dynamically.
     */
    public static final String CACHE_LOADED_RULEBASES = "cache.loaded.rulebases";
    /**
     * Property which defines whether or not a second-person viewpoint should be
     * used in the rulebase
     */
    public static final String ENABLE_SECOND_PERSON = "enable.second.person";
    /**
     * Property which defines whether or not messages (found within the message
     * file) should be loaded as a resource (from ServletContext) or via a file.
     */
    public static final String MESSAGES_AS_RESOURCE_PROP = "load.messages.as.resource";
    /**
     * Property which defines the file path in which the message files can be
     * found.
     */
    public static final String MESSAGES_PATH_PROP = "messages.path";
    /**
     * Property which is used to enabled or disabled caching of the message
     * files.
     */
    public static final String CACHE_MESSAGES_PROP = "cache.messages";
    /**
     * Property which defines whether or not images should be loaded as a
     * resource (from ServletContext) or via a file.
     */
    public static final String IMAGES_AS_RESOURCE_PROP = "load.images.as.resource";
    /**
     * Property which defines the file path in which images can be found.
     */
    public static final String IMAGES_PATH_PROP = "images.path";
    /**
     * Property which is used to enabled or disabled caching of the images.
     */
    public static final String CACHE_IMAGES_PROP = "cache.images";
    /**
     * Property which defines whether or not properties should be loaded as a
     * resource (from ServletContext) or via a file.
     */
    public static final String PROPERTIES_AS_RESOURCE_PROP = "load.properties.as.resource";
    /**
     * Property which defines the file path in which properties files can be
     * found.
     */
    public static final String PROPERTIES_PATH_PROP = "properties.path";
    /**
     * Property which is used to enabled or disabled caching of the properties
     * files.
     */
    public static final String CACHE_PROPERTIES_PROP = "cache.properties";
    /**
     * Property which defines whether static content should be loaded as a
     * resource (from ServletContext) or via a file.
     */
    public static final String STATIC_CONTENT_AS_RESOURCE_PROP = "load.static.content.as.resource";
    /**
     * Property which defines the file path in which static content can be
     * found.
     */
    public static final String STATIC_CONTENT_PATH_PROP = "static.content.path";
    /**
     * Property which is used to enable/disable the Web-Eligibility debugger.
     */
    public static final String ENABLE_DEBUGGER_PROP = "enable.debugger";
    /**
     * Property which is used to specify whether a remote debugger is supported
     * or not.
     */
    public static final String ENABLE_REMOTE_DEBUGGER_PROP = "enable.remote.debugger";
    /**
     * Property which defines whether templates should be loaded as a resource
     * (from ServletContext) or via a file.
     */
    public static final String TEMPLATES_AS_RESOURCE_PROP = "load.templates.as.resource";
    /**
     * Property which defines the file path in which templates can be found.
     */
    public static final String TEMPLATES_PATH_PROP = "templates.path";
    /**
     * Property which is used to enabled or disabled caching of the templates.
     */
    public static final String CACHE_TEMPLATES_PROP = "cache.templates";
    /**
     * Property to list/locate the plugin libraries.
     */
    public static final String PLUGIN_LIBRARIES_PROP = "plugin.libraries";
    /**
     * Property to point at the document generation server URL.
     */
    public static final String DOCGEN_SERVER_URL = "plugin.docgen.server.url";
    
    /**
     * Property which defines the default locale.
     */
    public static final String DEFAULT_LOCALE = "default.locale";

    /**
     * Property which defines the file path in which resource files can be
     * found.
     */
    public static final String RESOURCES_PATH_PROP = "resources.path";
    /**
     * Property which defines whether or not resources should be loaded as
     * resource (from ServletContext) or via a File.
     */
    public static final String RESOURCES_AS_RESOURCE_PROP = "load.resource.as.resource";
    /**
     * Property which defines whether or not new loaded resources should be
     * cached on initial load, or if they should be loaded on-demand dynamically.
     */
    public static final String CACHE_RESOURCES_PROP = "cache.resources";
    
    /**
     * Property which defines the path on the server that will be used to source the 
     * XDS XML data files.
     */
    public static final String XDS_DATA_PATH_PROP = "xds.file.path";
    
    /**
     * Property which defines whether or not the screen rendering should validate
     * HTML content (to ensure only specific tags can be used)
     */
    public static final String SCREENS_VALIDATE_HTML_TAGS = "screens.validate.html";
    /**
     * Property which defines what tags are permitted to be used within the
     * screen form if HTML validation is enabled.
     */
    public static final String SCREENS_HTML_TAG_WHITELIST = "screens.html.tags.whitelist";
    /**
     * Prefix of the properties which map a file extension to a MIME type.
     */
    public static final String FILE_EXTENSION_KEY = "extension";
    
    /**
     * Property which defines the currency symbol.
     */
    public static final String CURRENCY_SYMBOL = "currency-symbol";
    
    /**
     * Property which defines the decimal separator.
     */
    public static final String DECIMAL_SEPARATOR = "decimal-separator";
    
    /**
     * Property which defines the grouping separators.
     */
    public static final String GROUPING_SEPARATORS = "grouping-separators";
    
    /**
     * Property which defines the list of input currency formats.
     */
    public static final String INPUT_CURRENCY_FORMATS = "input-currency-formats";
    
    /**
     * Property which defines the output currency format.
     */
    public static final String OUTPUT_CURRENCY_FORMAT = "output-currency-format";
    
    /**
     * Property which defines the list of input date formats.
     */
    public static final String INPUT_DATE_FORMATS = "input-date-formats";
    
    /**
     * Property which defines the output date format.
     */
    public static final String OUTPUT_DATE_FORMAT = "output-date-format";
    
    /**
     * Property which defines the list of input number formats.
     */
    public static final String INPUT_NUMBER_FORMATS = "input-number-formats";
    
    /**
     * Property which defines the output number format.
     */
    public static final String OUTPUT_NUMBER_FORMAT = "output-number-format";
    
   /**
    * Property which defines the list of input datetime formats.
    */
   public static final String INPUT_DATETIME_FORMATS = "input-datetime-formats";
    
   /**
    * Property which defines the output datetime format.
    */
   public static final String OUTPUT_DATETIME_FORMAT = "output-datetime-format";

    /**
     * Initial field values are the defaults used when a property is missing. Relative paths such
     * as "rulebases" are resolved through the context in initialise() unless loaded as a resource
     * or from the classpath.
     */
    private String rulebasePath = "rulebases";
    private boolean loadRulebaseFromClasspath = false;
    private boolean cacheLoadedRulebases = false;
    /**
     * Unlike the other flags, second-person viewpoint is on unless the property turns it off.
     */
    private boolean enableSecondPerson = true;
    private String pluginLibraries = "";
    private String documentGenerationServerUrl = "";
    
    private boolean loadTemplatesAsResource = false;
    private String templatesPath = "templates";
    private boolean cacheTemplates = false;

    private boolean loadPropertiesAsResource = false;
    private String propertiesPath = "properties";
    private boolean cacheProperties = false;

    private boolean loadStaticContentAsResource = false;
    private String staticContentPath = "data";

    private boolean loadImagesAsResource = false;
    private String imagesPath = "images";
    private boolean cacheImages = false;

    private boolean loadMessagesAsResource = false;
    private String messagesPath = "configuration";
    private boolean cacheMessages = false;

    private boolean loadResourcesAsResource = false;
    private String resourcesPath = "resources";
    private boolean cacheResources = false;
    
    private boolean enableDebugger = false;
    private String defaultLocale = "en-US";

    /**
     * These stay null unless the matching property is present.
     */
    private String groupingSeparators = null;
    private String decimalSeparator = null;
    private String currencySymbol = null;
    private String outputCurrencyFormat = null;
    private String[] inputCurrencyFormats = null;
    private String[] inputDateFormats = null;
    private String outputDateFormat = null;
    private String[] inputNumberFormats = null;
    private String outputNumberFormat = null;
    private String[] inputDatetimeFormats = null;
    private String outputDatetimeFormat = null;
    private String xdsDataPath = "data";

    /**
     * HTML validation is on unless screens.validate.html is set to false.
     */
    private boolean validateHTML = true;
    /**
     * Default tag whitelist, separated by semicolons, applied when screens.html.tags.whitelist is
     * not set.
     */
    private String htmlTagWhiteList = "b;i;del;s;div;p;span;pre;table;td;tr;ol;ul;li;blockquote;font;a;h1;h2;h3;h4;h5;h6;img;hr;br";

    /**
     * Assigned at the end of the constructor.
     */
    private WebDeterminationsServletConfiguration.MIMETypeHandler mimeTypes = null;
    private final HaleyExtendedProperties configProperties;
    private final WebDeterminationsServletContext context;

    private static class MIMETypeHandler
    {
        private final HaleyExtendedProperties config;

        /**
         * Each extension is paired by index with the MIME type at the same position in
         * baseMIMEDefaults, so both arrays must keep the same length and order; inserting an entry
         * in only one shifts every later pairing.
         */
        private static final String[] baseExtensions =
        {
            ".xml", ".htm",  ".html", ".css", ".js", ".txt",
            ".gif", ".jpeg", ".jpg",  ".png", ".svg", ".tiff", ".ico",
            ".pdf" , ".zip", ".rtf" , ".xls"
        };
        private static final String[] baseMIMEDefaults =
        {
            "text/xml", "text/html", "text/html", "text/css", "text/javascript", "text/plain",
            "image/gif", "image/jpeg", "image/jpeg", "image/png", "image/svg+xml", "image/tiff", "image/vnd.microsoft.icon",
            "application/pdf", "application/zip", "application/msword", "application/vnd.ms-excel"
        };
        private final java.util.HashMap extensionToMIME = new HashMap();
        private final java.util.HashMap MIMEToExtension = new HashMap();

        public MIMETypeHandler(HaleyExtendedProperties configProperties, WebDeterminationsServletContext context)
        {
            config = configProperties;
            initialiseMapping();
        }

        /**
         * Builds both lookup maps. Base entries go in first, then every configured "extension..."
         * key is applied, so a configured value always overrides the built-in default for the same
         * extension.
         */
        private void initialiseMapping()
        {
            // A property named FILE_EXTENSION_KEY plus the extension, for example "extension.pdf",
            // replaces the default; without it ".pdf" maps to "application/pdf".
            for(int i = 0; i < baseExtensions.length; i++)
            {
                this.extensionToMIME.put
                    (
                        baseExtensions[i],
                        config.getString(FILE_EXTENSION_KEY + baseExtensions[i], baseMIMEDefaults[i]));

                // Several extensions share a MIME type, so later entries overwrite earlier ones in
                // this reverse map: "text/html" ends up mapping to ".html", not ".htm", and
                // "image/jpeg" to ".jpg", not ".jpeg".
                this.MIMEToExtension.put
                    (
                        config.getString(FILE_EXTENSION_KEY + baseExtensions[i], baseMIMEDefaults[i]),
                        baseExtensions[i]);
            }

            // Configured keys are assumed to be Strings; any other key type fails the cast below
            // with a ClassCastException.
            Set keys = config.keySet();

            for(Object key: keys)
            {
                String keyString = (String)key;

                // The match is on the bare prefix with no separator. Whatever follows it,
                // including the leading dot, becomes the extension, so "extension.csv" adds
                // ".csv".
                if(keyString.startsWith(FILE_EXTENSION_KEY))
                {
                    this.extensionToMIME.put(keyString.substring(FILE_EXTENSION_KEY.length()), config.getString(keyString));
                    // When two configured extensions name the same MIME type, the reverse entry
                    // that survives depends on the order keySet returns them in.
                    this.MIMEToExtension.put(config.getString(keyString), keyString.substring(FILE_EXTENSION_KEY.length()));
                }
            }
        }

        /**
         * Lookup is exact on the stored key, so the extension needs its leading dot and matching
         * case: "pdf" or ".PDF" will not find ".pdf" unless configured that way.
         */
        public String getMIMEType(String extension)
        {
            // Null and empty input are rejected with IllegalArgumentException, as are unmapped
            // extensions; this method never returns null.
            if(extension != null && !extension.equals(""))
            {
                if(!this.extensionToMIME.containsKey(extension))
                {
                    throw new IllegalArgumentException("Extension '" + extension + "' is not mapped to a MIME type in the application.properties file.");
                }

                return (String) this.extensionToMIME.get(extension);
            }

            throw new IllegalArgumentException("Expected valid file extension.");
        }

        public String getExtension(String MIMEType)
        {
            // Same rules as getMIMEType: null, empty or unmapped MIME types throw
            // IllegalArgumentException rather than returning null.
            if(MIMEType != null && !MIMEType.equals(""))
            {
                if(!this.MIMEToExtension.containsKey(MIMEType))
                {
                    throw new IllegalArgumentException("MIMEType '" + MIMEType + "' is not mapped to an extension in the application.properties file.");
                }

                return (String) this.MIMEToExtension.get(MIMEType);
            }

            throw new IllegalArgumentException("Expected valid MIME Type.");
        }
    }

    public WebDeterminationsServletConfiguration(HaleyExtendedProperties configProperties,
                                        WebDeterminationsServletContext context) {
        // Both fields must be set before initialise(), which reads configProperties and calls
        // context to resolve paths.
        this.context = context;
        this.configProperties = configProperties;
        initialise();

        // Built after initialise(), so mimeTypes is only non-null once construction has finished.
        this.mimeTypes = new MIMETypeHandler(configProperties, context);
    }

    /**
     * Reads every setting, falling back to the field's initial value when a property is absent.
     * All reads finish before any path is resolved, so the resolution steps at the end see the
     * configured values.
     */
    private void initialise() {
        this.defaultLocale = configProperties.getString(DEFAULT_LOCALE, defaultLocale);
        
        this.rulebasePath = configProperties.getString(RULEBASE_PATH_PROP, rulebasePath);
        this.loadRulebaseFromClasspath = configProperties.getBoolean(RULEBASE_FROM_CLASSPATH_PROP, loadRulebaseFromClasspath);        
        this.cacheLoadedRulebases = configProperties.getBoolean(CACHE_LOADED_RULEBASES, cacheLoadedRulebases);
        
        this.templatesPath = configProperties.getString(TEMPLATES_PATH_PROP, templatesPath);
        this.loadTemplatesAsResource = configProperties.getBoolean(TEMPLATES_AS_RESOURCE_PROP, loadTemplatesAsResource);        
        this.cacheTemplates = configProperties.getBoolean(CACHE_TEMPLATES_PROP, cacheTemplates);

        this.messagesPath = configProperties.getString(MESSAGES_PATH_PROP, messagesPath);
        this.loadMessagesAsResource = configProperties.getBoolean(MESSAGES_AS_RESOURCE_PROP, loadMessagesAsResource);
        this.cacheMessages = configProperties.getBoolean(CACHE_MESSAGES_PROP, cacheMessages);

        this.imagesPath = configProperties.getString(IMAGES_PATH_PROP, imagesPath);
        this.loadImagesAsResource = configProperties.getBoolean(IMAGES_AS_RESOURCE_PROP, loadImagesAsResource);
        this.cacheImages = configProperties.getBoolean(CACHE_IMAGES_PROP, cacheImages);

        this.resourcesPath = configProperties.getString(RESOURCES_PATH_PROP, resourcesPath);
        this.loadResourcesAsResource = configProperties.getBoolean(RESOURCES_AS_RESOURCE_PROP, loadResourcesAsResource);
        this.cacheResources = configProperties.getBoolean(CACHE_RESOURCES_PROP, cacheResources);
        
        this.propertiesPath = configProperties.getString(PROPERTIES_PATH_PROP, propertiesPath);
        this.loadPropertiesAsResource = configProperties.getBoolean(PROPERTIES_AS_RESOURCE_PROP, loadPropertiesAsResource);
        this.cacheProperties = configProperties.getBoolean(CACHE_PROPERTIES_PROP, cacheProperties);

        this.loadStaticContentAsResource = configProperties.getBoolean(STATIC_CONTENT_AS_RESOURCE_PROP, loadStaticContentAsResource);        
        this.enableSecondPerson = configProperties.getBoolean(ENABLE_SECOND_PERSON, enableSecondPerson);
        this.enableDebugger = configProperties.getBoolean(ENABLE_DEBUGGER_PROP, enableDebugger);

        this.validateHTML = configProperties.getBoolean(SCREENS_VALIDATE_HTML_TAGS, validateHTML);
        // A configured whitelist replaces the whole default list rather than adding to it. Entries
        // are separated by semicolons, as in the default.
        this.htmlTagWhiteList = configProperties.getString(SCREENS_HTML_TAG_WHITELIST, htmlTagWhiteList);
        
        // Setup resource strings or arrays
        this.inputCurrencyFormats = configProperties.getStringArray(INPUT_CURRENCY_FORMATS);
        this.inputDateFormats = configProperties.getStringArray(INPUT_DATE_FORMATS);
        this.inputDatetimeFormats = configProperties.getStringArray(INPUT_DATETIME_FORMATS);
        this.inputNumberFormats = configProperties.getStringArray(INPUT_NUMBER_FORMATS);

        // When an output format, separator or symbol property is absent, the field stays null and
        // its getter returns null.
        this.outputCurrencyFormat = configProperties.getString(OUTPUT_CURRENCY_FORMAT, outputCurrencyFormat);
        this.outputDateFormat = configProperties.getString(OUTPUT_DATE_FORMAT, outputDateFormat);
        this.outputDatetimeFormat = configProperties.getString(OUTPUT_DATETIME_FORMAT, outputDatetimeFormat);
        this.outputNumberFormat = configProperties.getString(OUTPUT_NUMBER_FORMAT, outputNumberFormat);
        
        this.groupingSeparators = configProperties.getString(GROUPING_SEPARATORS, groupingSeparators);
        this.decimalSeparator = configProperties.getString(DECIMAL_SEPARATOR, decimalSeparator);
        this.currencySymbol = configProperties.getString(CURRENCY_SYMBOL, currencySymbol);
        
        // always enable the debugger when running embedded
        if ("1".equals(System.getProperty("opm.embedded")))
        {
            this.enableDebugger = true;
        }
        
        this.pluginLibraries = configProperties.getString(PLUGIN_LIBRARIES_PROP, pluginLibraries);
        this.documentGenerationServerUrl = configProperties.getString(DOCGEN_SERVER_URL, documentGenerationServerUrl);
        this.xdsDataPath = configProperties.getString(XDS_DATA_PATH_PROP, xdsDataPath);
        // The static content path must be read before it is resolved below, which is why this read
        // sits here.
        this.staticContentPath = configProperties.getString(STATIC_CONTENT_PATH_PROP, staticContentPath);

        // Paths loaded from the classpath or as ServletContext resources are kept as configured.
        // Only file-based locations are turned into full paths through the context.
        if (!loadRulebaseFromClasspath) {
            // After this point rulebasePath holds the resolved full path, not the configured
            // value.
            this.rulebasePath = context.resolveFullPath(rulebasePath);
        }
        
        // The XDS data path is always resolved, whatever
        // load.static.content.as.resource is set to.
        this.xdsDataPath = context.resolveFullPath(xdsDataPath);
        
        if (!loadStaticContentAsResource) {
            this.staticContentPath = context.resolveFullPath(staticContentPath);
        }
        
        if (!loadTemplatesAsResource) {
            this.templatesPath = context.resolveFullPath(templatesPath);
        }
        if (!loadMessagesAsResource) {
            this.messagesPath = context.resolveFullPath(messagesPath);
        }
        if (!loadImagesAsResource) {
            this.imagesPath = context.resolveFullPath(imagesPath);
        }
        if (!loadPropertiesAsResource) {
            this.propertiesPath = context.resolveFullPath(propertiesPath);
        }

        if (!loadResourcesAsResource) {
            this.resourcesPath = context.resolveFullPath(resourcesPath);
        }
    }

    public String getDocumentGenerationServerUrl() {
        return documentGenerationServerUrl;
    }

    public String getRulebasePath() {
        return this.rulebasePath;
    }

    public boolean enableSecondPerson() {
        return this.enableSecondPerson;
    }

    public boolean isLoadTemplatesAsResource() {
        return loadTemplatesAsResource;
    }

    public boolean isLoadResourcesAsResource() {
        return loadResourcesAsResource;
    }

    public boolean isLoadStaticContentAsResource() {
        return loadStaticContentAsResource;
    }

    public String getStaticContentPath() {
        return staticContentPath;
    }

    public String getTemplatesPath() {
        return templatesPath;
    }

    public boolean isLoadPropertiesAsResource() {
        return loadPropertiesAsResource;
    }

    public String getPropertiesPath() {
        return propertiesPath;
    }

    public boolean isLoadImagesAsResource() {
        return loadImagesAsResource;
    }

    public String getImagesPath() {
        return imagesPath;
    }

    public boolean isCacheImages() {
        return cacheImages;
    }

    public boolean isCacheTemplates() {
        return cacheTemplates;
    }

    public boolean isCacheProperties() {
        return cacheProperties;
    }

    public boolean isCacheMessages() {
        return cacheMessages;
    }

    public boolean isCacheResources() {
        return cacheResources;
    }
    
    public boolean isCacheLoadedRulebases() {
        return cacheLoadedRulebases;
    }
    
    public boolean isLoadRulebaseFromClasspath() {
        return loadRulebaseFromClasspath;
    }

    public boolean isLoadMessagesAsResource() {
        return loadMessagesAsResource;
    }

    public String getMessagesPath() {
        return messagesPath;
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

    public String getXdsDataPath() {
        return xdsDataPath;
    }

    public boolean isEnableDebugger() {
        return enableDebugger;
    }

    /**
     * Callers get the map produced by UmodifiableProperties, not the configProperties object
     * itself.
     */
    public Map getRawProperties() {
        return HaleyExtendedProperties.UmodifiableProperties(this.configProperties);
    }

    public boolean isValidateHTML() {
        return this.validateHTML;
    }

    public String getHtmlTagWhiteList() {
        return this.htmlTagWhiteList;
    }

    public String getContentType(String extension)
    {
        // Throws IllegalArgumentException for null, empty or unmapped extensions; see
        // MIMETypeHandler.getMIMEType.
        return this.mimeTypes.getMIMEType(extension);
    }

    public String getExtensionType(String MIMEType)
    {
        // Throws IllegalArgumentException for null, empty or unmapped MIME types. Where several
        // extensions share a type, only one of them is returned.
        return this.mimeTypes.getExtension(MIMEType);
    }

	/**
	 * @return the groupingSeparators
	 */
	public String getGroupingSeparators()
    {
		return groupingSeparators;
	}

	/**
	 * @return the decimalSeparator
	 */
	public String getDecimalSeparator()
    {
		return decimalSeparator;
	}

	/**
	 * @return the currencySymbol
	 */
	public String getCurrencySymbol()
    {
		return currencySymbol;
	}

	/**
	 * @return the outputCurrencyFormat
	 */
	public String getOutputCurrencyFormat()
    {
		return outputCurrencyFormat;
	}

	/**
	 * @return the inputCurrencyFormats
	 */
	public String[] getInputCurrencyFormats()
    {
		// The stored array itself is returned, so a change made by one caller is seen by every
		// later caller. The same holds for the other format array getters.
		return inputCurrencyFormats;
	}

	/**
	 * @return the inputDateFormats
	 */
	public String[] getInputDateFormats()
    {
		return inputDateFormats;
	}

	/**
	 * @return the outputDateFormat
	 */
	public String getOutputDateFormat()
    {
		return outputDateFormat;
	}

	/**
	 * @return the inputNumberFormats
	 */
	public String[] getInputNumberFormats()
    {
		return inputNumberFormats;
	}

	/**
	 * @return the outputNumberFormat
	 */
	public String getOutputNumberFormat()
    {
		return outputNumberFormat;
	}

	/**
    * @return the inputDatetimeFormats
    */
   public String[] getInputDatetimeFormats()
   {
      return inputDatetimeFormats;
   }

   /**
    * @return the outputDatetimeFormat
    */
   public String getOutputDatetimeFormat()
   {
      return outputDatetimeFormat;
   } 
}
