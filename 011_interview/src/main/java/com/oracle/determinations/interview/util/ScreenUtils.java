package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.DataReviewScreenInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;

import java.util.Iterator;

/**
 * Utilities methods used by interview screen controls. 
 */
public final class ScreenUtils {

  private ScreenUtils() {
    // Prevent instance creation.
  }
  
  /**
   * Locates a control with the matching id in the specified container. This method will recurse 
   * into child containers to see if they contain the matching id.
   * 
   * @param container The container to search.
   * @param id        The id of the control to locate.
   * @return The matching control, or null if not found.
   */
  public static InterviewControl findControlByID(InterviewControlContainer container, String id) {
    // The search is depth-first: each control is checked before its children, and the first match
    // in iteration order wins. Nested containers are searched through their own findControl.
    for (Iterator objIter = container.getControls().iterator(); objIter.hasNext();) {
      Object obj = objIter.next();
      if (((InterviewControl)obj).getId().equals(id)) {
        return (InterviewControl)obj;
      }
      if (obj instanceof InterviewControlContainer) {
        InterviewControl ctrl = ((InterviewControlContainer)obj).findControl(id);
        if (ctrl != null) {
          return ctrl;
        }
      }
    }
    return null;
  }
  
  /**
   * Reports on whether the given container has any displayable input controls in it, recursing 
   * into child containers.
   * 
   * @param container The container.
   * @return  True if there are displayable controls.
   */
  public static boolean hasDisplayableInputControls(InterviewControlContainer container) {
    for (Iterator objIter = container.getControls().iterator(); objIter.hasNext();) {
      Object obj = objIter.next();
      // An input counts only when it is visible and holds a non-null value; a visible but empty
      // input does not.
      if (obj instanceof InputInterviewControl &&  
          ((InputInterviewControl)obj).isVisible() &&
          (((InputInterviewControl)obj).getValue() != null)) {
        return true;
      }
      else if (obj instanceof ReferenceRelationshipInterviewControl) {
        // A reference relationship counts if any target is set, or if the relationship is known,
        // even when known to be empty.
        if (((ReferenceRelationshipInterviewControl)obj).getAllSet().size() > 0 ||
            isRelationshipKnown((RelationshipInterviewControl)obj)) {
          return true;
        }
      }
      else if (obj instanceof ContainmentRelationshipInterviewControl) {
        ContainmentRelationshipInterviewControl ctrl = (ContainmentRelationshipInterviewControl)obj;
        // Two or more instances, or a known relationship, count outright. A single instance counts
        // only if its own controls do. No instances with an unknown relationship does not count.
        if (ctrl.getInstances().size() > 1 || isRelationshipKnown(ctrl)) {
          return true;
        }
        else if (ctrl.getInstances().size() == 1 && 
                 hasDisplayableInputControls((EntityInstanceInterviewControl)ctrl.getInstances().get(0))) {
          return true;
        }
      }
      else if (obj instanceof DataReviewScreenInterviewControl &&
               hasDisplayableInputControls(((DataReviewScreenInterviewControl)obj).getUnderlyingScreen())) {
        return true;
      }
      else if (obj instanceof InterviewControlContainer && 
               hasDisplayableInputControls((InterviewControlContainer)obj)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Checks whether the control's relationship is known on the control's source entity instance.
   * 
   * @param control The relationship control.
   * @return True if the relationship is known.
   */
  private static boolean isRelationshipKnown(RelationshipInterviewControl control) {
    // The source is resolved through RuleSessionUtils, which throws InterviewEngineException if
    // the instance does not exist.
    EntityInstance srcInstance = 
        RuleSessionUtils.getEntityInstance(
            control.getScreen().getInterviewSession(), control.getSource());
    Relationship rel = control.getRelationship();
    return rel.isKnown(srcInstance);
  }

}
