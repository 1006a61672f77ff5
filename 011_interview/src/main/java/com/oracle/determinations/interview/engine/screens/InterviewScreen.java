package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.InterviewSession;

import java.util.Map;

/**
 * Interface for all Interview Screen types.
 *
 */
public interface InterviewScreen extends InterviewControlContainer
{
  /**
   * Returns the unique ID of the instance of the Interview Screen.
   *
   * @return the unique ID
   */
	public String getId();

	/**
	 * Returns the name of this screen. The name is 
	 * not the title used on the particular Screen.
	 * 
	 * @return the name of this screen.
	 */
	public String getName();

	/**
	 * Retrieves screen title without substitutions. Returns null if not defined.
	 * See also {@link #getTitle()}.
	 * 
	 * @return the raw title of this screen
	 */
	public String getRawTitle();

	/**
	 * Retrieves screen title with substitutions, if any. Returns null if not defined.
	 *
	 * @return the screen title optionally in html format.
	 */
	public String getTitle();

  /**
   * The type of Screen this is, from the 4 fixed possible types.
   *
   * @return the {@link InterviewScreenType}
   */
  public InterviewScreenType getScreenType();

  /**
   * True if this is an automatic (i.e. no user interaction required)
   * Interview Screen
   *
   * @return true if automatic
   */
  public boolean isAutomatic();

  /**
   * Returns the id of the associated screen template
   *
   * @return Template ID
   */
  public String getTemplateId();

  /**
   * Returns the interactive session's interview session
   *
   * @return Interactive session interview session
   */
  public InterviewSession getInteractiveSession();

  /**
   * Returns this guide's interview session
   *
   * @return the interview session for this guide
   */
  public InterviewSession getInterviewSession();

  /**
   * The Screen Attribute of the screen template, if defined.
   *
   * @return The Screen Attribute or null
   */
  public Attribute getScreenAttribute();

  /**
   * Retrieves the map of properties for the screen template.
   *
   * @return The screen template's properties
   */
  public Map/*<PropertyKey,String>*/ getProperties();

  /**
   * The simplest way to retrieve a Property from this Screen.
   * While this method is useful, it should be noted that properties are not strongly typed.
   *
   * @param propName The name of the property to lookup
   * @return The property value or null
   */
  public String getPropertyValue( String propName );

  /**
   * The simplest way to retrieve a Property from this Screen, accepting a default value.
   * While this method is useful, it should be noted that properties are not strongly typed.
   *
   * @param propName The name of the property to lookup
   * @param defaultValue The property value to return if the property is not defined.
   * @return The property value or the defaultValue param
   */
  public String getPropertyValue( String propName, String defaultValue );

  /**
   * Generates an ID that is unique within the screen.
   *
   * @return the generated ID
   */
  String generateUniqueID();
}
