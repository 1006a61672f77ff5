package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * The interface implemented by all interview controls that represent a 
 * relationship.
 */
public interface RelationshipInterviewControl extends InterviewControl {
    /**
     * Gets the relationship that this interview control is being used to
     * represent.
     * @return      the relationship associated with this interview control
     */
    public Relationship getRelationship();
    
    /**
     * Gets the display style of the interview control.
     * @return      the display style for the interview control
     */
    public String getDisplayStyle();
    
    /**
     * Gets the instance identifier of the source of the relationship.
     * @return	the instance identifier of the relationship source
     */
    public InterviewInstanceIdentifier getSource();
}
