/*
 * Gives callers the decision service's settings, taking fixed values from
 * ApplicationConfigProperties. For validation, size limits and CORS it prefers an optional
 * DSConfigProvider when one is supplied. The constructor creates an EventDispatcher for
 * DSConfigChangeEvent and hands it to the provider, so the provider can raise change events that
 * reach handlers added with registerConfigChangeListener, until destroy removes them.
 * getInterviewEngineConfiguration builds a new engine configuration from both sources on every
 * call.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.server.plugins.DSConfigProvider;
import com.oracle.determinations.server.plugins.events.DSConfigChangeEvent;
import com.oracle.determinations.server.plugins.events.DSConfigChangeEventHandler;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * Top-level configuration state for the decision service and APIs. 
 */
public final class DSConfig
{
  public static final String URL_EXT = "";
  /**
   * Same value that the ApplicationConfigProperties constructor stores as its templates directory.
   */
  public static final String TEMPLATE_PATH = "ods/templates";
  
  /**
   * May be null; each override-aware getter checks it on every call and then reads either the
   * provider or the file, never a mix of the two.
   */
  private final DSConfigProvider overrides;
  private final ApplicationConfigProperties config;
  private EventDispatcher dispatcher;
  
  DSConfig(ApplicationConfigProperties config, 
           DSConfigProvider overrides)
  {
    this.overrides = overrides;
    this.config = config;
    
    //Register for Configuration Change events
    HashMap<Class<?>, Class<?>> eventsAndHandlers = new HashMap<Class<?>, Class<?>>(1);
    // Pairs DSConfigChangeEvent with the handler interface that receives it; the dispatcher is
    // built from this map.
    eventsAndHandlers.put(DSConfigChangeEvent.class, DSConfigChangeEventHandler.class);
    this.dispatcher = new EventDispatcher(eventsAndHandlers);
    
    if(overrides != null)
      this.overrides.setEventDispatcher(this.dispatcher);
  }
  
  public String getCompatibilityProxyURL() 
  {
    return config.getCompatibilityProxyURL();
  }
  
  public boolean isCompatibilityProxySecure() 
  {
    return config.isCompatibilityProxySecure();
  }
  
  public String getCompatibilityVersion() 
  {
    return config.getCompatibilityVersion();
  }
  
  public String getTemplatesDir() 
  {
    return config.getTemplatesDir();
  }

  public boolean isClusterEnabled()
  {
   return config.isClusterEnabled();
  }

  public String getPluginsDir()
  {
    return config.getPluginsDir();
  }

  public boolean isRequestValidating()
  {
    // When a provider is present its answer is used even if the file says otherwise; the file
    // value is only the fallback when there is no provider.
    return (overrides != null ? overrides.isRequestValidating() : config.isRequestValidating());
  }

  public boolean isResponseValidating()
  {
    return (overrides != null ? overrides.isResponseValidating() : config.isResponseValidating());
  }

  public int getBatchRequestMaxMb()
  {
    return (overrides != null ? overrides.getBatchRequestMaxMb() : config.getBatchRequestMaxMb());
  }

  public int getFileAttachMaxMbSingle()
  {
    return (overrides != null ? overrides.getFileAttachMaxMbSingle() : config.getFileAttachMaxMbSingle());
  }

  public int getFileAttachMaxMbTotal()
  {
    return (overrides != null ? overrides.getFileAttachMaxMbTotal() : config.getFileAttachMaxMbTotal());
  }

  public String getCORSWhitelist()
  {
    return (overrides != null ? overrides.getCORSWhitelist() : config.getCorsOriginWhitelist());
  }
  
  public EngineConfiguration getInterviewEngineConfiguration()
  {
    EngineConfiguration engConfig = new EngineConfiguration();
    engConfig.setRulebaseDirectory(config.getRbPath());
    engConfig.setPluginBaseDirectory(config.getPluginsDir());
    engConfig.setPluginSearchPath(config.getPluginLibs());
    engConfig.setValidateScreensHTML(config.isValidateHTML());
    engConfig.setScreensHtmlTagWhiteList(config.getHtmlWhitelist());
    // Attachment limits go through this class's getters, so a provider override reaches the
    // engine, while the rulebase, plugin and HTML settings come straight from the file.
    engConfig.setFileAttachmentMaxMbSingle(getFileAttachMaxMbSingle());
    engConfig.setFileAttachmentMaxMbTotal(getFileAttachMaxMbTotal());

    return engConfig;
  }

  public TimeZone getDefaultTimeZone()
  {
    return config.getDefaultTimeZone();
  }

  public String getDefaultLanguage()
  {
    return config.getDefaultLanguage();
  }

  public void destroy()
  {
    // Handlers are deregistered by type, so every listener added through
    // registerConfigChangeListener stops receiving change events.
    this.dispatcher.deregisterHandlers(DSConfigChangeEventHandler.class);
  }
  
  public void registerConfigChangeListener(final DSConfigChangeEventHandler handler)
  {
    this.dispatcher.registerHandler(handler);
  }
}
