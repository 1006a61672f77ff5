/*
 * Log4j appender plugin that turns each log event into a JSON hub log entry and queues it on the
 * current tenant's CloudInstrumentationEventLogger, which sends it with its next batch. A leading
 * error code before the first colon is split off into its own field, otherwise a default code is
 * used. Any throwable's stack trace and any non-empty context data are added to the entry.
 */
package com.oracle.determinations.cloud.runtime;

import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.TenantSingletons;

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
import org.apache.logging.log4j.util.ReadOnlyStringMap;

@Plugin(name = "RuntimeHubLogAppender", category = "Core", elementType = "appender", printObject = true)
public class RuntimeHubLogAppender extends AbstractAppender {

    private String m_Origin;

    private static final Logger loggerFailureLogger = LogManager.getLogger(RuntimeHubLogAppender.class);

    /**
     * Two to four capital letters, a hyphen, one to four word characters, a hyphen and one to four
     * digits; checked with matches, so it must cover the whole text before the colon.
     */
    private static final Pattern codePattern = Pattern.compile("^[A-Z]{2,4}-\\w{1,4}-\\d{1,4}");
    private static final Matcher codeMatcher = codePattern.matcher("");

    public static final String ENTRY_TYPE = "entryType";
    public static final String MESSAGE = "message";
    public static final String CODE = "code";
    public static final String ORIGIN = "origin";
    public static final String STACKTRACE = "stackTrace";
    public static final String TIMESTAMP = "iat";

    private RuntimeHubLogAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions, String origin) {
        super(name, filter, layout, ignoreExceptions);
        m_Origin = origin;
    }

    /**
     * Called by Log4j from the configuration; origin is empty when not configured and is copied
     * into every entry.
     */
    @PluginFactory
    public static RuntimeHubLogAppender createAppender(@PluginAttribute("name") String name,
                                                       @PluginAttribute("ignoreExceptions") boolean ignoreExceptions,
                                                       @PluginAttribute(value = "origin", defaultString = "") String origin,
                                                       @PluginElement("Layout") Layout layout,
                                                       @PluginElement("Filters") Filter filter) {

        return new RuntimeHubLogAppender(name, filter, layout, ignoreExceptions, origin);
    }
    
    public String getOrigin() {
        return m_Origin;
    }
    
    public void setOrigin(String origin) {
        m_Origin = origin;
    }

    @Override
    public void append(LogEvent logEvent) {
        String message = logEvent.getMessage().getFormattedMessage();

        String errorCode = "OPA-ERR-001";

        int idx = message.indexOf(':');

        // Example: "OPA-HUB-12: Hub unreachable" gives code "OPA-HUB-12" and message " Hub
        // unreachable" with its leading space; "Note: retry" fails the pattern and keeps the
        // default code and the full text.
        if (idx >= 0) {
            String possibleCode = message.substring(0, idx);
            // a matcher per call, since appenders may be invoked concurrently
            Matcher matcher = codePattern.matcher(possibleCode);

          if (matcher.matches()) {
              errorCode = possibleCode;
              message = message.substring(idx + 1);
          }
        }

        String stackTrace = null;

        // printStackTrace into a StringWriter captures the whole trace, causes included, as one
        // string.
        if (logEvent.getThrown() != null) {
            Throwable exception = logEvent.getThrown();

            StringWriter errors = new StringWriter();
            exception.printStackTrace(new PrintWriter(errors));

            stackTrace = errors.toString();
        }

        JSONObject logEntry = new JSONObject();

        logEntry.put(ENTRY_TYPE, "RightNow");
        logEntry.put(MESSAGE, message);
        logEntry.put(CODE, errorCode);
        logEntry.put(ORIGIN, getOrigin());
        logEntry.put(STACKTRACE, stackTrace);
        logEntry.put(TIMESTAMP, System.currentTimeMillis());
        
        ReadOnlyStringMap context = logEvent.getContextData();
        
        if (context != null && context.size() > 0) {
            logEntry.put("context", new JSONObject(context));
        }

        // sendHubLogEntry queues the entry without checking isEnabled, so hub log entries are
        // queued even when deployment stats are off.
        CloudInstrumentationEventLogger logger = TenantSingletons.getTenantSingleton(CloudInstrumentationEventLogger.class);
        logger.sendHubLogEntry(logEntry);
    }

    public void close() {

    }

    /**
     * Returning false lets the appender run without a layout; append formats entries itself and
     * does not use the layout passed to the factory.
     */
    public boolean requiresLayout() {
        return false;
    }
}
