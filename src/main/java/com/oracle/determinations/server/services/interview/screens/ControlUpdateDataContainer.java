package com.oracle.determinations.server.services.interview.screens;

import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.server.exceptions.ScreenUpdateDataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing a control update container, i.e. controls which can contain
 * other controls. This enables a depth to be represented when setting control values
 * in a screen update.
 */
public abstract class ControlUpdateDataContainer
{
  /**
   * Subclasses read this list directly, while getControls hands out copies. Order is the order the
   * controls were added.
   */
  protected List controls = new ArrayList();
  
  /**
   * Get the controls stored within the update container. A new list is returned 
   * each time this is called.
   * @return A new list of children controls.
   */
  public List getControls()
  {
    // Copies the list, not the controls. Callers may remove or reorder entries without affecting
    // this container, but changes made to a returned control are shared.
    return new ArrayList(controls);
  }
  
  /**
   * Add a new control to the container's list of children controls.
   * @param control Control to add.
   * @throws ScreenUpdateDataException If the same control is added more than once 
   * as a child control.
   */
  public void addControl(final ControlUpdateData control) 
  {
    // contains relies on the control's equals. For relationship controls, a repeat of the same
    // relationship id counts as a duplicate even if other fields differ.
    if( controls.contains( control)) {
      throw new ScreenUpdateDataException( 
          String.format( "%s is listed more than once as child of %s", 
                         control.toString(),
                         toString()));
    }
    
    controls.add( control);
  }

  /**
   * Find the child attribute input values for a certain attribute input interview
   * control.
   * @param inputControl Interview control to look for.
   * @return Update value for the attribute represented by the input interview control, 
   * or <code>null</code> if no value for the attribute is given. 
   */
  public AttributeInputControlUpdateData findAttributeInputData(final InputInterviewControl inputControl)
  {
    // Returns the first match in insertion order. Stored ids must be non-null; ScreenReader always
    // sets them from a required XML attribute.
    for( Iterator it=controls.iterator(); it.hasNext();) {
      Object ctrlData = it.next();
      if( ctrlData instanceof AttributeInputControlUpdateData) {
        final AttributeInputControlUpdateData inputCtrlData = 
            (AttributeInputControlUpdateData)ctrlData;
        if( inputCtrlData.getAttributeId().equals( inputControl.getAttribute().getName())) {
          return inputCtrlData;
        }
      }
    }
    
    return null;
  }

  /**
   * Same lookup keyed on the relationship name. The first match wins, and null is returned when
   * none matches.
   */
  public ContainmentRelationshipControlUpdateData findContainmentRelationshipData(final ContainmentRelationshipInterviewControl contRelControl)
  {
    for( Iterator it=controls.iterator(); it.hasNext();) {
      Object ctrlData = it.next();
      if( ctrlData instanceof ContainmentRelationshipControlUpdateData) {
        final ContainmentRelationshipControlUpdateData contRelCtrlData = 
            (ContainmentRelationshipControlUpdateData)ctrlData;
        if( contRelCtrlData.getRelationshipId().equals( contRelControl.getRelationship().getName())) {
          return contRelCtrlData;
        }
      }
    }
    
    return null;
  }

  public ReferenceRelationshipControlUpdateData findReferenceRelationshipData(final ReferenceRelationshipInterviewControl refRelControl)
  {
    for( Iterator it=controls.iterator(); it.hasNext();) {
      Object ctrlData = it.next();
      if( ctrlData instanceof ReferenceRelationshipControlUpdateData) {
        final ReferenceRelationshipControlUpdateData refRelCtrlData = 
            (ReferenceRelationshipControlUpdateData)ctrlData;
        if( refRelCtrlData.getRelationshipId().equals( refRelControl.getRelationship().getName())) {
          return refRelCtrlData;
        }
      }
    }
    
    return null;
  }
}
