/*
 * Adapts an engine Rulebase to the RuleModel interface. The model's name is the rulebase's base
 * file name. Entity lookups by name return a new RBEntityModel tied to this model, or null when
 * the rulebase has no entity of that name.
 */
package com.oracle.determinations.siebel.io.rulemodel.rulebase;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.siebel.io.rulemodel.EntityModel;
import com.oracle.determinations.siebel.io.rulemodel.RuleModel;
import com.oracle.determinations.siebel.io.rulemodel.StringModelUtils;

public final class RBRuleModel implements RuleModel {

	private final Rulebase m_Rulebase;
	
	public RBRuleModel(Rulebase rulebase) {
		m_Rulebase = rulebase;
	}
	
	@Override
	public String getName() {
		return m_Rulebase.getBaseFileName();
	}

	@Override
	public EntityModel getEntityModel(String name) {
		Entity e = m_Rulebase.getEntity(name);
		// Passing this lets each returned entity model report its rule model, and lets the parent
		// entity models built from it share that same rule model.
		return e != null ? new RBEntityModel(this, e) : null;
	}
	
	public String toString(){
		return StringModelUtils.toString(this);
	}
}
