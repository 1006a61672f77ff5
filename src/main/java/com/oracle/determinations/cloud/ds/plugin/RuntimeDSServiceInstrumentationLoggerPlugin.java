/*
 * Forwards determinations server service instrumentation events to the tenant's cloud stats event
 * logger as JSON. The servlet instrumentation framework calls log for each event, and getEventName
 * passes on only ServiceRequestFinishedInstrumentationEvent. serializeEvent then builds the JSON
 * through InstrumentationEventSerializeUtil, adds case counts and duration, and takes a function
 * type from a static class-to-type map that is filled once when the class loads. Other event types
 * are only noted at debug level.
 */
package com.oracle.determinations.cloud.ds.plugin;

import com.oracle.determinations.cloud.runtime.CloudInstrumentationEventLogger;
import com.oracle.determinations.cloud.runtime.InstrumentationEventSerializeUtil;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.server.instrumentation.AnswerServiceProcessCompletedEvent;
import com.oracle.determinations.server.instrumentation.AnswerServiceProcessTerminatedEvent;
import com.oracle.determinations.server.instrumentation.AssessServiceProcessCompletedEvent;
import com.oracle.determinations.server.instrumentation.AssessServiceProcessTerminatedEvent;
import com.oracle.determinations.server.instrumentation.ServiceInstrumentationEvent;
import com.oracle.determinations.server.instrumentation.ServiceRequestFinishedInstrumentationEvent;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationRegisterArgs;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeDSServiceInstrumentationLoggerPlugin implements DSServletInstrumentationPlugin {

  private static final Logger log = LogManager.getLogger(RuntimeDSServiceInstrumentationLoggerPlugin.class);

  /**
   * Keyed by exact runtime class and filled by the static block below; static initializers run in
   * source order, so this map exists before the block puts into it.
   */
  private static final Map<Class<? extends InstrumentationEvent>, String> FUNCTION_TYPE_BY_EVENT_CLASS_MAP = new HashMap<>();

  @Override
  public DSServletInstrumentationPlugin getInstance(DSServletInstrumentationRegisterArgs registerArgs) {
    // Ignores registerArgs; each call yields a fresh plugin, which holds no instance state.
    return new RuntimeDSServiceInstrumentationLoggerPlugin();
  }

  @Override
  public void log(Object sender, InstrumentationEvent event) {
    String eventName = getEventName(event);
    if (eventName != null) {
      try {
        CloudInstrumentationEventLogger eventLogger = TenantSingletons.getTenantSingleton(CloudInstrumentationEventLogger.class);
        // The cast holds because getEventName returns non-null only for
        // ServiceRequestFinishedInstrumentationEvent; the event logger is looked up through
        // TenantSingletons on every call rather than cached.
        eventLogger.logStatsEvent(serializeEvent((ServiceRequestFinishedInstrumentationEvent)event, eventName));
      } catch (HubEncodingException e) {
        // Only a message is logged, not the exception, so the event is dropped and log returns
        // normally.
        log.error("error serializing event");
      }
    }
    else log.debug("Ignoring event " + event.getClass().getName());
  }

  private String getEventName(InstrumentationEvent event) {
    if (event instanceof ServiceRequestFinishedInstrumentationEvent) {
      return "ServiceRequestFinished";
    }
    return null;
  }

  private static JSONObject serializeEvent(ServiceRequestFinishedInstrumentationEvent event, String eventName) throws HubEncodingException {
    JSONObject eventJson = InstrumentationEventSerializeUtil.createEventJson(
      eventName, "Determinations Server", event.getServiceVersion(), getFunctionTypeForEvent(event),
      event);
    // Deployment details from the rulebase go into the same eventJson before the count fields are
    // added.
    InstrumentationEventSerializeUtil.serializeDeployment(event.getRulebase(), eventJson);

    eventJson.put("cases_read", event.getCasesRead());
    eventJson.put("cases_processed", event.getCasesProcessed());
    eventJson.put("duration_millis", event.getDurationMillis());
    return eventJson;
  }

  private static String getFunctionTypeForEvent(ServiceInstrumentationEvent event) {
    // Lookup uses getClass, not instanceof, so a subclass of a mapped event class, or any class
    // not among the four keys, falls through to "Unknown" with a warning.
    if (!FUNCTION_TYPE_BY_EVENT_CLASS_MAP.containsKey(event.getClass())) {
      log.warn("Could not get function type for event " + event.getClass().getName() + " wtih class " + event.getClass());
      return "Unknown";
    }
    return FUNCTION_TYPE_BY_EVENT_CLASS_MAP.get(event.getClass());
  }

  static {
    // Completed and terminated events of one service share a function type: both Assess classes
    // map to "Assess" and both Answer classes map to "Answer".
    FUNCTION_TYPE_BY_EVENT_CLASS_MAP.put(AssessServiceProcessCompletedEvent.class, "Assess");
    FUNCTION_TYPE_BY_EVENT_CLASS_MAP.put(AssessServiceProcessTerminatedEvent.class, "Assess");
    FUNCTION_TYPE_BY_EVENT_CLASS_MAP.put(AnswerServiceProcessCompletedEvent.class, "Answer");
    FUNCTION_TYPE_BY_EVENT_CLASS_MAP.put(AnswerServiceProcessTerminatedEvent.class, "Answer");
  }

}
