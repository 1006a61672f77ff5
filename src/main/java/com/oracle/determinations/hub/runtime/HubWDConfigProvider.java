package com.oracle.determinations.hub.runtime;

import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.util.plugins.DestroyablePlugin;
import com.oracle.determinations.web.platform.plugins.WDConfigProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * HubWDConfigProvider provides the runtime parameters for the chat session.
 *
 */
public class HubWDConfigProvider implements WDConfigProvider, DestroyablePlugin, HubRuntimePropertiesChangeListener {

  private final static Logger log = LogManager.getLogger(HubWDConfigProvider.class);

  /**
   * One monitor is shared by every instance; each instance registers itself as a separate listener
   * on it.
   */
  private static final HubRuntimeMonitor monitor = HubRuntimeMonitor.getInstance();

  /**
   * These fields keep Java defaults (0, false, null) until a property supplies a value.
   */
  private int fileAttachMaxMbSingle;
  private int fileAttachMaxMbTotal;
  private int fileAttachNameMaxChars;
  private String osvcApiVersion;
  private boolean osvcAllowDuplicateEmails;
  private boolean osvcAsynchronousCheckpoints;
  private boolean interviewTimeoutWarningEnabled;

  /**
   * Never null: it starts empty and is only ever replaced by another array.
   */
  private String[] corsWhitelist = new String[]{};

  public HubWDConfigProvider()
  {
    try
    {
      // Registration returns the current properties, which become the initial values.
      final Map<String,Property> props = monitor.addWDConfigPropsListener(this);
      setProperties(props);
    }
    catch (final RuntimeException e)
    {
      // Unregisters so the monitor does not keep notifying an instance that failed to construct.
      monitor.removeWDConfigPropsListener(this);
      log.error("Error creating HubWDConfigProvider instance, returning null", e);
      throw e;
    }
  }

  private void setProperties(Map<String,Property> props)
  {
    // An absent key keeps the previous value, so a change event only updates the properties it
    // carries.
    if (props.containsKey("file_attach_max_mb_single"))
      this.fileAttachMaxMbSingle = props.get("file_attach_max_mb_single").getIntegerValue();

    if (props.containsKey("file_attach_max_mb_total"))
      this.fileAttachMaxMbTotal = props.get("file_attach_max_mb_total").getIntegerValue();

    if (props.containsKey("interview_timeout_warning_enabled"))
      this.interviewTimeoutWarningEnabled = props.get("interview_timeout_warning_enabled").getBooleanValue();

    if (props.containsKey("interview_cors_whitelist"))
    {
      final Property p = props.get("interview_cors_whitelist");
      // A null or empty value gives an empty array. Splitting "" would instead give one empty
      // entry. For example, "a;b" gives ["a","b"].
      if (p.isValueNull() || p.getStringValue().length() == 0)
        this.corsWhitelist = new String[]{};
      else
        this.corsWhitelist = p.getStringValue().split(";");
    }

    if (props.containsKey("file_attach_name_max_chars"))
      this.fileAttachNameMaxChars = props.get("file_attach_name_max_chars").getIntegerValue();

    if (props.containsKey("osvc_connect_api_version"))
      this.osvcApiVersion = props.get("osvc_connect_api_version").getStringValue();

    if (props.containsKey("osvc_allow_duplicate_emails"))
      this.osvcAllowDuplicateEmails = props.get("osvc_allow_duplicate_emails").getBooleanValue();

    if (props.containsKey("osvc_asynchronous_checkpoints"))
      this.osvcAsynchronousCheckpoints = props.get("osvc_asynchronous_checkpoints").getBooleanValue();
  }

  /**
   * Get the maximum chat attached file size in MB for a single file.
   * All attached file must be less than this size in MB.
   * See property "file_attach_max_mb_single" for default value
   * @return the maximum chat attached file size
   */
  public int getFileAttachMaxMbSingle()
  {
    return this.fileAttachMaxMbSingle;
  }

  /**
   * Get the maximum chat total attached files size in MB.
   * The sum of all attached files in a chat session must be
   * less than this size in MB
   * See property "file_attach_max_mb_total" for default value
   * @return the maximum chat total attached file size
   */
  public int getFileAttachMaxMbTotal()
  {
    return this.fileAttachMaxMbTotal;
  }

  /**
   * Get the maximum number of characters in the filename for attached files.
   * The name of each attached file will be truncated to the size given by
   * this method.
   * See property "file_attach_name_max_chars" for default value
   * @return the maximum number of characters in the name of each attached file
   */
  public int getFileAttachNameMaxChars()
  {
    return this.fileAttachNameMaxChars;
  }

  /**
   * Get the API Version to use for OSvC Connect calls.
   * @return the osvc_connect_api_version setting
   */
  public String getOSvC_ConnectApiVersionString()
  {
    return this.osvcApiVersion;
  }

  /**
   * Return the setting of osvc_allow_duplicate_emails.
   * If true, duplicate OSvC Contacts are allowed.
   * @return the osvc_allow_duplicate_emails setting
   */
  public boolean getOSvC_AllowDuplicateEmails()
  {
    return this.osvcAllowDuplicateEmails;
  }

  /**
   * Return the setting of osvc_asynchronous_checkpoints (checkpoints saved to OSvC asynchronously).
   */
  public boolean getOSvC_AsynchronousCheckpoints()
  {
    return this.osvcAsynchronousCheckpoints;
  }

  /**
   * Returns if the interview expiry warning is enabled.
   *  If it's enabled, a warning prompt message is displayed when the idle timeout occur (when there is no interrogations during a period).
   * @return true if the interview expiry warning is enabled.
   */
  public boolean isInterviewExpiryWarningEnabled()
  {
    return this.interviewTimeoutWarningEnabled;
  }

  /**
   * Get the CORS Access-Control-Allow-Origin "white list".
   * @return an array containing the Access-Control-Allow-Origin values
   */
  public String[] getCorsWhitelist()
  {
    return this.corsWhitelist;
  }

  /**
   * Each call builds a new instance that registers its own listener, so each one needs its own
   * destroy.
   */
  public WDConfigProvider getInstance()
  {
    log.info("Creating WDConfigProvider instance");
    return new HubWDConfigProvider();
  }

  public void destroy()
  {
    log.warn("destroy received. Removing runtime monitor listener");
    monitor.removeWDConfigPropsListener(this);
  }


  @Override
  public void notify(HubRuntimePropertiesChangeEvent event)
  {
    // The event's list is keyed by property name; if a name repeats, the last entry wins.
    HashMap<String,Property> props = new HashMap<>();
    for (Property p : event.getProperties())
      props.put(p.getName(),p);

    setProperties(props);
  }
}
