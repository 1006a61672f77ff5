package com.oracle.determinations.siebel.io.rulemodel.identity;

import com.oracle.determinations.siebel.io.rulemodel.EntityModel;
import com.oracle.determinations.siebel.io.rulemodel.RuleModel;
import com.oracle.determinations.siebel.io.rulemodel.StringModelUtils;

/**
 * Identity model for any {@link RuleModel}; every requested {@link EntityModel} is an identity model.
 */
public final class IdentityRuleModel implements RuleModel {
	
	private final String m_Name;
	
	/**
	 * This default name is used when none is given.
	 */
	public IdentityRuleModel(){
		m_Name  = "Identity";
	}
	
	public IdentityRuleModel(String name){
		m_Name = name;
	}
	
	@Override
	public String getName() {
		return m_Name;
	}

	/**
	 * Every name resolves. Each call builds a new entity model, so two lookups of the same name
	 * give distinct objects.
	 */
	@Override
	public EntityModel getEntityModel(String name) {
		return new IdentityEntityModel(this, name, false /* not inferred */);
	}
	
	public String toString(){
		return StringModelUtils.toString(this);
	}
}
