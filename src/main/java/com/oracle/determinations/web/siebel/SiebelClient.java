package com.oracle.determinations.web.siebel;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;

/**
 * Client that loads and saves interview session data in Siebel.
 */
public interface SiebelClient
{
    
    
    /**
     * Load the session data
     */
    InterviewUserData loadSession(InterviewRulebase rulebase, SiebelCase siebelCase) throws InterviewEngineException;
    
    /**
     * Save the session data
     */
    String saveSession(InterviewSession session, SiebelCase siebelCase, boolean simpleCaseID) throws InterviewEngineException;
    

}
