package com.oracle.determinations.server;

import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.server.exceptions.MissingPropertyException;
import com.oracle.determinations.server.exceptions.ResourceLoadException;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.apache.commons.collections.ExtendedProperties;

/**
 * Settings of the Oracle Determinations Server behavior.
 * 
 */
public final class DSConfig {
	
    //
    // File / location
    //
    public static final String CONFIG_FILE = "application.properties";
    
    /**
     * Location where the configuration file is searched
     */
    public static final String CONFIG_DIR = "config";
 
    /**
     * Location where plugins are searched
     */
    public static final String PLUGIN_DIR = "plugins";

    /**
     * Location where Velocity templates are searched 
     */
    public static final String TEMPLATE_PATH = "templates";
    
    /**
     * Extension appended to service URLs.
     * Default value is to not append anything.
     */
    public static final String URL_EXT = "";
    
    //
    // Properties / behavior
    //
    
	/**
	 * (Required) Location where to load rulebases. Can be an absolute path
	 * or a relative path. Relative paths are evaluated relative to the 
	 * application working directory (contextRootPath).
	 */
    public static final String RULEBASE_DIR_PARAM = "rulebase.path";
    
    /**
     * Boolean flag to control how rulebases are loaded. If set to false,
	 * rulebases are loaded from the file system relative to the value of the RULEBASE_DIR_PARAM
	 * parameter. If set to true, rulebases are loaded from the classpath.
     */
    public static final String RULEBASE_CLASSPATH_LOAD = "load.rulebase.from.classpath";
    
	/**
	 * (Required) Boolean flag to control whether loaded rulebases are cached for future use.
     */
    public static final String RULEBASE_CACHE = "cache.loaded.rulebases";
	
	/**
	 * (Required) Boolean flag to control whether interview request XML is validated against
	 * the Oracle Determinations XML schema. Validation ensures that only conformant requests
	 * are processed by the Interview Engine.
     */
    public static final String REQUEST_VALIDATION = "enable.request.validation";
    
	/**
	 * (Required) Boolean flag to control whether interview response XML is validated against
	 * the Oracle Determinations XML schema. Validation ensures that the server produces
	 * conformant responses that can be processed by any client.
	 */
    public static final String RESPONSE_VALIDATION = "enable.response.validation";
    
	/**
	 * (Required) Boolean flag to control whether second person substitution is enabled on 
	 * interview screen text. This feature refers to converting third person references to
	 * "the taxpayer" and others into second person (e.g. "you").
     */
    public static final String SECOND_PERSON_SUB = "enable.second.person";

	/**
	 * (Required) Boolean flag enabling HTML text markup validation of screen text.
	 */
    public static final String SCREENS_VALIDATE = "screens.validate.html";
    
	/**
	 * (Required) List of tags allowed in screen text.
	 */
    public static final String SCREEN_HTML_WHITELIST = "screens.html.tags.whitelist";
    
	/**
	 * (Optional) Semi-colon separated list of paths to all libraries on which the
	 * plugins depend.
	 */
    public static final String PLUGIN_LIBS = "plugin.libraries";
    
	/**
	 * (Required) URL of the Oracle Determinations document generation service.
	 */
    public static final String DOCGEN_SERVER_URL = "plugin.docgen.server.url";
    
	/**
	 * (Required) Interview session timeout.
	 */
    public static final String INTERVIEW_SESSION_TIMEOUT = "interview.session.timeout";
    
	/**
	 * (Required) Specifies whether interview services for the server are deployed.
	 */
    public static final String DEPLOY_INTERVIEW_SERVICE = "deploy.interview.service";
	
    /**
     * Filled once by the constructor. Any missing required key throws from there, so a constructed
     * DSConfig always holds every required setting.
     */
    private EngineConfiguration config;
    private ResourceLoader loader;
    
    //
    // File / location related
    //
 
    /**
     * Location where Velocity templates are searched.
     */
    private String templatePath;
    
    /**
     * Location where plugins are searched.
     */
    private String pluginPath;
    
    /**
     * Location where the configuration file is searched.
     */
    private String configPath;
    
    //
    // Behavior related
    //
    
	/**
	 * Boolean flag which enables interview request XML validation.
	 * @see  #REQUEST_VALIDATION
     */
    private boolean requestValidating;
    
