/*
 * Adapts an engine Entity to the EntityModel interface. The name and inferred flag are read live
 * from the entity. Attribute and parent lookups wrap their engine results in new RB model objects,
 * all sharing the one RBRuleModel given at construction.
 */
package com.oracle.determinations.siebel.io.rulemodel.rulebase;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.siebel.io.rulemodel.AttributeModel;
import com.oracle.determinations.siebel.io.rulemodel.EntityModel;
import com.oracle.determinations.siebel.io.rulemodel.RuleModel;
import com.oracle.determinations.siebel.io.rulemodel.StringModelUtils;

public final class RBEntityModel implements EntityModel {

	private final RBRuleModel m_RuleModel;
	private final Entity m_Entity;
	
	public RBEntityModel(RBRuleModel ruleModel, Entity entity) {
		// Both arguments are checked up front, so every later getter can dereference the fields
		// without its own null check.
		if(ruleModel == null){
			throw new IllegalArgumentException("The rule model provided to create an RBEntityModel is null.");
		}
		if(entity == null){
			throw new IllegalArgumentException("The entity provided to create an RBEntityModel is null.");
		}
		m_RuleModel = ruleModel;
		m_Entity = entity;
	}
	
	@Override
	public RuleModel getRuleModel() {
		return m_RuleModel;
	}

	@Override
	public boolean isInferred() {
		return m_Entity.isInferred();
	}

	@Override
	public String getName() {
		return m_Entity.getName();
	}

	@Override
	public AttributeModel getAttributeModel(String name) {
		// Returns null when the entity has no attribute of that name. Otherwise the inferred flag
		// comes from the attribute's inferencing type at the moment of the call.
		Attribute attribute = m_Entity.getAttribute(name);
		return attribute != null
				? new RBAttributeModel(attribute.getName(), attribute.getInferencingType().isInferred())
				: null;
	}
	
	/**
	 * Returns null for an entity with no parent, such as the global entity, as the identity model
	 * does.
	 */
	@Override
	public EntityModel getParentEntityModel(){
		Entity parent = m_Entity.getParentEntity();
		// A new wrapper is built on every call, and the class does not override equals. Two calls
		// for the same parent therefore give objects that are not equal to each other.
		return parent != null ? new RBEntityModel(m_RuleModel, parent) : null;
	}
	
	public String toString(){
		return StringModelUtils.toString(this);
	}
}
