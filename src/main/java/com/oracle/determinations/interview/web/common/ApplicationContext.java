package com.oracle.determinations.interview.web.common;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;

/**
 * What the web interview host gives every session: its policy models and the resources and
 * templates of the application and of each rulebase.
 */
public interface ApplicationContext
{
    /**
     * The policy models of the host; null for a host that has none of its own (the mobile client
     * hands its sessions their rulebases).
     */
    default PolicyModelManager getPolicyModelManager()
    {
        return null;
    }

    /** A resource manager of the rulebase's own resources over the application's. */
    ResourceManager getResourceManager(InterviewRulebase rb);

    /** The resource manager of the application's resources alone. */
    ResourceManager getDefaultResourceManager();

    ApplicationResourceLoader getAppResourceLoader();

    boolean isEnableDebugger();

    String getDefaultLocale();
}
