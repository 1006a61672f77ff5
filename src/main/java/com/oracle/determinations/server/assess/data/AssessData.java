package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The input data from an assess document with lookup methods. Data is
 * categorized as three items: <ol>
 * <li>All outcomes in the data set.</li>
 * <li>A map keyed by instance identifier of all instances in the data set. This is used
 * to find and traverse the instance structure.</li>
 * <li>A map keyed by entity ID. Each instance is tagged with an entity id to
 * facilitate finding all entity instances for a given entity.</li>
 * </ol>
 */
public final class AssessData 
{
	/** all outcomes */
	private final List<AssessOutcome> allOutcomes = new ArrayList<AssessOutcome>();
	
	/** all instances */
	private final Map<AssessEntityInstanceIdentifier, AssessEntityInstance> allInsts = new HashMap<AssessEntityInstanceIdentifier, AssessEntityInstance>();
	
	/** by entity*/
	private final Map<String, List<AssessEntityInstance>> instsByEntity = new HashMap<String, List<AssessEntityInstance>>();

	/** the global entity instance */
	private final AssessEntityInstance globalInst;

	/**
	 * Create a data model with a new, empty global entity instance.
	 */
	public AssessData() {
		// The global instance is never stored in allInsts or instsByEntity. Lookups special-case
		// it by identifier or by the "global" entity id.
		globalInst = new AssessEntityInstance(AssessEntityInstanceIdentifier.GLOBAL_IDENTIFIER);
		globalInst.setOwner(this);
	}

	/**
	 * Create a data model with a global entity instance. 
	 * @param globalInst the instance for the global entity
	 */
	public AssessData(AssessEntityInstance globalInst) {
		
		// Set the global instance and establish the parent link between it and the owner of this model.
		if (!globalInst.getIdentifier().getEntityId().equals("global")) {
			// Only an instance of the "global" entity is accepted as the global instance.
			throw new DeterminationsServerException("Invalid global instance: " + globalInst.getIdentifier().toString());
		}
		this.globalInst = globalInst;
		this.globalInst.setOwner(this);
		
		// Add any global outcomes to all outcomes collection
		allOutcomes.addAll(globalInst.getAttributeOutcomes().values());
		allOutcomes.addAll(globalInst.getRelationOutcomes().values());
	}

	/**
	 * Get the global instance
	 * 
	 * @return the global instance
	 */
	public AssessEntityInstance getGlobalEntityInstance() {
		return globalInst;
	}

	/**
	 * Add an instance to this model 
	 * 
	 * @param parent the parent instance
	 * @param inst the instance
	 * @return the added instance
	 */
	public AssessEntityInstance addEntityInstance(AssessEntityInstanceIdentifier parent, AssessEntityInstance inst) {
		// Locate the parent instance under which the node is added and add.
		AssessEntityInstance parentInst = getInstance(parent);
		// getInstance throws UnknownEntityInstanceException unless the parent is global or already
		// added, so parents must be added before their children. The owner is set first so that
		// outcomes added later are forwarded here. Only inst itself is registered, not children it
		// already holds.
		inst.setOwner(this);
		parentInst.addChildInstance(inst);
		
		// Record the node in quick lookup map and also the instsByEntity collection
		allInsts.put(inst.getIdentifier(), inst);
		List<AssessEntityInstance> list = instsByEntity.get(inst.getIdentifier().getEntityId());
		if (list == null) {
			list = new ArrayList<AssessEntityInstance>();
			instsByEntity.put(inst.getIdentifier().getEntityId(), list);
		}
		list.add(inst);
		
		// Add any outcomes 
		allOutcomes.addAll(inst.getAttributeOutcomes().values());
		allOutcomes.addAll(inst.getRelationOutcomes().values());
	
		return inst;
	}

	/**
	 * Add an instance to this model 
	 * 
	 * @param parent the parent instance
	 * @param entityId the entity type
	 * @param instId the instance id
	 * @return the added instance
	 * @see AssessData#addEntityInstance(AssessEntityInstanceIdentifier, AssessEntityInstance)
	 */
	public AssessEntityInstance addEntityInstance(AssessEntityInstanceIdentifier parent, String entityId, Object instId) {
		return addEntityInstance(parent, new AssessEntityInstance(entityId, instId));
	}

	/**
	 * Get all outcomes for all instances
	 * 
	 * @return the outcomes
	 */
	public List<AssessOutcome> getAllOutcomes() {
		// This is a read-only view of the live list, so later outcome changes show through.
		return Collections.unmodifiableList(allOutcomes);
	}

	/**
	 * Get all entity instances for the given entity in the data set.
	 * 
	 * @param entityId the id of the entity 
	 * @return the instances
	 */
	public List<AssessEntityInstance> getInstances(String entityId) {
		
		// Find and return the named instances
		List<AssessEntityInstance> list = null;
		// A fresh one-element list is built because the global instance is not kept in
		// instsByEntity.
		if (entityId.equals("global")) {
			list = new ArrayList<AssessEntityInstance>(1);
			list.add(globalInst);
		} else {
			list = instsByEntity.get(entityId);
		}
		// An entity with no added instances throws instead of returning an empty list.
		if (list == null) {
			throw new DeterminationsServerException("Cannot find any instances of entity: " + entityId);
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Get all the instances in this model. 
	 * 
	 * @return the instances
	 */
	public Map<AssessEntityInstanceIdentifier, AssessEntityInstance> getAllInstances() {
		// A copy is made so that the global instance can be included without storing it in
		// allInsts.
		HashMap<AssessEntityInstanceIdentifier, AssessEntityInstance> map = new HashMap<AssessEntityInstanceIdentifier, AssessEntityInstance>(allInsts);
		map.put(globalInst.getIdentifier(), globalInst);
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Check whether a non-global instance with the given ID exists
	 * 
	 * @param ident the instance identifier
	 * @return true if it exists
	 */
	public boolean hasInstance(AssessEntityInstanceIdentifier ident)
	{
		// The global instance is not in allInsts, so its identifier returns false here.
		return allInsts.containsKey(ident);
	}

	/**
	 * Get an instance by ID
	 * 
	 * @param ident the instance identifier
	 * @return the instance
	 * @exception UnknownEntityInstanceException when the given identifier does not specify an entity instance in this assess data.
	 */
	public AssessEntityInstance getInstance(AssessEntityInstanceIdentifier ident) {
		// The global instance is checked first because it is not held in allInsts.
		if (ident.equals(globalInst.getIdentifier())) {
			return globalInst;
		}
		AssessEntityInstance inst = allInsts.get(ident);
		if (inst == null) {
			throw new UnknownEntityInstanceException(ident.toString());
		}
		return inst;
	}
	
	/**
	 * Helper method to inform the model of a newly added outcome to an instance.
	 * This method is not part of the public API for this class and therefore
	 * should not be called directly. Outcomes are registered with the indirect
	 * call, {@link AssessEntityInstance#addOutcome(AssessOutcome)}.
	 * 
	 * @param outcome the outcome to add
	 * 
	 * @see AssessEntityInstance#addOutcome(AssessOutcome)
	 */
	void addOutcome(AssessOutcome outcome) {
		allOutcomes.add(outcome);
	}
	
	/**
	 * Remove an outcome. 
	 * 
	 * @see AssessData#addOutcome(AssessOutcome)
	 */
	void removeOutcome(AssessOutcome outcome) {
		// Only the first equal outcome is removed.
		allOutcomes.remove(outcome);
	}
}
