package com.oracle.determinations.interview.engine.data.error;

/**
 * The engine failed to create an entity instance; the name the callers use for
 * InvalidEntityInstanceError.
 */
public class EntityInstanceCreationError extends InvalidEntityInstanceError {

	public EntityInstanceCreationError(String message, String entityId, String instanceName) {
		super(message, entityId, instanceName);
	}
}
