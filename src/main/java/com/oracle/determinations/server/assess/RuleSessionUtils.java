package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.exceptions.AttributeValueException;
import com.oracle.determinations.server.exceptions.EntityInstanceCreationException;
import com.oracle.determinations.server.exceptions.RelationshipSetException;
import com.oracle.determinations.server.exceptions.UnknownAttributeException;
import com.oracle.determinations.server.exceptions.UnknownEntityException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;
import com.oracle.determinations.server.exceptions.UnknownRelationshipException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides some utility methods to support the mapping of rule instances to assess instances.
 */
public final class RuleSessionUtils 
{
	// Not meant to be instantiated outside the package.
	RuleSessionUtils() {
	}
	
	/**
	 * Map the Assess data the target entity instances for the specified rule session.
	 * The data must contain a valid {@link AssessEntityInstance} that contains the data for the global entity
	 * instance.
	 * @param session the Rule Session. The entity instances will be modified.
	 * @param data contains the assess data for the session.
	 * 
	 * @exception UnknownEntityException if an output element is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, but that element does not exist in the rulebase.
	 * @exception UnknownEntityInstanceException if an element id is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, but that element does not exist in the rulebase.
	 * @exception UnknownAttributeException if an attribute element is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, but that attribute does not exist in the rulebase or is not defined for the named entity.
	 * @exception UnknownRelationshipException if a relationship element is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, but that relationship does not exist in the rulebase or is not defined for the named entity.
	 * @exception EntityInstanceCreationException if an entity element that is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, could not be created in the rulebase.
	 * @exception RelationshipSetException if a relationship element that is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, occurs in an invalid context in the rulebase.
	 * @exception AttributeValueException if an element in the assess XML from which this {@link AssessData}
	 * object was derived, could not be set in the rulebase for reasons that cannot otherwise be accounted for 
	 * 
	 */
	public static void mapData(Session session, AssessData data)
	{
		// Entity instances must all exist before relationships are set, because
		// populateRelationships resolves both source and target instances in the session and
		// throws if either is missing.
		populateEntityInstances(session, null, data.getGlobalEntityInstance());
		populateRelationships(session, data);		
	}
	
	/**
	 * Create entity instances and set their attribute values.
	 * 
	 * @param session contains the entity instances  
	 * @param parent the parent instance
	 * @param assessInst the instance containing the attr vals
	 * @exception UnknownEntityException if an element in the assess XML from which this {@link AssessData}
	 * object was derived, but that element does not exist in the rulebase
	 * @exception EntityInstanceCreationException if an element in the assess XML from which this {@link AssessData}
	 * object was derived, could not be created in the rulebase
	 * @exception AttributeValueException if an element in the assess XML from which this {@link AssessData}
	 * object was derived, could not be set in the rulebase for reasons that cannot otherwise be accounted for     
	 */
	public static void populateEntityInstances(Session session, EntityInstance parent, AssessEntityInstance assessInst)
	{
		// The instance is created first so that its attributes can be set on it and its children
		// can be created under it as parent.
		EntityInstance inst = createEntityInstance(session, parent, assessInst);
		setAttributeValues(inst, assessInst);
		
		// For each child entity of this entity instance, create the child instances and mark their containment.
		Map<String, List<AssessEntityInstance>> children = assessInst.getChildren();
		for (String key : children.keySet()) {
			List<AssessEntityInstance> childInsts = children.get(key);
			// A null list skips both creation and containment marking. An empty list, as recorded
			// by setNoKnownChildren, still marks containment complete with no children.
			if (childInsts != null) {
				// Map any children of this entity instance
				for (Object nextInst : childInsts) {
					// Each child is mapped depth-first, so grandchildren exist before this
					// entity's containment is marked.
					populateEntityInstances(session, inst, (AssessEntityInstance)nextInst);
				}
				
				// Mark the containment as complete, but only for entities that are not inferred.
				Entity childEnt = RuleSessionUtils.getEntity(session, key);
				if (!childEnt.isInferred()) {
					inst.markContainmentComplete(true, childEnt);
				}
			}
		}		
	}
	
