package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.services.NativeService;

/**
 * The interface implemented by all Assess services.
 */
public interface AssessService extends NativeService {
	/** {@inheritDoc} */
	@Override String getVersion();
	/** @return the parser to read the global-instance from the request */
	SessionDataParser getSessionDataParser();
	/** @return the writer to generate the global-instance portion of the response */
	AssessResponseWriter getSessionDataWriter();
	/** @return the parser for the config element */
	AssessConfigParser getConfigParser();
	
	/** @return <code>true</code> if this is a specific service, <code>false</code> otherwise */
	boolean isSpecific();
	/** @return the rulebase Xml ID associated with this service */
	String getRulebaseXmlId();
}
