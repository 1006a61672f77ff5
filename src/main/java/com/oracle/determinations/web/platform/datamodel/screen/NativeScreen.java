package com.oracle.determinations.web.platform.datamodel.screen;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import java.util.List;

/**
 * Represents a native screen, which is internal to the application and includes specific
 * methods for processing and rendering.
 */
public interface NativeScreen extends Screen, ControlContainer, CommentaryTarget
{
    /**
     * Returns the encoded id of the screen.
     * 
     * @return the encoded id of the screen
     */
    String getId();
    
    /**
     * Returns the id of the screen, without any encoding.
     * 
     * @return the id of the screen, without any encoding
     */
    String getRawId();

    /**
     * Returns the encoded name of the screen.
     * 
     * @return the encoded name of the screen
     */
    String getName();
    
    /**
     * Returns the name of the screen, without any encoding.
     * 
     * @return the name of the screen
     */
    String getRawName();
    
    /**
     * Returns the encoded title of the screen.
     * 
     * @return the title of the screen
     */
    String getTitle();
    
    /**
     * Returns the title of the screen, without any encoding.
     * 
     * @return the title of the screen, without any encoding
     */
    String getRawTitle();

    /**
     * Returns the locale used for this screen.
     * 
     * @return the locale used for this screen
     */
    String getLocale();
    
    /**
     * Returns the session context relative to this screen.
     * 
     * @return the session context relative to this screen
     */
    SessionContext getSessionContext();
    
    /**
     * Returns the servlet context relative to this screen.
     * 
     * @return the servlet context relative to this screen
     */
    WebDeterminationsServletContext getServletContext();
    
    /**
     * Returns the interview session.
     * 
     * @return the interview session
     */
    InterviewSession getInterviewSession();
    
    /**
     * Returns the interactive session.
     * 
     * @return the interactive session
     */
    InterviewSession getInteractiveSession();
    
    /**
     * Get the errors that occurred during screen processing.
     * 
     * @return a list of errors (as strings) for this screen
     */
    List getErrors();
    
    /**
     * Adds an screen error message.
     * 
     * @param errorMessage the error mesage to be added
     */
    void addErrorMessage(String errorMessage);
    
    /**
     * Get the warnings that occurred during screen processing.
     * 
     * @return a list of warnings (as strings) for this screen
     */
    List getWarnings();
    
    /**
     * Adds an screen warning message.
     * 
     * @param warningMessage the warning mesage to be added
     */
    void addWarningMessage(String warningMessage);

    /**
     * Returns the property associated with the given identifier through
     * <code>propertyId</code>. If there is no property with the given
     * identifier, <code>defaultValue</code> will be returned.
     * 
     * @param propertyId
     *            the screen property's identifier
     * @param defaultValue
     *            the property's default value
     * @return the value of the property with the given identifier
     */
    String getProperty(String propertyId, String defaultValue);

    /**
     * Gets the screen type of the screen.
     * 
     * @return the screen type
     */
    InterviewScreenType getScreenType();
    
    /**
     * Sets whether the screen contains any data that has not been submitted.
     * 
     * @param isUnsubmitted <code>true</code> if there is unsubmitted data on the screen
     */
    void setUnsubmittedData(boolean isUnsubmitted);
    
    /**
     * Indicates whether the screen contains any data that has not been submitted.
     * 
     * @return <code>true</code> if there is any data on the screen that has not been
     * submitted
     */
    boolean hasUnsubmittedData();
}
