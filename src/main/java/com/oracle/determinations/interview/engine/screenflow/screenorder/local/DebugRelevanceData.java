/*
 * Builds a separate relevance report for each goal attribute and entity instance pair, so
 * relevance can be inspected goal by goal. The combined queries answer true if any report does.
 * The constructor records the rule session's state count, then fills allGoals and relevanceByGoal
 * through buildRelevanceData, the only place they are filled.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelevanceReport;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugRelevanceData implements InterviewRelevanceData {

	private List<RelevanceGoal> allGoals;
	private HashMap<RelevanceGoal, RelevanceReport> relevanceByGoal;
	/**
	 * Taken before the reports are built, so it can be compared with the session's later count.
	 */
	private final long sessionStateCount;
	
	public DebugRelevanceData(InterviewSession iSession, List<Attribute> attrGoals)
	{
		allGoals = new ArrayList<RelevanceGoal>();
		relevanceByGoal = new HashMap<RelevanceGoal, RelevanceReport>();
		sessionStateCount = iSession.getRuleSession().getStateCount();
		buildRelevanceData(iSession.getRuleSession(), attrGoals);
	}
	
	@Override
	public long getSessionStateCount() {
		return sessionStateCount;
	}

	@Override
	public boolean isRelationshipRelevant(EntityInstance entInst,
			Relationship rel) 
	{
		// True if any goal's report says so; with no goals the result is false.
		for(RelevanceReport relReport : relevanceByGoal.values())
		{
			if(relReport.isRelationshipRelevant(entInst, rel))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean isAttributeRelevant(EntityInstance entInst, Attribute attr) 
	{		
		for(RelevanceReport relReport : relevanceByGoal.values())
		{
			if(relReport.isAttributeRelevant(entInst, attr))
			{
				return true;
			}
		}
		return false;
	}
	
	public List<RelevanceGoal> getAllGoals()
	{
		return allGoals;
	}
	
	/**
	 * RelevanceGoal does not override equals or hashCode, so lookups succeed only with the same
	 * goal objects that getAllGoals returns.
	 */
	public RelevanceReport getRelevanceForGoal(RelevanceGoal goal)
	{
		return relevanceByGoal.get(goal);
	}

	private void buildRelevanceData(Session session, List<Attribute> attrGoals)
	{
		for(Attribute attr : attrGoals)
		{
			Entity ent = attr.getEntity();
			List<EntityInstance> insts = ent.getEntityInstances(session);
			
			// Each instance gets its own goal and report, so an entity with two instances adds two
			// goals for this attribute.
			if(insts != null && insts.size() > 0)
			{										
				for(EntityInstance inst : insts)
				{
					RelevanceGoal relGoal = new RelevanceGoal(attr, inst);
					RelevanceReport relData = attr.getRelevanceReport(inst);
					RelevanceData.augmentForReferenceRelationships(relData, session);
					
					if(!attr.getEntity().isGlobal())
					{
						RelevanceData.augmentForNonGlobalGoal(session, attr, relData);					
					}
					// Completed after every addition, as RelevanceData completes its report.
					relData.complete(session);
					
					allGoals.add(relGoal);
					relevanceByGoal.put(relGoal, relData);
				}
			}
			else
			{
				// With no instances, one goal with a null instance id gets an empty report for the
				// rulebase. Reference relationships are not added to it, but the containment chain
				// still is for a non-global entity.
				RelevanceGoal relGoal = new RelevanceGoal(attr, null);
				RelevanceReport relData = new RelevanceReport(attr.getEntity().getRulebase());
				if(!attr.getEntity().isGlobal())
				{
					RelevanceData.augmentForNonGlobalGoal(session, attr, relData);					
				}
				relData.complete(session);
				
				allGoals.add(relGoal);
				relevanceByGoal.put(relGoal, relData);
			}
		}
	}
}
