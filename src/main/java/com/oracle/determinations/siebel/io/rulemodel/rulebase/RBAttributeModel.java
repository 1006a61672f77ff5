/*
 * Holds a copy of an attribute's name and inferred flag, built by RBEntityModel.getAttributeModel
 * from an engine attribute. The flag is read once at construction and does not change afterwards.
 */
package com.oracle.determinations.siebel.io.rulemodel.rulebase;

import com.oracle.determinations.siebel.io.rulemodel.AttributeModel;
import com.oracle.determinations.siebel.io.rulemodel.StringModelUtils;

public final class RBAttributeModel implements AttributeModel{

	private final String m_Name;
	private final boolean m_Inferred;
	
	public RBAttributeModel(String name, boolean inferred) {
		m_Name = name;
		m_Inferred = inferred;
	}
	
	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public boolean isInferred() {
		return m_Inferred;
	}

	public String toString(){
		return StringModelUtils.toString(this);
	}
}
