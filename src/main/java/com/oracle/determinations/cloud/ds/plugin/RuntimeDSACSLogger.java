/*
 * Turns a batch request into usage records for an action logger, either the tenant's action
 * capture logger or one passed in. logBatchAction builds one LogRecord from the rulebase and the
 * HTTP request details. When the assessment API is enabled in the runtime configuration, it logs
 * the case count broken into fixed-size units; otherwise it logs a single record with no count.
 */
package com.oracle.determinations.cloud.ds.plugin;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.util.logging.LogRecord;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeDSACSLogger {
	
	final ActionLogger actionLogger;
    final RuntimeConfigurationProvider provider;
    private static final Logger log = LogManager.getLogger(RuntimeDSACSLogger.class);
	
	public RuntimeDSACSLogger(RuntimeConfigurationProvider provider) {
		this.actionLogger = (ActionLogger) TenantSingletons.getTenantSingleton(ActionCaptureServiceActionLogger.class);
		this.provider = provider;
	}
	
	public RuntimeDSACSLogger(RuntimeConfigurationProvider provider, ActionLogger actionLogger) {
		this.actionLogger = actionLogger;
		this.provider = provider;
	}
	
	/**
	 * A null rulebase leaves the deployment name null. The request must not be null, because its
	 * remote address, X-Forwarded-For, User-Agent and Referer headers, and URL are all read.
	 */
	private LogRecord buildLogRecord(InterviewRulebase rulebase, HttpServletRequest httpRequest,
			String acsSessionId, String subject, String verb) {
		LogRecord logRecord = new LogRecord("determinations-server", "12.2.19.436", subject, verb);
		logRecord.setDeploymentName(rulebase != null ? rulebase.getName() : null);
		logRecord.setSessionId(acsSessionId);
		logRecord.setIpSender(httpRequest.getRemoteAddr(), null);
		logRecord.setIpForwardedFor(httpRequest.getHeader("X-Forwarded-For"));
		logRecord.setUserAgent(httpRequest.getHeader("User-Agent"));
		logRecord.setReferrer(httpRequest.getHeader("Referer"));
		logRecord.setUrl(httpRequest.getRequestURL().toString());
		return logRecord;
	}


	private boolean isAssessAPIEnabled() {
		RuntimeConfigurationProperties dsconfig = provider.getRuntimeConfiguration();
		return dsconfig.isAssessAPIEnabled();
	}
	
	public void logBatchAction(InterviewRulebase rulebase, HttpServletRequest httpRequest,
			String acsSessionId, int caseCount, String acsVerb) {
		try {
			if (isAssessAPIEnabled()) {
				LogRecord logRecord = buildLogRecord(rulebase, httpRequest, acsSessionId, "assessment-api", acsVerb);
				// The same record is reused, and only its object value changes before each
				// logAction. Counts are split largest unit first: 12345 cases gives one
				// TenThousand, two OneThousand, three OneHundred, four Ten and five One, fifteen
				// records in all. Zero or negative counts log nothing.
				while (caseCount >= 10000) {
					logRecord.setObjectValue("TenThousand");
					this.actionLogger.logAction(logRecord);
					caseCount -= 10000;
				}
				while (caseCount >= 1000) {
					logRecord.setObjectValue("OneThousand");
					this.actionLogger.logAction(logRecord);
					caseCount -= 1000;
				}
				while (caseCount >= 100) {
					logRecord.setObjectValue("OneHundred");
					this.actionLogger.logAction(logRecord);
					caseCount -= 100;
				}
				while (caseCount >= 10) {
					logRecord.setObjectValue("Ten");
					this.actionLogger.logAction(logRecord);
					caseCount -= 10;
				}
				while (caseCount >= 1) {
					logRecord.setObjectValue("One");
					this.actionLogger.logAction(logRecord);
					caseCount--;
				}
			} else {
				// In this branch acsVerb is ignored, and the record always has subject
				// "web-service" and verb "assess".
				LogRecord logRecord = buildLogRecord(rulebase, httpRequest, acsSessionId, "web-service", "assess");
				// if not enabled, don't log case count
				this.actionLogger.logAction(logRecord);
			}
		} catch (Exception ex) {
			log.error("Failed to log server-side action: " + ex.getMessage());
			throw new RuntimeException("Failed to log server-side action", ex);
		}
	}
	
	public boolean isEnabled() {
		return actionLogger.isEnabled();
	}

	
	
}
