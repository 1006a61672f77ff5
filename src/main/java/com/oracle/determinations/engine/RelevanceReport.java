package com.oracle.determinations.engine;

import com.oracle.determinations.engine.Entity;

import java.util.ArrayList;

/**
 * Represents the entities, entity instances, relationships, and attributes that are relevant to
 * determining the goals for a session.
 * <p>
 * For entities collected partitionally, only the entity instances that were touched during the
 * course of determining the goals are marked relevant.
 *
 */
public final class RelevanceReport
{
	/**
	 * The rulebase.
	 */
	private final Rulebase rulebase;

	/**
	 * The collection of {@link EntityRelevance} objects tracked for this report, indexed by entity slot.
	 */
	private final ArrayList entities = new ArrayList();

	/**
	 * Creates an empty report for the given rulebase.
	 */
	public RelevanceReport(final Rulebase rulebase)
	{
		this.rulebase = rulebase;
	}

	/**
	 * Returns the {@link EntityRelevance} object for the entity, or null if none is tracked for the
	 * entity.
	 */
	public EntityRelevance getEntity(final Entity ent)
	{
		// Slots only index entities of this report's rulebase, so an entity from another rulebase
		// is refused before its slot is used as an index.
		if (ent.getRulebase() != rulebase)
		{
			throw new IllegalArgumentException("Entity belongs to the wrong rulebase");
		}

		final int slot = ent.getSlot();
		// A slot past the end was never tracked. Padded entries are null too, so both cases return
		// null.
		if (slot >= entities.size()) { return null; }

		return (EntityRelevance)entities.get(slot);
	}

	/**
	 * Returns the {@link EntityInstanceRelevance} object for the entity instance, or null if none
	 * is tracked for the instance.
	 */
	public EntityInstanceRelevance getEntityInstance(final EntityInstance entInst)
	{
		// An instance whose entity is untracked yields null rather than an exception.
		final EntityRelevance relEnt = getEntity(entInst.getEntity());
		if (relEnt != null)
		{
			return relEnt.getInstance(entInst);
		}
		else { return null; }
	}

	/**
	 * Returns true if the entity instance is marked as relevant for the given relationship.
	 */
	public boolean isRelationshipRelevant(final EntityInstance entInst, final Relationship rel)
	{
		final EntityInstanceRelevance relEntInst = getEntityInstance(entInst);

		// Untracked instances read as not relevant instead of failing.
		return relEntInst != null ? relEntInst.isRelationshipRelevant(rel) : false;
	}

	/**
	 * Returns true if the entity instance is marked as relevant for the given attribute.
	 */
	public boolean isAttributeRelevant(final EntityInstance entInst, final Attribute attr)
	{
		final EntityInstanceRelevance relEntInst = getEntityInstance(entInst);

		return relEntInst != null ? relEntInst.isAttributeRelevant(attr) : false;
	}

	/**
	 * Returns the {@link EntityRelevance} object for the entity, creating one if necessary.
	 */
	public EntityRelevance getOrCreateEntity(final Entity ent)
	{
		// Goes through getEntity, so the rulebase check also applies when creating.
		EntityRelevance relEnt = getEntity(ent);
		if (relEnt == null)
		{
			final int slot = ent.getSlot();
			// Pads with nulls so that set(slot) is in range. For example, with size 2 and slot 4,
			// three nulls are added (indices 2 to 4) before index 4 is set.
			while (slot >= entities.size())
			{
				entities.add(null); // Pad out the array list.
			}
			relEnt = new EntityRelevance(this, ent);
			entities.set(slot, relEnt);
		}

		return relEnt;
	}

	/**
	 * Adds the containment data that makes the relevant instances reachable; called once all
	 * attributes and relationships of interest have been added.
	 */
	public void complete(final Session session)
	{
		session.getRulebase().getContainmentModel().markRequiredData(session, this);
	}
}
