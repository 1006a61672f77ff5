/*
 * Builds an entity error for a containment parent problem, prefixing the message with
 * entity[instance].
 */
package com.oracle.determinations.interview.engine.data.error;

public class ContainmentHierarchyError extends LocalAbstractEntityError {
	public ContainmentHierarchyError(String msg,String entityId, String instanceName) {
		super("Error with containment parent for '"+entityId+"["+instanceName+"]' - " + msg,entityId,instanceName);
	}	
}
