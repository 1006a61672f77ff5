package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewEngineFactory;
import com.oracle.determinations.web.platform.context.WebAppContext;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.exceptions.error.MissingResourceError;
import com.oracle.determinations.web.platform.exceptions.error.ResourceLoadError;
import com.oracle.determinations.web.platform.resources.BinaryResource;
import com.oracle.determinations.web.platform.resources.DefaultResourceLoader;
import com.oracle.determinations.web.platform.resources.MessageService;
import com.oracle.determinations.web.platform.resources.ResourceLoader;
import com.oracle.determinations.web.platform.templatingengine.TemplatingEngine;
import com.oracle.determinations.web.platform.templatingengine.VelocityTemplatingEngine;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.util.monitoring.Reporting;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Holds context information for this entire application
 */
public class WebDeterminationsServletContext {

    private static final String APPEARANCE_PROPERTIES_BASE_NAME    = "appearance";
    private static final String MONITORING_CONTROL     = "monitoring-control";
    private static final int READ_BUFFER_SIZE         = 2048;
    private static final String PLUGINS_PATH           = "plugins";
    private static final String IMAGE_BASE_TYPE	       = "image";

    private InterviewEngine iEngine;
    private ResourceLoader resourceLoader;
    private TemplatingEngine tempEngine;
    /**
     * Keyed by locale; values are HaleyExtendedProperties, possibly null.
     */
    private HashMap appearanceCache = new HashMap();
    /**
     * Keyed by requested file name; values are the full content as byte[].
     */
    private HashMap imagesCache = new HashMap();
    private HashMap resourceCache = new HashMap();
    private WebAppContext webAppContext;
    private WebDeterminationsServletConfiguration config;
    private MessageService msgService;
    private static final Logger logger = Logger.getLogger(WebDeterminationsServletContext.class);
    private static Object logInitializationLock = new Object();
    private static boolean logInitialized = false;
    
    /**
     * Constructs new servlet context
     * @param context the context given to the servlet
     */
    public WebDeterminationsServletContext( WebAppContext context, HaleyExtendedProperties configProperties ) {
        this.webAppContext = context;
        init( configProperties );
    }

    /**
     * @param configProperties the configuration properties
     */
    private void init(HaleyExtendedProperties configProperties ) {

        // initialize configuration
        this.config = new WebDeterminationsServletConfiguration(configProperties, this);

        // we need logging extremely early because lots of interesting stuff can happen and we need
        // it to be logged
        initializeLogging();

        // Runs before the engine is created, so watch groups are set before the engine starts.
        initMonitoring( configProperties );

        String pluginLibraries = config.getPluginLibraries();
        EngineConfiguration eConfig  = new EngineConfiguration();
        eConfig.setPluginBaseDirectory(PLUGINS_PATH);
        eConfig.setRulebaseDirectory(this.config.getRulebasePath());
        eConfig.setCacheLoadedRulebases(this.config.isCacheLoadedRulebases());
        eConfig.setValidateScreensHTML(this.config.isValidateHTML());
        eConfig.setScreensHtmlTagWhiteList(this.config.getHtmlTagWhiteList());
        eConfig.setAllowDebugging(this.config.isEnableDebugger());
        eConfig.setDocumentGenerationServerUrl(this.config.getDocumentGenerationServerUrl());
        eConfig.setLoadRulebaseFromClasspath(this.config.isLoadRulebaseFromClasspath());
        eConfig.setPluginSearchPath(pluginLibraries);

        pluginRegistry = new PluginRegistry();

        //read plugin directory to see if anything is necessary
        try {
            // A missing or unreadable plugin directory only logs a warning; start-up continues
            // without those plugins.
            pluginRegistry.addPluginsFromDir(PLUGINS_PATH);
        } catch (Exception ex) {
            Logger.getLogger(WebDeterminationsServletContext.class.getName()).warn("Plugin directory could not be initialised. No plugins will be loaded", ex);
        }

        // An empty list loads nothing. Each ';'-separated entry loads on its own, and a failing
        // one is logged and skipped. "a;;b" passes an empty entry, whose failure is caught the
        // same way.
        if (!(pluginLibraries.length() <= 0)) {
            String[] libs = pluginLibraries.split(";");
            for (String lib : libs) {
                try {
                    pluginRegistry.addPlugins(lib);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).warn("Can not load plugin '" + lib + "'. Reason: " + ex.getMessage(), ex);
                }
            }
        }

