package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.events.handlers.InterviewEngineEventHandler;

/**
 * An interview engine is the entry point to the InterviewEngine API.
 */
public interface InterviewEngine {
    /**
     * Create a new interview session with a given rulebase
     *
     * @param rulebase rulebase that was previously loaded thru getRulebaseService() to be used for the interview session
     * @param locale single valued locale in which the interview will be executed.
     * @param securityToken object that has already been authenticated/authorized to execute the interview
     * @return An InterviewSession object
     */
    InterviewSession createSession(InterviewRulebase rulebase, String locale, SecurityToken securityToken);

    /**
     * Create a new interview session with a given rulebase be name
     *
     * @param rulebaseIdentifier name of the rulebase that was previously loaded thru getRulebaseService() to be used for the interview session
     * @param locale single valued locale in which the interview will be executed.
     * @param securityToken object that has already been authenticated/authorized to execute the interview
     * @return An InterviewSession object
     */
    InterviewSession createSession(String rulebaseIdentifier, String locale, SecurityToken securityToken);

    /**
     * Returns engine service that is used to load and unload rulebases
     *
     * @return rulebase service object
     */
    RulebaseService getRulebaseService();

    /*
     * Returns engine service that is used to secure access to resources within the engine.
     *
     * return security service object
     */
    SecurityService getSecurityService();

    /**
     * Returns the product release version of the engine
     *
     * @return release version in string format
     */
    String getVersion();

    /*
     * Returns configuration used to build out interview engine
     *
     * return configuration object
     */
    EngineConfiguration getConfig();

    /**
     * Register an interview engine event handler that will be notified about certain engine events/notifications/errors
     *
     * @param engineEventHandler event handler derived from InterviewEngineEventHandler interface
     */
    void registerEventHandler(InterviewEngineEventHandler engineEventHandler);

    /**
     * Destroys the interview engine. After calling this method the engine can no longer be used.
     * This call should be made as part of the application shutdown hook to notify other components to free up
     * any resources they are using.
     */
    void destroy();

}
