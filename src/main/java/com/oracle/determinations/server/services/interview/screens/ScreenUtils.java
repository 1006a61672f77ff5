package com.oracle.determinations.server.services.interview.screens;

import com.oracle.determinations.interview.engine.data.error.AttributeError;
import com.oracle.determinations.interview.engine.data.error.AttributeWarning;
import com.oracle.determinations.interview.engine.data.error.EntityError;
import com.oracle.determinations.interview.engine.data.error.RelationshipError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;
import com.oracle.determinations.server.exceptions.InvalidRelationshipTargetException;
import com.oracle.determinations.server.exceptions.ScreenUpdateDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class for methods that work with <code>InterviewScreen</code> instances.
 */
public class ScreenUtils {

  /**
   * Holds static methods only and is not meant to be instantiated.
   */
  private ScreenUtils() {

  }

  /**
   * Get the serialized version of an <code>InterviewScreenType</code>.
   * 
   * @param screenType A <code>InterviewScreenType</code> instance.
   * @return A serialized representation of the supplied <code>InterviewScreenType</code>.
   */
  public static String getSerializedScreenType(InterviewScreenType screenType) {
    // The returned strings are the serialized values. Any other screen type throws
    // IllegalArgumentException, and a null screenType throws NullPointerException from the equals
    // call.
    if (screenType.equals(InterviewScreenType.SUMMARY)) {
      return "summary";
    } else if (screenType.equals(InterviewScreenType.QUESTION)) {
      return "question";
    } else if (screenType.equals(InterviewScreenType.DATA_REVIEW)) {
      return "data-review";
    } else if (screenType.equals(InterviewScreenType.DECISION_REPORT)) {
      return "decision-report";
    } else {
      throw new IllegalArgumentException("Unrecognised screen type");
    }
  }

  /**
   * <p>Update the state of an <code>InterviewScreen</code> instance based on
   * contents of a supplied <code>ScreenUpdateData</code> instance.</p>
   * 
   * <p>This process should identify control data within the update message and
   * apply it to appropriate controls based on the id of the control to which
   * the data relates.</p>
   * 
   * @param screen The <code>InterviewScreen</code> instance to be updated.
   * @param screenUpdateData A <code>ScreenUpdateData</code> instance containing
   *                         data from which the screen state should be updated.
   * 
   * @throws ScreenUpdateDataException In the case that a user input control is
   *                                   identified that has no control data 
   *                                   contained within <code>screenUpdateData</code>.
   */
  public static void updateInterviewScreen(InterviewScreen screen, ScreenUpdateData screenUpdateData) {

    // Each matched data entry is removed as its control is processed, so whatever is left at the
    // end has no control on this screen. Controls are updated one by one, and an exception thrown
    // partway leaves the controls handled before it already updated.
    List remainingControlDataInstances = screenUpdateData.getControls();

    List controls = screen.getControls();
    for (int i = 0; i < controls.size(); i++) {
      InterviewControl control = (InterviewControl)controls.get(i);
      
      // Only input, containment and reference relationship controls take update data. Every one of
      // them must have an entry; any other control is skipped and needs none.
      if (isUserInputControl(control)) {
        String controlId = control.getId();
        
        if (control instanceof InputInterviewControl) {
          InputInterviewControl inputCtrl = (InputInterviewControl)control;
          
          AttributeInputControlUpdateData attrControlData = screenUpdateData.findAttributeInputData(inputCtrl);
          if (attrControlData == null) {
            throw new ScreenUpdateDataException("No update data present for attribute input control: " + controlId + ", attribute name: " + inputCtrl.getAttribute().getName());
          }
          
          updateInputControl((InputInterviewControl)control, attrControlData);
          
          remainingControlDataInstances.remove(attrControlData);
        } else if (control instanceof ContainmentRelationshipInterviewControl) {
          ContainmentRelationshipInterviewControl contRelControl = (ContainmentRelationshipInterviewControl)control;
          
          ContainmentRelationshipControlUpdateData contRelControlData = screenUpdateData.findContainmentRelationshipData(contRelControl);
          if (contRelControlData == null) {
            throw new ScreenUpdateDataException("No update data present for containment relationship control: " + controlId + ", relationship name: " + contRelControl.getRelationship().getName());
          }
          
          updateContainmentRelationshipControl(contRelControl, contRelControlData);
          
          remainingControlDataInstances.remove(contRelControlData);
        } else if (control instanceof ReferenceRelationshipInterviewControl) {
          ReferenceRelationshipInterviewControl refRelControl = (ReferenceRelationshipInterviewControl)control;
          
          ReferenceRelationshipControlUpdateData refRelControlData = screenUpdateData.findReferenceRelationshipData(refRelControl);
          if (refRelControlData == null) {
            throw new ScreenUpdateDataException("No update data present for reference relationship control: " + controlId + ", relationship name: " + refRelControl.getRelationship().getName());
          }
          
          updateReferenceRelationshipControl(refRelControl, refRelControlData);
          
          remainingControlDataInstances.remove(refRelControlData);
        } else {
          throw new ScreenUpdateDataException("Control: " + control.getId() + " has unhandled type as child of screen");
        }
      }
    }
    // Only the first leftover entry is named in the message.
    if (remainingControlDataInstances.size() > 0) {
      ControlUpdateData unexpectedData = (ControlUpdateData)remainingControlDataInstances.get(0);
      throw new ScreenUpdateDataException(String.format("%s has update data for nonexistent child - %s", screenUpdateData.toString(), unexpectedData.toString()));
    }
  }

