/*
 * Contract for per-rulebase service factories: each one decides whether a rulebase gets a service,
 * builds that service, and derives its name and endpoint path from the rulebase name.
 */
package com.oracle.determinations.server.services;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;

public interface DSRulebaseServiceFactory
{
    public String getBaseEndpoint();

    public DSServicePlugin getInstance(DSServicePluginInitArgs args);

    public boolean isServiceForRulebase(InterviewRulebase rulebase);

    public String getServiceNameForRulebase(String rulebase);

    public String getEndpointForRulebase(String rulebase);
}
