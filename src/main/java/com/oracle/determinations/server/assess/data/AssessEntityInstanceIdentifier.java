package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.exceptions.UnknownEntityException;
import com.oracle.determinations.server.exceptions.UnknownEntityInstanceException;

/**
 * This class identifies an entity instance.
 * There is some limited functionality here to extract the identified entity instance from a session.
 */
public final class AssessEntityInstanceIdentifier {

	/**
	 * Identifies the global entity instance.
	 */
	public static final AssessEntityInstanceIdentifier GLOBAL_IDENTIFIER = new AssessEntityInstanceIdentifier("global", "global");
	
	
	// the entity id or global
	private String 								entityId;
	private Object 								instanceId;
	private String 								instanceName;

	/**
	 * Creates an identifier for the given entity instance, handling converting a global entity instance
	 * stored in different entities as different objects to represent the same global instance.
	 * @param inst
	 */
	public AssessEntityInstanceIdentifier(EntityInstance inst) {
		// The global entity is detected by identity. Every global instance is then stored as
		// entity "global" and name "global", so it equals GLOBAL_IDENTIFIER whichever entity
		// instance object it came from.
		if (inst.getEntity() == inst.getEntity().getRulebase().getGlobalEntity()) {
			entityId = "global";
			instanceId = "global";
			instanceName = "global";
		} else {
			this.entityId = inst.getEntity().getName();
			this.instanceId = inst.getName();
			this.instanceName = inst.getName();
		}
	}
	

	/**
	 * Creates an identifier for the given entity and identifier.
	 * @param entityId
	 * @param instanceId
	 */
	public AssessEntityInstanceIdentifier(String entityId, Object instanceId) {
		this.entityId = entityId;
		this.instanceId = instanceId;
		// The name is the string form of the id, so Integer 7 gives the name "7", and a null id
		// gives "null".
		this.instanceName = String.valueOf(instanceId);
	}

	
	
	/**
	 * @return the entityId
	 */
	public String getEntityId() {
		return entityId;
	}

	/**
	 * Returns the instance name when creating from an entity instance.
	 * @return the instanceName
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Returns the entity instance identifier used when creating the identifier.
	 * @return the instanceId
	 */
	public Object getInstanceId() {
		return instanceId;
	}


	/**
	 * Gets the entity instance for this identifier from the given session.
	 * @param session
	 * @return the identified entity instance
	 */
	public EntityInstance getEntityInstance(Session session) {
		Entity ent = session.getRulebase().getEntity(entityId);

		if (ent == null) {
			throw new UnknownEntityException(entityId);
		}

		// The lookup uses instanceName, not instanceId, so an id of 7 finds the instance named
		// "7".
		EntityInstance inst = ent.getEntityInstance(session, instanceName);
		
		if (inst == null) {
			throw new UnknownEntityInstanceException(String.valueOf(this));
		}

		return inst;
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// This hashes the same two fields that equals compares, for example "person[7]", so equal
		// identifiers always hash alike.
		return String.valueOf(this).hashCode();
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceId plays no part here, so ids 7 and "7" under the same entity are equal.
		// entityId must not be null.
		return obj instanceof AssessEntityInstanceIdentifier && 
				entityId.equals(((AssessEntityInstanceIdentifier)obj).getEntityId()) && 
				instanceName.equals(((AssessEntityInstanceIdentifier)obj).getInstanceName());
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return entityId + "[" + instanceName + "]";
	}
	
	
	
	/**
	 * Checks if the identifier is for the given entity instance.
	 * @param instance
	 * @return
	 */
	public boolean isIdentifier(EntityInstance instance) {
		return isEntity(instance.getEntity()) && instance.getName().equals(instanceName);
	}
	
	/**
	 * Determines whether the given entity is the applicable entity for the identifier.
	 * @param entity
	 * @return
	 */
	public boolean isEntity(Entity entity) {
		if (entity.getName().equals(entityId)) {
			return true;
		}
		return false;
	}
}
