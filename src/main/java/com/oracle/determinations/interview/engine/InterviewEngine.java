package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.error.CheckpointRulebaseChangeWarning;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import java.io.InputStream;
import java.util.ArrayList;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.events.InterviewEngineEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseAddedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseRemovedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseUndeployedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseUpdatedEvent;
import com.oracle.determinations.interview.engine.events.OnSessionCreatedEvent;
import com.oracle.determinations.interview.engine.events.handlers.InterviewEngineEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseAddedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseRemovedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseUndeployedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseUpdatedEventHandler;
import com.oracle.determinations.interview.engine.instrumentation.InterviewEngineCreatedEvent;
import com.oracle.determinations.interview.engine.instrumentation.InterviewEngineDestroyedEvent;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionCreatedEvent;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.instrumentation.InterviewEngineInstrumentationPlugin;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.FileRulebaseResolverPlugin;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.text.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main interview engine component from which all sessions are ultimately derived.
 */
public final class InterviewEngine implements EventDispatchContainer, InstrumentationDispatchContainer
{
	/** Events against handler classes mapping -- event handler associations. */
	private final static HashMap<Class<?>, Class<?>> eventsAgainstHandlers;
	/**
	 * Maps each engine event class to the handler interface that receives it. The map is shared by
	 * every engine, and each engine's dispatcher is built from it.
	 */
	static
	{ 
		eventsAgainstHandlers = new HashMap<Class<?>, Class<?>>();
		
		eventsAgainstHandlers.put(OnRulebaseAddedEvent.class, OnRulebaseAddedEventHandler.class);
		eventsAgainstHandlers.put(OnRulebaseRemovedEvent.class, OnRulebaseRemovedEventHandler.class);
		eventsAgainstHandlers.put(OnRulebaseUndeployedEvent.class, OnRulebaseUndeployedEventHandler.class);
		eventsAgainstHandlers.put(OnRulebaseUpdatedEvent.class, OnRulebaseUpdatedEventHandler.class);
	}
	
	/** Logger for this class. */
	private final static Logger logger = LogManager.getLogger(InterviewEngine.class);
	
	/**
	 * Instance initialisers run before the constructor body, so this dispatcher already exists
	 * when initialise registers plugin handlers on it.
	 */
	private final EventDispatcher dispatcher = new EventDispatcher(eventsAgainstHandlers);
	
	private final InstrumentationDispatcher instrumentationDispatcher = new InstrumentationDispatcher();
	
	/** Service that manages all deployed rulebases for this engine. */
	private transient RulebaseService rulebaseService;
	
	private transient PluginRegistry pluginRegistry;

	private EngineConfiguration config;
	
	/**
	 * Creates a new engine configured using the specified configuration data.
	 * 
	 * @param config - stored engine configuration.
	 */
	public InterviewEngine(EngineConfiguration config)
	{
		if(config == null)
		{
			throw new IllegalArgumentException("null-valued engine configuration not allowed.");
		}
		
		this.config = config;
		
		// Runs before the creation event is logged, so instrumentation plugins registered during
		// initialisation are already in place.
		initialise(config);
		
		InstrumentationUtils.log(this, new InterviewEngineCreatedEvent(this));
	}

	/**
	 * Creates a new session of the specified rulebase.
	 * 
	 * @param rulebase - the rulebase to use.
	 * @param locale Default locale.
	 * @return A new interview session.
	 */
	public InterviewSession createSession(InterviewRulebase rulebase, String locale)
	{
		// Passes null for both the external entity handler and the existing user data.
		return createSession(rulebase, locale, null, null);
	}
	
	/**
	 * Creates a new session of the specified rulebase using the specified external
	 * entity handler callback.
	 * 
	 * @param rulebase - the rulebase to use.
	 * @param locale - default locale.
	 * @param queryHandler - external entity handler.
	 * @return A new interview session.
	 */
	public InterviewSession createSession(InterviewRulebase rulebase, String locale, ExternalEntityHandler queryHandler)
	{
	  return createSession(rulebase, locale, queryHandler, null);
	}
	