  private static void updateInputControl(InputInterviewControl inputControl,
                                         ControlUpdateData controlData) {

    if (!(controlData instanceof AttributeInputControlUpdateData)) {
      throw new ScreenUpdateDataException("Invalid update data for input control: " + inputControl.getId());
    }

    AttributeInputControlUpdateData attrControlData = (AttributeInputControlUpdateData)controlData;

    // The value type must be the identical constant, compared with !=. A mismatch is rejected
    // before the value itself is examined.
    if (attrControlData.getValueType() != inputControl.getAttribute().getValueType()) {
      throw new ScreenUpdateDataException("Invalid update data for input control: " + inputControl.getId());
    }

    Object updateValue = attrControlData.getValue();
    // The control decides whether the value is acceptable. A rejected value is not set, and the
    // whole update stops with an exception.
    if (inputControl.isValidValue(updateValue)) {
      inputControl.setValue(updateValue);
    } else {
      throw new ScreenUpdateDataException("Invalid update data for input control; " + inputControl.getId());
    }
  }

  private static void updateContainmentRelationshipControl(ContainmentRelationshipInterviewControl contRelControl,
                                                           ControlUpdateData controlData) {

    if (!(controlData instanceof ContainmentRelationshipControlUpdateData)) {
      throw new ScreenUpdateDataException("Invalid update data for containment relationship control: " + contRelControl.getId());
    }

    ContainmentRelationshipControlUpdateData contRelData = (ContainmentRelationshipControlUpdateData)controlData;

    // Snapshot of the instances taken before any delete or add. The delete loop walks this copy,
    // so its index does not depend on what deleteInstance and addNewInstance do to the control's
    // own list. The match loop below also sees the instances as they were before the request.
    List existingInstances = new ArrayList(contRelControl.getInstances());
    List requestInstances = contRelData.getControls();

    // Delete instances from model that are not present in request data
    for (int i = 0; i < existingInstances.size(); i++) {
      EntityInstanceInterviewControl entityInstControl = (EntityInstanceInterviewControl)existingInstances.get(i);
      // An existing instance is kept only if the request holds an entry with the same instance
      // name. Deletion runs before any creation or update.
      if (contRelData.getControlByInstanceId(entityInstControl.getContext().getInstanceName()) == null) {
        contRelControl.deleteInstance(entityInstControl);
      }
    }

    // For each instance in request data:
    //  a) Create it if it is not present in existing instances
    //  b) Apply update data 
    for (int i = 0; i < requestInstances.size(); i++) {
      EntityInstanceControlUpdateData entInstData = (EntityInstanceControlUpdateData)requestInstances.get(i);
      // Entries with the id "--BLANK--" are skipped: no instance is created for them and none of
      // their data is applied or checked.
      if (entInstData.getInstanceId().equals("--BLANK--")) {
        // Nothing to do for blank instance
      } else {

        EntityInstanceInterviewControl instanceToUpdate = null;
        // Matching is against the snapshot only. Instances deleted above cannot match, because
        // their ids are absent from the request. Instances created earlier in this loop are not in
        // the snapshot, so an id repeated in the request reaches addNewInstance a second time.
        for (int j = 0; j < existingInstances.size(); j++) {
          EntityInstanceInterviewControl existingInstance = (EntityInstanceInterviewControl)existingInstances.get(j);
          if (existingInstance.getContext().getInstanceName().equals(entInstData.getInstanceId())) {
            instanceToUpdate = existingInstance;
            break;
          }
        }

        if (instanceToUpdate == null) {
          // A new instance is created under the request's id and then filled through the same path
          // as existing ones. The request must therefore carry data for every input control of the
          // new instance.
          instanceToUpdate = contRelControl.addNewInstance(entInstData.getInstanceId());
        }

        updateEntityInstanceControlData(instanceToUpdate, entInstData);
      }
    }
  }

