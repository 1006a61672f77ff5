/*
 * Builds and holds the application-wide services for a servlet deployment: a policy model manager
 * over the given configuration provider, a plugin registry, a classpath resource loader, a
 * Velocity templating engine and a default resource manager. The constructor registers the captcha
 * plugin and then every environment plugin added so far through the static list, so
 * addEnvironmentPlugin must run before an instance is built for its plugin to be seen. Only the
 * first DataAdaptorFactoryPlugin the registry yields is kept. Configuration getters ask the
 * provider on each call, so a forceConfigRefresh shows up in later reads.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ClasspathResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.common.templatingengine.local.VelocityTemplatingEngine;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.Plugin;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.web.platform.plugins.DataAdaptorFactoryPlugin;
import com.oracle.determinations.web.platform.plugins.datamodel.WebDeterminationsCaptchaControlProviderPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebDeterminationsServletContext implements ApplicationContext
{
    /**
     * These three relative locations are handed to ClasspathResourceLoader in the constructor,
     * which resolves resources, templates and configuration under them.
     */
    public final static String resourcePath = "owd/resources";
    public final static String templatesPath = "owd/templates";
    public final static String configPath = "owd/configuration";
    
    private static final Logger logger = LogManager.getLogger(WebDeterminationsServletContext.class);

    private TemplatingEngine                         templateEngine;
    private ServletContext                           httpServletCtx;
    private PluginRegistry                           pluginRegistry;
    /**
     * Static, so it is shared by every instance in the same class loader; it is only read by the
     * constructor, which copies its current contents into each new registry.
     */
    private static List<Plugin> environmentPlugins = new ArrayList<Plugin>();
    private ApplicationResourceLoader                appResourceLoader;
    
    private ResourceManager                          defaultResourceMgr;
    private final DataAdaptorFactoryPlugin           dataAdaptorFactory;
    
    private final RuntimeConfigurationProvider configProvider;
    private final PolicyModelManager modelMgr;

    public WebDeterminationsServletContext(final ServletContext context, final RuntimeConfigurationProvider configurationProvider)
    {
        super();
        this.httpServletCtx = context;
        this.configProvider = configurationProvider;
        modelMgr = new PolicyModelManager(this.configProvider);

        pluginRegistry = new PluginRegistry();

        // The captcha provider is registered ahead of the environment plugins, so it is present
        // even when the static list is empty.
        pluginRegistry.addPlugins(WebDeterminationsCaptchaControlProviderPlugin.class);

        // Plugins added after this loop has run never reach this instance's registry.
        for(Plugin p : environmentPlugins) {
        	pluginRegistry.addPlugins(p);
        }
        List<DataAdaptorFactoryPlugin> adaptorPlugins = pluginRegistry.instantiatePlugins(DataAdaptorFactoryPlugin.class, null);
        // An empty result leaves the factory null, so callers of getDataAdaptorFactory must handle
        // null.
        if(adaptorPlugins.size() > 0) {
        	dataAdaptorFactory = adaptorPlugins.get(0);
        }
        else {
        	dataAdaptorFactory = null;
        }
        
        // When several are found, only the first in the registry's returned order is used and the
        // rest are dropped after this warning.
        if(adaptorPlugins.size() > 1)
        	logger.warn("Multiple instances of the DataAdaptorFactoryPlugin found");
        
        // The template engine and the default resource manager share this one loader.
        this.appResourceLoader = new ClasspathResourceLoader(resourcePath, templatesPath, configPath);
        this.templateEngine = new VelocityTemplatingEngine(appResourceLoader);

        this.defaultResourceMgr = new ResourceManager(appResourceLoader, templateEngine);
    }
    
    /**
     * Only affects contexts constructed after the call.
     */
    public static void addEnvironmentPlugin(final Plugin p) {
    	environmentPlugins.add(p);
    }

    /**
     * Removes the environment plugins, on webapp shutdown.
     */
    public static void clearEnvironmentPlugins() {
    	environmentPlugins.clear();
    }

    public RuntimeConfigurationProperties getConfiguration()
    {
        // Delegates on every call rather than caching, so values reflect the provider's latest
        // refresh.
        return this.configProvider.getRuntimeConfiguration();
    }

    public RuntimeConfigurationProvider getConfigProvider()
    {
        return this.configProvider;
    }

    @Override
    public PolicyModelManager getPolicyModelManager()
    {
        return this.modelMgr;
    }

    /**
     * Later calls to getConfiguration and the getters built on it see the refreshed values.
     */
    public void forceConfigRefresh()
    {
        this.configProvider.refresh();
    }
    
    /**
     * No caching: each call builds a fresh ResourceManager, shared loader and engine, bound to the
     * given rulebase.
     */
    @Override
    public ResourceManager getResourceManager(InterviewRulebase rb)
    {
        // Return new custom wrapper based on resource mgr instance
        return new ResourceManager(this.appResourceLoader, this.templateEngine, rb);
    }

    public ResourceManager getDefaultResourceManager()
    {
        return this.defaultResourceMgr;
    }

    public ApplicationResourceLoader getAppResourceLoader()
    {
        return this.appResourceLoader;
    }
    
    /**
     * The only synchronized method here; it locks this instance while the whitelist is read from
     * the current configuration.
     */
    public synchronized String[] getCorsWhitelist()
    {
        return this.getConfiguration().getInterviewCORSWhitelist();
    }

    public PluginRegistry getPluginRegistry()
    {
    	return this.pluginRegistry;
    }
    
    /**
     * Fixed value, not taken from the configuration.
     */
    public String getDefaultLocale()
    {
        return "en-US";
    }
    
    public boolean isEnableDebugger()
    {
        return this.getConfiguration().isDebugModeEnabled();
    }

    public boolean isTimeoutWarningActive()
    {
        return this.getConfiguration().isTimeoutWarningEnabled();
    }

    /**
     * An absolute path is returned as it is; a relative one is mapped through the web application
     * (null when it has no real path).
     */
    public String resolveFullPath(String path)
    {
        // For example "/data/policy" is absolute and returned as is, while "WEB-INF/policy" goes
        // to getRealPath and may come back null.
        File file = new File(path);
        if (file.isAbsolute())
            return file.getAbsolutePath();
        return this.httpServletCtx.getRealPath(path);
    }

    public DataAdaptorFactoryPlugin getDataAdaptorFactory() {
    	return this.dataAdaptorFactory;
    }
}
