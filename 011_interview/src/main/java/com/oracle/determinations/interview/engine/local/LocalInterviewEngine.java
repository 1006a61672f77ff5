/*
 * Builds and holds an interview engine that runs inside the JVM. The constructor checks the
 * configuration and then runs initialise, which loads plug-ins from a directory and from a
 * semicolon-separated search path, instantiates them, registers any engine event handlers on this
 * engine's dispatcher and picks a rulebase resolver for the rulebase service. Sessions come from
 * createSession, which looks up a rulebase by identifier through the rulebase service when needed,
 * builds a LocalInterviewSession with the shared plug-in registry and fires a session-created
 * event. The static event-to-handler map is shared by the dispatcher of every engine instance.
 */
package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.SecurityService;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.events.InterviewEngineEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseAddedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseRemovedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseUpdatedEvent;
import com.oracle.determinations.interview.engine.events.OnSessionCreatedEvent;
import com.oracle.determinations.interview.engine.events.handlers.InterviewEngineEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseAddedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseRemovedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseUpdatedEventHandler;
import com.oracle.determinations.interview.engine.exceptions.EngineConfigurationException;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.docgen.BIPublisherDocumentGenerator;
import com.oracle.determinations.interview.engine.plugins.docgen.DocumentGeneratorPlugin;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.ClassloaderRulebaseResolverPlugin;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.FileRulebaseResolverPlugin;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.util.StringUtils;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * LocalInterviewEngine is responsible for all public API interactions 
 * for the local (unmanaged / within JVM / non-remote) implementation of
 * the engine.<br><br>
 * 
 * As such, this is a simple class and acts almost purely as a facade
 * for delegates of duties, including PluginRegistry, RulebaseService
 * & SecurityService.
 */
public final class LocalInterviewEngine implements InterviewEngine, EventDispatchContainer
{
	/**
	 * Assigned last in initialise, after plug-ins are instantiated, so it is still null while
	 * plug-ins receive this engine in their register args.
	 */
	private LocalRulebaseService rulebaseService;
	/**
	 * Also handed to each new session, which instantiates its own session plug-ins from it.
	 */
	private PluginRegistry pluginRegistry;
	
	private EngineConfiguration config;
	private SecurityService securityService;
	
	private BIPublisherDocumentGenerator defaultDocumentGenerator;
	
	/**
	 * Maps each engine event class to the handler interface that receives it; being static, it is
	 * filled once by the static block and shared by the dispatcher of every engine.
	 */
	private static HashMap eventsAgainstHandlers = new HashMap(); // InterviewEngineEvent(Class) -> InterviewEngineEventHandler(Class)
	/**
	 * Created with the instance before the constructor body runs, so initialise can already
	 * register plug-in handlers on it.
	 */
	private final EventDispatcher dispatcher = new EventDispatcher(eventsAgainstHandlers);

	static
	{
		eventsAgainstHandlers.put(OnRulebaseAddedEvent.class, OnRulebaseAddedEventHandler.class);
		eventsAgainstHandlers.put(OnRulebaseRemovedEvent.class, OnRulebaseRemovedEventHandler.class);
		eventsAgainstHandlers.put(OnRulebaseUpdatedEvent.class, OnRulebaseUpdatedEventHandler.class);
	}
	
    private static final Logger logger = Logger.getLogger(LocalInterviewEngine.class);

	/**
	 * Creates the engine from the supplied (non-null) configuration.
	 */
	public LocalInterviewEngine(EngineConfiguration config)
	{
		// Checked before anything else so initialise never receives a null configuration.
		if (config == null)
		{
			throw new IllegalArgumentException("null-valued engine configuration not allowed.");
		}
		
		this.config = config;
		
		initialise(config);
			
		// Reached only after initialise completes; if initialisation throws, this global logging
		// setting is not changed here.
		Engine.INSTANCE.setLoggingEnabled(true);
	}
	
	/**
	 * Creates a new InterviewSession for the rulebase specified; with the locale
	 * specified, on behalf of the security token provided.  
	 * 
	 * @param rulebase - InterviewRulebase
	 * @param locale - locale name
	 * @param token - SecurityToken
	 * @return InterviewSession
	 */
	public InterviewSession createSession(InterviewRulebase rulebase, String locale, SecurityToken token)
	{
		// The session constructor checks the token and locale and may throw, in which case no
		// session-created event is fired.
		final LocalInterviewSession ret = new LocalInterviewSession(rulebase, locale, token, pluginRegistry, this);
		
		OnSessionCreatedEvent event = new OnSessionCreatedEvent(ret);
		// Fired with both the new session and this engine as dispatch containers, and only after
		// the session is fully constructed.
		EventUtils.fireEvent(ret, this, event);
		
		return ret;
	}
	
	public InterviewSession createSession(String rulebaseIdentifier, String locale, SecurityToken token) 
	{
		// Looks up the rulebase on behalf of the token, then delegates to the overload above,
		// which builds the session and fires the created event.
		final InterviewRulebase iRulebase = rulebaseService.getRulebase(token, rulebaseIdentifier);
		
		return createSession(iRulebase, locale, token);
	}

	public RulebaseService getRulebaseService() 
	{
		return rulebaseService;
	}