  private static void updateEntityInstanceControlData(EntityInstanceInterviewControl entInstControl,
                                                      EntityInstanceControlUpdateData entInstData) {

    List remainingControlDataInstances = entInstData.getControls();

    List controls = entInstControl.getControls();
    for (int i = 0; i < controls.size(); i++) {
      InterviewControl control = (InterviewControl)controls.get(i);
      
      if (isUserInputControl(control)) {
        String controlId = control.getId();

        // An entity instance accepts only input and reference relationship controls. A containment
        // relationship control nested in an instance reaches the else branch and throws.
        if (control instanceof InputInterviewControl) {
          InputInterviewControl inputCtrl = (InputInterviewControl)control;
          
          AttributeInputControlUpdateData attrControlData = entInstData.findAttributeInputData(inputCtrl);
          if (attrControlData == null) {
            throw new ScreenUpdateDataException("No update data present for attribute input control: " + controlId + ", attribute name: " + inputCtrl.getAttribute().getName());
          }
          
          updateInputControl((InputInterviewControl)control, attrControlData);
          
          remainingControlDataInstances.remove(attrControlData);
        } else if (control instanceof ReferenceRelationshipInterviewControl) {
          ReferenceRelationshipInterviewControl refRelControl = (ReferenceRelationshipInterviewControl)control;

          ReferenceRelationshipControlUpdateData refRelControlData = entInstData.findReferenceRelationshipData(refRelControl);
          if (refRelControlData == null) {
            throw new ScreenUpdateDataException("No update data present for reference relationship control: " + controlId + ", relationship name: " + refRelControl.getRelationship().getName());
          }

          updateReferenceRelationshipControl(refRelControl, refRelControlData);

          remainingControlDataInstances.remove(refRelControlData);
        } else {
          throw new ScreenUpdateDataException("Control " + control.getId() + " has unhandled type as child of entity instance");
        }
      }
    }
    if (remainingControlDataInstances.size() > 0) {
      ControlUpdateData unexpectedData = (ControlUpdateData)remainingControlDataInstances.get(0);
      throw new ScreenUpdateDataException(String.format("%s has update data for nonexistent child - %s", entInstData.toString(), unexpectedData.toString()));
    }
  }

  private static void updateReferenceRelationshipControl(ReferenceRelationshipInterviewControl refRelControl,
                                                         ControlUpdateData controlData) {

    if (!(controlData instanceof ReferenceRelationshipControlUpdateData)) {
      throw new ScreenUpdateDataException("Invalid update data for containment relationship control: " + refRelControl.getId());
    }

    ReferenceRelationshipControlUpdateData refRelData = (ReferenceRelationshipControlUpdateData)controlData;

    // Unrelating targets missing from the request runs before relating new ones. Ids present in
    // both lists are left untouched.
    List existingInstances = refRelControl.getAllSet();
    List requestInstances = refRelData.getTargetIds();
    
    // Remove target ids from existing instances that are not present in the
    // request instances
    for (int i = 0; i < existingInstances.size(); i++) {
      String existingTargetId = (String)existingInstances.get(i);
      if (!requestInstances.contains(existingTargetId)) {
        refRelControl.unrelate(existingTargetId);
      }
    }

    // Add target ids from request instances that are not already present into
    // the set of existing instances
    for (int i = 0; i < requestInstances.size(); i++) {
      String requestTargetId = (String)requestInstances.get(i);
      if (!existingInstances.contains(requestTargetId)) {
        try {
          refRelControl.relate(requestTargetId);
        } catch (IllegalArgumentException ex) {
          // relate reports a rejected target with IllegalArgumentException. It is rethrown naming
          // the relationship, the source and the target id. Unrelates and relates done before this
          // point are not undone.
          throw new InvalidRelationshipTargetException(refRelControl.getRelationship().getName(),
                                                       refRelControl.getSource().toString(),
                                                       requestTargetId);
        }
      }
    }
  }