    /**
     * Boolean flag which enables interview response XML validation.
     * @see  #RESPONSE_VALIDATION
     */
    private boolean responseValidating;
    
    /**
     * Boolean flag which enables second person substitution on interview screen text.
     * @see  #SECOND_PERSON_SUB
     */
    private boolean secondPersonSub;
    
    /**
     * List of additional libraries on which the plugins depend on.
     */
    private String[] pluginLibs;

    /**
     * Taken from the rule engine, not from application.properties, so it cannot be set in the
     * configuration file.
     */
    private TimeZone timezone = com.oracle.determinations.engine.Engine.INSTANCE.getTimeZone();

    /**
     * This default is always overwritten: the constructor throws when deploy.interview.service is
     * absent.
     */
    private boolean deployInterviews = true;

    private int interviewSessionTimeout;

    /**
     * Fixed value that is never read from the properties; it is used when writing SOAP faults.
     */
    private String defaultLanguage = "en_US";
    
    /**
     * Creates a new DS configuration.
     *   
     * @param loader Resource loader
     */
    DSConfig(ResourceLoader loader)
    {
    	super();
    	this.loader = loader;
    	
    	// These locations come from the constants and are never read from the properties.
    	this.templatePath = TEMPLATE_PATH;
    	this.pluginPath = PLUGIN_DIR;
    	this.configPath = CONFIG_DIR;
    	
    	// Loading application properties file
		ExtendedProperties props = new ExtendedProperties();
	    {
	    	InputStream s = null;
	        try
	        {
	            // The configuration is looked up as "config/application.properties", through the
	            // classpath first.
	            s = loader.loadFile(this.configPath, CONFIG_FILE);
	            props.load(s);
	        }
	        catch ( Exception ex )
	        {
	        	// Every load failure, including a missing file, becomes a ResourceLoadException
	        	// that carries only the file name.
	        	try { if ( s!=null ) s.close(); } catch (IOException iex ) {}
	        	throw new ResourceLoadException(CONFIG_FILE);
	        }
	        finally
	        {
	        	try { if ( s!=null ) s.close(); } catch (IOException iex ) {}
	        }
	    }
	    
	    // Loading interview engine configuration
		this.config = new EngineConfiguration();
    	{
			// Rulebase path
	    	if (!props.containsKey(RULEBASE_DIR_PARAM)) throw new MissingPropertyException(RULEBASE_DIR_PARAM, CONFIG_FILE);
	        // Required keys are checked in a fixed order; the first one missing throws, and later
	        // keys are not examined.
	        String rulebasePath = props.getString(RULEBASE_DIR_PARAM);
	        
	        // Determinations rulebases are only loaded from the classpath - if this flag is on!
        	boolean classPathLoad = props.getBoolean(RULEBASE_CLASSPATH_LOAD);	        
	        // Unlike the other flags, this key gets no containsKey check, so a missing value is
	        // reported by getBoolean itself and not as MissingPropertyException. A relative path
	        // such as "rulebases" becomes absolute only for file system loading; classpath loading
	        // keeps the value as given.
	        if ( !classPathLoad )
	        {
		        // Rulebase directory resolved against the context root.
        		rulebasePath = loader.makeAbsolute(rulebasePath).getAbsolutePath();
	        }
	        
	        // Both values go to the engine configuration together, so the directory's meaning
	        // always matches the loading mode.
	        config.setLoadRulebaseFromClasspath(classPathLoad);
	        config.setRulebaseDirectory(rulebasePath);
	        
	        // Setting the plugin path
	        config.setPluginBaseDirectory(this.pluginPath);
	        
	        // If we cache rulebases
	        if (!props.containsKey(RULEBASE_CACHE)) throw new MissingPropertyException(RULEBASE_CACHE, CONFIG_FILE);
	        // The screen, caching and whitelist settings go to the engine configuration, while the
	        // validation and substitution flags below are kept on this object.
	        config.setCacheLoadedRulebases(props.getBoolean(RULEBASE_CACHE));

	        // If we enable HTML validation for screen text.
	        if (!props.containsKey(SCREENS_VALIDATE)) throw new MissingPropertyException(SCREENS_VALIDATE, CONFIG_FILE);
	        config.setValidateScreensHTML(props.getBoolean(SCREENS_VALIDATE));
	        
	        // Tags allowed in screen text.
	        if (!props.containsKey(SCREEN_HTML_WHITELIST)) throw new MissingPropertyException(SCREEN_HTML_WHITELIST, CONFIG_FILE);
	        config.setScreensHtmlTagWhiteList(props.getString(SCREEN_HTML_WHITELIST));
	        
	        // If we validate request XML.
	        if (!props.containsKey(REQUEST_VALIDATION)) throw new MissingPropertyException(REQUEST_VALIDATION, CONFIG_FILE);
	        this.requestValidating = props.getBoolean(REQUEST_VALIDATION);
	        
	        // If we validate response XML.
	        if (!props.containsKey(RESPONSE_VALIDATION)) throw new MissingPropertyException(RESPONSE_VALIDATION, CONFIG_FILE);
	        this.responseValidating = props.getBoolean(RESPONSE_VALIDATION);
	        
	        // If we enable second person pronoun substitution.
	        if (!props.containsKey(SECOND_PERSON_SUB)) throw new MissingPropertyException(SECOND_PERSON_SUB, CONFIG_FILE);
	        this.secondPersonSub = props.getBoolean(SECOND_PERSON_SUB);
	        
	        // Document generation server and plugin libraries.
	        {
		        // Required even when no document generation is used.
		        if (props.containsKey(DOCGEN_SERVER_URL)) {
		        	config.setDocumentGenerationServerUrl(props.getString(DOCGEN_SERVER_URL));
		        } else {
		        	throw new MissingPropertyException(DOCGEN_SERVER_URL, CONFIG_FILE);
		        }

		        if(props.containsKey(PLUGIN_LIBS)) {
		        	// For example "a.jar;b.jar" gives {"a.jar", "b.jar"}. The unsplit string goes
		        	// to the engine, and pluginLibs stays null when the key is absent.
		        	this.pluginLibs = props.getString(PLUGIN_LIBS).split(";");
		        	config.setPluginSearchPath(props.getString(PLUGIN_LIBS));
		        }
		        
		        
	        }
	        
	        // Session timeout
	        if (!props.containsKey(INTERVIEW_SESSION_TIMEOUT)) throw new MissingPropertyException(INTERVIEW_SESSION_TIMEOUT, CONFIG_FILE);
	        // A non-numeric value makes getInt throw, which aborts construction.
	        interviewSessionTimeout = props.getInt(INTERVIEW_SESSION_TIMEOUT);

	        //
	        // Deploying the interview service
	        {
	        	if (!props.containsKey(DEPLOY_INTERVIEW_SERVICE)) throw new MissingPropertyException(DEPLOY_INTERVIEW_SERVICE, CONFIG_FILE);
				deployInterviews = props.getBoolean(DEPLOY_INTERVIEW_SERVICE);
	        }
        }
    }
    
    /**
     * Velocity Templates location.
     * @return directory where to load the velocity templates
     */
    public String getTemplatesDir(){ return templatePath; }
    
    /**
     * Plugin location.
     * @return directory where to load the plugins
     */
    public String getPluginsDir() { return pluginPath; }
    
    /**
     * @return If we validate request XML
     */
    public boolean isRequestValidating() { return requestValidating; }
    
    /**
     * @return If we validate response XML
     */
    public boolean isResponseValidating() { return responseValidating; }
    
    /**
     * @return If we enable second person pronouns substitution
     */
    public boolean isSecondPersonSub() { return secondPersonSub; }
    
    /**
     * @return Paths of libraries the plugins depend on, or null if none are configured.
     */
    public String[] getPluginLibs() { return pluginLibs; }
    
    /**
     * @return Interview Engine configuration.
     */
	public EngineConfiguration getInterviewEngineConfiguration() {
		return config;
	}

	public TimeZone getTimeZone() {
		return this.timezone;
	}
	
	public String getDefaultLanguage() {
		return this.defaultLanguage ;
	}

	public int getInterviewSessionTimeout() {
		return interviewSessionTimeout;
	}

	public boolean isDeployInterviews() {
		return deployInterviews;
	}
}
