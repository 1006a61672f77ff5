package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;

import java.io.Serializable;

/**
 * Thrown at start of Interview for mismatched datatypes.
 */
public class TypeMismatchError extends DataConversionError implements Serializable
{
	private static final long serialVersionUID = -1617592419319467838L;

	/**
     * Constructor
     *
     * @param rnField The Service Cloud field.
     * @param opaAttr The OPA attribute we are mapping to.
     **/
    public TypeMismatchError (HubField rnField, Attribute opaAttr)
    {
        // Goes through the message-only constructor, so the code is "OPA-RN-3" and value stays
        // null, making getValue return null. opaAttr and rnField must be non-null or building the
        // message throws.
        super(String.format("No conversion available between OPA type '%s' and RN type '%s' for field '%s'",
                            AttributeType.toString(opaAttr.getValueType()),
                            rnField.getRnFieldType().toString(),
                            rnField.getName()));
        this.rnField = rnField;
        this.opaAttr = opaAttr;
    }
}