  /**
   * These three types are the controls that carry user data. The update loops ignore every other
   * control type.
   */
  private static boolean isUserInputControl(InterviewControl control) {
    return (control instanceof InputInterviewControl ||
            control instanceof ContainmentRelationshipInterviewControl ||
            control instanceof ReferenceRelationshipInterviewControl);
  }

  /**
   * <p>Map all <code>Error</code> message elements in a supplied list <code>errors</code>
   * to the <code>InterviewControl</code> instances to which they apply.</p>
   * 
   * <p>Note, the supplied <code>errors</code> list is copied and not changed by
   * this method. <code>Error</code> instances for which no control was
   * identified are mapped to the screen itself.</p>
   * 
   * @param screen The <code>InterviewScreen</code> that holds the controls.
   * @param errors The list of <code>Error</code> instances to process.
   * @return A map containing the <any>Error</any> instances for each control
   *         that are identified to have failed.
   */
  public static Map mapErrorsToScreenControls(InterviewScreen screen,
                                              List errors) {
    // Copied because the recursive mapping removes matched entries from the list it is given. The
    // caller's list stays unchanged, and what is left afterwards is exactly the set of unmatched
    // errors.
    List remainingErrors = new ArrayList(errors);
    Map mapForControls = mapErrorsToContainerControls(screen, remainingErrors);

    if (remainingErrors.size() > 0) {
      // Unmatched errors are keyed by the screen itself, so the map's keys mix controls and the
      // screen. With no leftovers the screen gets no entry, and an empty errors list gives an
      // empty map.
      mapForControls.put(screen, remainingErrors);
    }
    
    return mapForControls;
  }
  
  private static Map mapErrorsToContainerControls(InterviewControlContainer container,
                                                  List errors) {
    Map ctrlToErrsMap = new HashMap();
    
    List errorsToRemove = new ArrayList();
    
    Iterator controlsIt = container.getControls().iterator();
    while (controlsIt.hasNext()) {
      InterviewControl control = (InterviewControl)controlsIt.next();
      
      Iterator errorsIt = errors.iterator();
      while (errorsIt.hasNext()) {
        com.oracle.determinations.interview.engine.data.error.Error err = (com.oracle.determinations.interview.engine.data.error.Error)errorsIt.next();
        
        if (errorIsForControl(err, control)) {
          List errsForCtrl;
          
          // A control's list is created on its first match, so controls without errors have no key
          // in the map.
          if (ctrlToErrsMap.containsKey(control)) {
            errsForCtrl = (List)ctrlToErrsMap.get(control);
          } else {
            errsForCtrl = new ArrayList();
            ctrlToErrsMap.put(control, errsForCtrl);
          }
          
          errsForCtrl.add(err);
          
          errorsToRemove.add(err);
        }
      }
    }
    
    // Remove errors for which controls have been identified - we don't want to
    // process these further.
    errors.removeAll(errorsToRemove);

    controlsIt = container.getControls().iterator();
    while (controlsIt.hasNext()) {
      InterviewControl control = (InterviewControl)controlsIt.next();
      
      /* The errors that we iterate over are at the top level of interview screens
         i.e. all instances of containment relationships. This allows us to associate
         all errors for attributes to correct controls and catches the most obvious
         parts of structural data issues.
         
         Because of this behaviour, there may be more specific, more structurally
         important errors nested lower in the tree of screen controls. When one of
         these is encountered, we need to enquire it for errors also, merge them
         with the errors already mapped and return all of the information to any
         prior caller up the tree of controls.
      */
      if (control instanceof InterviewControlContainer) {
        InterviewControlContainer childContainer = (InterviewControlContainer)control;
        
        // The recursive call removes the errors it matches from the same list. An error claimed by
        // an earlier sibling container is therefore not offered to later ones. The child map's
        // keys are merged in with put.
        Map childContainerErrors = mapErrorsToContainerControls(childContainer, errors);
        
        Iterator keyIt = childContainerErrors.keySet().iterator();
        while (keyIt.hasNext()) {
          Object key = keyIt.next();
          ctrlToErrsMap.put(key, childContainerErrors.get(key));
        }
      }
    }
    
    return ctrlToErrsMap;
  }
  
