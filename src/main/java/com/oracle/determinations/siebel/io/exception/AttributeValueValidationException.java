/*
 * Carries the details of an attribute value that was rejected: the entity, instance and attribute
 * it belonged to, the value as text, and the reason. Each detail can be read through a getter.
 */
package com.oracle.determinations.siebel.io.exception;

public class AttributeValueValidationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private String entityId;
    private String instanceName;
    private String attributeId;
    private String value;
    private String reason;

    public AttributeValueValidationException(String entityId, String instanceName, String attributeId, Object value, String reason)
    {
        super();
        this.entityId = entityId;
        this.instanceName  = instanceName;
        this.attributeId = attributeId;
        // Only the value's toString form is kept, so a null value throws NullPointerException
        // here.
        this.value = value.toString();
        this.reason = reason;
    }
    
    public String getEntityId()
    {
        return this.entityId;
    }

    public String getInstanceName()
    {
        return this.instanceName;
    }

    public String getAttributeId()
    {
        return this.attributeId;
    }
    
    public String getValue()
    {
        return this.value;
    }
    
    public String getReason()
    {
        return this.reason;
    }
}
