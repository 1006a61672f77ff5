package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;

import java.util.Map;

/**
 * An InputControl represents a control for allowing user to input an attribute 
 * value. An AttributeInputControl is a special kind of InputControl which 
 * represents the user input is associated with an attribute.
 */
public interface InputControl extends Control
{
    /**
     * get the raw text to be displayed for this input control
     * @return raw text 
     */
    public String getDisplayValue();
    /**
     * get the current value, which can be a default value or a value directly 
     * provided by the user, and to be formatted according pre-defined format 
     * pattern.<br>
     * It could be one of null, String, BigDecimal, Date or a String representing 
     * a list option. 
     * 
     * @return current rendered value; it could be one of: null, String, 
     *         BigDecimal, Date or Uncertain. If it is a String surrogates for
     *         a list option, then list display for value should be returned.
     */
    public Object getRawDisplayValue();
    /**
     * get the default value formatted according to pre-defined formatting 
     * pattern based on value type and attribute instance. 
     * @return formatted default value
     */
    public String getDefaultValue();
    /**
     * get the raw default value to be formatted according to pre-defined formatting 
     * pattern based on value type and attribute instance. 
     * @return raw default value; it can be one of: null, String, Uncertain, 
     *         BigDecimal, Date or Uncertain; note that the raw default value is not 
     *         formatted, yet.
     */
    public Object getRawDefaultValue();    
    /**
     * get String representation of current value, which can be a default value or 
     * a value directly provided by the user, and is formatted according pre-defined 
     * format 
     * pattern.<br>
     * Note that String representation can be different than default value 
     * or display value, depending on the settings of the attribute, such as number 
     * precision. 
     * 
     * @return String representation of current value
     */
    public String getValue();

    /**
     * get raw value of current value, which can be a default value or a value 
     * directly provided by the user. Note that the returned raw value can 
     * be different than default value or display value, depending on the settings 
     * of the attribute, such as number precision.  
     * 
     * @return raw value of current value, which can be a default value or a value 
     * directly provided by the user. 
     */
    public Object getRawValue();
    
    /**
     * Return if value of this attribute is immutable. If the value is immutable then input
     * may not occur. 
     */
    public boolean isReadOnly();
    
    /**
     * Is the InputControl mandatory?
     */
    public boolean isMandatory();
    
    /**
     * Populates the value of this control based on the raw values of the
     * request. The populated value is stored in this InputControl and can be
     * accessed by getValue method.
     * @param request map containing raw values entered by user
     */
    public void populateValue( Map request  );
    
    /**
     * The dynamic interview has been updated with this control's value - update
     * this control with the value that exists on the interview (this 
     * essentially strips off timestamp and other extension information for the
     * data values so as not to confuse the value to the screen when rendering).
     * 
     * @param screen the interview screen providing the interview context.
     * @param request the request providing any additional context information.
     * 
     */
    public void mapValues( InterviewScreen screen, Map request );
    
    /**
     * Extracts the value of this control from the request.
     * 
     * @param request the request providing the raw values.
     * @throws FormatValueException
     *         if the formatter can not parse the string
     * 
     */
    public Object extractValue( Map request ) throws FormatValueException;
    
}