	/**
	 * Populate relationships
	 * 
	 * @param session the rule session
	 * @param data the assess data.
	 * @exception UnknownEntityException if an output element is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, but that element does not exist in the rulebase.
	 * @exception UnknownEntityInstanceException if an element id is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, but that element does not exist in the rulebase.
	 * @exception UnknownRelationshipException if a relationship element is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, but that relationship does not exist in the rulebase or is not defined for the named entity.
	 * @exception RelationshipSetException if a relationship element that is referenced in the assess XML from which this {@link AssessData}
	 * object was derived, occurs in an invalid context in the rulebase.
	 * 
	 */
	public static void populateRelationships(Session session, AssessData data)
	{
		// This map includes the global instance, so relationships held on the global instance are
		// set too.
		Map<AssessEntityInstanceIdentifier, AssessEntityInstance> instances = data.getAllInstances();
		
		// Find each instance
		for (AssessEntityInstanceIdentifier ident : instances.keySet()) {
			EntityInstance inst;
			// Only instances already created in the session by populateEntityInstances can be
			// found here.
			if ((inst = ident.getEntityInstance(session)) == null) {
				throw new UnknownEntityInstanceException(ident.toString());
			}			
			// For each extracted relationship from the extracted instance
			Map<String, List<String>> rels = instances.get(ident).getRelationships();
			for (String relId : rels.keySet()) {
				
				// Find the relationship in the rulebase
				Relationship rel = getRelationship(session, ident.getEntityId(), relId);
				Entity targetEnt = rel.getTargetEntity();
				
				// Set up the target instances for the extracted relationship
				List<EntityInstance> targets = new ArrayList<EntityInstance>();
				List<String> targetNames = rels.get(relId);
				// A null target list leaves the relationship untouched, while an empty list sets
				// it with no targets.
				if (targetNames != null) {
					for (String targetId : targetNames) {
						// Target ids are resolved only within the relationship's target entity.
						AssessEntityInstanceIdentifier targetIdent = new AssessEntityInstanceIdentifier(targetEnt.getName(), targetId);
						EntityInstance targetInst;
						if ((targetInst = targetIdent.getEntityInstance(session)) == null) {
							throw new UnknownEntityInstanceException(targetIdent.toString());
						}
						targets.add(targetInst);
					}
					
					// Set the target instances onto the instance for the extracted relationship. The target instances
					// must be present for this to work correctly.
					try {
						// All targets are resolved before this call, so a missing target throws
						// before the relationship is set. Relationships processed earlier in the
						// loop stay set.
						rel.setInstance(inst, targets);
					} catch (Exception ex) {
						
						// make a number of exceptions into a relationship exception
						throw new RelationshipSetException(rel.getName(), inst.getEntity().getName(), ex.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Set attribute values
	 * @param ruleInst the rule entity instance to persist attr vals to
	 * @param assessInst the assess instance
	 */
	public static void setAttributeValues(EntityInstance ruleInst, AssessEntityInstance assessInst)  
	{
		Map<String, Object> attrVals = assessInst.getAttributes();
		for (String attrId : attrVals.keySet()) {
				// An unknown attribute throws UnknownAttributeException outside the try, so it is
				// not wrapped as an AttributeValueException.
				Attribute attr = RuleSessionUtils.getAttribute(ruleInst, attrId);
				try {		
					attr.setValue(ruleInst, attrVals.get(attrId));
				} catch (Exception ex) {
					String reason = null;
					// A validation failure reports the attribute's user validation message, and a
					// ClassCastException reports the expected value element type.
					if (ex instanceof ValidationException) {
						reason = attr.getUserValidationMessage(ruleInst);
					}
					else if (ex instanceof ClassCastException) {
						reason = "the value is of the wrong type. The value element type for this attribute must be unknown-val, uncertain-val or " + 
							AttributeValueXmlUtils.getTypeXmlElement(attr.getValueType());
					}
					// This covers other exceptions, and a validation failure that has no user
					// message.
					if (reason == null) {
						reason = ex.getMessage();
					}
					throw new AttributeValueException(ruleInst, attr, attrVals.get(attrId), reason);
				}
		}
	}
	
	/**
	 * Get relationship
	 * @param session the rule session
	 * @param entityId the entity
	 * @param relationshipId the rel
	 * @return the rel 
	 */
	public static Relationship getRelationship(Session session, String entityId, String relationshipId)
	{
		// The rulebase takes the relationship id first and the entity id second.
		Relationship rel = session.getRulebase().getRelationship(relationshipId, entityId);
		if (rel == null) {
			throw new UnknownRelationshipException(entityId, relationshipId);
		}
		return rel;
	} 
	
	/**
	 * Get attribute
	 * @param attributeId the id
	 * @param assessInst the instance
	 * @param session the session
	 * @return the attribute
	 */
	public static Attribute getAttribute(String attributeId, AssessEntityInstance assessInst, Session session) 
	{
		// The entity is resolved from the assess identifier, so an unknown entity throws
		// UnknownEntityException before the attribute lookup.
		Entity ent = getEntity(session, assessInst.getIdentifier().getEntityId());
		Attribute attr = ent.getAttribute(attributeId);
		if (attr == null) {
			throw new UnknownAttributeException(ent.getName(), attributeId);
		}
		return attr;
	}
	
	/**
	 * Get attribute
	 * @param inst the owning instance
	 * @param attributeId the id
	 * @return the attribute
	 */
	public static Attribute getAttribute(EntityInstance inst, String attributeId) 
	{
		Attribute attr = inst.getEntity().getAttribute(attributeId);
		if (attr == null) {
			throw new UnknownAttributeException(inst.getEntity().getName(), attributeId);
		}
		return attr;
	}
	
	/**
	 * Get the entity
	 * @param session the session
	 * @param entityId the id
	 * @return the entity
	 */
	public static Entity getEntity(Session session, String entityId)
	{
		Entity ent = session.getRulebase().getEntity(entityId);
		if (ent == null) {
			throw new UnknownEntityException(entityId);
		}
		return ent;
	}
	
	/**
	 * Create entity instance
	 * @param session the session
	 * @param parent the parent
	 * @param assessInst the inst
	 * @return the instance in the session
	 */
	public static EntityInstance createEntityInstance(Session session, EntityInstance parent, AssessEntityInstance assessInst)
	{	
		EntityInstance inst;
		// The "global" entity maps to the session's existing global instance instead of a new one.
		// Only its name is set, and parent is ignored.
		if (assessInst.getIdentifier().getEntityId().equals("global")) {
			inst = session.getGlobalEntityInstance();
			inst.setName(assessInst.getIdentifier().getInstanceName());
		} else {
			// Every non-global instance must be created under a parent instance.
			if (parent == null) {
				throw new IllegalArgumentException("no parent entity instance specified");
			}
			Entity ent = RuleSessionUtils.getEntity(session, assessInst.getIdentifier().getEntityId());
			// Any failure in creating or naming the instance is wrapped, with the original as
			// cause.
			try {		
				inst = session.createEntityInstance(ent, parent);
				inst.setName(assessInst.getIdentifier().getInstanceName());
			} catch (Exception ex) {
				throw new EntityInstanceCreationException(assessInst.getIdentifier().getEntityId(), 
					assessInst.getIdentifier().getInstanceName(), ex.getMessage(), ex);	
			}
		}		
		return inst;
	}
}
