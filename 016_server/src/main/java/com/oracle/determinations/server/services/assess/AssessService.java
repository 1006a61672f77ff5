/*
 * Declares what an Assess service offers its actions: version, rulebase XML id, generic or
 * specific mode, and the parsers and response writer they use.
 */
package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.services.NativeService;

public interface AssessService extends NativeService {

    public String getVersion();

    public SessionDataParser getSessionDataParser();

    public AssessResponseWriter getSessionDataWriter();

    public AssessConfigParser getConfigParser();

    public boolean isSpecific();

    public String getRulebaseXmlId();
}
