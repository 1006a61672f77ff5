/*
 * Builds and holds the lookup from service endpoint strings to live service plugin instances for
 * the server. On construction it first instantiates the fixed server services, failing on any
 * duplicate endpoint. It then collects rulebase plugin classes (built-in assess classes, interview
 * classes when the config deploys interviews, a plugin directory and configured libraries) and
 * instantiates one set per rulebase currently listed by the rulebase service. The rulebase added,
 * updated and removed handlers keep urlToService and rulebaseToService in step as rulebases come
 * and go, and destroy tears everything down. Server services are registered first, so a rulebase
 * plugin whose endpoint clashes with one is skipped with a warning rather than replacing it.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.events.OnRulebaseAddedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseRemovedEvent;
import com.oracle.determinations.interview.engine.events.OnRulebaseUpdatedEvent;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseAddedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseRemovedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRulebaseUpdatedEventHandler;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.server.exceptions.DuplicateServiceEndpointException;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.assess.current.GenericAssessServiceCurrent;
import com.oracle.determinations.server.services.assess.current.SpecificAssessServiceCurrent;
import com.oracle.determinations.server.services.assess.v10_0.GenericAssessService10;
import com.oracle.determinations.server.services.assess.v10_0.SpecificAssessService10;
import com.oracle.determinations.server.services.assess.v10_2.GenericAssessService102;
import com.oracle.determinations.server.services.assess.v10_2.SpecificAssessService102;
import com.oracle.determinations.server.services.assess.v10_3.GenericAssessService103;
import com.oracle.determinations.server.services.assess.v10_3.SpecificAssessService103;
import com.oracle.determinations.server.services.assess.v10_4.GenericAssessService104;
import com.oracle.determinations.server.services.assess.v10_4.SpecificAssessService104;
import com.oracle.determinations.server.services.interview.current.InterviewServiceCurrent;
import com.oracle.determinations.server.services.interview.v10_2.InterviewService10_2;
import com.oracle.determinations.server.services.interview.v10_4.InterviewService10_4;
import com.oracle.determinations.server.services.server.current.ServerServiceCurrent;
import com.oracle.determinations.server.services.server.v10_0.ServerService10;
import com.oracle.determinations.server.services.server.v10_2.ServerService102;
import com.oracle.determinations.server.services.server.v10_4.ServerService104;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Master registry of all the services configured for this server. Services can be of 2 kinds, 
 * Rulebase Services and Server Services. Rulebase Services are plugins registered as ones that 
 * offer Rulebase Based functionality. There is one set of plugin instances for each Rulebase deployed 
 * to this server. Server Services is a fixed set of services offered by the server and have only 
 * one instance.
 */

@SuppressWarnings("unchecked")
public final class ServiceRegistry implements OnRulebaseAddedEventHandler, OnRulebaseRemovedEventHandler, OnRulebaseUpdatedEventHandler
{
    /**
     * Built-in assess service classes handed to rbPluginRegistry, which instantiates them afresh
     * for each deployed rulebase.
     */
    private static Class assessServicePlugins[] = new Class[]
            {
                SpecificAssessServiceCurrent.class,
                GenericAssessServiceCurrent.class,

                SpecificAssessService104.class,
                GenericAssessService104.class,

                SpecificAssessService103.class,
                GenericAssessService103.class,

                SpecificAssessService102.class,
                GenericAssessService102.class,

                SpecificAssessService10.class,
                GenericAssessService10.class
            };

    /**
     * Interview service classes, added to the rulebase plugin registry only when the server config
     * enables deploying interviews.
     */
    private static Class interviewServicePlugins[] = new Class[]
            {
                InterviewServiceCurrent.class,
                InterviewService10_4.class,
                InterviewService10_2.class
            };
    
    /**
     * Server-level service classes, instantiated once at construction with no rulebase in their
     * init args.
     */
    private static Class nativeServerServicePlugins[] = new Class[]
            {
                ServerServiceCurrent.class,
                ServerService104.class,
                ServerService102.class,
                ServerService10.class
            };

    private static final Logger logger = Logger.getLogger(ServiceRegistry.class);
    