        this.iEngine = InterviewEngineFactory.createInstance(eConfig);
        this.resourceLoader = new DefaultResourceLoader();
        this.tempEngine = new VelocityTemplatingEngine(this);
        // The resource loader must be created first, since it is passed in here.
        this.msgService = new MessageService(this, this.resourceLoader);
    }

    private void initMonitoring( HaleyExtendedProperties configProperties )
    {
        // check the config to see if the monitoring framework should be configured
        String[] watchgroupCommands = configProperties.getStringArray(MONITORING_CONTROL);
        // Entries are "+group" to activate and "-group" to deactivate. " + audit " activates
        // "audit", because whitespace is trimmed around the sign and the name. Blank entries are
        // skipped, and any other first character is logged and ignored.
        for (String watchgroupCommandUntrimmed : watchgroupCommands )
        {
            String watchgroupCommand = watchgroupCommandUntrimmed.trim();
            if (watchgroupCommand.length() == 0) // empty entry
                continue;
            
            char control = watchgroupCommand.charAt(0);
            String watchgroup = watchgroupCommand.substring(1, watchgroupCommand.length()).trim();
            switch (control)
            {
                case '+':
                    Reporting.NOTIFICATION_INSTANCE.activateWatchGroup(watchgroup);
                    break;
                case '-':
                    Reporting.NOTIFICATION_INSTANCE.deactivateWatchGroup(watchgroup);
                    break;
                default:
                    logger.warn( "Could not understand configured monitoring command '" + watchgroupCommand + "'.  Command was ignored." );
            }
        }

        // Called whether or not any watch group entries were configured.
        Reporting.INSTANCE.register();
    }
    
    /**
     * Initializes Apache Log4J
     */

    private void initializeLogging() {
        // The lock and flag are static, so log4j is configured once per class loader. Later
        // contexts skip this even if their messages path differs.
        synchronized(logInitializationLock)
        {
            if( logInitialized)
                return;

            boolean forceDebugLogConfiguration = false;  // set to true to force log4j internal debug output
            boolean testLogging = false;

            try
            {
                if( forceDebugLogConfiguration )
                {
                    LogLog.setInternalDebugging(true); // allows for diagnostic messages from log4j
                }
                // Needs config, which is why init builds the configuration before calling this.
                String configLocation = config.getMessagesPath() + "/log4j.xml";

                if (config.isLoadMessagesAsResource()) {
                    URL logConfigurationURL = this.getClass().getClassLoader().getResource(configLocation);
                    if (logConfigurationURL == null) {
                        throw new MissingResourceError("Could not find log configuration file in classpath at '" + configLocation + "'.");
                    }
                    DOMConfigurator.configure(logConfigurationURL); //use NamespacedDOMConfigurator for namespaces
                } else {
                    File configFile = new File(configLocation);
                    if (configFile.exists()) {
                        DOMConfigurator.configure(configLocation); //use NamespacedDOMConfigurator for namespaces
                    } else {
                        BasicConfigurator.configure();
                    }
                }
            }
            catch (Exception ex)
            {
                // Falls back to console logging so the error below still has an appender.
                BasicConfigurator.configure();
                // at this point, we can't guarantee that the logging is even working correctly
                logger.error( "Failed to initialize logging subsystem; using default configuration", ex);
            }

            // Setting the log4j.debug system property also triggers the sample messages below, one
            // per level.
            testLogging = forceDebugLogConfiguration || null != System.getProperty("log4j.debug");
            // Set even after a failure, so configuration is never retried.
            logInitialized = true;

            if( testLogging )
            {
                RuntimeException e = new RuntimeException( "Unthrown test exception generated for logging test");
                logger.fatal("test fatal message", e);
                logger.error("test error message", e);
                logger.warn("test warn message", e);
                logger.info("test info message", e);
                logger.debug("test debug message", e);
            }
       }
    }

    /**
     * Get the message container
     * @return the message container
     */
    public MessageService getMessageService() {
        return this.msgService;
    }
    
    /**
     * Get the Interactive Engine which can be used to work with the rule base
     * @return the Interactive Engine
     */
    public InterviewEngine getInterviewEngine() {
        return this.iEngine;
    }

    /**
     * Alias for {@link #getInterviewEngine()}
     * @return the Interactive Engine
     */
    public InterviewEngine getInteractiveEngine() {
        return getInterviewEngine();
    }

    /**
     * Get the servlet configuration
     * @return the servlet configuration
     */
    public WebDeterminationsServletConfiguration getConfiguration() {
        return this.config;
    }

    /**
     * Retrieve the common Resource Loader which can be used to extract content from different sources
     * @return the Resource Loader
     */
    public ResourceLoader getResourceLoader() {
        return this.resourceLoader;
    }

    /**
     * Gets the templating engine
     * @return object that allows for text to be put through a templating engine
     */
    public TemplatingEngine getTemplatingEngine() {
        return this.tempEngine;
    }

    /**
     * Returns true if we have resource bundles for given locale, false otherwise
     * @param locale locale to check resource bundles for
     * @return boolean if location has resource bundle
     */
    public boolean hasResourceBundlesForLocale(String locale) {
        // Any failure loading the bundle is logged and read as "no bundles for this locale".
        try {
            this.getMessageService().getMessageBundle(locale);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(WebDeterminationsServletContext.class.getName()).error(ex);
            return false;
        }
    }
    
    /**
     * Get the appearance properties for the given locale, from the cache if caching is enabled
     * @param locale locale to get the appearance properties for
     * @return appearance properties specific to given locale
     */
    public HaleyExtendedProperties getAppearanceProperties(String locale) {
        // When caching, a null result (neither properties file found) is cached as well.
        // containsKey is then true, so null comes back without another load. Keys are the exact
        // locale strings.
        if (this.config.isCacheProperties()) {
            synchronized (this.appearanceCache) {
                if (this.appearanceCache.containsKey(locale)) {
                    return (HaleyExtendedProperties) this.appearanceCache.get(locale);
                }
            }
        }

        HaleyExtendedProperties props = this.loadProperties(APPEARANCE_PROPERTIES_BASE_NAME, locale);

        if (this.config.isCacheProperties()) {
            synchronized (this.appearanceCache) {
                this.appearanceCache.put(locale, props);
            }
        }
        return props;
    }

    /**
     * Loads the common properties file and the locale specific properties file for the given base name
     * and merges the locale specific values into the common ones.
     * @param baseName base name of the properties file
     * @param locale locale to load properties for; must not be null
     * @return the combined properties, or null if neither file exists
     */
    private HaleyExtendedProperties loadProperties(String baseName, String locale) {
        boolean asResource = this.config.isLoadPropertiesAsResource();
        HaleyExtendedProperties props = null;
        // Checked before any path is built, so a null locale never reaches makeResourcePath or
        // makeFilePath.
        if (locale == null) {
            throw new IllegalArgumentException("Locale cannot be null");
        }

        String commonPath =  asResource ?
            makeResourcePath( this.config.getPropertiesPath(), baseName, ".properties", null) :
            makeFilePath( this.config.getPropertiesPath(), baseName, ".properties", null);

        if( this.resourceLoader.hasFile( commonPath, asResource) )
            props = this.resourceLoader.loadProperties( commonPath, asResource );
        
        String localePath = asResource ?
            makeResourcePath( this.config.getPropertiesPath(), baseName, ".properties", locale ) :
            makeFilePath( this.config.getPropertiesPath(), baseName, ".properties", locale );

        HaleyExtendedProperties localeProps = null;
        if( this.resourceLoader.hasFile( localePath, asResource ) )
            localeProps = this.resourceLoader.loadProperties( localePath, asResource );

        // With no common file, the locale file's properties, or null, are returned unmerged.
        if( props == null )
            return localeProps;
        
        if (localeProps != null) {
            props.combine(localeProps); // locale specific values are merged into the common ones
        }        

        return props;
    }

    /**
     * Get an image from the images path, from the cache if caching is enabled.
     * @param fileName the file name of the image
     * @return the image content together with its content type
     */
    public BinaryResource getImage(String fileName)  {

        // A name with no '.' makes lastIndexOf return -1, so substring throws
        // StringIndexOutOfBoundsException here before any cache or disk lookup. For "logo.png" the
        // extension is ".png", dot included.
        String extension = fileName.substring( fileName.lastIndexOf('.'));
        String contentType = this.config.getContentType( extension );

        
        // Only names that already passed ensureWithinBase are ever put in the cache, so a cache
        // hit can skip that check. Each hit wraps the shared array in a new stream, so callers
        // never share a read position.
        if (this.config.isCacheImages()) {
            synchronized (this.imagesCache) {
                if (this.imagesCache.containsKey(fileName)) {
                    return new BinaryResource(contentType, new ByteArrayInputStream((byte[])this.imagesCache.get(fileName)));
                }
            }
        }

        // The check resolves against file system paths even when the image is then loaded as a
        // classpath resource.
        ensureWithinBase(this.config.getImagesPath(), fileName);
        InputStream stream = this.config.isLoadImagesAsResource() ?
             this.resourceLoader.loadFromResourceStream(this.config.getImagesPath(), fileName) :
             this.resourceLoader.loadFromFile(this.config.getImagesPath(), fileName);

        if (this.config.isCacheImages()) 
        {
            try 
            {
                // Reads the whole stream into memory; READ_BUFFER_SIZE only sets the chunk size,
                // not a limit on the image size.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int n;
                while ((n = stream.read( buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, n);
                }
                output.flush();
                byte[] streamAsBytes = output.toByteArray();
                synchronized (this.imagesCache) {
                    this.imagesCache.put(fileName, streamAsBytes);
                }
                return new BinaryResource(contentType, new ByteArrayInputStream(streamAsBytes) );
            } catch (IOException e) {
                throw new ResourceLoadError(fileName, e);
            } finally {
                closeQuietly(stream);
            }
        }

        return new BinaryResource(contentType, stream);
    }

    /**
     * Get static content from the static content path in the form of a stream.
     * @param fileName the file name of the static content
     * @return the content as a stream
     */
    public BinaryResource getStaticContent(String fileName)  {

        ensureWithinBase(this.config.getStaticContentPath(), fileName);
        InputStream stream = this.config.isLoadStaticContentAsResource() ?
             this.resourceLoader.loadFromResourceStream(this.config.getStaticContentPath(), fileName) :
             this.resourceLoader.loadFromFile(this.config.getStaticContentPath(), fileName);
        String extension = fileName.substring(fileName.lastIndexOf('.'));
        String contentType = this.config.getContentType( extension );
        return new BinaryResource(contentType, stream);
    }

    /**
     * Get the content in the form of a stream from the rulebase.
     * @param context the session context whose rulebase holds the file
     * @param fileName id of the commentary content
     * @return the content as a stream
     */
    public BinaryResource getCommentaryContent(SessionContext context, String fileName){
        // The file comes from the session's deployed rulebase, not from a configured base path.
        InputStream stream = context.getInterviewSession().getRulebase().getDeployedFile(fileName);
        String extension = fileName.substring(fileName.lastIndexOf('.'));
        String contentType = this.config.getContentType( extension );
        return new BinaryResource(contentType, stream);
    }

    /**
     * Get the content in the form of a stream, from the cache if caching is enabled.
     * @param fileName file name of the resource to retrieve
     * @return the content as a stream
     */
    public BinaryResource getResourceContent(String fileName)  {
        String extension = fileName.substring( fileName.lastIndexOf('.'));
        String contentType = this.config.getContentType( extension );

        
        if (this.config.isCacheResources()) {
            synchronized (this.resourceCache) {
                if (this.resourceCache.containsKey(fileName)) {
                    return new BinaryResource(contentType, new ByteArrayInputStream((byte[])this.resourceCache.get(fileName)));
                }
            }
        }

        ensureWithinBase(this.config.getResourcesPath(), fileName);
        InputStream stream = this.config.isLoadResourcesAsResource() ?
             this.resourceLoader.loadFromResourceStream(this.config.getResourcesPath(), fileName) :
             this.resourceLoader.loadFromFile(this.config.getResourcesPath(), fileName);

        if (this.config.isCacheResources()) 
        {
            try 
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int n;
                while ((n = stream.read( buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, n);
                }
                output.flush();
                byte[] streamAsBytes = output.toByteArray();
                synchronized (this.resourceCache) {
                    this.resourceCache.put(fileName, streamAsBytes);
                }
                return new BinaryResource(contentType, new ByteArrayInputStream(streamAsBytes) );
            } catch (IOException e) {
                throw new ResourceLoadError(fileName, e);
            } finally {
                closeQuietly(stream);
            }
        }

        return new BinaryResource(contentType, stream);    
    }

    /**
     * Ensures that the given file name resolves to a location inside the given base path.
     * @param basePath the base path the file is loaded from
     * @param fileName the requested file name
     */
    private static void ensureWithinBase(String basePath, String fileName) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before comparing. A null or
            // empty base means the working directory.
            File baseDir = new File(basePath == null || basePath.length() == 0 ? "." : basePath).getCanonicalFile();
            File target = new File(baseDir, fileName).getCanonicalFile();
            String basePrefix = baseDir.getPath();
            // The trailing separator stops a sibling such as "/srv/img2/a.png" from matching base
            // "/srv/img". With base "/srv/img", "../etc/x" resolves to "/srv/etc/x" and is
            // rejected. A name resolving to the base itself is rejected too.
            if (!basePrefix.endsWith(File.separator)) {
                basePrefix += File.separator;
            }
            if (!target.getPath().startsWith(basePrefix)) {
                // Reported as a missing resource, the same error a request for a file that does
                // not exist would raise.
                throw new MissingResourceError("Could not find resource '" + fileName + "'.");
            }
        } catch (IOException e) {
            throw new ResourceLoadError(fileName, e);
        }
    }
    
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            logger.debug("Failed to close stream", e);
        }
    }

    /**
     * Encodes the given HTML String and converts the special characters to HTML.
     * @param text text to encode
     * @return encoded HTML string
     */
    public static String encodeHTML(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    /**
     * Return the absolute path on disk corresponding to the given resource
     * path.  For example, to get the absolute disk path for the resource
     * WEB-INF/classes/whoami.txt, we can call this method like
     *
     *   context.resolveFullPath( "/WEB-INF/classes/whoami.txt");
     * 
     * @param path relative path to availabe web resource
     * @return real path to the resource (or null) if path is invalid
     */
    public String resolveFullPath( String path)
    {
        File file = new File( path );
        
        // Absolute paths are returned as they are. Relative ones are mapped through the web
        // application, which may return null.
        if (file.isAbsolute())
        {
            // the file is already an absolute path and does not
            // need to be translated into a web app resource
            // path

            return file.getAbsolutePath();
        }
        else
        {
            return webAppContext.getRealPath(path);
        }
    }

    /**
     * Create a resource path
     * @param   basePath    the base part of the path
     * @param   baseFileName the base name of the file (without extension)
     * @param   extension   the extension on the file (with or without the '.' prefix)
     * @param   locale      the locale string, or null if no locale string
     */
    public static String makeResourcePath( String basePath, String baseFileName, String extension, String locale)
    {
        // Class loader resource names take no leading '/', so one is dropped. ("/WEB-INF/p",
        // "appearance", "properties", "en") gives "WEB-INF/p/appearance.en.properties".
        String path = basePath.startsWith("/") ? basePath.substring(1) : basePath;
        
        path += '/' + baseFileName;
        if( locale != null )
            path += '.' + locale;
        if (!extension.startsWith("."))
            path += '.';
        path += extension;
        return path;
    }

    /**
     * Create a file path
     * @param   basePath    the base part of the path
     * @param   baseFileName the base name of the file (without extension)
     * @param   extension   the extension on the file (with or without the '.' prefix)
     * @param   locale      the locale string, or null if no locale string
     */
    public static String makeFilePath( String basePath, String baseFileName, String extension, String locale)
    {
        // ("conf", "appearance", ".properties", null) gives "appearance.properties" under "conf".
        // A relative base is resolved against the working directory.
        String fileName = baseFileName;
        if( locale != null )
            fileName += '.' + locale;
        if (!extension.startsWith("."))
            fileName += '.';
        fileName += extension;
        return new File( basePath, fileName).getAbsolutePath();
    }

    private PluginRegistry pluginRegistry;
    private List plugins;

    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }
}