	public SecurityService getSecurityService() 
	{
		return this.securityService;
	}
	
	public String getVersion()
	{
		return "10.4.1.60";
	}

	public EngineConfiguration getConfig()
	{
		return config;
	}

	private void initialise(EngineConfiguration config)
    {
		// Require a rulebase directory.
		if ((config.getRulebaseDirectory() == null) || (config.getRulebaseDirectory().length() == 0))
		{
			throw new EngineConfigurationException("No rulebase directory specified");
		}				
		
		// Create security service.
		this.securityService = new LocalSecurityService();
		
		// Set up plug-ins
		RulebaseResolverPlugin rbResolver = null;
		// A fresh registry per engine; the discovery steps below fill it before any plug-in is
		// instantiated.
		this.pluginRegistry = new PluginRegistry();
			
		// Load plug-ins from the plugin base directory
		try
		{
			// A failure here is logged as a warning and initialisation continues, so the
			// search-path entries below can still supply plug-ins.
			pluginRegistry.addPluginsFromDir(config.getPluginBaseDirectory()); 		
		}
		catch (Exception ex)
		{
			Logger.getLogger(LocalInterviewEngine.class).warn(
				"Plugin directory could not be initialised. No plugins will be loaded", ex);
		}
		
		// Add plug-in jar files (semi-colon separated)
		if (config.getPluginSearchPath().length() > 0)
		{
			// For example "a.jar;b.jar" yields two entries, each loaded on its own, so a failing
			// entry is logged and skipped without stopping the others.
			final String libItems[] = StringUtils.split(config.getPluginSearchPath(), ";");
			
			for (int libIdx = 0; libIdx < libItems.length; ++libIdx)
			{
				final String lib = libItems[libIdx];
				
				try
				{
					pluginRegistry.addPlugins(lib);					
				}
				catch (Exception ex)
				{
					logger.warn("Can not load plugin '" + lib + "'. Reason: " + ex.getMessage(), ex);
				}
			}
		}
		
		// Instantiate plug-ins
		final InterviewEngineRegisterArgs registerArgs = new InterviewEngineRegisterArgs(this);
		
		// The register args carry this engine, which at this point has no rulebase service yet.
		List pluginInstances = pluginRegistry.instantiatePlugins(InterviewEnginePlugin.class, registerArgs);
		Iterator pluginInstanceIter = pluginInstances.iterator();
		
		while (pluginInstanceIter.hasNext())
		{
			Object pluginInstance = pluginInstanceIter.next();
			
			Class pluginClass = pluginInstance.getClass();
			
			// A plug-in may be both a resolver and an event handler, so the two checks are
			// independent; with several resolvers the last one iterated wins, after a warning.
			if (pluginInstance instanceof RulebaseResolverPlugin)
			{
				if (rbResolver != null)
				{
					logger.warn("Multiple rulebase resolvers found.");
				}
				
				rbResolver = (RulebaseResolverPlugin)pluginInstance;
				logger.info("Registering rulebase resolver: " + rbResolver.toString());
			}
			
			if (InterviewEngineEventHandler.class.isAssignableFrom(pluginClass))
			{
				this.dispatcher.registerHandler((InterviewEngineEventHandler)pluginInstance);
				
				logger.info("Registering Interview Engine event handler: " + pluginInstance.toString());
			}
		}
		
		// A resolver set in the configuration overrides any plug-in resolver; only when neither
		// exists is a built-in resolver chosen, by the classpath flag.
		if (config.getRulebaseResolver() != null)
		{			
	        // Use the supplied engine configuration's rulebase resolver
			rbResolver = config.getRulebaseResolver();
		}
		// No plug-in found - so use the classpath or file resolver
		else if (rbResolver == null)
		{
			if (config.isLoadRulebaseFromClasspath())
			{
				// Set up to load from the classpath
				rbResolver = (RulebaseResolverPlugin)new ClassloaderRulebaseResolverPlugin().getInstance(registerArgs);
			}
			else
			{
				rbResolver = (RulebaseResolverPlugin)new FileRulebaseResolverPlugin().getInstance(registerArgs);
			}
		}
		
		// Create the rulebase service.
		this.rulebaseService = new LocalRulebaseService(this, rbResolver);
        
        // Returned by getDefaultDocGenFactory; sessions use it as a factory when no session
        // plug-in generates documents.
        this.defaultDocumentGenerator = new BIPublisherDocumentGenerator();
    }

	//
	// ~  Interface Implementations
	
	public void dispatchEvent(InterviewEngineEvent event)
	{
		// Fires with this engine as the container, so the handlers registered on this engine's
		// dispatcher are the ones that receive it.
		EventUtils.fireEvent(this, event);
	}
	
	public EventDispatcher getEventDispatcher()
	{
		return this.dispatcher;
	}
	
	public void registerEventHandler(InterviewEngineEventHandler handler)
	{
		// Handlers added here join those registered from plug-ins during initialise.
		this.dispatcher.registerHandler(handler);
	}

	public void destroy()
	{
		// Only the rulebase service is torn down here; sessions created by this engine are
		// destroyed through their own destroy.
		rulebaseService.destroy();
	}

	public DocumentGeneratorPlugin getDefaultDocGenFactory()
	{
		return defaultDocumentGenerator;
	}
}
