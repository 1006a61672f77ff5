package com.oracle.determinations.server;

import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewEngineFactory;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RuntimeRulebaseResolver;
import com.oracle.determinations.server.exceptions.MissingResourceException;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationRegisterArgs;
import com.oracle.determinations.server.rest.RESTRegistry;
import com.oracle.determinations.server.util.templating.TemplatingEngine;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.Plugin;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * DS servlet context.  This context object provides access to:
 * <ul>
 * <li> The DS ServiceRegistry, which stores and manages individual services.
 * <li> The RESTRegistry, the PluginRegistry, the policy model manager and the templating engine.
 * </ul>
 */
public class DSServletContext implements InstrumentationDispatchContainer
{
    public static final String TEMPLATE_PATH = "ods/templates";

    private final ServiceRegistry serviceRegistry;
    private final RESTRegistry restRegistry;
    private TemplatingEngine templateEngine;
    private PluginRegistry pluginRegistry;
    private final RuntimeConfigurationProvider configProvider;
    private final PolicyModelManager pmMgr;
    private InstrumentationDispatcher instrumentationDispatcher = null;

    /**
     * Static and shared by every context in the class loader. A plugin must be added before a
     * context is constructed, because the constructor reads this list only once.
     */
    private static List<Plugin> environmentPlugins = new ArrayList<Plugin>();

    /** Set by the webapp initializer: true when this webapp runs in the service cloud. */
    private static boolean serviceCloud = false;

    /** Created on first use, for the callers that look rulebases up by name. */
    private InterviewEngine interviewEngine = null;

    /**
     * Constructs a new DS servlet context.
     */
    DSServletContext(RuntimeConfigurationProvider configurationProvider)
    {
        configProvider = configurationProvider;

        // Create the policy model manager
        pmMgr = new PolicyModelManager(configProvider);

        // register plugins
        pluginRegistry = new PluginRegistry();

        // Environment plugins are registered before the instrumentation plugins are instantiated,
        // so those plugins can come from this list.
        for (Plugin p : environmentPlugins)
        {
            pluginRegistry.addPlugins(p);
        }

        // create instrumentation dispatcher
        instrumentationDispatcher = new InstrumentationDispatcher();

        // register instrumentation plugins with the instrumentation dispatcher
        List<?> pluginObjects = pluginRegistry
                .instantiatePlugins(DSServletInstrumentationPlugin.class, new DSServletInstrumentationRegisterArgs(this));

        for (Object PluginObject : pluginObjects)
        {
            instrumentationDispatcher.registerInstrumentationPlugin((DSServletInstrumentationPlugin)PluginObject);
        }

        templateEngine = new TemplatingEngine(TEMPLATE_PATH);
        // The registries are created last and receive this context, so every field they might read
        // is already set.
        serviceRegistry = new ServiceRegistry(this);
        restRegistry = new RESTRegistry(this);
    }

    public RuntimeConfigurationProvider getConfigProvider()
    {
        return configProvider;
    }

    public PolicyModelManager getPolicyModelManager()
    {
        return pmMgr;
    }

    public ServiceRegistry getServiceRegistry()
    {
        return serviceRegistry;
    }

    public RESTRegistry getRESTRegistry()
    {
        return restRegistry;
    }

    public PluginRegistry getPluginRegistry()
    {
        return pluginRegistry;
    }

    public RuntimeConfigurationProperties getConfig()
    {
        return getConfigProvider().getRuntimeConfiguration();
    }

    public TemplatingEngine getTemplateEngine()
    {
        return templateEngine;
    }

    public InstrumentationDispatcher getInstrumentationDispatcher()
    {
        return instrumentationDispatcher;
    }

    /**
     * The interview engine of this context, created on first use with this context's plugin
     * registry; its rulebase service resolves rulebases by deployment name from this context's
     * runtime configuration. Deployments of any runtime version resolve: those for the
     * compatibility runtime are forwarded by DSProxyFilter before they reach this context.
     */
    public synchronized InterviewEngine getInterviewEngine()
    {
        if (interviewEngine == null)
        {
            EngineConfiguration engineConfig = new EngineConfiguration();
            engineConfig.setPluginRegistry(pluginRegistry);
            engineConfig.setRulebaseResolver(new RuntimeRulebaseResolver(null, configProvider));
            interviewEngine = InterviewEngineFactory.createInstance(engineConfig);
        }
        return interviewEngine;
    }

    public RulebaseService getRulebaseService()
    {
        return getInterviewEngine().getRulebaseService();
    }

    public void destroy()
    {
        // The REST registry and the interview engine, if one was created, are released here; the
        // other members have no teardown call.
        restRegistry.destroy();
        synchronized (this)
        {
            if (interviewEngine != null)
                interviewEngine.destroy();
        }
    }

    /**
     * Register DS plugins before starting the DSServletContext
     * @param plugin
     */
    public static void addEnvironmentPlugin(Plugin plugin)
    {
        environmentPlugins.add(plugin);
    }

    /**
     * Sets the DS plugins of the environment (replacing any set before); contexts constructed
     * afterwards register them.
     */
    public static void setEnvironmentPlugins(List<? extends Plugin> plugins)
    {
        environmentPlugins = new ArrayList<Plugin>(plugins);
    }

    /**
     * Removes the environment plugins, on webapp shutdown.
     */
    public static void clearEnvironmentPlugins()
    {
        environmentPlugins = new ArrayList<Plugin>();
    }

    public static void setServiceCloud(boolean isServiceCloud)
    {
        serviceCloud = isServiceCloud;
    }

    public static boolean isServiceCloud()
    {
        return serviceCloud;
    }


    /**
     * Load the specified resource.  Does not do any caching!
     * @param path
     * @return the resource stream from the context class loader
     */
    public InputStream loadFile(String path)
    {
        InputStream is = null;

        try {
            // The context class loader is used, so the resources found depend on the thread making
            // the call.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            if (cl != null)
            {
                is = cl.getResourceAsStream(path);
                // Returns whatever getResourceAsStream gives, which is null for a name it cannot
                // find. The exception below is thrown only when there is no context class loader
                // or the lookup throws.
                return is;
            }
        }
        catch (Exception ex)
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Exception e)
            {
            }
        }

        throw new MissingResourceException(path);
    }

}
