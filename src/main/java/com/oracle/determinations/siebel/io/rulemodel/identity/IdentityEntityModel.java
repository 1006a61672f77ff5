/*
 * Entity model that answers from the values given to its constructor and keeps a back-reference to
 * the rule model that created it. Attribute lookups never fail: each name yields a new identity
 * attribute model.
 */
package com.oracle.determinations.siebel.io.rulemodel.identity;

import com.oracle.determinations.siebel.io.rulemodel.AttributeModel;
import com.oracle.determinations.siebel.io.rulemodel.EntityModel;
import com.oracle.determinations.siebel.io.rulemodel.RuleModel;
import com.oracle.determinations.siebel.io.rulemodel.StringModelUtils;

/**
 * Identity model for any {@link EntityModel} requested of its parent {@link RuleModel identity rule model}.
 */
public final class IdentityEntityModel implements EntityModel{

	private final RuleModel m_RuleModel;
	private final String m_Name;
	/**
	 * The flag is fixed at construction; IdentityRuleModel always passes false.
	 */
	private final boolean m_Inferred;

	public IdentityEntityModel(RuleModel ruleModel, String name, boolean inferred) {
		m_RuleModel = ruleModel;
		m_Name = name;
		m_Inferred = inferred;
	}
	
	@Override
	public RuleModel getRuleModel() {
		return m_RuleModel;
	}
	
	@Override
	public boolean isInferred() {
		return m_Inferred;
	}

	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public AttributeModel getAttributeModel(String name) {
		// Returns a new object on every call, for any name including unknown ones, and never null,
		// unlike RBEntityModel which returns null for missing attributes.
		return new IdentityAttributeModel(name);
	}

	public String toString(){
		return StringModelUtils.toString(this);
	}

	public EntityModel getParentEntityModel(){//by default, there is no parent entity
		return null;
	}
}
