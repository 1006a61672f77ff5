package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;

import java.io.Serializable;

/**
 * Thrown when there is an error during Rule Engine type conversion.
 */
public class DataConversionError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = -8825139853426668343L;

    /**
     * Error encountered when trying to convert between unsupported types.
     */
    public static final String UNSUPPORTED_TEMPORAL_VALUE = "OPA-RN-301";

    /**
     * Left null by the message-only constructor. The fields are protected so that
     * TypeMismatchError can fill rnField and opaAttr after calling that constructor.
     */
    private   Object     value;
    protected Attribute  opaAttr;
    protected HubField   rnField;

    /**
     * The constructor.
     *
     * @param rnField     The Service Cloud field
     * @param value       The data to be converted
     * @param opaAttr     The attribute we are mapping to
     * @param cause       The cause
     */
    public DataConversionError (HubField rnField, Object value, Attribute opaAttr, Throwable cause)
    {
        // getMessage runs before any field is set and dereferences all three arguments, so a null
        // field, value or attribute throws NullPointerException here. The code is "OPA-RN-3".
        super(DATA_CONVERSION_ERROR_DEFAULT, getMessage(rnField, value, opaAttr), cause);
        this.rnField = rnField;
        this.opaAttr = opaAttr;
        this.value = value;
    }

    /**
     * The constructor.
     *
     * @param rnField     The Service Cloud field
     * @param value       The data to be converted
     * @param opaAttr     The attribute we are mapping to
     */
    public DataConversionError (HubField rnField, Object value, Attribute opaAttr)
    {
        super(DATA_CONVERSION_ERROR_DEFAULT, getMessage(rnField, value, opaAttr));
        this.rnField = rnField;
        this.opaAttr = opaAttr;
        this.value = value;
    }

    /**
     * Constructor.
     * @param errCode
     * @param rnField
     * @param value
     * @param opaAttr
     */
    public DataConversionError (String errCode, HubField rnField, Object value, Attribute opaAttr)
    {
        // errCode replaces the default code and is stored as given, for example
        // UNSUPPORTED_TEMPORAL_VALUE ("OPA-RN-301").
        super(errCode, getMessage(rnField, value, opaAttr));
        this.rnField = rnField;
        this.opaAttr = opaAttr;
        this.value = value;
    }

    /**
     * Constructor.
     * @param msg  the error message.
     */
    public DataConversionError (String msg)
    {
    	// Leaves value, opaAttr and rnField null, so the getters return null unless a subclass
    	// sets them.
    	super(DATA_CONVERSION_ERROR_DEFAULT, msg);
    }

    /**
     * Generates the error message.
     *
     * @param rnField
     * @param value
     * @param opaAttr
     *
     * @return The error message
     */
    private static String getMessage(HubField rnField, Object value, Attribute opaAttr)
    {
        return String.format("Error converting value '%s' between RN field '%s' and OPA attribute '%s' of type '%s'",
                             value.toString(),
                             rnField.getName(),
                             opaAttr.getName(),
                             AttributeType.toString(opaAttr.getValueType()));
    }

    /**
     * Returns the data value.
     *
     * @return  The data value.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * returns the OPA attribute.
     *
     * @return The OPA attribute
     */
    public Attribute getOpaAttr()
    {
        return opaAttr;
    }

    /**
     * Returns the Service Cloud field.
     *
     * @return the RN field.
     */
    public HubField getRnField()
    {
        return rnField;
    }

}
