package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.web.platform.datamodel.screen.CommentaryTarget;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.List;

/**
 * Base of all native controls.
 */
public interface Control extends CommentaryTarget {


    /**
     * Retrieves a (HTML safe) unique id
     *
     * @return  The unique id
     */
    public String getId ();

    /**
     * Retrieves the raw id
     *
     * @return  The raw id
     */
    public String getRawId ();

    /**
     * The encoded control id ( the HTML safe variant out of the raw id)
     *
     * @return  The encoded id
     */
    public String getEncodedID();

    public String getControlType();

    /**
     * Errors added through addErrorMessage.
     */
    public List getErrorMessages();

    public String getTextStyle();

    public String getText();

    public String getRawText();

    public boolean isTextHTML();

    /**
     * The container that created this control. For example, the add and remove buttons report
     * their ContainmentRelationshipControl.
     */
    public ControlContainer getParent();

    /**
     * The screen passed to the control's constructor.
     */
    public NativeScreen getScreen();

    /**
     * Add error messages to the control
     *
     * @param  error  The error to add
     */
    public void addErrorMessage(
            final String error);

    /**
     * Warnings added through addWarningMessage.
     */
    public List getWarningMessages();

    /**
     * Add warning messages to the control
     *
     * @param  warning  The warning to add
     */
    public void addWarningMessage(
            final String warning);

    /**
     * Tests if the control is visible
     *
     * @return  true if the control is visible
     */
    public boolean isVisible();

    /**
     * Retrieves a custom property
     *
     * @param   name  The name of the property
     * @param   defaultVal  The default val of the property
     *
     * @return  The property value
     */
    public String getProperty(
            final String name,
            final String defaultVal);

    /**
     * Tests if the control has a custom property
     *
     * @param   name  The name of the property
     *
     * @return  true if the control has the property
     */
    public boolean hasProperty(
            final String name);


    /**
     * @return  The value of the style override property.
     */
    String getStyleOverride ();

    /**
     * @return  true if a style override is set.
     */
    boolean hasStyleOverride ();

    /**
     * @return  The value of the class override property.
     */
    String getClassOverride ();

    /**
     * @return  true if a class override is set.
     */
    boolean hasClassOverride ();

}
