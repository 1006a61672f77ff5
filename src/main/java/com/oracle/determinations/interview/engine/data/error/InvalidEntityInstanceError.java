/*
 * Builds an entity error for an instance that could not be created, prefixing the message with
 * entity[instance].
 */
package com.oracle.determinations.interview.engine.data.error;

public class InvalidEntityInstanceError extends LocalAbstractEntityError {

	public InvalidEntityInstanceError(String message, String entityId, String instanceName) {
		super("Could not create entity instance '"+entityId+"["+instanceName+"]' - " + message,entityId,instanceName);
	}

}
