package com.oracle.determinations.web.platform.controller;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.web.platform.plugins.datamodel.CustomScreenProviderPlugin;
import com.oracle.determinations.web.platform.plugins.formatting.WebDeterminationsFormatterPlugin;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletConfiguration;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import java.util.List;

/**
 * This interface defines the session context methods which are available
 * to other classes
 */
public interface SessionContext {
    
    /** a ControlFactory that can be used to generate the control tree **/
    ControlFactory getControlFactory();
    
    /** A custom screen provider if one has been added to the session **/
    CustomScreenProviderPlugin getCustomScreenProvider();
    
    /** gets the current contextPath */
    String getContextPath();
    
    /** gets the existing interview session */
    InterviewSession getInterviewSession();
    
    /** gets the caseID for the session, if it exists */
    String getCaseID();
    
    /** returns the current formatter being used to format results */
    WebDeterminationsFormatterPlugin getFormatter();
    
    /** checks for an active session */
    boolean hasActiveSession();
    
    /**
     * Gets the SecurityToken associated with this active session.
     */
    SecurityToken getSecurityToken();
    
    /** returns the servlet context that the session was instantiated from */
    WebDeterminationsServletContext getServletContext();
    
    /** Return the WebDeterminationsServletConfiguration from our current servlet context */
    WebDeterminationsServletConfiguration getServletConfiguration();
    
    /** returns the current screen */
    InterviewScreen getCurrentScreen();
    
    /** Returns a read-only list of the current errors */
    List getCurrentErrors();
    
    /** returns true if there are current errors */
    boolean hasCurrentErrors();
    
    /** Returns a read-only list of the current warnings */
    List getCurrentWarnings();
    
    /** returns true if there are current warnings */
    boolean hasCurrentWarnings();
    
    /** Returns a read-only list of the current info messages */
    List getCurrentInfoMessages();
    
    /** returns true if there are current info messages */
    boolean hasCurrentInfoMessages();
    
    /** returns the current goal */
    InterviewGoal getCurrentGoal();
    
    /** gets the current URL rewriter */
    URLRewriter getURLRewriter();
    
    /** sets the caseID for the user session */
    void setCaseID(String caseID);
    
    /** sets the current formatter being used to format results */
    void setFormatter(WebDeterminationsFormatterPlugin formatter);
    
    /** destroys the session for this context */
    void destroySession();
}
