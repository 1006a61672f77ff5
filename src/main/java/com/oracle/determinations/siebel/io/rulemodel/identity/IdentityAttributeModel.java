/*
 * Attribute model that holds only a name and always reports not inferred. IdentityEntityModel
 * creates one for whatever attribute name is asked of it.
 */
package com.oracle.determinations.siebel.io.rulemodel.identity;

import com.oracle.determinations.siebel.io.rulemodel.AttributeModel;
import com.oracle.determinations.siebel.io.rulemodel.StringModelUtils;

/**
 * Identity model for any {@link AttributeModel} requested of any entity rule model.
 *
 */
public final class IdentityAttributeModel implements AttributeModel{

	private final String m_Name;
	
	public IdentityAttributeModel(String name) {
		m_Name = name;
	}
	
	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public boolean isInferred() {
		// The identity model has no inferencing data, so every attribute is treated as not
		// inferred.
		return false;
	}

	public String toString(){
		return StringModelUtils.toString(this);
	}
}
