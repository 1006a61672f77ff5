package com.oracle.determinations.web.platform.datamodel.error;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;

/**
 * Represents an error dealing with the format of the value of a control.
 */
public class ControlValueFormatError implements ControlError, CodedMessage
{
    private final String rawVal;
    private final String msg;
    private final String controlId;
    private final String attributeId;
    private final String valueType;
    private final String messageCode;
    private final Exception cause;
    
    /**
     * Creates an error
     * 
     * @param controlId the string representation of the control id
     * @param rawVal the string representation of the value which had a format error
     */
    public ControlValueFormatError(String controlId, String rawVal)
    {
        // The first two constructors leave messageCode null, so getMessageCode returns null for
        // errors built without a value type.
        this.controlId = controlId;
        this.rawVal = rawVal;
        this.attributeId = null;
        this.valueType = null;
        this.messageCode = null;
        this.cause = null;
        
        // The message is built once, here. A null raw value or control id appears as the text
        // "null".
        this.msg = "the format of value '" + rawVal + "' is invalid for control '" + controlId + "'. ";
    }

    /**
     * Creates an error
     * 
     * @param controlId the string representation of the control id
     * @param rawVal the string representation of the value which had a format error
     * @param cause the (cause) exception
     */
    public ControlValueFormatError(String controlId, String rawVal, Exception cause)
    {
        this.controlId = controlId;
        this.rawVal = rawVal;
        this.attributeId = null;
        this.valueType = null;
        this.messageCode = null;
        this.cause = cause;
        
        this.msg = "the format of value '" + rawVal + "' is invalid for control '" + controlId + "'. ";
    }
    
    /**
     * Creates an error
     * 
     * @param controlId the string representation of the control id
     * @param rawVal the string representation of the value which had a format error
     * @param attributeId the id of the attribute, or <code>null</code>
     * @param valueType the value type, or <code>null</code>
     */    
    public ControlValueFormatError(String controlId, String rawVal, String attributeId, String valueType)
    {
        this.controlId = controlId;
        this.rawVal = rawVal;
        this.attributeId = attributeId;
        this.valueType = valueType;
        // The code is the camel-cased type plus a fixed suffix. For example, "date" gives
        // "DateControlValueFormatError", and a null type gives just "ControlValueFormatError".
        this.messageCode = typeToCode(this.valueType) + "ControlValueFormatError";
        this.cause = null;
        
        this.msg = "the format of value '" + rawVal + "' is invalid for control '" + controlId + "'. ";
    }
    
    /**
     * Creates an error
     * 
     * @param controlId the string representation of the control id
     * @param rawVal the string representation of the value which had a format error
     * @param attributeId the id of the attribute, or <code>null</code>
     * @param valueType the value type, or <code>null</code>
     * @param cause the (cause) exception
     */
    public ControlValueFormatError(String controlId, String rawVal, String attributeId, String valueType, Exception cause)
    {
        this.controlId = controlId;
        this.rawVal = rawVal;
        this.attributeId = attributeId;
        this.valueType = valueType;
        this.messageCode = typeToCode(this.valueType) + "ControlValueFormatError";
        this.cause = cause;
        
        this.msg = "the format of value '" + rawVal + "' is invalid for control '" + controlId + "'. ";
    }

    /**
     * Creates an error
     * 
     * @param controlId the string representation of the control id
     * @param rawVal the string representation of the value which had a format error
     * @param attributeId the id of the attribute, or <code>null</code>
     * @param valueType the value type, or <code>null</code>
     * @param messageCode the message code
     * @param cause the (cause) exception
     */
    protected ControlValueFormatError(String controlId, String rawVal, String attributeId, String valueType, String messageCode, Exception cause)
    {
        // Unlike the public constructors, this one takes messageCode exactly as given and does not
        // derive it from valueType.
        this.controlId = controlId;
        this.rawVal = rawVal;
        this.attributeId = attributeId;
        this.valueType = valueType;
        this.messageCode = messageCode;
        this.cause = cause;
        
        this.msg = "the format of value '" + rawVal + "' is invalid for control '" + controlId + "'. ";
    }
    
    /**
     * Translates a given type into an UpperCamelCase string code.
     * 
     * @param in the input string
     * @return a valid UpperCamelCase string code
     */
    private static String typeToCode(String in)
    {
        // A null type contributes nothing, so the message code falls back to the bare suffix.
        if (in == null)
        {
            return ""; //$NON-NLS-1$
        }
        
        // This starts true so that the first letter kept is upper-cased. An empty input yields "".
        boolean nextIsCaps = true;
        
        int len = in.length();
        
        StringBuffer buffer = new StringBuffer(len);
        for (int i = 0 ; i < len ; i++)
        {
            char c = in.charAt(i);
            // Only the first letter of each run is changed; the rest keep their case. For example,
            // "currency-amount" gives "CurrencyAmount" and "mIxed" gives "MIxed".
            if (Character.isLetter(c))
            {
                // inserts only letters and switches to upper case the next ones
                if (nextIsCaps)
                {
                    buffer.append(Character.toUpperCase(c));
                    // Digits do not clear this flag, so "date_2x" gives "Date2X".
                    nextIsCaps = false;
                }
                else
                {
                    buffer.append(c);
                }
            }
            else if (Character.isDigit(c))
            {
                // digits are kept as they are
                buffer.append(c);
            }
            else
            {
                // all other characters cause the next character to become uppercase
                nextIsCaps = true;
            }
        }
        
        return buffer.toString();
        
    }
    
    /**
     * Returns the value type.
     *  
     * @return the value type
     */
    public String getValueType()
    {
        return valueType;
    }

    /**
     * Returns the attribute id.
     *  
     * @return the attribute id
     */
    public String getAttributeId()
    {
        return attributeId;
    }

    /**
     * Returns the string value which had a format error.
     *  
     * @return the value which had a format error
     */
    public Object getValue()
    {
        // This is the raw string as received, typed as Object.
        return rawVal;
    }

    /**
     * Returns the id of the corresponding control.
     * 
     * @return the control id
     */
    public String getControlId()
    {
        return controlId;
    }
    
    /**
     * Returns a description of this error, naming the value and the control.
     * This method should be used for debugging purposes.
     *  
     * @return the error description
     */
    public String getMessage()
    {
        return msg;
    }

    /**
     * Return the cause of the error.
     * 
     * @return the cause exception of the error, or <code>null</code>
     */
    public Exception getCause()
    {
        return cause;
    }
    
    /**
     * Gets the message code of the message.
     * 
     * @return the message code of the message
     * 
     * @see com.oracle.determinations.interview.engine.data.error.CodedMessage#getMessageCode()
     */
    public String getMessageCode()
    {
        return messageCode;
    }
}