	/**
	 * Filled with rulebase plugin classes during initRulebaseServices and then reused for every
	 * rulebase added or updated later, so each rulebase gets instances of the same class set.
	 */
	private PluginRegistry rbPluginRegistry = new PluginRegistry();
    
    /** urlToService maps a service end point to a service instance */
    private Map urlToService = new HashMap();
    
    /**
     * Maps each InterviewRulebase to the list of plugin instances registered for it; a rulebase
     * gets an entry only once at least one of its plugins is registered, and each listed plugin is
     * also in urlToService.
     */
    private Map rulebaseToService = new HashMap();

    /**
     * Replaced by the list returned from instantiatePlugins in initServerServices.
     */
    private List serverServices = new ArrayList();

    private DSServletContext ctx;

	ServiceRegistry(DSServletContext dsContext) {
		ctx = dsContext;
		
		// Server services must be in urlToService before rulebase plugins are checked for endpoint
		// clashes, so this order decides which side wins a clash.
		initServerServices();

    initRulebaseServices();
    }

    private void initRulebaseServices() {
        // Every plugin source is added to rbPluginRegistry before any instance is created, so
        // rulebases present at startup see the same plugin set as ones added later.
        rbPluginRegistry.addPlugins(assessServicePlugins);

        if (ctx.getConfig().isDeployInterviews()) {
            rbPluginRegistry.addPlugins(interviewServicePlugins);
        }

        // A failure to read the plugin directory is logged and ignored, so the server still starts
        // with the built-in and configured plugin classes.
        try {
           rbPluginRegistry.addPluginsFromDir(ctx.getConfig().getPluginsDir());
        }
        catch (Exception ex) {
            logger.warn("Plugin directory could not be initialised.", ex);
        }
        
        if (ctx.getConfig().getPluginLibs() != null) {
            rbPluginRegistry.addPlugins(ctx.getConfig().getPluginLibs());
        }
        
        // Each rulebase already deployed at startup gets its plugins here; rulebases that appear
        // later arrive through the added-event handler.
        InterviewRulebase[] rulebases = ctx.getRulebaseService().listRulebases(null);
            
        for (Object rulebase : rulebases) {
            initServicesForRulebase((InterviewRulebase) rulebase);
        }
    }
    
    private void initServerServices() {
        // A separate registry is used so that server services never include plugin directory or
        // library classes.
        PluginRegistry reg = new PluginRegistry();
        reg.addPlugins(nativeServerServicePlugins);
        
        // No rulebase is supplied because these instances serve the whole server rather than one
        // rulebase.
        serverServices = reg.instantiatePlugins(DSServicePlugin.class, new DSServicePluginInitArgs(null,ctx));
        
        for (Object obj : serverServices) {
        	DSServicePlugin s = (DSServicePlugin) obj;
            
            // Unlike rulebase plugins, a duplicate endpoint among server services is fatal: the
            // exception names both the new class and the class already registered and propagates
            // out of the constructor.
            if (urlToService.containsKey(s.getEndpoint())) {
                throw new DuplicateServiceEndpointException(s.getEndpoint(), s.getClass(), urlToService.get(s.getEndpoint()).getClass());
            }
            else {
                urlToService.put(s.getEndpoint(), s);
            }
        }
    }
    
    /**
     * Creates a fresh instance of each rulebase plugin for rb and registers it under its endpoint.
     * An endpoint already taken, whether by a server service, another rulebase's plugin or an
     * earlier plugin in this same list, makes the later plugin be skipped with a warning, so first
     * registration wins. For example, if plugins for rulebases A then B report the same endpoint,
     * only A's instance is reachable through getService.
     */
    private void initServicesForRulebase(InterviewRulebase rb) {
        DSServicePluginInitArgs initArgs = new DSServicePluginInitArgs(rb, ctx);

        List plugins = rbPluginRegistry.instantiatePlugins(DSServicePlugin.class, initArgs);

        for (Object obj : plugins) {
        	DSServicePlugin s = (DSServicePlugin) obj;

            if (urlToService.containsKey(s.getEndpoint())) {
                String name = s.getClass().getName();
                logger.warn("Unable to register service: " + name + ". Reason: another service is already registered at: " + s.getEndpoint()); 
                continue;
            }
            
            urlToService.put(s.getEndpoint(), s);
            
            // The list for rb is created on its first successful registration, so a rulebase whose
            // plugins were all skipped has no entry in rulebaseToService.
            ArrayList rbServices = (ArrayList) rulebaseToService.get(rb);
            
            if (rbServices == null) {
                rbServices = new ArrayList();
                rulebaseToService.put(rb,rbServices);
            }
            
            rbServices.add(s);
        }
    }
    
