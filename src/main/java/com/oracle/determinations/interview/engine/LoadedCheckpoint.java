package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.checkpoints.AttributeMetadata;
import com.oracle.determinations.interview.engine.checkpoints.CheckpointInspector;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.util.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A checkpoint read for a rulebase, ready to restore a session from. When the checkpoint was
 * made with another version of the rulebase, data the rulebase no longer has (entities,
 * attributes whose type changed or that are gone, relationships) is dropped if stale data may be
 * ignored; otherwise loading fails.
 */
public final class LoadedCheckpoint
{
	private final CheckpointInspector inspector;
	private final boolean rulebaseChanged;
	private final Set<Entity> lostDataEntities;

	private LoadedCheckpoint(CheckpointInspector inspector, boolean rulebaseChanged, Set<Entity> lostDataEntities)
	{
		this.inspector = inspector;
		this.rulebaseChanged = rulebaseChanged;
		this.lostDataEntities = lostDataEntities;
	}

	public static LoadedCheckpoint load(InputStream checkpoint, Rulebase rulebase, boolean ignoreStaleData)
	{
		CheckpointInspector inspector = CheckpointInspector.load(checkpoint);
		boolean changed = rulebase.getID() == null || !rulebase.getID().equals(inspector.getRulebaseId());
		Set<Entity> lost = new HashSet<Entity>();
		if (changed)
		{
			List<String> stale = removeStaleData(inspector, rulebase, lost);
			if (!stale.isEmpty() && !ignoreStaleData)
				throw new SessionRestoreException("The checkpoint does not match the policy model: " + stale);
		}
		return new LoadedCheckpoint(inspector, changed, lost);
	}

	/**
	 * Drops what the rulebase no longer has and returns a description of each item dropped;
	 * entities that lost data are added to lost.
	 */
	private static List<String> removeStaleData(CheckpointInspector inspector, Rulebase rulebase, Set<Entity> lost)
	{
		List<String> stale = new ArrayList<String>();
		InterviewUserData data = inspector.getSessionData();
		for (InterviewEntityInstance inst : new ArrayList<InterviewEntityInstance>(data.getAllInstances()))
		{
			Entity ent = rulebase.getEntity(inst.getEntityId());
			if (ent == null)
			{
				stale.add("entity " + inst.getEntityId());
				data.removeEntityInstance(inst);
				continue;
			}
			for (String attrName : new ArrayList<String>(inst.getAttributeValues().keySet()))
			{
				Attribute attr = ent.getAttribute(attrName);
				AttributeMetadata meta = inspector.getMetadata().getAttrById(attrName);
				if (attr == null || (meta != null && meta.getValueType() != attr.getValueType()))
				{
					stale.add("attribute " + attrName);
					inst.removeAttribute(attrName);
					lost.add(ent);
				}
			}
			for (String relName : new ArrayList<String>(inst.getRelationshipsById().keySet()))
			{
				if (ent.getRelationship(relName) == null)
				{
					stale.add("relationship " + relName);
					inst.removeAllRelationship(relName);
					lost.add(ent);
				}
			}
		}
		return stale;
	}

	public InterviewUserData getSessionData()
	{
		return inspector.getSessionData();
	}

	public String getGoalState()
	{
		return inspector.getGoalState();
	}

	public JSONObject getAppData()
	{
		return inspector.getAppData();
	}

	/** True if the checkpoint was made with another version of the rulebase. */
	public boolean isRulebaseChanged()
	{
		return rulebaseChanged;
	}

	/** The entities whose data was dropped because the rulebase changed. */
	public Set<Entity> getLostDataEntities()
	{
		return Collections.unmodifiableSet(lostDataEntities);
	}
}
