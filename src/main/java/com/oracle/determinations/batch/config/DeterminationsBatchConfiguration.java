package com.oracle.determinations.batch.config;

import com.oracle.determinations.batch.exceptions.ConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Configuration for DeterminationsBatch.
 */
public class DeterminationsBatchConfiguration {

    /** The default XML configuration filename */
    public static final String DEFAULT_CONFIG_FILE = "config.xml";

    /** The options and their values keyed by their name */
    private Map<Option,Object> options = new HashMap<Option,Object>();

    /** The set of options explicitly set */
    private HashSet<Option> optionsSet = new HashSet<Option>();

    /** The slave system params passed in */
    private ArrayList<String> slaveSystemParams = new ArrayList<String>();

    /**
     * Add slave system parameters eg. -dDTB.dir=<dir>
     * @param slaveSystemParam property and value e.g. DTB.dir=<dir>
     */
    public void addSlaveSystemParam(String slaveSystemParam) {
    	// Parameters are kept in the order added, and duplicates are not removed.
    	this.slaveSystemParams.add(slaveSystemParam);
    }
    
    /**
     * Gets the slave system parameters to be used when launching slaves.
     * 
     * @return slave system parameters
     */
    public List<String> getSlaveSystemParams() {
    	// This is the live list, not a copy, so changes made through it change this configuration.
    	return this.slaveSystemParams;
    }
    
	/**
	 * Returns the number of options set on the batch.
	 * 
	 * @return the number of options set on the batch.
	 */
	public int getOptionsSetCount() {
		//Excluding version
		return optionsSet.size() - (isOptionSet(Option.VERSION) ? 1 : 0);
	}
    
    /**
     * Checks if a particular option was set and return true if it was.
     * Some options are always set like batch processor count.
     *
	 * @param option the option of interest.
     *
     * @return true if the option has a value set; false if not.
     */
    public boolean isOptionSet(Option option) {
        // This is true for default values as well as explicit ones; use isOptionExplicitlySet to
        // tell them apart.
        return this.options.containsKey(option);
    }

    /**
     * Checks if a particular option was explicitly set by the user via command line or configuration file.
     *
	 * @param option the option of interest.
     *
     * @return true if the option has a value set; false if not.
     */
    public boolean isOptionExplicitlySet(Option option) {
    	return this.optionsSet.contains(option);
    }
    
    /**
     * Sets the specified option with the specified value and marks it as explicitly set.
     *
	 * @param option the option of interest.
	 * @param value value to set the option.
     */
    public void setValue(Option option, Object value) {
        // Nulls are rejected here and in setDefaultValue, so every key in options has a non-null
        // value and the getters return null only for an unset option.
        if (option == null) throw new IllegalArgumentException("Cannot set a value for on a null option");
        if (value == null) throw new IllegalArgumentException("Cannot set null value for option '" + option.getLabel() + "'");
        this.options.put(option, value);
        // Recording the option here is what separates an explicit value from a default, and
        // validation relies on this mark.
        this.optionsSet.add(option);
    }

    /**
     * Sets the specified option with the specified default value.  The option
     * is not marked as explicitly set.
     *
	 * @param option the option of interest.
	 * @param value value to set the option.
     */
    public void setDefaultValue(Option option, Object value) {
        if (option == null) throw new IllegalArgumentException("Cannot set a value for on a null option");
        if (value == null) throw new IllegalArgumentException("Cannot set null value for option " + option.getLabel());
        // The explicit mark is left alone, so a default written over an explicit value replaces
        // the value while the option still counts as explicitly set.
        this.options.put(option, value);
    }

    /**
     * Obtains a boolean value for a specific option key.  If no value exists,
     * then a null will be returned.
     *
	 * @param option the option of interest.
     *
     * @return The boolean value for the option
     *
     * @throws ConfigurationException if the value cannot be converted
     *         to a Boolean
     */
    public Boolean getBooleanValue(Option option)
                throws ConfigurationException
    {
        if (isOptionSet(option)) {
        	Object value = this.options.get(option);
        	// Conversion is left to the option itself, which throws ConfigurationException when
        	// the stored value does not fit the requested type.
        	return option.getBooleanValue(value);
        } else {
            return (Boolean) null;
        }
    }

    /**
     * Obtains an Integer value for a specific option key.  If no value exists,
     * then a null will be returned.
     *
	 * @param option the option of interest.
     *
     * @return The integer  value for the option
     *
     * @throws ConfigurationException if the value cannot be converted
     *         to an integer
     */
    public Integer getIntegerValue(Option option)
                throws ConfigurationException
    {
        if (isOptionSet(option)) {
        	Object value = this.options.get(option);
        	return option.getIntegerValue(value);
        } else {
            return null;
        }
    }

    /**
     * Obtains a Character value for a specific option key.  If no value exists,
     * then a null will be returned.
     *
	 * @param option the option of interest.
     *
     * @return The Character value for the option
     *
     * @throws ConfigurationException if the value cannot be converted
     *         to a Character
     */
    public Character getCharacterValue(Option option)
                throws ConfigurationException
    {
        if (isOptionSet(option)) {
        	Object value = this.options.get(option);
        	return option.getCharacterValue(value);
        } else {
            return null;
        }
    }

    /**
     * Obtains a String value for a specific option key.  If no value exists,
     * then a null will be returned.
     *
	 * @param option the option of interest.
     *
     * @return The String value for the option
     *
     * @throws ConfigurationException if the value cannot be converted
     *         to a String
     */
    public String getStringValue(Option option)
            throws ConfigurationException
    {
        if (isOptionSet(option)) {
			Object value = options.get(option);
			return option.getStringValue(value);
        } else {
            return null;
        }
    }

    /**
     * Obtains a collection value for a specific option key.  If no value exists,
     * then a null will be returned.
     *
	 * @param option the option of interest.
     *
     * @return The Collection value for the option
     *
     * @throws ConfigurationException if the value cannot be converted
     *         to a Collection
     */
    public Collection<?> getCollectionValue(Option option)
    		throws ConfigurationException
    {
        if (isOptionSet(option)) {
			Object value = options.get(option);
			return option.getCollectionValue(value);
        } else {
            return null;
        }
    }

    /**
     * Overridden to return a String representation of this object.
     *
     * @return The String representation of this object.
     */
    @Override
    public String toString() {
    	StringBuffer buffer = new StringBuffer();

    	buffer.append('[');

    	boolean first = true;
		// HashMap order is unspecified, so the labels can appear in any order between runs, e.g.
		// [a=1,b=2] or [b=2,a=1].
		for (Option option : this.options.keySet()) {
    		if (!first) buffer.append(',');
    		else first = false;

    		buffer.append(option.getLabel());
    		buffer.append('=');
    		buffer.append(this.options.get(option));
    	}

    	buffer.append(']');

    	return buffer.toString();
    }

}
