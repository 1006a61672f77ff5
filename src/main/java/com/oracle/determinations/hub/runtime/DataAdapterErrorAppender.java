/*
 * Log4j appender plugin that turns each log event into an entry in the customer logging service
 * obtained from the ServiceLocator. A message may begin with an error code and a colon; that code
 * is split off and sent as the entry's code, otherwise a default code is used. Any attached
 * throwable's stack trace is appended to the text, and the configured origin goes with every
 * entry.
 */
package com.oracle.determinations.hub.runtime;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "DataAdapterError", category = "Core", elementType = "appender", printObject = true)
public class DataAdapterErrorAppender extends AbstractAppender
{
  /**
   * Origin sent with every entry; it is the empty string when the configuration gives no origin
   * attribute.
   */
  private String m_Origin;

  private static final Logger loggerFailureLogger = LogManager.getLogger(DataAdapterErrorAppender.class);

  /**
   * Two to four capital letters, a hyphen, one to four word characters, a hyphen and one to four
   * digits, e.g. "ABC-X1-42"; matches() requires the whole prefix to fit.
   */
  private static final Pattern codePattern = Pattern.compile("^[A-Z]{2,4}-\\w{1,4}-\\d{1,4}");

  private DataAdapterErrorAppender(final String name, final Filter filter, final Layout<? extends Serializable> layout, final boolean ignoreExceptions, final String origin)
  {
    super(name, filter, layout, ignoreExceptions);
    m_Origin = origin;
  }

  @PluginFactory
  public static DataAdapterErrorAppender createAppender( @PluginAttribute("name") String name
                                                       , @PluginAttribute("ignoreExceptions") boolean ignoreExceptions
                                                       , @PluginAttribute(value = "origin", defaultString = "") String origin
                                                       , @PluginElement("Layout") Layout layout
                                                       , @PluginElement("Filters") Filter filter
                                                       )
  {
    return new DataAdapterErrorAppender(name, filter, layout, ignoreExceptions, origin);
  }

  public String getOrigin() { return m_Origin; }
  public void setOrigin(String origin) { m_Origin = origin; }

  @Override
  public void append(LogEvent logEvent)
  {
    String message = logEvent.getMessage().getFormattedMessage();
    String errorCode = "OPA-ERR-001";

    // Only the text before the first colon is tested. "ABC-X1-42: disk full" gives code
    // "ABC-X1-42" and message " disk full", with its leading space kept. "note: x" does not match,
    // so the whole message stays with the default code.
    int idx = message.indexOf(':');
    if (idx >= 0)
    {
      String possibleCode = message.substring(0, idx);
      Matcher codeMatcher = codePattern.matcher(possibleCode);
      if (codeMatcher.matches())
      {
        errorCode = possibleCode;
        message = message.substring(idx+1);
      }
    }

    if (logEvent.getThrown() != null)
    {
      Throwable exception = logEvent.getThrown();
      StringWriter errors = new StringWriter();
      exception.printStackTrace(new PrintWriter(errors));
      String stackTrace = errors.toString();

      message = message + "\n" + stackTrace;
    }

    try
    {
      // The source is always "RightNow". Only HubRuntimeException is caught and sent to a separate
      // logger; other exceptions from the service propagate to Log4j.
      ServiceLocator.getInstance().getCustomerLoggingService()._addEntry(System.currentTimeMillis(), "RightNow", errorCode, message, m_Origin);
    }
    catch (HubRuntimeException e)
    {
      loggerFailureLogger.error("Error logging to database", e);
    }
  }

  public void close() { }

  public boolean requiresLayout() { return false; }
}
