/*
 * Combines the ModuleEntity objects that several modules contribute to one model entity, choosing
 * a master and a lowest-ranked contributor by the same rank rules as VirtualModelAttribute. It
 * also owns that entity's VirtualModelAttribute objects. finaliseModel names the entity, finalises
 * each attribute and indexes the attributes by model name, folding aliases together. It must run
 * before getAttribute or getAttributes, which read the maps it builds. merge takes in another
 * virtual entity, with its models and attributes, and then finalises again.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.engine.local.EngineLoggingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class VirtualModelEntity {
	private final List contribModuleEnts = new ArrayList();
	private ModuleEntity lowestRank = null;
	private ModuleEntity master = null;
	/**
	 * Each key is the same VirtualModelAttribute as its value. That class defines no equals or
	 * hashCode, so the map acts as an identity set.
	 */
	private final Map attrs = new HashMap();
	private Map attrsById;
	private Map idsByAttr;
	private final Map modelsByName = new HashMap();
	private String name;
	
	VirtualModelEntity(ModuleEntity ent){
		addContributingEnt(ent);
		
	}
	
	public String getModelName(){
		return name;
	}
	
	public ModuleEntity getMaster(){
		return master;
	}
	
	VirtualModelAttribute addAttribute(ModuleAttribute attr){
		VirtualModelAttribute vAttr = new VirtualModelAttribute(this, attr);
		attrs.put(vAttr, vAttr);
		return vAttr;
	}
	
	public List getContributingModuleEntities(){
		return contribModuleEnts;
	}
	
	public VirtualModelAttribute getAttribute(String attrId){
		return (VirtualModelAttribute)attrsById.get(attrId);
	}
	
	public Collection getAttributes(){
		return idsByAttr.keySet();
	}
	
	void addContributingEnt(ModuleEntity moduleEnt){
		contribModuleEnts.add(moduleEnt);
		moduleEnt.setModelEntity(this);
		if (!moduleEnt.isImported()){
			if (master == null){
				master = moduleEnt;
			} else {
				ModuleEntity oldMaster = master;
				if (moduleEnt.getModule().getRank() < master.getModule().getRank()){
					master = moduleEnt;
				}
				// A conflict is logged only for non-global entities when a second non-imported
				// contributor arrives.
				if (   !moduleEnt.isGlobal()){				
					EngineLoggingManager.INSTANCE.logConflictingModuleEntities(
							moduleEnt.getModule().getName(), 
							oldMaster.getModule().getName(), 
							moduleEnt.getName(), 
							master.getModule().getName()
						);
				}
			}
		}
		if (lowestRank == null) {
			//this is the first
			lowestRank = moduleEnt;
		} else if (   moduleEnt.getModule().getRank() < lowestRank.getModule().getRank()) {				
			//this is lower ranked so trumps others
			lowestRank = moduleEnt;
		} else if (   moduleEnt.getModule().getRank() == lowestRank.getModule().getRank()
				   && !lowestRank.isExported()
				   && moduleEnt.isExported()){
			//at the same level and other one is not exported, so this one wins
			lowestRank = moduleEnt;
		}	
		
	}
	
	/**
	 * Naming follows VirtualModelAttribute, except that global entities also keep their bare name.
	 */
	void finaliseModel(){
		//set model name
		if ((!lowestRank.getModule().isRoot())
		  && (!lowestRank.isExported())
		  && (!lowestRank.isGlobal())
		  ){
			//prepend module scope id for non-exported, non global entities from non-root modules
			name = lowestRank.getModule().getScopeId() + "." + lowestRank.getName();
		} else {		
			name = lowestRank.getName();
		}

		// Both maps are rebuilt from scratch on every call. When two attributes end up with the
		// same model name, the second is merged into the first if their masters share a name;
		// otherwise loading fails. A merged attribute is never added to idsByAttr, so
		// getAttributes leaves it out.
		attrsById = new HashMap(attrs.size());
		idsByAttr = new HashMap(attrs.size());
		Iterator attrIter = attrs.keySet().iterator();
		while (attrIter.hasNext()){
			VirtualModelAttribute vAttr = (VirtualModelAttribute)attrIter.next();
			vAttr.finaliseModel();
			if (attrsById.containsKey(vAttr.getModelName())){
				VirtualModelAttribute existingVAttr = (VirtualModelAttribute)attrsById.get(vAttr.getModelName());
				if (existingVAttr.isAlias(vAttr)){
					//fold the alias into the existing attribute
					existingVAttr.merge(vAttr);
				} else {
					throw new RulebaseLoadException("Found multiple different attributes with the same id: " +vAttr.getModelName());
				}
			} else {
				attrsById.put(vAttr.getModelName(),vAttr);
				idsByAttr.put(vAttr,vAttr.getModelName());
			}
		}
		
	}
	
	void attach(VirtualRulebaseModel model) {
		modelsByName.put(model.getName(),model);		
	}
	

	Collection getModels(){
		return modelsByName.values();
	}
	
	/**
	 * Two entities are aliases only when their masters match on both name and text.
	 */
	boolean isAlias(VirtualModelEntity vEnt2) {
		ModuleEntity me2 = vEnt2.getMaster();
		return (
				   master.getName().equals(me2.getName())
				&& master.getText().equals(me2.getText())
			);
	}
	
	/**
	 * Re-adds each contributor and points each model that referred to the absorbed entity at this
	 * one through replaceRef. The absorbed entity's attribute objects join this set before
	 * finaliseModel rebuilds the name and the indexes.
	 */
	void merge(VirtualModelEntity entToMerge) {
		for (int i=0; i<entToMerge.contribModuleEnts.size(); i++){
			addContributingEnt((ModuleEntity)entToMerge.contribModuleEnts.get(i));
		}		
		Iterator modelIter = entToMerge.modelsByName.values().iterator();
		while (modelIter.hasNext()){
			VirtualRulebaseModel vr = (VirtualRulebaseModel)modelIter.next();
			vr.replaceRef(entToMerge, this);
			modelsByName.put(vr.getName(),vr);
		}	
		Iterator attrIter = entToMerge.attrs.keySet().iterator();
		while (attrIter.hasNext()){
			VirtualModelAttribute vAttr = (VirtualModelAttribute)attrIter.next();
			attrs.put(vAttr,vAttr);
		}
		finaliseModel();
	}
	
	
}
