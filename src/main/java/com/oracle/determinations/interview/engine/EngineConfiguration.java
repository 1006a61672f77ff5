package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.Serializable;

/** 
 * Configuration settings that are used to initialise the main interview engine.
 * <br/>
 * Note that, when using 'automated' plugin registration through setting the plugin search path and plugin base
 * directory, the plugin base directory is used <i>before</i> any specified plugins on the plugin search path.
 */
public final class EngineConfiguration implements Serializable
{
	/**
	 * Location of rulebase zips.
   */
	private String rulebaseDirectory = "";
	
	/**
	 * If true, loaded rulebases are cached.
	 */
	private boolean cacheLoadedRulebases = false;
	
	/**
	 * Semicolon-separated list of interview engine plugins to load.
	 */
	private String pluginSearchPath = "";
	
	/**
	 * Root directory of plugins.
	 */
  private String pluginBaseDirectory = "plugins";
  
	/**
	 * Pluginregistry instance satisfying this engine's plugin requirements. If this parameter is specified, then
	 * the engine's registry will override any settings on {@link #pluginSearchPath} and {@link #pluginBaseDirectory}.
	 */
	private PluginRegistry pluginRegistry = null;
	
	/**
   * If true, the content of runtime interview document will be validated.
   */
  private boolean validateScreensHTML = true;
  
  /**
   * HTML white list used to validate interview document content.
   */
  private String screensHtmlTagWhiteList = "b;i;del;s;div;p;span;pre;table;td;tr;ol;ul;li;blockquote;font;a;h1;h2;h3;h4;h5;h6;img;hr;br";
  
  /**
   * If true, this means that users of Interview Sessions created by this engine instance can access debugging information
   * available within the Interview Session.
   */
  private boolean allowDebugging = false;

  /**
   * Resolver implementation that can turn rulebase identifiers into rulebase streams. Note that this instance is
   * NOT serialised.
   */
	private transient RulebaseResolverPlugin rulebaseResolver;
	
	/**
	 * Multiplier from megabytes to bytes: 1024 * 1024 = 1,048,576. Each byte default below is
	 * computed from the MB field declared just before it, so 10 MB gives 10,485,760 bytes and 50
	 * MB gives 52,428,800 bytes. The byte fields rely on that declaration order.
	 */
	private static final int MB_TO_BYTES = 1024 * 1024;
	
	/**
	 * The max size in MB for a single file attachment.
	 */
	private int fileAttachMaxMbSingle = 10; 
	
	/**
	 * The max size in bytes for any single file attachment.
	 */
	private long fileAttachMaxByteSingle = fileAttachMaxMbSingle * MB_TO_BYTES; 
	
	/**
	 * The max size in MB for the total of all attachments.
	 */
	private int fileAttachMaxMbTotal = 50; 
	
	/**
	 * The max size in bytes for the total of all attachments.
	 */
	private long fileAttachMaxByteTotal = fileAttachMaxMbTotal * MB_TO_BYTES; 

  /** Allows serialisation. */
  private static final long serialVersionUID = 2897759959689548602L;
  
  public EngineConfiguration()
  {
  }
  
  /**
   * The directory is stored as given, with no check. All other settings keep their defaults.
   */
  public EngineConfiguration(String rulebaseDirectory)
  {
    this.rulebaseDirectory = rulebaseDirectory;
  }
  
  public String getRulebaseDirectory()
  {
    return rulebaseDirectory;
  }

  /**
   * Only used when no resolver is set on this configuration and no resolver plugin is found. The
   * engine then builds a file-based resolver on this directory.
   */
  public void setRulebaseDirectory(String rulebaseDirectory)
  {
    this.rulebaseDirectory = rulebaseDirectory;
  }

  public boolean isCacheLoadedRulebases()
  {
    return cacheLoadedRulebases;
  }
  
  public void setCacheLoadedRulebases(boolean cacheLoadedRulebases)
  {
    this.cacheLoadedRulebases = cacheLoadedRulebases;
  }

  public PluginRegistry getPluginRegistry()
  {
  	return pluginRegistry;
  }
  
  /**
   * When a registry is set here, the engine uses it as-is and ignores the plugin search path and
   * plugin base directory.
   */
  public void setPluginRegistry(PluginRegistry pluginRegistry)
  {
  	this.pluginRegistry = pluginRegistry;
  }
  
  public String getPluginSearchPath()
  {
    return pluginSearchPath;
  }

