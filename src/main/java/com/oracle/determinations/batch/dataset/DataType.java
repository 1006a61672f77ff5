package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.exceptions.UnsupportedDataTypeException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>DataType</code> represents data column type as configured in the
 * Determinations Engine Batch Processor configuration mapping.
 *
 */
public class DataType {
    
    @Override
    public String toString()
    {
        return label;
    }
    /**
     * Labels are matched exactly and case-sensitively against configuration text.
     */
    protected static final String LABEL_BOOLEAN = "boolean";
    protected static final String LABEL_NUMBER = "number";
    protected static final String LABEL_TEXT = "text";
    protected static final String LABEL_DATE = "date";
    protected static final String LABEL_TIME = "time";
    protected static final String LABEL_DATETIME = "datetime";
    protected static final String LABEL_INTEGER = "integer";
    protected static final String LABEL_INTARRAY = "integer[]";
    
    /**
     * These constants are the only instances placed in the lookup maps, and equals is not
     * overridden, so compare them with ==.
     */
    public static final DataType BOOLEAN = new DataType(LABEL_BOOLEAN);
    public static final DataType NUMBER = new DataType(LABEL_NUMBER);
    public static final DataType TEXT = new DataType(LABEL_TEXT);
    public static final DataType DATE = new DataType(LABEL_DATE);
    public static final DataType TIME = new DataType(LABEL_TIME);
    public static final DataType DATETIME = new DataType(LABEL_DATETIME);
    public static final DataType INTEGER = new DataType(LABEL_INTEGER);
    public static final DataType INTARRAY = new DataType(LABEL_INTARRAY);
        
    /**
     * Keyed by the attribute's value type byte. Two codes map to NUMBER, and INTEGER and INTARRAY
     * have no code, so getDataType(Attribute) never returns them.
     */
    private static final Map<Byte, DataType> 
		HALEY_TYPE_MAP = new HashMap<Byte, DataType>();
    
    private static final Map<String, DataType>
    	STRING_TYPE_MAP = new HashMap<String, DataType>();
    
    static {
    	
    	STRING_TYPE_MAP.put(LABEL_BOOLEAN, BOOLEAN);
    	STRING_TYPE_MAP.put(LABEL_NUMBER, NUMBER);
    	STRING_TYPE_MAP.put(LABEL_TEXT, TEXT);
    	STRING_TYPE_MAP.put(LABEL_DATE, DATE);
    	STRING_TYPE_MAP.put(LABEL_TIME, TIME);
    	STRING_TYPE_MAP.put(LABEL_DATETIME, DATETIME);
    	STRING_TYPE_MAP.put(LABEL_INTEGER, INTEGER);
    	STRING_TYPE_MAP.put(LABEL_INTARRAY, INTARRAY);
    	
        // Engine attribute value type codes
        HALEY_TYPE_MAP.put(AttributeType.BOOLEAN, BOOLEAN);
        HALEY_TYPE_MAP.put(AttributeType.NUMBER, NUMBER);
        HALEY_TYPE_MAP.put(AttributeType.CURRENCY, NUMBER);
        HALEY_TYPE_MAP.put(AttributeType.TEXT, TEXT);
        HALEY_TYPE_MAP.put(AttributeType.DATE, DATE);
        HALEY_TYPE_MAP.put(AttributeType.TIME_OF_DAY, TIME);
        HALEY_TYPE_MAP.put(AttributeType.DATETIME, DATETIME);
    }
    
	
    /**
     * Get generic data type from attribute.
     * @param attribute Attribute object.
     * @return Generic data type.
     * @throws UnsupportedDataTypeException if attributes data type cannot be mapped to
     * supported DataType.
     */
    public static final DataType getDataType(Attribute attribute)
        throws UnsupportedDataTypeException
    {
        DataType result = null;   
        
        // A null attribute gives null rather than an exception.
        if (attribute != null)
        {
            byte type = attribute.getValueType();
            
            // An unmapped code throws instead of returning null.
            if (!HALEY_TYPE_MAP.containsKey(type))
            {
                throw new UnsupportedDataTypeException(
                    "Unsupported batch processor mapping type for attribute: " + attribute.getName()); 
            }
            result = HALEY_TYPE_MAP.get(type);
        }
        
        return result;
    }
    
    
    /**
     * Get generic data type from its configuration label.
     * @param label Data type label.
     * @return Generic data type, or null if label is null or empty.
     * @throws UnsupportedDataTypeException if label is not a supported type.
     */
    public static final DataType getDataType(String label)
    	throws UnsupportedDataTypeException
    {
    	DataType result = null;
        
	    // A null or empty label gives null. Any other unknown label, including a different case
	    // such as "Text", throws.
	    if (label != null && label.length() > 0)
	    {
	        if (!STRING_TYPE_MAP.containsKey(label))
	        {
	            throw new UnsupportedDataTypeException(
	            		"Unsupported batch process or mapping type: " + label); 
	        }	        
	        result = STRING_TYPE_MAP.get(label);
	    }
	    
	    return result;
    }

    
    /**
     * Instances created here by subclasses are not added to either map, so the lookups never
     * return them.
     */
    protected DataType(String label)
    {
    	this.label = label;
    }
    
    private String label;    
}
