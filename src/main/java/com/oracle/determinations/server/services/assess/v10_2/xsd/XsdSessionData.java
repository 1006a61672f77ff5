/*
 * Flattens a rulebase's entity tree into schema data, all inside the constructor. It walks the
 * tree depth-first from the global entity and builds one XsdEntity per entity, filled with sorted
 * attributes and non-containment relationships. Each node is appended to the flat list and linked
 * under its parent before its children are visited. The list therefore runs in pre-order, with
 * every parent ahead of its children.
 */
package com.oracle.determinations.server.services.assess.v10_2.xsd;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.services.assess.v10_0.xsd.SortingUtils;
import com.oracle.determinations.server.util.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

public final class XsdSessionData
{
	private ArrayList	allEnts = new ArrayList();

	public XsdSessionData(InterviewRulebase rb)
	{
		addEntity(null, rb.getRulebase().getGlobalEntity());
	}

	public ArrayList getAllEntities()
	{
		return allEnts;
	}

	private void addEntity(XsdEntity parent, Entity ent)
	{
		// An entity with no containing relationship, such as the root, gets false; any other
		// entity is true only for a one-to-one containment.
		boolean isContainmentToOne = (ent.getContainingRelationship() != null) ? ent.getContainingRelationship().getRelationshipType() == RelationshipType.ONE_TO_ONE : false;
		XsdEntity child = new XsdEntity(ent.getName(), isContainmentToOne);

		// Sort and add attributes
		List attrs = SortingUtils.getSortedAttributes(ent.getAttributes());
		for(Object obj : attrs)
		{
			Attribute attr = (Attribute) obj;
			// An attribute is dropped only when it has an influencing rule and its name is not a
			// valid NCName. An unmapped value type makes the type lookup throw, which ends
			// construction.
			if(!attr.hasInfluencingRule() || XmlUtils.isValidNCName(attr.getName()))
			{
				child.addAttribute(new XsdAttribute(attr.getName(), XsdAttributeType.getXsdTypeForHaleyType(attr.getValueType())));
			}
		}

		// Sort and add non-containment relationships
		List rels = SortingUtils.getSortedRelationships(ent.getRelationships());
		for(Object obj : rels)
		{
			Relationship rel = (Relationship) obj;
			// Containment relationships are skipped because they already appear as the child
			// nesting.
			if(!rel.isContainmentRelationship())
			{
				child.addRelationship(new XsdRelationship(rel.getName(), rel.getRelationshipType().isSingleTarget()));
			}
		}

		// Add entity to list
		allEnts.add(child);

		// Add entity to parent
		if(parent != null)
		{
			parent.addChild(child);
		}

		// Sort and parse contained entities
		List ents = SortingUtils.getSortedEntities(ent.getChildEntities());
		for(Object obj : ents)
		{
			addEntity(child, (Entity) obj);
		}
	}
}
