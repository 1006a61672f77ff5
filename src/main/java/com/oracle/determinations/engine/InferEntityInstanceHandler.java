package com.oracle.determinations.engine;


/*
 * Callback used to infer entity instances for an entity within a session.
 */
public interface InferEntityInstanceHandler {
	
	/**
	 * Implement this method to infer entity instances of the given entity.
	 * 
	 * @param session      - The session in which this event occurs.
	 * @param currentEntity- The entity to process.
	 * @return whether any entity instances were inferred.
	 */
	public boolean inferEntityInstances(Session session, Entity currentEntity);

}
