package com.oracle.determinations.web.siebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity to hold a workitem attribute name and value parsed from a Siebel Session
 */
public final class SiebelSessionAttribute {

    final private String    name;
    final private String    type;
    private final String    value;

    /**
     * Change points are kept in the order they were added. The getter returns this live list, so
     * callers see later additions.
     */
    private final List temporalValues = new ArrayList(0);

    /**
     * Constructor for SiebelSessionAttribute.
     */
    public SiebelSessionAttribute(String name, String value, String type) {
        this.name = name;
        this.type = type;
        this.value= value;
    }


    /**
     * Gets the name.
     * @return Name of the workitem attribute
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Gets the type string.
     * @return type string of the attribute
     */
    public String getDataType()
    {
        return this.type;
    }


    public String getValue() {
        return value;
    }

    /**
     * Returns the internal list itself and not a copy.
     */
    public List getTemporalValues() {
        return temporalValues;
    }

    /**
     * Adds a change point to the temporal values of this attribute.
     * @param changePointDateTime date and time of the change point
     * @param changePointValue value from the change point on
     */
    public void addTemporalValue(String changePointDateTime, String changePointValue) {
        temporalValues.add(new SiebelSessionAttributeTemporalValue(changePointDateTime, changePointValue));
    }

}
