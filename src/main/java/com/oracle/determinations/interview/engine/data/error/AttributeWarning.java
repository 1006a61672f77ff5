/*
 * Declares a warning tied to one attribute of one entity instance; its isRelated takes the
 * attribute identifier first.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public interface AttributeWarning extends Warning {

	public InterviewInstanceIdentifier getEntityInstanceIdentifier();

	public String getAttributeId();

	public boolean isRelated(String attributeId,String entityId, String entityInstanceName);
	
}
