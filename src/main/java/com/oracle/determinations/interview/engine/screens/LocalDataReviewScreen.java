package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen holding one data review control built from a screen order.
 */
public final class LocalDataReviewScreen implements InterviewScreen {

  private final InterviewInstanceIdentifier context;
  
  private final ScreenOrder screenOrder;
  private final InterviewSession iSession;
  private final List controls = new ArrayList();
  private String name = "Default Data Review"; 
  private final String id;
  
  private int ctrlCounter = 0;


  LocalDataReviewScreen(InterviewSession iSession, 
                   InterviewInstanceIdentifier context,
                   ScreenOrder screenOrder,
                   String id) {
    this.context = context;
    this.screenOrder = screenOrder;
    this.iSession = iSession;
    this.id = id;
    
    // The name stays "Default Data Review" when the title is exactly that or the order id is
    // "DefaultScreenOrder". Otherwise the name is the title, which may be null.
    if ((screenOrder.getTitle() != null) && screenOrder.getTitle().equals("Default Data Review")
        || screenOrder.getId().equals("DefaultScreenOrder")) {
      name = "Default Data Review";
    } else {
      name = screenOrder.getTitle();
    }
    
    // Must run after id is assigned, because the control's id comes from this screen's counter.
    // For example, id "DR" gives the control "DR0".
    DataReviewInterviewControl ctrl = new DataReviewInterviewControl(screenOrder, context, this, this, generateUniqueID());
    ctrl.populateChildControls();
    controls.add(ctrl);
  }
  
  /**
   * Return the identifier of this screen instance.
   * 
   * @return identifier as a String object.
   */
   public String getId() {
     return id;
   }

  /**
   * Return the name of this interview screen instance.
   * @return name as a String object.
   */
  public String getName() {
    return name;
  }

  /**
   * Return the raw text for this interview screen instance.
   * 
   * @return raw text as a String object.
   */
  public String getRawTitle() {
    return screenOrder.getTitle();
  }

  /**
   * Return the text for this interview screen instance.
   * 
   * @return text as a String object.
   */
  public String getTitle() {
    // Falls back to "Data Review", whereas getRawTitle returns null in the same case.
    if (screenOrder.getTitle() != null)
    {
      return screenOrder.getTitle();
    } else
    {
      return "Data Review";
    }
  }

  /**
   * Indicates whether this screen AND THEN all of its children
   * (and children's children) are automatic - auto next.
   * 
   * @return boolean
   */
  public boolean isAutomatic() {
    // A data review screen never advances automatically.
    return false;
  }

  /**
   * Return the type of this interview screen instance.
   * 
   * @return interview screen type.
   */
  public InterviewScreenType getScreenType() {
    return InterviewScreenType.DATA_REVIEW; 
  }

  /**
   * Return the id of the screen order of this screen instance.
   * 
   * @return id as a String object.
   */
  public String getTemplateId() {
    return screenOrder.getId();
  }
  
  public InterviewSession getInteractiveSession() {
    return iSession;
  }
  
  public InterviewSession getInterviewSession() {
    return iSession;
  }

  /**
   * If this screen is associated with a goal, the goal attribute is returned, otherwise null
   * is returned.
   */
  public Attribute getScreenAttribute() {
    return null;
  }

  public Map getProperties() {
    // A new empty map each call; this screen has no custom properties.
    return new HashMap(0);
  }

  public String getPropertyValue(String key) {
    return null;
    }

  public String getPropertyValue(String key, String defaultValue) {
    return defaultValue;
  }
  
  
  /**
   * Generate a unique identifier for child controls.
   * 
   * @return String
   */
  public String generateUniqueID() {
    // Ids are unique only within this screen instance. For example, id "DR" yields "DR0", "DR1",
    // and so on.
    return id + "" + ctrlCounter++;
  }

  /**
   * Return the list of child controls.
   */
  public List getControls() {
    // A read-only view of the live list.
    return Collections.unmodifiableList(controls);
  }

  public InterviewControl findControl(String id)
  {
    return ScreenUtils.findControlByID(this, id);
  }
    
  public InterviewInstanceIdentifier getContext() {
    return context;
  }

}