	/**
	 * Creates a new session of the specified rulebase with existing state data and using the specified 
	 * external entity handler callback.
   * 
   * @param rulebase - the rulebase to use.
   * @param locale - default locale; if null, the rulebase's default locale is used.
   * @param queryHandler - external entity handler.
	 * @param existingData Existing interview user data.
   * @return A new interview session.
   */  
	public InterviewSession createSession(InterviewRulebase rulebase, String locale, ExternalEntityHandler queryHandler, InterviewUserData existingData)
	{
	  // A null locale falls back to the rulebase default, and only then is the rulebase read here.
	  String sessionLocale = locale != null ? locale : rulebase.getDefaultLocale();
	  // The session gets the engine's plugins and the attachment limits of its configuration.
	  RuntimeConfigurationProperties sessionConfig = RuntimeConfigurationProperties.builder()
	      .setAttachmentMaxMBSingle(config.getFileAttachmentMaxMbSingle())
	      .setAttachmentMaxMBTotal(config.getFileAttachmentMaxMbTotal())
	      .build();
	  InterviewSession session = new InterviewSession(rulebase, sessionLocale, pluginRegistry, sessionConfig, existingData, queryHandler);
	  OnSessionCreatedEvent createdEvent = new OnSessionCreatedEvent(session);
	  // The event fires after the session is fully built but before it is returned, so handlers
	  // see the session before the caller does.
	  EventUtils.fireEvent(session, this, createdEvent);
	  
	  InstrumentationUtils.log(session, this, new InterviewSessionCreatedEvent(session));
	  
		return session;
	}
	
	/**
	 * Creates a session from a checkpoint made by InterviewSession.createCheckpoint. The goal
	 * stored in the checkpoint is restored; if its screen no longer exists, the session starts at
	 * its default goal. Failures do not throw: they come back as the errors of the result.
	 *
	 * @param rulebase - the rulebase to use.
	 * @param locale - locale; if null, the rulebase's default locale is used.
	 * @param checkpoint - the checkpoint data.
	 */
	public RestoredSession restoreFromCheckpoint(InterviewRulebase rulebase, String locale, InputStream checkpoint)
	{
		List<Warning> warnings = new ArrayList<Warning>(1);
		try
		{
			LoadedCheckpoint cp = LoadedCheckpoint.load(checkpoint, rulebase.getRulebase(), rulebase.getIgnoreStaleCheckpointData());
			InterviewSession session = createSession(rulebase, locale, null, cp.getSessionData());
			InterviewGoal goal;
			try
			{
				goal = (cp.getGoalState() == null) ? session.getDefaultGoal() : InterviewGoal.getGoalFromState(session, cp.getGoalState());
			}
			catch (ScreenNotFoundException ex)
			{
				goal = session.getDefaultGoal();
			}
			if (cp.isRulebaseChanged())
			{
				warnings.add(new CheckpointRulebaseChangeWarning());
			}
			return new RestoredSession(session, goal, warnings, cp.getAppData());
		}
		catch (Exception ex)
		{
			List<Error> errors = new ArrayList<Error>(1);
			if (ex instanceof InterviewSessionException)
			{
				errors.addAll(((InterviewSessionException) ex).getResult().getErrors());
			}
			else if (ex instanceof Error)
			{
				errors.add((Error) ex);
			}
			else
			{
				errors.add(new SessionRestoreException(ex.getMessage(), ex));
			}
			return new RestoredSession(errors, warnings);
		}
	}

	/**
	 * Returns the service responsible for managing the engine's rulebases.
	 * 
	 * @return an instance of the engine's rulebase service.
	 */
	public RulebaseService getRulebaseService()
	{
		return rulebaseService;
	}

  /**
   * Gets the version of the Interview Engine JAR.
   *
   * @return Version ID.
   */
  public String getVersion()
  {
    return Version.VERSION_ID;
  }
  
  /**
   * Gets the configuration for this engine.
   * @return <code>EngineConfiguration</code> instance belonging to and defining the behavior of this engine.
   */
  public EngineConfiguration getConfig()
	{
  	return this.config;
  }
  
