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
    PolicyModelManager getPolicyModelManager();

    /** A resource manager of the rulebase's own resources over the application's. */
    ResourceManager getResourceManager(InterviewRulebase rb);

    /** The resource manager of the application's resources alone. */
    ResourceManager getDefaultResourceManager();

    ApplicationResourceLoader getAppResourceLoader();

    boolean isEnableDebugger();

    String getDefaultLocale();
}