  private static boolean errorIsForControl(com.oracle.determinations.interview.engine.data.error.Error err,
                                           InterviewControl control) {

    if (control instanceof InputInterviewControl) {
      // Control is input control. Currently, we don't need to handle any other
      // types specially, but they may become relevant in time.
      InputInterviewControl inputControl = (InputInterviewControl)control;
      // An input control matches only an AttributeError for its attribute name within its parent's
      // entity id and instance name. Every other error type falls through to false.
      if (err instanceof AttributeError) {
        AttributeError attrErr = (AttributeError)err;
        String attributeId = inputControl.getAttribute().getName();
        String entityId = inputControl.getParent().getContext().getEntityId();
        String entityInstanceName = inputControl.getParent().getContext().getInstanceName();
        
        if (attrErr.isRelated(attributeId, entityId, entityInstanceName)) {
          return true;
        }
      }
    } else if (control instanceof RelationshipInterviewControl) {
      // Control is relationship control - reference or containment. Need to check
      // both relationship data and entity data for errors.
      RelationshipInterviewControl relControl = (RelationshipInterviewControl)control;
      String relationshipId = relControl.getRelationship().getName();
      String targetEntityId = relControl.getRelationship().getTargetEntity().getName();
      String targetEntityInstanceName = null;

      if (err instanceof RelationshipError) {
        RelationshipError relErr = (RelationshipError)err;

        // First pass covers the relationship as a whole: the name alone, with source and target
        // passed as null. An EntityError is checked against the target entity with no instance
        // name.
        if (relErr.isRelated(relationshipId, null, null, null, null)) {
          return true;
        }
      } else if (err instanceof EntityError) {
        EntityError entErr = (EntityError)err;
        
        if (entErr.isRelated(targetEntityId, null)) {
          return true;
        }
      }

      // Second pass tries each current target instance with full source and target details. The
      // first hit returns true.
      String sourceEntityId = relControl.getParent().getContext().getEntityId();
      String sourceEntityInstanceName = relControl.getParent().getContext().getInstanceName();
      
      if (control instanceof ContainmentRelationshipInterviewControl) {
        ContainmentRelationshipInterviewControl contRelControl = (ContainmentRelationshipInterviewControl)relControl;
        
        Iterator targetsIt = contRelControl.getInstances().iterator();
        while (targetsIt.hasNext()) {
          EntityInstanceInterviewControl entInstControl = (EntityInstanceInterviewControl)targetsIt.next();
          // The targets of a containment control are its child instance controls, identified by
          // instance name.
          targetEntityInstanceName = entInstControl.getContext().getInstanceName();

          if (err instanceof RelationshipError) {
            RelationshipError relErr = (RelationshipError)err;
            
            if (relErr.isRelated(relationshipId, sourceEntityId, sourceEntityInstanceName, targetEntityId, targetEntityInstanceName)) {
              return true;
            }
          } else if (err instanceof EntityError) {
            EntityError entErr = (EntityError)err;
            
            if (entErr.isRelated(targetEntityId, targetEntityInstanceName)) {
              return true;
            }
          }
        }
      }
      
      if (control instanceof ReferenceRelationshipInterviewControl) {
        ReferenceRelationshipInterviewControl refRelControl = (ReferenceRelationshipInterviewControl)relControl;
        
        Iterator targetsIt = refRelControl.getAllSet().iterator();
        while (targetsIt.hasNext()) {
          // The targets of a reference control are the ids returned by getAllSet.
          targetEntityInstanceName = (String)targetsIt.next();

          if (err instanceof RelationshipError) {
            RelationshipError relErr = (RelationshipError)err;
            
            if (relErr.isRelated(relationshipId, sourceEntityId, sourceEntityInstanceName, targetEntityId, targetEntityInstanceName)) {
              return true;
            }
          } else if (err instanceof EntityError) {
            EntityError entErr = (EntityError)err;
            
            if (entErr.isRelated(targetEntityId, targetEntityInstanceName)) {
              return true;
            }
          }
        }
      }
    }
    
    // Controls that are neither input nor relationship controls never match any error.
    return false;
  }
  
