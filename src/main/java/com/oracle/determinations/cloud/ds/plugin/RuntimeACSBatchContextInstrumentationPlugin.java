/*
 * Records batch usage with the action capture logger when a batch session ends. One instance
 * serves every batch context, because getInstance hands back itself and the only state is the
 * logger passed in. Events are dropped while that logger is disabled. A finalised session logs the
 * rulebase, the HTTP request, its capture session id and the number of cases read, under the verb
 * "batch".
 */
package com.oracle.determinations.cloud.ds.plugin;

import com.oracle.determinations.server.instrumentation.BatchContextInstrumentationEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionFinalisedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionInitialisedEvent;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.util.logging.ACSUtils;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;
import com.oracle.determinations.web.rest.RESTRequest;

public class RuntimeACSBatchContextInstrumentationPlugin implements
		BatchContextInstrumentationPlugin {

	private final RuntimeDSACSLogger logger;

	public RuntimeACSBatchContextInstrumentationPlugin(
			RuntimeDSACSLogger logger) {
		this.logger = logger;

	}

	public BatchContextInstrumentationPlugin getInstance(
			BatchContextInstrumentationRegisterArgs args) {
		return this;
	}

	/**
	 * Reads the id from the servlet session. Calling getSession() on a servlet request creates an
	 * HTTP session when none exists.
	 */
	private String getACSSessionId(RESTRequest request) {
		return ACSUtils.getACSSessionId(request.getHttpRequest().getSession());
	}

	public void log(Object sender, InstrumentationEvent event) {
		if (!logger.isEnabled()) {
			return;
		}
		// Any other event type falls through both branches with no effect.
		if (event instanceof BatchContextSessionInitialisedEvent) {
			// The id returned here is not kept.
			getACSSessionId(((BatchContextSessionInitialisedEvent) event).getRequest());
		} else if (event instanceof BatchContextSessionFinalisedEvent) {
			BatchContextInstrumentationEvent sessionEvent = (BatchContextInstrumentationEvent) event;
			String acsSessionId = getACSSessionId(sessionEvent.getRequest());
			logger.logBatchAction(sessionEvent.getBatchContext()
					.getInterviewRulebase(), sessionEvent.getRequest()
					.getHttpRequest(), acsSessionId, sessionEvent
					.getBatchSession().getCasesRead(), "batch");
		}

	}
}
