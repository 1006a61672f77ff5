/*
 * Sends interview statistics as JSON to the tenant's CloudInstrumentationEventLogger for three
 * interview events: a new session starting, a screen rendered and a screen submitted. The
 * no-argument instance is the registered prototype. getInstance creates one instance per interview
 * context, holding that context and the service version. log maps the event to a name, serializes
 * it with deployment and screen details where they apply plus the session uid, and hands the JSON
 * to the logger. All other events are ignored with a debug message.
 */
package com.oracle.determinations.cloud.ds.plugin;

import com.oracle.determinations.cloud.runtime.CloudInstrumentationEventLogger;
import com.oracle.determinations.cloud.runtime.InstrumentationEventSerializeUtil;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextScreenEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextStartNewSessionEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextSubmitScreenEvent;
import com.oracle.determinations.server.instrumentation.SessionInstrumentationEvent;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationRegisterArgs;
import com.oracle.determinations.server.services.interview.InterviewContext;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeDSInterviewInstrumentationLoggerPlugin implements
		InterviewContextInstrumentationPlugin {

	private static final Logger log = LogManager.getLogger(RuntimeDSInterviewInstrumentationLoggerPlugin.class);
	private final InterviewContext context;
	private final String serviceVersion;
	
	public RuntimeDSInterviewInstrumentationLoggerPlugin() {
		this.context = null;
		this.serviceVersion = null;
	}
	
	public RuntimeDSInterviewInstrumentationLoggerPlugin(InterviewContext context, String serviceVersion) {
		this.context = context;
		this.serviceVersion = serviceVersion;
	}
	
	@Override
	public InterviewContextInstrumentationPlugin getInstance(
			InterviewContextInstrumentationRegisterArgs args) {
		return new RuntimeDSInterviewInstrumentationLoggerPlugin(args.getInterviewContext(), args.getServiceVersion());
	}

	public void log(Object sender, InstrumentationEvent event) {
		String eventName = getEventName(event);
		if (eventName != null) {
			try {
				// The cast relies on each event type named in getEventName being a
				// SessionInstrumentationEvent. Encoding errors are logged and the event is dropped
				// rather than thrown.
				TenantSingletons.getTenantSingleton(CloudInstrumentationEventLogger.class).logStatsEvent(serializeEvent((SessionInstrumentationEvent)event, eventName));
			} catch (HubEncodingException e) {
				log.error("error serializing event",e);
			}
		} else {
			log.debug("Ignoring event "+event.getClass().getName());
		}

	}
	
	/**
	 * The checks run in order, so an event matching more than one type gets the first name listed.
	 */
	private String getEventName(InstrumentationEvent event) {
		if (event instanceof InterviewContextStartNewSessionEvent)
			return "StartNewSession";
		if (event instanceof InterviewContextRenderScreenEvent)
			return "RenderScreen";
		if (event instanceof InterviewContextSubmitScreenEvent)
			return "SubmitScreen";
		return null;
	}

	/**
	 * The common fields are built first, then each matching instanceof adds its details. The two
	 * checks are independent, so an event of both kinds would get both. session_uid comes from the
	 * context held by this instance, not from the event.
	 */
	private JSONObject serializeEvent(SessionInstrumentationEvent event, String eventName) throws HubEncodingException {
		JSONObject eventJson = InstrumentationEventSerializeUtil.createEventJson(eventName, "Determinations Server", serviceVersion, "Interview", event);
		if (event instanceof InterviewContextStartNewSessionEvent) {
			eventJson = addStartNewSessionEvent((InterviewContextStartNewSessionEvent)event, eventJson);
		}
		if (event instanceof InterviewContextScreenEvent) {
			eventJson = addInterviewContextScreenEvent((InterviewContextScreenEvent)event, eventJson);
		}

		eventJson.putOnce("session_uid",context.getUid());
		return eventJson;
	}
	
	private JSONObject addStartNewSessionEvent(InterviewContextStartNewSessionEvent event, JSONObject eventJson) {
		eventJson = InstrumentationEventSerializeUtil.serializeDeployment(event.getContext().getInterviewSession().getRulebase(),eventJson);
		return eventJson;
	}
	/**
	 * Deployment details come from the rulebase of the screen's own interview session, and the
	 * screen itself is serialized into the same object.
	 */
	private JSONObject addInterviewContextScreenEvent(InterviewContextScreenEvent event, JSONObject eventJson) {
		eventJson = InstrumentationEventSerializeUtil.serializeDeployment(event.getInterviewScreen().getInterviewSession().getRulebase(),eventJson);
		eventJson = InstrumentationEventSerializeUtil.serializeInterviewScreen(event.getInterviewScreen(),eventJson);
		return eventJson;
	}


}