  /**
   * <p>Map all <code>Warning</code> message elements in a supplied list <code>warnings</code>
   * to the <code>InterviewControl</code> instances to which they apply.</p>
   * 
   * <p>Note, the supplied <code>warnings</code> list is copied and not changed by
   * this method. <code>Warning</code> instances for which no control was
   * identified are mapped to the screen itself.</p>
   * 
   * @param screen The <code>InterviewScreen</code> that holds the controls.
   * @param warnings The list of <code>Warning</code> instances to process.
   * @return A map containing the <any>Warning</any> instances for each control
   *         that are identified to have failed.
   */
  public static Map mapWarningsToScreenControls(InterviewScreen screen,
                                              List warnings) {
    // Copied so the caller's list is unchanged. Leftovers become the screen's entry, and only when
    // some remain.
    List remainingWarnings = new ArrayList(warnings);
    Map mapForControls = mapWarningsToContainerControls(screen, remainingWarnings);

    if (remainingWarnings.size() > 0) {
      mapForControls.put(screen, remainingWarnings);
    }
    
    return mapForControls;
  }

  private static Map mapWarningsToContainerControls(InterviewControlContainer container,
                                                    List warnings) {
    Map ctrlToWarningsMap = new HashMap();
    
    List warningsToRemove = new ArrayList();
    
    Iterator controlsIt = container.getControls().iterator();
    while (controlsIt.hasNext()) {
      InterviewControl control = (InterviewControl)controlsIt.next();
      
      // Only input controls with an AttributeWarning are matched. Any other warning stays in the
      // list and ends up under the screen key in mapWarningsToScreenControls.
      if (control instanceof InputInterviewControl) {
        // Control is input control. Currently, we don't need to handle any other
        // types specially, but they may become relevant in time. TODO: what about
        // where warning targets a relationship/entity?
        InputInterviewControl inputControl = (InputInterviewControl)control;

        Iterator warningsIt = warnings.iterator();
        while (warningsIt.hasNext()) {
          Warning warning = (Warning)warningsIt.next();
          
          if (warning instanceof AttributeWarning) {
            AttributeWarning attrWarning = (AttributeWarning)warning;
            String attributeId = inputControl.getAttribute().getName();
            String entityId = inputControl.getParent().getContext().getEntityId();
            String entityInstanceName = inputControl.getParent().getContext().getInstanceName();
            
            if (attrWarning.isRelated(attributeId, entityId, entityInstanceName)) {
              List warningsForCtrl;
            
              if (ctrlToWarningsMap.containsKey(control)) {
                warningsForCtrl = (List)ctrlToWarningsMap.get(control);
              } else {
                warningsForCtrl = new ArrayList();
                ctrlToWarningsMap.put(control, warningsForCtrl);
              }
            
              warningsForCtrl.add(warning);
              
              warningsToRemove.add(warning);
            }
          }
        }
      }
    }
    
    // Remove warnings for which controls have been identified - we don't want to
    // process these further.
    warnings.removeAll(warningsToRemove);

    controlsIt = container.getControls().iterator();
    while (controlsIt.hasNext()) {
      InterviewControl control = (InterviewControl)controlsIt.next();
      
      /* The warnings that we iterate over are at the top level of interview screens
         i.e. all instances of containment relationships. This allows us to associate
         all warnings for attributes to correct controls and catches the most obvious
         parts of structural data issues.
         
         Because of this behaviour, there may be more specific, more structurally
         important warnings nested lower in the tree of screen controls. When one of
         these is encountered, we need to enquire it for warnings also, merge them
         with the warnings already mapped and return all of the information to any
         prior caller up the tree of controls.
      */
      if (control instanceof InterviewControlContainer) {
        InterviewControlContainer childContainer = (InterviewControlContainer)control;
        
        // Same shared-list rule as for errors: the recursive call removes the warnings it matches,
        // so later sibling containers see only what remains.
        Map childControlWarnings = mapWarningsToContainerControls(childContainer, warnings);
        
        Iterator keyIt = childControlWarnings.keySet().iterator();
        while (keyIt.hasNext()) {
          Object key = keyIt.next();
          ctrlToWarningsMap.put(key, childControlWarnings.get(key));
        }
      }
    }
    
    return ctrlToWarningsMap;
  }
}
