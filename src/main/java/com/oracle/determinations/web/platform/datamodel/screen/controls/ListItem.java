package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

/**
 * An ListItem element is used to display a list of options in the interface.
 * Each ListItem has an associated raw value, formatted value, display text and formatted display text.
 * Note that formatting provided corresponds to a particular Attribute.
 */
public class ListItem
{
    /**
     * Raw value of the AttributeInputControl's AttributeInstance with which this
     * ListItem is associated.
     */
    private Object val;
    /**
     * Formatted value of the AttributeInputControl's AttributeInstance with which this
     * ListItem is associated.
     */
    private String formattedVal;
    /**
     * The display text.
     */
    private String displayText;
    /**
     * Is this ListItem visible?
     */
    private boolean isVisible;
    
    /**
     * Constructor.
     * @param val Raw value for this ListItem
     * @param formattedVal the formatted value of this ListItem
     * @param displayText  value's associated display text
     * @param visible visibility flag
     */
    public ListItem( Object val, String formattedVal, String displayText,
                           boolean visible )
    {
        // Values are stored as given. LocalAbstractAttributeInputControl passes an already
        // HTML-encoded formatted value here.
        this.val = val;
        this.formattedVal = formattedVal;
        this.displayText = displayText;
        this.isVisible = visible;
    }

    /**
     * Returns the raw value to be associated with this option.
     */
    public Object getRawValue()
    {
        return this.val;
    }
    
    /**
     * Returns the formatted value to be associated with this option.
     */
    public String getValue()
    {
        // This is returned exactly as passed to the constructor, with no further encoding.
        return this.formattedVal;
    }

    /**
     * Returns the display text to be associated with this option.
     */
    public String getDisplayText()
    {
        // The text is HTML-encoded on every call; getRawDisplayText returns it unencoded.
        return WebDeterminationsServletContext.encodeHTML( this.displayText );
    }
    
    /**
     * Returns the raw display the text to be associated with this option.
     */
    public String getRawDisplayText()
    {
        return this.displayText;
    }
    
    /**
     * Returns the visibility of the option.
     */
    public boolean isVisible()
    {
        return this.isVisible;
    } 
}
