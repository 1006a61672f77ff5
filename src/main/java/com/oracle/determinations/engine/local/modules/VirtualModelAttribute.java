/*
 * Gathers the ModuleAttribute objects that different modules contribute to one model attribute. It
 * picks a master, the lowest-ranked non-imported contributor, and a lowest-ranked contributor
 * overall, from which the model name is taken. finaliseModel must run after contributors are
 * added, because getModelName returns null until then.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.local.EngineLoggingManager;

import java.util.ArrayList;
import java.util.List;

final class VirtualModelAttribute {
	private final List contribModuleAttrs = new ArrayList();
	private ModuleAttribute master = null;
	private ModuleAttribute lowestRank = null;
	private final VirtualModelEntity ent;
	private String name;

	VirtualModelAttribute(VirtualModelEntity ent, ModuleAttribute attr){
		addContributingAttr(attr);
		this.ent = ent;
	}
	
	public String getModelName(){
		return name;
	}
	
	public ModuleAttribute getMaster(){
		return master;
	}
	
	public VirtualModelEntity getEntity(){
		return ent;
	}
	
	public List getContributingModuleAttributes(){
		return contribModuleAttrs;
	}
	
	
	void addContributingAttr(ModuleAttribute moduleAttr){
		contribModuleAttrs.add(moduleAttr);
		moduleAttr.setModelAttribute(this);
		if (!moduleAttr.isImported()){
			if (master == null){
				master = moduleAttr;
			} else {
				ModuleAttribute oldMaster = master;
				// A lower rank number wins. On an equal rank the existing master stays, and the
				// conflict is logged either way.
				if (moduleAttr.getModule().getRank() < oldMaster.getModule().getRank()){
					master = moduleAttr;
				}
				EngineLoggingManager.INSTANCE.logConflictingModuleAttributes(
						moduleAttr.getModule().getName(), 
						oldMaster.getModule().getName(), 
						master.getName(), 
						master.getModule().getName());
			}
		}
		// Exported beats non-exported only when ranks are equal. For example, if two rank-2
		// contributors arrive and only the later one is exported, the later one becomes
		// lowestRank.
		if (lowestRank == null) {
			//this is the first
			lowestRank = moduleAttr;
		} else if (   moduleAttr.getModule().getRank() < lowestRank.getModule().getRank()) {				
			//this is lower ranked so trumps others
			lowestRank = moduleAttr;
		} else if (   moduleAttr.getModule().getRank() == lowestRank.getModule().getRank()
				   && !lowestRank.isExported()
				   && moduleAttr.isExported()){
			//at the same level and other one is not exported, so this one wins
			lowestRank = moduleAttr;
		}	
		
	}
	
	/**
	 * A non-exported contributor from a non-root module gets its module scope id as a prefix, so
	 * scope id m1 and name x give m1.x. Otherwise the bare name is used.
	 */
	void finaliseModel(){
		//set model name
		if ((!lowestRank.getModule().isRoot())
		  && (!lowestRank.isExported())
		  ){
			//prepend module scope id for non-exported attrs from non-root modules
			name = lowestRank.getModule().getScopeId() + "." + lowestRank.getName();
		} else {		
			name = lowestRank.getName();
		}
		
	}
	
	/**
	 * Re-adds each contributor through addContributingAttr, so master and lowestRank are chosen
	 * again and each contributor now points back to this object.
	 */
	void merge(VirtualModelAttribute attrToMerge) {
		for (int i=0; i<attrToMerge.contribModuleAttrs.size(); i++){
			addContributingAttr((ModuleAttribute)attrToMerge.contribModuleAttrs.get(i));
		}
	}

	boolean isAlias(VirtualModelAttribute vAttr2) {
		ModuleAttribute ma2 = vAttr2.getMaster();
		return master.getName().equals(ma2.getName());
	}	
	
}