  public void setPluginSearchPath(String searchPath)
  {
		// The engine splits this on ';' and loads each entry after the base directory. An empty
		// string means no extra plugins. It is only read when no plugin registry is set.
		this.pluginSearchPath = searchPath;
  }
	
  public void setPluginBaseDirectory(String path)
  {
  	// Only read when no plugin registry is set. Plugins in this directory are added before any on
  	// the search path.
  	pluginBaseDirectory = path;
  }
  
  public String getPluginBaseDirectory()
  {
  	return pluginBaseDirectory;
  }
  
	public RulebaseResolverPlugin getRulebaseResolver()
  {
    return rulebaseResolver;
  }

  public void setRulebaseResolver(RulebaseResolverPlugin rulebaseResolver)
  {
    // The field is transient, so a deserialised configuration holds null here. A resolver set here
    // takes precedence over any resolver plugin the engine finds.
    this.rulebaseResolver = rulebaseResolver;
  }

  /**
   * Check if runtime interview document content validation is enabled.
   * @return true if validation is enabled, otherwise false.
   */
  public boolean isValidateScreensHTML()
  {
    return validateScreensHTML;
  }

  /**
   * Enable/disable runtime interview content validation.
   * @param validateScreensHTML True if runtime interview HTML content should be 
   * validated, else false.
   */
  public void setValidateScreensHTML(boolean validateScreensHTML)
  {
    this.validateScreensHTML = validateScreensHTML;
  }

  
  /**
   * Get the semi-colon separated html tag white list that is used to 
   * validate screen content.
   */
  public String getScreensHtmlTagWhiteList()
  {
    return screensHtmlTagWhiteList;
  }
  
  /**
   * Set the semi-colon separated list of valid html tags that can be used
   * and validated by the screens content validator.
   * @param  screensHtmlTagWhiteList  Semi-colon separated html tag list.
   */
  public void setScreensHtmlTagWhiteList(String screensHtmlTagWhiteList)
  {
    this.screensHtmlTagWhiteList = screensHtmlTagWhiteList;
  }

  /** 
   * Enable/disable debugging information for users of the interview sessions created using this engine configuration.
   * @param   allowDebugging   If true, debugging information will be made available to users of the interview sessions
   *                           created using this engine configuration.
   */
  public void setAllowDebugging(boolean allowDebugging)
  {
  	this.allowDebugging = allowDebugging;
  }
  
  /**
   * Check whether debugging is available to users of interview sessions created using this engine configuration.
   * @return true if debugging info is available, otherwise false
   */
  public boolean isAllowDebugging()
  {
  	return this.allowDebugging;
  }

  /**
   * Set the max size in MB for a single file attachment. The default is 10 MB.
   */
  public void setFileAttachmentMaxMbSingle(int sizeInMb)
  {
  	this.fileAttachMaxMbSingle = sizeInMb; 
  	// Cast to long before multiplying so large sizes do not overflow int. For example, 2048 *
  	// 1,048,576 = 2,147,483,648, which is above Integer.MAX_VALUE. The MB and byte fields are
  	// always set together so they stay in step. Zero or negative sizes are stored unchecked.
  	this.fileAttachMaxByteSingle = (long) sizeInMb * MB_TO_BYTES; 
  }
  
  /**
   * The max size in MB for any single file attachment.
   */
  public int getFileAttachmentMaxMbSingle()
  {
  	return fileAttachMaxMbSingle;
  }

  /**
   * The max size in bytes for any single file attachment.
   */
  public long getFileAttachMaxByteSingle()
  {
  	return fileAttachMaxByteSingle;
  }

  /**
   * Set the max size in MB for the total of all attachments. The default is 50 MB. 
   */
  public void setFileAttachmentMaxMbTotal(int sizeInMb)
  {
  	this.fileAttachMaxMbTotal = sizeInMb;
  	// Same long cast and paired update as the single-attachment setter. Both the MB and byte
  	// totals change together, and no range check is made.
  	this.fileAttachMaxByteTotal = (long) sizeInMb * MB_TO_BYTES; 
  }
  
  /**
   * Gets the max size in MB  for the total of all attachments.
   */
  public int getFileAttachmentMaxMbTotal()
  {
  	return fileAttachMaxMbTotal;
  }

  /**
   * Gets the max size in bytes for the total of all attachments.
   */
  public long getFileAttachMaxByteTotal()
  {
  	return fileAttachMaxByteTotal;
  }
}
