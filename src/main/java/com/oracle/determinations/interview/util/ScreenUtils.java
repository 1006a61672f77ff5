package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;

/**
 * Various helper/utility methods related to interview screens.
 *
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }
    
    /**
     * Find a control by its unique ID in the given container.
     * @param container A container in which to search. 
     * @param id A control ID in the given container or any of its nested container.
     * @return A control in the given container that has the given id or null if not found.
     */
    public static InterviewControl findControlByID( InterviewControlContainer container, String id )
    {
        // Direct children are checked in order before their nested contents. Nested search is
        // delegated to each container's own findControl.
        for( InterviewControl obj : container.getControls() )
        {
            if( obj.getId().equals(id) )
                return obj;
            else if( obj instanceof InterviewControlContainer )
            {
                InterviewControl ctrl = ((InterviewControlContainer)obj).findControl( id );
                
                if( ctrl != null )
                    return ctrl;
            }
        }
        
        return null;
    }
    
    /**
     * Checks to see if a container has knowledge of one or more displayable inputs.
     * @param container A container to test for the presence of any visible input data/controls with
     * data.
     * @return True, if it has any input data that would be display on the screen; false, otherwise.
     */
    public static boolean hasDisplayableInputControls( InterviewControlContainer container )
    {
        for( InterviewControl obj : container.getControls() )
        {
            // Branch order matters. Input controls count only when visible and holding a value. A
            // collect control is handled only by its own branch, never by the generic container
            // branch below.
            if( obj instanceof InputInterviewControl && obj.isVisible() && ((InputInterviewControl)obj).getValue() != null )
                return true;
            
            else if( obj instanceof ReferenceRelationshipInterviewControl )
            {
                if( ((ReferenceRelationshipInterviewControl)obj).getAllSet().size() > 0 || isRelationshipKnown( (RelationshipInterviewControl)obj ) )
                    return true;
            }
            
            else if( obj instanceof EntityCollectInterviewControl )
            {
                EntityCollectInterviewControl ctrl = (EntityCollectInterviewControl)obj;
                
                // More than one instance, or a known relationship, counts as displayable data.
                // With exactly one instance, that instance's controls decide. With none and an
                // unknown relationship, the search moves on.
                if( ctrl.getInstances().size() > 1 || isRelationshipKnown( ctrl ) )
                    return true;
                else if( ctrl.getInstances().size() == 1 )
                {
                    if( hasDisplayableInputControls( ctrl.getInstances().get(0) ) )
                        return true;
                }
            }
                
            else if( obj instanceof InterviewControlContainer && hasDisplayableInputControls( (InterviewControlContainer)obj ) )
                return true;
        }
        
        return false;
    }
    
    /**
     * Resolves the control's source entity instance in the rule session and asks whether the
     * relationship's value is known for it.
     */
    private static boolean isRelationshipKnown( RelationshipInterviewControl control )
    {
        EntityInstance srcInstance = RuleSessionUtils.getEntityInstance(
                control.getScreen().getInterviewSession(), control.getSource() );
        Relationship   rel         = control.getRelationship();
        
        return rel.isKnown( srcInstance );
    }
}