	/**
	 * Initialises the engine from the configuration: builds the plugin registry if none was supplied, registers
	 * the engine-level plugins and sets up the rulebase service.
	 * 
	 * @param config - configuration that specifies how this engine should initialise.
	 */
	private void initialise(EngineConfiguration config)
	{		
		RulebaseResolverPlugin rbResolver = null;
		// A registry from the configuration is used unchanged. The base directory and search path
		// are then skipped entirely.
		pluginRegistry = config.getPluginRegistry();
		
		// Check if a plugin registry was supplied. If not, build from the search path and plugin base directory.
		if(pluginRegistry == null)
		{
			pluginRegistry = new PluginRegistry();
			
			try
			{
				// The base directory is loaded before the search path. A missing directory returns
				// false and any exception is only logged, so construction continues either way.
				boolean autoLoadPlugins = pluginRegistry.addPluginsFromDir(config.getPluginBaseDirectory());
				if(!autoLoadPlugins)
				{
					logger.info("Plugins directory was not found. Only explicitly defined plugins will be loaded");
				}
			}
			catch (Exception ex)
			{
				logger.warn("Plugin directory could not be initialised. Only explicitly defined plugins will be loaded.", ex);
			}
			
			if(config.getPluginSearchPath().length() > 0)
			{
				String[] libItems = StringUtils.split(config.getPluginSearchPath(), ";");
				
				for(int libIdx = 0; libIdx < libItems.length; libIdx++)
				{
					String lib = libItems[libIdx];
					
					// Each search path entry loads on its own. One failing entry is logged and the
					// rest still load.
					try
					{
						pluginRegistry.addPlugins(lib);
					}
					catch(Exception ex)
					{
						logger.warn("Can not load plugin '" + lib + "'. Reason: " + ex.getMessage(), ex);
					}
				}
			}
		}

		// Create the arguments object that will be used to initialise any plugins.
	  InterviewEngineRegisterArgs registerArgs = new InterviewEngineRegisterArgs(this);

		// Instantiate the engine-level plugins. 
		List<InterviewEnginePlugin> pluginInstances = pluginRegistry.instantiatePlugins(InterviewEnginePlugin.class, registerArgs);
		// The role checks below are independent, so one plugin instance can be a resolver, an
		// event handler and an instrumentation plugin at once.
		for(InterviewEnginePlugin pluginInstance : pluginInstances)
		{
			Class<?> pluginClass = pluginInstance.getClass();
			
			if(pluginInstance instanceof RulebaseResolverPlugin)
			{
				// Duplicate resolvers are only warned about. The last one in the registry's list
				// is kept.
				if(rbResolver != null)
				{
						logger.warn("Multiple rulebase resolvers found.");
				}
				
				// The last resolver found wins.
				rbResolver = (RulebaseResolverPlugin)pluginInstance;
				logger.info("Registering rulebase resolver: " + rbResolver.toString());
			}
			
			if(InterviewEngineEventHandler.class.isAssignableFrom(pluginClass))
      {
        this.dispatcher.registerHandler((InterviewEngineEventHandler)pluginInstance);
        logger.info("Registering Interview Engine event handler: " + pluginInstance.toString());
      }
      
			if(InterviewEngineInstrumentationPlugin.class.isAssignableFrom(pluginClass))
      {
        this.instrumentationDispatcher.registerInstrumentationPlugin((InterviewEngineInstrumentationPlugin)pluginInstance);
        logger.info("Registering instrumentation plugin: " + pluginInstance.toString());
      }
		}

		// Resolver precedence: the configuration's resolver first, then the last resolver plugin,
		// then a file resolver on the rulebase directory. A plugin resolver that is overridden
		// here is still registered in its other roles.
		if(config.getRulebaseResolver() != null)
		{
			rbResolver = config.getRulebaseResolver();
		}
		else if(rbResolver == null)
		{
			// The fallback resolver is created through getInstance with the same register
			// arguments the other plugins received.
			rbResolver = (RulebaseResolverPlugin)new FileRulebaseResolverPlugin(config.getRulebaseDirectory()).getInstance(registerArgs);
		}
		
		// Built only once the resolver choice is final.
		rulebaseService = new RulebaseService(rbResolver);
	}
	
	/**
	 * Allows external entities to dispatch interview events.
	 * 
	 * @param event - interview event to fire.
	 */
	public void dispatchEvent(InterviewEngineEvent event)
	{
		EventUtils.fireEvent(this, event);
	}
	
	public PluginRegistry getPluginRegistry()
	{
		return pluginRegistry;
	}
	
	@Override
	public EventDispatcher getEventDispatcher()
	{
		return dispatcher;
	}
	
	/**
	 * Adds to the handlers registered from plugins during initialisation.
	 */
	public void registerEventHandler(InterviewEngineEventHandler handler)
	{
		dispatcher.registerHandler(handler);
	}
	
	public void destroy()
	{
	  // The destroyed event is logged while the rulebase service is still alive.
	  InstrumentationUtils.log(this, new InterviewEngineDestroyedEvent(this));
	  
		rulebaseService.destroy();
	}

  public InstrumentationDispatcher getInstrumentationDispatcher()
  {
    return this.instrumentationDispatcher;
  }
}
