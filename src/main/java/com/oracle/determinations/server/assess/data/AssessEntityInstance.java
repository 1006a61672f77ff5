package com.oracle.determinations.server.assess.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity instance containing a map of in-bound relationships, attributes, and outbound outcomes.
 * An entity instance is sufficiently deep enough to facilitate processing into a rule instance, and also processing into an
 * assess XML instance document.
 */
public final class AssessEntityInstance 
{
	/** ID */
	private final AssessEntityInstanceIdentifier ident;
	
	/** attrs */
	private final HashMap<String, Object> attrs = new HashMap<String, Object>();
	
	/** children */
	private final HashMap<String, List<AssessEntityInstance>> children = new HashMap<String, List<AssessEntityInstance>>();
	
	/** relationship outcomes */
	private final HashMap<String, RelationshipOutcome> relOutcomes = new HashMap<String, RelationshipOutcome>();
	
	/** attr outcomes */
	private final HashMap<String, AttributeOutcome> attrOutcomes = new HashMap<String, AttributeOutcome>();
	
	/** relationships */
	private final HashMap<String, List<String>> relationships = new HashMap<String, List<String>>();
	
	/** the owner */
	private AssessData owner = null;
	
	/** the parent */
	private AssessEntityInstance parent = null;
	
	/**
	 * Creates an assess instance 
	 */
	public AssessEntityInstance(String entityId, Object instanceId) {
		ident = new AssessEntityInstanceIdentifier(entityId, instanceId);
	}
	
	/**
	 * Creates an assess instance 
	 */
	public AssessEntityInstance(AssessEntityInstanceIdentifier identifier) {
		ident = identifier;
	}
	
	/**
	 * Gets the instance ID
	 * @return the id
	 */
	public AssessEntityInstanceIdentifier getIdentifier() {
		return ident;
	}
	
	/**
	 * Gets all attributes
	 * @return the attrs 
	 */
	public Map<String, Object> getAttributes() {
		return Collections.unmodifiableMap(attrs);
	}
	
	/**
	 * Get the children 
	 * @return the children grouped by entity id
	 */
	public Map<String, List<AssessEntityInstance>> getChildren() {
		return Collections.unmodifiableMap(children);
	}
	
	/**
	 * Records that there are no known child instances of a particular entity under this instance.
	 * @param entId the entity name
	 */
	public void setNoKnownChildren(String entId)
	{
		// This replaces any children already recorded for the entity. Unlike a missing key, the
		// empty list makes RuleSessionUtils mark containment complete with zero children.
		children.put(entId, new ArrayList<AssessEntityInstance>(0));
	}
	
	/**
	 * Gets all relationship outcome
	 * @return the rels 
	 */
	public Map<String, RelationshipOutcome> getRelationOutcomes() {
		return Collections.unmodifiableMap(relOutcomes);
	}
	
	/**
	 * Gets all attr outcomes
	 * @return the attrs 
	 */
	public Map<String, AttributeOutcome> getAttributeOutcomes() {
		return Collections.unmodifiableMap(attrOutcomes);
	}
	
	/**
	 * Get all relationships for this instance. The relationships are grouped by relationship name.
	 * 
	 * @return the relationships as 
	 * Map&lt;String relName, List&lt;String instName&gt;&gt;
	 */
	public Map<String, List<String>> getRelationships() {
		return Collections.unmodifiableMap(relationships);
	}
	
	/**
	 * Get the owning assess data
	 * @return the owner
	 */
	public AssessData getOwner() {
		return owner;
	}
	
	/**
	 * Gets the owning parent instance
	 * @return the parent
	 */
	public AssessEntityInstance getParent() {
		return parent;
	}
	
	/**
	 * Add an attribute. 
	 * @param attributeId the ID of the attribute
	 * @param value the Java object value
	 */
	public void addAttribute(String attributeId, Object value) {
		// A repeated attribute id replaces the earlier value.
		attrs.put(attributeId, value);
	}
	
	/**
	 * Add an outcome under this instance
	 * 
	 * @param outcome the outcome
	 */
	public void addOutcome(AssessOutcome outcome) {
		// Anything that is not a RelationshipOutcome is cast to AttributeOutcome, so any other
		// subtype throws ClassCastException. A repeated id replaces the map entry, but the owner's
		// list still gets the new outcome appended.
		if (outcome instanceof RelationshipOutcome) {
			relOutcomes.put(outcome.getId(), (RelationshipOutcome)outcome);
		} else {
			attrOutcomes.put(outcome.getId(), (AttributeOutcome)outcome);
		}
		outcome.setParent(this);
		// Outcomes added before an owner is set are not forwarded here. AssessData collects them
		// when the instance is added.
		if (owner != null) {
			owner.addOutcome(outcome);
		}
	}
	
	/**
	 * Removes an outcome under this instance
	 * 
	 * @param outcome the outcome 
	 */
	public void removeOutcome(AssessOutcome outcome) {
		if (outcome instanceof RelationshipOutcome) {
			relOutcomes.remove(outcome.getId());
		} else {
			attrOutcomes.remove(outcome.getId());
		}
		// The parent link is cleared even if no outcome with this id was held.
		outcome.setParent(null);
		if (owner != null) {
			owner.removeOutcome(outcome);
		}
	}
	
	/**
	 * Set the targets of a relationship for this entity instance
	 * @param id the relationship id
	 * @param targets the target instance IDs
	 */
	public void setRelationships(String id, List<String> targets)
	{
		// The list is stored as given. A null list makes populateRelationships skip this
		// relationship.
		relationships.put(id, targets);
	}
	
	/**
	 * Set the parent instance
	 * @param parent set the parent
	 */
	void setParent(AssessEntityInstance parent) 
	{
		this.parent = parent;
	}
	
	/**
	 * Set the data owner
	 * @param data the owning assess data
	 */
	void setOwner(AssessData data)
	{
		this.owner = data;
	}
	/**
	 * Add a child
	 * @param child the child
	 */
	void addChildInstance(AssessEntityInstance child) {
		
		// Set the parent info
		child.setParent(this);
		
		// Add kid
		List<AssessEntityInstance> insts = children.get(child.getIdentifier().getEntityId());
		// Children are grouped by entity id, and the list is created with the first child of that
		// entity.
		if (insts == null) {
			insts = new ArrayList<AssessEntityInstance>();
			children.put(child.getIdentifier().getEntityId(), insts);
		}
		insts.add(child);
	}
}
