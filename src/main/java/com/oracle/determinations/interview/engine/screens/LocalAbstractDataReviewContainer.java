package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common implementation for Interview Screen Data Review nodes.
 *
 */
public abstract class LocalAbstractDataReviewContainer implements InterviewControlContainer
{
  /**
   * The parent of this Interview Control.
   */
  protected final InterviewControlContainer parent;
  /**
   * The cached screen of the control.
   */
  protected final InterviewScreen iScreen;
  /**
   * The children of this Data Review Node.
   */
  protected final ArrayList controls = new ArrayList();
  /**
   * The context defined on the template.
   */
  protected final InterviewInstanceIdentifier context;
  /**
   * The ID of this template.
   */
  protected final String id;

  /**
   * Constructor.
   *
   * @param parent parent container
   * @param iScreen screen of the control
   * @param context Entity Instance context
   * @param id control id
   */
  public LocalAbstractDataReviewContainer( InterviewControlContainer parent, InterviewScreen iScreen, InterviewInstanceIdentifier context, String id )
  {
    // The class implements only InterviewControlContainer. Subclasses that also declare
    // InterviewControl, such as FolderInterviewControl, get its methods from here.
    this.parent = parent;
    this.iScreen = iScreen;
    this.context = context;
    this.id = id;
  }

  /* implements InterviewControlContainer#getControls() */
  public List/*<InterviewControl>*/ getControls()
  {
  	// A read-only view of the live list, so children added later by subclasses still show through
  	// it.
  	return Collections.unmodifiableList(controls);
  }

  /* overrides/implements InterviewControlContainer#findControl(String) */
  public InterviewControl findControl(String id)
  {
      // The search over this node's hierarchy is done by ScreenUtils.
      return ScreenUtils.findControlByID(this, id);
  }

  /* implements InterviewControlContainer#getContext() */
	public InterviewInstanceIdentifier getContext(){ return this.context; }

	/**
	 * Returns the unique identifier of this control.
	 *
	 * @return this Control's identifier
	 */
	public String getId(){ return id; }

	/**
	 * Review nodes carry no styling or properties, so these return empty values. getPropertyValue
	 * always yields null or the given default, and getProperties builds a new empty map on each
	 * call.
	 */
	public String getTextStyle(){ return ""; }

  /**
   * Whether the text of this control is HTML.
   *
   * @return always false
   */
  public boolean isHTML(){ return false; }

  /* implements InterviewControl#getCSSStyle() */
	public String getCSSStyle(){ return ""; }

  /* implements InterviewControl#getCSSClass() */
	public String getCSSClass(){ return ""; }

  /* implements InterviewControl#isVisible() */
  public boolean isVisible(){ return true; }

  /* implements InterviewControl#getParent() */
	public InterviewControlContainer getParent(){ return parent; }

  /* implements InterviewControl#getScreen() */
	public InterviewScreen getScreen(){ return iScreen; }

  /* implements InterviewControl#getProperties() */
	public Map/*<PropertyKey,String>*/ getProperties(){ return new HashMap(0); }

  /* implements InterviewControl#getPropertyValue(String) */
	public String getPropertyValue( String propName ){ return null; }

  /* implements InterviewControl#getPropertyValue(String,String) */
	public String getPropertyValue( String propName, String defaultValue ){ return defaultValue; }
}
