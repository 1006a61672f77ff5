/*
 * Builds an entity error for an instance that already exists, with a composed entity[instance]
 * message or the caller's message.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Entity;

public class DuplicateEntityInstanceError extends LocalAbstractEntityError {
	public DuplicateEntityInstanceError(String entityId, String instanceName) {
		super("Entity instance '"+entityId+"["+instanceName+"]' already exists.",entityId,instanceName);
	}
	
	public DuplicateEntityInstanceError(String message, Entity ent) {
		super(message,ent);
	}

}
