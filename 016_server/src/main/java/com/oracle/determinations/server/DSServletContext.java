package com.oracle.determinations.server;

import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewEngineFactory;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.server.assess.AssessEngine;
import com.oracle.determinations.server.util.templating.TemplatingEngine;

/**
 * Holds information about context for the Oracle Determinations servlet.
 *
 */
public final class DSServletContext
{
    /**
     * Path where the servlet is installed
     */
	private String contextRootPath;

    private ServiceRegistry serviceRegistry;
    private RulebaseService rulebaseService = null;
    private InterviewEngine intEngine = null;
    private DSConfig dsConfig = null;
    private AssessEngine assessEngine;
    private Engine ruleEngine = com.oracle.determinations.engine.Engine.INSTANCE;
    
	private ResourceLoader resourceLoader;
	private TemplatingEngine templateEngine;
	
	/**
	 * Never assigned, so getServletURL always returns an empty string.
	 */
	private String servletURL = "";
    
    /**
     * Creates a new servlet context with the provided context root path.
     * The context root path identifies the file system path from which context-relative objects (rulebases, plugins, etc.) are loaded.
     * 
     * @param contextRootPath A String containing the path location of the context root for the servlet. 
     */
    DSServletContext(String contextRootPath)
    {
    	// Construction order matters. The loader is needed to read the configuration, and the
    	// configuration feeds the templating, interview and assess engines. The registry receives
    	// this context, so every field it may read is set before it.
    	this.contextRootPath = contextRootPath;

        // Creates the resource loader
    	this.resourceLoader = new ResourceLoader(this.contextRootPath);

        // Loads the DS configuration
        this.dsConfig = new DSConfig(resourceLoader);
        
        // Loads the templating engine
        this.templateEngine = new TemplatingEngine(this.dsConfig);
        
        // Creates the interview engine from the engine configuration.
        this.intEngine = InterviewEngineFactory.createInstance(this.dsConfig.getInterviewEngineConfiguration());
        // The rulebase service belongs to the interview engine created just above, so it must be
        // fetched after that engine exists.
        this.rulebaseService = this.intEngine.getRulebaseService();
        
        // Building the assess engine
        this.assessEngine = new AssessEngine(this.intEngine, this.dsConfig);

        // Plugin handler
        this.serviceRegistry = new ServiceRegistry( this );
        
        //
        // Binding the event handler
        intEngine.registerEventHandler(this.serviceRegistry);
    }

	/**
     * @return Service registry.
     */
	public ServiceRegistry getServiceRegistry() {
		return serviceRegistry;
	}

    /**
     * @return Rulebase Service for this servlet's interview engine.
     */
    public RulebaseService getRulebaseService() {
        return rulebaseService;
    }

    /**
     * @return Interview Engine context.
     */
	public InterviewEngine getInterviewEngine() {
		return intEngine;
	}

    /**
     * @return Assess Engine context.
     */
	public AssessEngine getAssessEngine() {
		return this.assessEngine;
	}
	
	/**
	 * Return the path to the application's resources
	 * 
	 * @return The context root path.
	 */
	public String getContextRootPath() {
		return this.contextRootPath;
	}
	
    /**
     * @return DS configuration.
     */
	public DSConfig getConfig() {
		return dsConfig;
	}
	
	/**
     * @return Rule Engine context.
     */
	public com.oracle.determinations.engine.Engine getRuleEngine() {
		return ruleEngine;
	}

    /**
     * @return Resource loader
     */
	public ResourceLoader getResourceLoader() { return resourceLoader; }
	
    /**
     * @return Templating engine
     */
	public TemplatingEngine getTemplateEngine() { return templateEngine; }
	
	/**
	 * Return the URL for the determinations servlet.
	 * 
	 * @return Path to the servlet; always empty.
	 */
	@Deprecated
	public String getServletURL() { return this.servletURL ; }
    
}
