/*
 * Runs interview sessions against rulebases found through a resolver picked at construction. The
 * constructor checks the configuration, and initialise loads plugins from the base plugin
 * directory and from each entry of the plugin search path. It then creates every
 * InterviewEnginePlugin and sorts the instances into a rulebase resolver and event handlers. The
 * chosen resolver backs a LocalRulebaseService, which the createSession overload taking an
 * identifier uses to look up the rulebase before building a LocalInterviewSession. Each engine has
 * its own dispatcher, but the map from event type to handler type is static and shared by all
 * engines.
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
import com.oracle.determinations.util.StringUtils;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Interview Engine implementation that can be run "inside" a client application.
 *
 */
public final class LocalInterviewEngine implements InterviewEngine, EventDispatchContainer
{
    /**
     * Stays null until the last steps of initialise, so plugins instantiated earlier in initialise
     * cannot use it through the engine.
     */
    private LocalRulebaseService rulebaseService;
    private PluginRegistry pluginRegistry;
    private EngineConfiguration config;
    private SecurityService securityService;
    private BIPublisherDocumentGenerator defaultDocumentGenerator;

    /**
     * Static, so every engine instance reads the same event-to-handler-type pairs. The static
     * block below fills it before any constructor runs.
     */
    private static HashMap eventsAgainstHandlers = new HashMap();
    /**
     * Each engine has its own dispatcher over the shared map, so handlers registered here, from
     * plugins or from registerEventHandler, belong only to this engine.
     */
    private final EventDispatcher dispatcher = new EventDispatcher(eventsAgainstHandlers);

    static{
        // Pairs each of the three rulebase lifecycle events with the handler interface that
        // receives it.
        eventsAgainstHandlers.put(OnRulebaseAddedEvent.class    , OnRulebaseAddedEventHandler.class);
        eventsAgainstHandlers.put(OnRulebaseRemovedEvent.class  , OnRulebaseRemovedEventHandler.class);
        eventsAgainstHandlers.put(OnRulebaseUpdatedEvent.class  , OnRulebaseUpdatedEventHandler.class);
    }

    private final static Logger logger = Logger.getLogger(LocalInterviewEngine.class);


