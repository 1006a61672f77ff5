/*
 * Builds an entity error for a failed deletion, prefixing the message with entityId[entityName].
 */
package com.oracle.determinations.interview.engine.data.error;

public class EntityInstanceDeletionError extends LocalAbstractEntityError {

	public EntityInstanceDeletionError(String message, String entityId, String entityName) {
		super("Error deleting entity instance '"+entityId+"["+entityName+"]' - " + message,entityId,entityName);	
	}
}
