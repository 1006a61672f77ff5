package com.oracle.determinations.server.exceptions;

/**
 * An exception thrown when a user tries to add an invalid instance
 * as the target of a relationship.
 * 
 */
public class InvalidRelationshipTargetException extends SoapClientException {
	public InvalidRelationshipTargetException(String relId, String srcEntInst, String instanceId){
		// Arguments are concatenated as given, so a null argument appears as the text null. No
		// cause is attached.
		super("'"+instanceId+"' is not a valid target of relationship '"+relId+" ' in entity instance '"+srcEntInst+"'.");
	}
}
