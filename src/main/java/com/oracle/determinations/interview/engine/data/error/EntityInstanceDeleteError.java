package com.oracle.determinations.interview.engine.data.error;

/**
 * The engine failed to delete an entity instance; the name the callers use for
 * EntityInstanceDeletionError.
 */
public class EntityInstanceDeleteError extends EntityInstanceDeletionError {

	public EntityInstanceDeleteError(String message, String entityId, String instanceName) {
		super(message, entityId, instanceName);
	}
}
