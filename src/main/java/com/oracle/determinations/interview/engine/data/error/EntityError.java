/*
 * Declares an error tied to one entity instance, matched by entity and instance name.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface EntityError extends Error {
	public String getEntityId();
	public String getInstanceName();
	
	public boolean isRelated(String entityId,String instanceName);
}
