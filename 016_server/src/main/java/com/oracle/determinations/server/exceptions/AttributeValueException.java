package com.oracle.determinations.server.exceptions;

/**
 * An exception thrown when an AssessEntityInstance has attempted to set
 * an invalid value for an AssessAttributeValue
 * 
 */
public class AttributeValueException extends SoapClientException {
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new AttributeValueException with a reason.
	 * 
	 * @param entityId The entity ID of the entity in which the exception occurred.
	 * @param instanceName The instance name of the entity in which the exception occurred.
	 * @param attributeId The ID of the attribute that the invalid value was set for.
	 * @param value The invalid value.
	 * @param reason The reason for it being an invalid value.
	 */
	public AttributeValueException(String entityId, String instanceName, String attributeId, Object value, String reason) {
		// value.toString() is called unguarded, so a null value throws NullPointerException here
		// instead of this exception being built. Example message: Invalid value 'x' for attribute
		// 'a' in instance 'e[i]'. Reason: r
		super("Invalid value '" + value.toString() + "' for attribute '" + attributeId +
				"' in instance '" + entityId + "[" + instanceName + "]'. " +
				"Reason: " + reason);
	}
}
