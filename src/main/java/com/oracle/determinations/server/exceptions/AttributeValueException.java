package com.oracle.determinations.server.exceptions;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;

public class AttributeValueException extends SoapClientException
{
    private static final long serialVersionUID = 1L;

    /**
     * Constraints the constructor for {@link AttributeValueException}}
     * 
     * @param inst
     * @param attr
     * @param value
     * @param reason
     */
    public AttributeValueException(EntityInstance inst, Attribute attr, Object value, String reason)
    {
        // Value 5 for "age" in instance "p1" of entity "person" reads: Invalid value '5' for
        // attribute 'age' in instance 'person[p1]'. value must be non-null.
        super("Invalid value '" + value.toString() + "' for attribute '" + attr.getName() + "' in instance '" + inst.getEntity().getName() + "[" + inst.getName() + "]'. Reason: " + reason);
    }

}
