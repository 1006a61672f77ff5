/*
 * Declares an error tied to one attribute of one entity instance, with a test for whether it
 * matches them.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public interface AttributeError extends Error {

	public InterviewInstanceIdentifier getEntityInstanceIdentifier();

	public String getAttributeId();

	/**
	 * Arguments come entity, instance, attribute; AttributeWarning.isRelated takes the attribute
	 * first.
	 */
	public boolean isRelated(String entityId,String instanceName, String attributeId);
	
}