    /**
     * Unregisters and destroys each plugin instance stored for rb.
     */
    private void removeServicesForRulebase(InterviewRulebase rb) {
        ArrayList rbServices = (ArrayList) rulebaseToService.remove(rb);

        // fall back to matching the rulebase by name
        if (rbServices == null) {
            // The key set is copied because a matching key is removed from the map; only the first
            // key with an equal name is taken.
            ArrayList keys = new ArrayList(rulebaseToService.keySet());
            for (Object key : keys) {
                if (((InterviewRulebase) key).getName().equals(rb.getName())) {
                    rbServices = (ArrayList) rulebaseToService.remove(key);
                    break;
                }
	        }
        }
        
        // If neither lookup matches, nothing is removed; otherwise each endpoint is freed so a
        // later registration can take it again.
        if (rbServices != null) {
            for (Object obj : rbServices) {
            	DSServicePlugin plugin = (DSServicePlugin) obj;
                urlToService.remove(plugin.getEndpoint());
                plugin.destroy();
            }
        }
    }
    
    /**
     * Returns the service at that end point. Returns null otherwise
     * @param serviceEndpoint
     */
    public DSServicePlugin getService(String serviceEndpoint) {
        return (DSServicePlugin) urlToService.get(serviceEndpoint);
    }
    
    public List getServerServices() {
        // Read-only view of the live list, so changes the registry makes later show through it.
        return Collections.unmodifiableList(serverServices);
    }
    
    public Map getRulebaseServices() {
        // Keys are InterviewRulebase objects and values are lists of DSServicePlugin; the view
        // reflects later add, update and remove events.
        return Collections.unmodifiableMap(rulebaseToService);
    }

    public Map getAllServicesByURI() {
        // Holds both server and rulebase services keyed by endpoint, as a read-only live view.
        return Collections.unmodifiableMap(urlToService);
    }

    //:: EVENT HANDLERS 
    //---------------------------------------------------------------------------------------------------
    public void handleEvent(Object sender, OnRulebaseAddedEvent event) {
	    // Adds plugins for the new rulebase without touching those of other rulebases.
	    initServicesForRulebase(event.getAddedRulebase());
    }
    
    public void handleEvent(Object sender, OnRulebaseUpdatedEvent event) {
        // The old instances must be removed first; otherwise each new plugin would find its
        // endpoint still taken and be skipped.
        removeServicesForRulebase(event.getUpdatedRulebase());
        initServicesForRulebase(event.getUpdatedRulebase());
    }
    
    public void handleEvent(Object sender, OnRulebaseRemovedEvent event) {
        removeServicesForRulebase(event.getRemovedRulebase());
    }

    //:: PLUGIN REGISTRY METHODS
    //---------------------------------------------------------------------------------------------------
    public InterviewEnginePlugin getInstance(InterviewEngineRegisterArgs args) {
        // Has no instance to hand out: every call fails, whatever the args.
        throw new UnsupportedOperationException("ServiceRegistry.getInstance is not supported");
    }

    /**
     * Destroys server services, then each rulebase plugin, and only afterwards clears all three
     * collections.
     */
    public void destroy() {

        for (Object sService : serverServices) {
            ((DSServicePlugin)sService).destroy();
        }

        serverServices.clear();

        for (Object rb : rulebaseToService.keySet()) {
          List rbServices = (List)rulebaseToService.get(rb);

          for (Object rbService : rbServices) {
            ((DSServicePlugin)rbService).destroy();
          }
        }
        
        rulebaseToService.clear();
        urlToService.clear();
    }
}
