/*
 * Reads the server's application.properties through a ResourceLoader, lays caller-supplied
 * overrides on top, and turns the merged result into typed settings. All parsing happens once, in
 * the constructor. Required keys throw MissingPropertyException naming the key and the file,
 * optional keys fall back to defaults, and the rulebase path is resolved to an absolute path. The
 * getters only return stored fields, so an instance keeps the values it read at construction.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.server.exceptions.MissingPropertyException;
import com.oracle.determinations.server.exceptions.ResourceLoadException;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TimeZone;

final class ApplicationConfigProperties
{
  /**
   * Together with CONFIG_DIR this names the resource passed to loader.loadFile; it is also the
   * file named in every load or missing-key error.
   */
  public static final String CONFIG_FILE = "application.properties";
  public static final String CONFIG_DIR = "ods/config";
  public static final String PLUGIN_DIR = "plugins";
  
  /**
   * Keys looked up in the merged properties; the constructor decides which of them are required
   * and which are optional.
   */
  public static final String RULEBASE_DIR_PARAM = "rulebase.path";
  public static final String RULEBASE_CLASSPATH_LOAD = "load.rulebase.from.classpath";
  public static final String RULEBASE_CACHE = "cache.loaded.rulebases";
  public static final String REQUEST_VALIDATION = "enable.request.validation";
  public static final String RESPONSE_VALIDATION = "enable.response.validation";
  public static final String SCREENS_VALIDATE = "screens.validate.html";
  public static final String SCREEN_HTML_WHITELIST = "screens.html.tags.whitelist";
  public static final String PLUGIN_LIBS = "plugin.libraries";
  public static final String FILE_ATTACH_MAX_MB_SINGLE = "file.attach.max.mb.single";
  public static final String FILE_ATTACH_MAX_MB_TOTAL = "file.attach.max.mb.total";
  public static final String FILE_ATTACH_NAME_MAX_CHARS = "file.attach.name.max.chars";
  public static final String CORS_ORIGIN_WHITELIST = "cors.origin.whitelist";
  public static final String BATCH_REQUEST_MAX_MB = "batch.request.max.mb";

  public static final String ENABLE_CLUSTER = "session.cluster";
  
  public static final String COMPATIBILITY_PROXY_URL = "compatibility.proxy.url";
  public static final String COMPATIBILITY_PROXY_SECURE_URL = "compatibility.proxy.secure";
  public static final String COMPATIBILITY_VERSION = "compatibility.version";
  private boolean requestValidating;
  private boolean responseValidating;
  private String pluginLibs = "";
  private String templatePath;
  private String pluginPath;
  private String configPath;
  private String rbPath;
  private boolean cacheRb;
  private boolean validateHTML;
  private String htmlWhitelist;
  private String compatibilityProxyURL;
  private boolean compatibilityProxySecure;
  private String compatibilityVersion;

  private int batchRequestMaxMb;

  private int fileAttachMaxMbSingle;
  private int fileAttachMaxMbTotal;
  /**
   * Zero is both the value used when the key is absent and the lowest value the constructor
   * accepts.
   */
  private int fileAttachNameMaxChars = 0;

  private String corsOriginWhitelist;

  private boolean enableClustering = false;

  /**
   * Timezone and language are set here and are not read from the properties, so the getters return
   * these values unchanged.
   */
  private TimeZone timezone = TimeZone.getDefault();
  private String defaultLanguage = "en_US";


  ApplicationConfigProperties(ResourceLoader loader,
                              Map<String, String> propertyOverrides)
  {
    templatePath = "ods/templates";
    pluginPath = PLUGIN_DIR;
    configPath = CONFIG_DIR;
    
    OPAExtendedProperties props = new OPAExtendedProperties();
    InputStream stream = null;
    try
    {
      // Any failure while locating, reading or decoding the file becomes a ResourceLoadException
      // that names only the file.
      stream = loader.loadFile(configPath, CONFIG_FILE);
      props.load(stream, "ISO-8859-1");
    }
    catch (Exception ex)
    {
      throw new ResourceLoadException(CONFIG_FILE);
    }
    finally
    {
      // Close errors are ignored so they cannot replace a load exception or a successful load.
      try
      {
        if (stream != null)
          stream.close();
      }
      catch (IOException e)
      {
      }
    }

    // add property overrides to resource based properties
    for (Map.Entry<String, String> entry : propertyOverrides.entrySet())
      props.setProperty(entry.getKey(), entry.getValue());

    // Overrides were merged before these checks, so a key that is missing from the file but
    // present in propertyOverrides meets the requirement, and an override value replaces the
    // file's value.
    if (!props.containsKey(RULEBASE_DIR_PARAM))
      throw new MissingPropertyException(RULEBASE_DIR_PARAM, CONFIG_FILE);
    rbPath = props.getString(RULEBASE_DIR_PARAM);
    // The configured path is passed through the loader's makeAbsolute, and the stored value is
    // that result's absolute path, so getRbPath does not return the relative form.
    rbPath = loader.makeAbsolute(rbPath).getAbsolutePath();

    if (!props.containsKey(RULEBASE_CACHE))
      throw new MissingPropertyException(RULEBASE_CACHE, CONFIG_FILE);
    cacheRb = props.getBoolean(RULEBASE_CACHE);

    if (!props.containsKey(SCREENS_VALIDATE))
      throw new MissingPropertyException(SCREENS_VALIDATE, CONFIG_FILE);
    validateHTML = props.getBoolean(SCREENS_VALIDATE);

    if (!props.containsKey(SCREEN_HTML_WHITELIST))
      throw new MissingPropertyException(SCREEN_HTML_WHITELIST, CONFIG_FILE);
    htmlWhitelist = props.getString(SCREEN_HTML_WHITELIST);

    // Optional key; when it is absent the whitelist is the single value "*".
    if (props.containsKey(CORS_ORIGIN_WHITELIST))
      corsOriginWhitelist = props.getString(CORS_ORIGIN_WHITELIST);
    else
      corsOriginWhitelist = "*";

    if (!props.containsKey(REQUEST_VALIDATION))
      throw new MissingPropertyException(REQUEST_VALIDATION, CONFIG_FILE);
    requestValidating = props.getBoolean(REQUEST_VALIDATION);

    if (!props.containsKey(RESPONSE_VALIDATION))
      throw new MissingPropertyException(RESPONSE_VALIDATION, CONFIG_FILE);
    responseValidating = props.getBoolean(RESPONSE_VALIDATION);

    if (!props.containsKey(FILE_ATTACH_MAX_MB_SINGLE))
      throw new MissingPropertyException(FILE_ATTACH_MAX_MB_SINGLE,
              CONFIG_FILE);
    fileAttachMaxMbSingle = props.getInt(FILE_ATTACH_MAX_MB_SINGLE);

    if (!props.containsKey(FILE_ATTACH_MAX_MB_TOTAL))
      throw new MissingPropertyException(FILE_ATTACH_MAX_MB_TOTAL, CONFIG_FILE);
    fileAttachMaxMbTotal = props.getInt(FILE_ATTACH_MAX_MB_TOTAL);

    // Optional with a default of 0; a negative value such as -5 fails with
    // IllegalArgumentException rather than MissingPropertyException.
    fileAttachNameMaxChars = props.getInt(FILE_ATTACH_NAME_MAX_CHARS, 0);
    if (fileAttachNameMaxChars < 0) throw new IllegalArgumentException("Invalid value for property \"" + FILE_ATTACH_NAME_MAX_CHARS + "\". Value is less than zero");

    if (!props.containsKey(BATCH_REQUEST_MAX_MB))
      throw new MissingPropertyException(BATCH_REQUEST_MAX_MB, CONFIG_FILE);
    batchRequestMaxMb = props.getInt(BATCH_REQUEST_MAX_MB);

    // The remaining keys are optional and leave the fields at their initial values when absent:
    // clustering false, proxy URL and version null, secure flag false, plugin libraries empty.
    if (props.containsKey(ENABLE_CLUSTER))
      enableClustering = props.getBoolean(ENABLE_CLUSTER);

    if (props.containsKey(COMPATIBILITY_PROXY_URL))
      compatibilityProxyURL = props.getString(COMPATIBILITY_PROXY_URL);

    if (props.containsKey(COMPATIBILITY_PROXY_SECURE_URL))
      compatibilityProxySecure = props.getBoolean(COMPATIBILITY_PROXY_SECURE_URL);

    if (props.containsKey(COMPATIBILITY_VERSION))
      compatibilityVersion = props.getString(COMPATIBILITY_VERSION);

    if (props.containsKey(PLUGIN_LIBS))
      pluginLibs = props.getString(PLUGIN_LIBS);
  }

  public String getCompatibilityProxyURL()
  {
    return compatibilityProxyURL;
  }

  public boolean isCompatibilityProxySecure()
  {
    return compatibilityProxySecure;
  }

  public String getCompatibilityVersion()
  {
    return compatibilityVersion;
  }

  public String getTemplatesDir()
  {
    return templatePath;
  }

  public boolean isClusterEnabled()
  {
    return enableClustering;
  }

  public String getPluginsDir()
  {
    return pluginPath;
  }

  public boolean isRequestValidating()
  {
    return requestValidating;
  }

  public boolean isResponseValidating()
  {
    return responseValidating;
  }

  public int getBatchRequestMaxMb()
  {
    return batchRequestMaxMb;
  }

  public int getFileAttachMaxMbSingle()
  {
    return fileAttachMaxMbSingle;
  }

  public int getFileAttachMaxMbTotal()
  {
    return fileAttachMaxMbTotal;
  }

  public int getFileAttachNameMaxChars() { return fileAttachNameMaxChars; }

  public String getPluginLibs()
  {
    return pluginLibs;
  }

  public String getRbPath()
  {
    return rbPath;
  }

  public boolean isCacheRb()
  {
    return cacheRb;
  }

  public boolean isValidateHTML()
  {
    return validateHTML;
  }

  public String getHtmlWhitelist()
  {
    return htmlWhitelist;
  }

  public String getCorsOriginWhitelist()
  {
    return corsOriginWhitelist;
  }

  public TimeZone getDefaultTimeZone()
  {
    return timezone;
  }

  public String getDefaultLanguage()
  {
    return defaultLanguage;
  }
}
