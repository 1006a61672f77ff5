/*
 * Names one relevance goal by its attribute and the entity instance's name; the name stays null
 * when no instance is given.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;

public final class RelevanceGoal {
	Attribute attr;
	private String entInstId;
	
	RelevanceGoal(Attribute attr, EntityInstance inst)
	{
		this.attr = attr;
		
		if(inst != null)
		{
			this.entInstId = inst.getName();
		}		
	}
	
	public Attribute getAttribute()
	{
		return this.attr;
	}
	
	public String getInstanceId()
	{
		return this.entInstId;
	}
}
