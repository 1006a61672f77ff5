/*
 * Runs one assessment of a rulebase against supplied data and fires extension events around it.
 * The constructor loads plugins from the configured directory and libraries, keeps those that
 * handle assess events, and wires them into a dispatcher that knows four event types. Each assess
 * call creates a session, fires the map-data event, maps the data into the session, fires
 * before-think, runs think, fires after-think, then builds an AssessResult and fires return-result
 * before handing it back. Handlers therefore see the data before it is mapped and the result after
 * its outcomes are populated.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.server.DSConfig;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.extensions.AssessPlugin;
import com.oracle.determinations.server.assess.extensions.AssessPluginRegisterArgs;
import com.oracle.determinations.server.assess.extensions.events.AssessEvent;
import com.oracle.determinations.server.assess.extensions.events.AssessEventHandler;
import com.oracle.determinations.server.assess.extensions.events.OnAfterThinkEvent;
import com.oracle.determinations.server.assess.extensions.events.OnAfterThinkEventHandler;
import com.oracle.determinations.server.assess.extensions.events.OnBeforeThinkEvent;
import com.oracle.determinations.server.assess.extensions.events.OnBeforeThinkEventHandler;
import com.oracle.determinations.server.assess.extensions.events.OnMapDataEvent;
import com.oracle.determinations.server.assess.extensions.events.OnMapDataEventHandler;
import com.oracle.determinations.server.assess.extensions.events.OnReturnResultEvent;
import com.oracle.determinations.server.assess.extensions.events.OnReturnResultEventHandler;
import com.oracle.determinations.server.exceptions.SessionCreationException;
import com.oracle.determinations.server.exceptions.ThinkException;
import com.oracle.determinations.server.exceptions.UnknownRulebaseException;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public final class AssessEngine
    {
        private Engine engine;
        private InterviewEngine intEngine;
        private RulebaseService rbService;
        private EventDispatcher eventDispatcher;
        private DSConfig config;

        /**
         * Pairs each event class with its handler interface for the dispatcher; filled once at
         * class load and shared by every engine instance.
         */
        private static HashMap eventAndHandler = new HashMap(4);
        static
        {
          eventAndHandler.put(OnAfterThinkEvent.class, OnAfterThinkEventHandler.class);
          eventAndHandler.put(OnBeforeThinkEvent.class, OnBeforeThinkEventHandler.class);
          eventAndHandler.put(OnMapDataEvent.class, OnMapDataEventHandler.class);
          eventAndHandler.put(OnReturnResultEvent.class, OnReturnResultEventHandler.class);
        }

        private static final Logger logger = Logger.getLogger(AssessEngine.class);

        public AssessEngine(InterviewEngine engine, DSConfig config)
        {
            this.intEngine = engine;
            this.rbService = intEngine.getRulebaseService();
            // The engine is the shared static INSTANCE, so enabling logging here applies to that
            // shared engine.
            this.engine = Engine.INSTANCE;
            this.engine.setLoggingEnabled(true);
            this.config = config;
            this.eventDispatcher = new EventDispatcher(eventAndHandler);

            PluginRegistry registry = new PluginRegistry();

            // An unreadable plugin directory is logged and skipped so the engine still starts with
            // any configured libraries.
            try
            {
              registry.addPluginsFromDir(config.getPluginsDir());
            }
            catch (Exception ex)
            {
              logger.warn("Plugin directory could not be initialised.", ex);
            }

            if (config.getPluginLibs() != null)
                registry.addPlugins(config.getPluginLibs());

            List plugins = registry.instantiatePlugins(AssessPlugin.class, new AssessPluginRegisterArgs(config));

            // Plugins that do not implement AssessEventHandler are instantiated but never
            // registered with the dispatcher.
            for (Object obj : plugins)
            {
              if (obj instanceof AssessEventHandler)
                eventDispatcher.registerHandler((AssessEventHandler)obj);
            }
        }
		
        public void registerEventHandler(AssessEventHandler handler)
        {
          // Adds a handler to the same dispatcher used by the plugins, beside the ones loaded in
          // the constructor.
          eventDispatcher.registerHandler(handler);
        }

        public AssessResult assess(String rulebaseIdentifier, String locale, AssessConfig config, AssessData data)
        {
          InterviewRulebase rb;

            try
            {
                // Any lookup failure, not just a missing rulebase, is reported as
                // UnknownRulebaseException with the identifier; the original exception is not
                // passed on.
                rb = rbService.getRulebase(null, rulebaseIdentifier);
            }
            catch (Exception ex)
            {
                throw new UnknownRulebaseException(rulebaseIdentifier);
            }

            return assess(rb, locale, config, data);
        }

        public AssessResult assess(InterviewRulebase rb, String locale, AssessConfig config, AssessData data)
        {
            Session session = createSession(rb, locale);
            // The listener is attached before think so it records each rule fired; the result
            // later takes its event lists.
            AssessInferencingListener eventListner = new AssessInferencingListener();
            session.addInferencingListener(eventListner);

            // Fired before the data is mapped into the session, so handlers act on the data and
            // config first.
            AssessEvent event = new OnMapDataEvent(rb, data, config);
            eventDispatcher.fireEvent(this, event);

            RuleSessionUtils.mapData(session, data);

            // Exceptions from the before-think and after-think handlers and from think itself are
            // wrapped in ThinkException; one thrown by the map-data or return-result handler is
            // not wrapped.
            try
            {
              event = new OnBeforeThinkEvent(rb, session, config);
              eventDispatcher.fireEvent(this, event);

              session.think();

              event = new OnAfterThinkEvent(rb, session, config);
              eventDispatcher.fireEvent(this, event);
            }
            catch (Exception ex)
            {
              throw new ThinkException(rb.getIdentifier(), ex);
            }

            // Building the result adds the configured outcomes to the data and populates them from
            // the session.
            AssessResult result = new AssessResult(config, data, session, eventListner);

            event = new OnReturnResultEvent(rb, result);
            eventDispatcher.fireEvent(this, event);

            return result;
        }

        /**
         * A failure in creating the session or enabling second person becomes
         * SessionCreationException carrying the rulebase identifier and locale.
         */
        private Session createSession(InterviewRulebase rb, String locale)
        {
            try
            {
                Session session = engine.createSession(rb.getRulebase(), locale);

                // This config is the server DSConfig field, not the AssessConfig passed to assess.
                if (config.isSecondPersonSub())
                  session.enableDefaultSecondPerson();

                return session;
            }
            catch (Exception ex)
            {
                throw new SessionCreationException(rb.getIdentifier(), locale, ex);
            }
        }
    }