    public LocalInterviewEngine(EngineConfiguration config)
    {
        // Rejected here because initialise reads the configuration at once and would otherwise
        // fail with a less clear error.
        if ( config == null )
        {
            throw new IllegalArgumentException("null-valued engine configuration not allowed.");
        }
        this.config = config;
        // Can throw EngineConfigurationException when no rulebase directory is set, so
        // construction fails after config has already been stored.
        initialise(config);

        // Engine.INSTANCE is a static field, so this turns logging on for every user of that
        // engine object, not just this interview engine.
        Engine.INSTANCE.setLoggingEnabled(true);
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.interview.engine.InterviewEngine#createSession(com.oracle.determinations.interview.engine.InterviewRulebase, java.lang.String, com.oracle.determinations.interview.engine.SecurityToken)
     */
    @Override
    public InterviewSession createSession(InterviewRulebase rulebase, String locale, SecurityToken token)
    {
        // The session is fully built before the created event fires, so handlers see a complete
        // session. If firing throws, the exception propagates and the session is not returned.
        LocalInterviewSession session = new LocalInterviewSession(rulebase, locale, token, pluginRegistry, this);
        // TODO: Could catch this and destroy the session if anything goes wrong...
        OnSessionCreatedEvent createdEvent = new OnSessionCreatedEvent(session);
        com.oracle.determinations.interview.util.EventUtils.fireEvent(session, this, createdEvent);
        return session;
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.interview.engine.InterviewEngine#createSession(java.lang.String, java.lang.String, com.oracle.determinations.interview.engine.SecurityToken)
     */
    @Override
    public InterviewSession createSession(String rulebaseIdentifier, String locale, SecurityToken token)
    {
        // Resolves the identifier with the caller's token through the rulebase service built in
        // initialise, then hands the result to the other overload unchanged.
        InterviewRulebase iRulebase = rulebaseService.getRulebase(
                token, rulebaseIdentifier);
        return createSession(iRulebase, locale, token);
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.interview.engine.InterviewEngine#getRulebaseService()
     */
    @Override
    public RulebaseService getRulebaseService()
    {
        return rulebaseService;
    }


    /* (non-Javadoc)
     * @see com.oracle.determinations.interview.engine.InterviewEngine#getSecurityService()
     */
    @Override
    public SecurityService getSecurityService()
    {
        return securityService;
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.interview.engine.InterviewEngine#getVersion()
     */
    @Override
    public String getVersion()
    {
        return LocalVersion.VERSION_ID;
    }

    /**
     * Gets the configuration this engine was created with.
     *
     * @return Engine configuration
     */
    public EngineConfiguration getConfig()
    {
        return config;
    }

    private void initialise(EngineConfiguration config)
    {
        // Both null and empty directory strings are rejected; any non-empty value passes this
        // check.
        if ( config.getRulebaseDirectory() == null || config.getRulebaseDirectory().length() == 0 )
        {
            throw new EngineConfigurationException("No rulebase directory specified");
        }

        //TODO: Could think about having an Interview Engine implementation for unsecured environments
        //      so no security service used and hence quicker.
        securityService = new LocalSecurityService();

        RulebaseResolverPlugin rbResolver = null;

        // Load plugins from initial jar directory
        pluginRegistry = new PluginRegistry();

        // A failure loading the base plugin directory is only logged. Initialisation goes on with
        // whatever the search path below adds.
        try
        {
            pluginRegistry.addPluginsFromDir(config.getPluginBaseDirectory());
        }
        catch (Exception ex)
        {
            Logger.getLogger(LocalInterviewEngine.class).warn("Plugin directory could not be initialised. No plugins will be loaded", ex);
        }

        // Load plugins from any supplied search path
        if ( config.getPluginSearchPath().length() > 0 )
        {
            String[] libItems = StringUtils.split(config.getPluginSearchPath(), ";");
            for ( int libIdx = 0  ; libIdx < libItems.length ; libIdx++ )
            {
                String lib = libItems[libIdx];
                try
                {
                    pluginRegistry.addPlugins(lib);
                }
                catch (Exception ex)
                {
                    logger.warn("Can not load plugin '"+lib+"'. Reason: "+ex.getMessage(), ex);
                }
            }
        }

        // Scan plugins to discover rulebase resolvers and event listeners
        InterviewEngineRegisterArgs registerArgs = new InterviewEngineRegisterArgs(this);
        // Each plugin gets registerArgs wrapping this engine, which is still half built:
        // rulebaseService and defaultDocumentGenerator are still null at this point.
        List pluginInstances = pluginRegistry.instantiatePlugins(InterviewEnginePlugin.class, registerArgs);
        Iterator pluginInstanceIter = pluginInstances.iterator();
        while ( pluginInstanceIter.hasNext() )
        {
              Object pluginInstance = pluginInstanceIter.next();
              Class pluginClass = pluginInstance.getClass();
              // Register any resolvers we find
              if ( pluginInstance instanceof RulebaseResolverPlugin )
              {
                  // When several plugins are resolvers, the last one in the list wins and a
                  // warning is logged; the earlier ones are dropped.
                  if ( rbResolver != null )
                  {
                      logger.warn("Multiple rulebase resolvers found.");
                  }
                  rbResolver = (RulebaseResolverPlugin)pluginInstance;
                  logger.info("Registering rulebase resolver: "+rbResolver.toString());
              }

              // Register any event listeners
              if ( InterviewEngineEventHandler.class.isAssignableFrom(pluginClass) )
              {
                  dispatcher.registerHandler((InterviewEngineEventHandler)pluginInstance);
                  logger.info("Registering Interview Engine event handler: "+pluginInstance.toString());
              }
        }

        // Check for developer defined resolver
        if ( config.getRulebaseResolver() != null )
        {
            rbResolver = config.getRulebaseResolver();
        }
        else if ( rbResolver == null )
        {

            if ( config.isLoadRulebaseFromClasspath() )
            {
                // The default resolvers are created directly rather than taken from the registry,
                // but still get the same registerArgs through getInstance.
                rbResolver = (RulebaseResolverPlugin)new ClassloaderRulebaseResolverPlugin().getInstance(registerArgs);
            }
            else
            {
                rbResolver = (RulebaseResolverPlugin) new FileRulebaseResolverPlugin().getInstance(registerArgs);
            }
        }
        // Built only after every plugin handler has been registered with the dispatcher, so those
        // handlers are already in place when the service exists.
        rulebaseService = new LocalRulebaseService(this, rbResolver);

        this.defaultDocumentGenerator = new BIPublisherDocumentGenerator();
    }

    /**
     * Sends the supplied event to any registered handlers.
     *
     * @param event     Event to dispatch
     */
    public void dispatchEvent(InterviewEngineEvent event)
    {
        com.oracle.determinations.interview.util.EventUtils.fireEvent(this, event);
    }

    /**
     * Gets the event dispatcher which is invoked when interview engine events need
     * to be dispatched.
     *
     * @return Event dispatcher
     */
    public EventDispatcher getEventDispatcher()
    {
        return dispatcher;
    }

    /**
     * Register an event handler to listen for events from the interview engine.
     *
     * @param handler
     */
    public void registerEventHandler(InterviewEngineEventHandler handler)
    {
        // Adds to the same dispatcher that plugin handlers were registered with during initialise.
        dispatcher.registerHandler(handler);
    }

    /**
     * Destroy this engine instance and release any resources held.
     */
    public void destroy()
    {
        // Only the rulebase service is released here; the plugin registry and registered handlers
        // are left as they are.
        rulebaseService.destroy();

    }

    /**
     * Returns the BIPublisherDocumentGenerator created at the end of initialise, typed as the
     * plugin interface. It is non-null once construction succeeds.
     */
    public DocumentGeneratorPlugin getDefaultDocGenFactory()
    {
        return this.defaultDocumentGenerator;
    }

}
