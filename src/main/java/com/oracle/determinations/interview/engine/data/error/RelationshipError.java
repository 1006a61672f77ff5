package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * A <tt>RelationshipError</tt> represents an Error related to a Relationship.
 * 
 * <tt>RelationshipError</tt> implementations also provide a method to determine,
 * if the current <tt>RelationshipError</tt> is associated with the arguments.
 */
public interface RelationshipError extends Error {
	
	/**
	 * Returns the RelationshipId, this <tt>RelationshipError</tt> is
	 * associated with.
	 * 
	 * @return relationshipId
	 */
	public String getRelationshipId();
	
	
	/**
	 * Returns the <tt>InterviewInstanceIdentifier</tt> denoting
	 * the source from which a relationship was retrieved, 
	 * having this <tt>RelationshipError</tt> associated.
	 * 
	 * @return the source <tt>InterviewInstanceIdentifier</tt>.
	 */
	public InterviewInstanceIdentifier getSource();
	
	/**
	 * Returns the <tt>InterviewInstanceIdentifier</tt> denoting
	 * the target to which a relationship was retrieved, 
	 * having this <tt>RelationshipError</tt> associated.
	 * 
	 * @return the target <tt>InterviewInstanceIdentifier</tt>.
	 */
	public InterviewInstanceIdentifier getTarget();
	
	
	/**
	 * Determines if this <tt>RelationshipError</tt> is associated with the 
	 * <tt>relationshipId</tt> accessed within the given source and target Contexts.
	 * 
	 * @param relationshipId
	 * @param srcEntityId
	 * @param srcEntityInstName
	 * @param targetEntityId
	 * @param targetEntityInstName
	 * 
	 * @return true if this RelationshipError is related to the context, false otherwise
	 */
	public boolean isRelated(String relationshipId, String srcEntityId, String srcEntityInstName, String targetEntityId, String targetEntityInstName);
}
