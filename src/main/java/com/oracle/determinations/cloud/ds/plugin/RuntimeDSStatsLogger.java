/*
 * Logs a BatchSessionFinalised stats event built from values the caller passes in rather than from
 * an instrumentation event. It creates the base JSON, adds the rulebase deployment, case counts
 * and duration, then sends the result to the tenant's CloudInstrumentationEventLogger.
 */
package com.oracle.determinations.cloud.ds.plugin;

import com.oracle.determinations.cloud.runtime.CloudInstrumentationEventLogger;
import com.oracle.determinations.cloud.runtime.InstrumentationEventSerializeUtil;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeDSStatsLogger {

  private static final Logger log = LogManager.getLogger(RuntimeDSStatsLogger.class);

  public void logCasesProcessed(String serviceVersion, String functionType,
                                InterviewRulebase rulebase, int casesRead, int casesProcessed, long durationMillis) {
    try {
      // Uses the createEventJson form without an event argument, since no InstrumentationEvent
      // exists here.
      JSONObject eventJson = InstrumentationEventSerializeUtil.createEventJson("BatchSessionFinalised", "Determinations Server",
        serviceVersion, functionType);
      InstrumentationEventSerializeUtil.serializeDeployment(rulebase, eventJson);

      eventJson.put("cases_read", casesRead);
      eventJson.put("cases_processed", casesProcessed);
      eventJson.put("duration_millis", durationMillis);

      CloudInstrumentationEventLogger eventLogger = TenantSingletons.getTenantSingleton(CloudInstrumentationEventLogger.class);
      eventLogger.logStatsEvent(eventJson);
    } catch (Exception e) {
      log.error("Error trying to log InstrumentationEvent", e);
    }
  }
}
