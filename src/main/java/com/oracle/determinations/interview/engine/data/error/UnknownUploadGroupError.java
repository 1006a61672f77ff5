package com.oracle.determinations.interview.engine.data.error;

/**
 * An attachment control names an upload group that the entity does not have.
 */
public class UnknownUploadGroupError extends GenericError {

	public UnknownUploadGroupError(String groupName, String entityName) {
		super("Entity '" + entityName + "' has no upload group '" + groupName + "'.", "UnknownUploadGroupError");
	}
}
