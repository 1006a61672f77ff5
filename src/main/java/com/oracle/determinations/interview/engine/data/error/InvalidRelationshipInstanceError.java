/*
 * Builds the error recorded when an instance of a relationship cannot be created, named by the
 * relationship, a source and, where known, a target instance. Constructors taking engine entity
 * instances wrap them in InterviewInstanceIdentifier first, and those given a reason append it
 * after a colon.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public class InvalidRelationshipInstanceError extends LocalAbstractRelationshipError {
	public InvalidRelationshipInstanceError(Relationship rel,EntityInstance src,EntityInstance target,String reason) {
		this(rel,new InterviewInstanceIdentifier(src),new InterviewInstanceIdentifier(target),reason);
	}

	public InvalidRelationshipInstanceError(Relationship rel,InterviewInstanceIdentifier src, InterviewInstanceIdentifier target,String reason) {
		// Identifiers enter the message by string concatenation, so a null target prints as null
		// instead of failing.
		super("Could not create instance of relationship: '"+rel.getName()+"' between '"+src+"' and '"+target+"': "+reason,rel.getName(),src,target);
	}

	public InvalidRelationshipInstanceError(Relationship rel,InterviewInstanceIdentifier src,String reason) {
		// No target is known, so null is passed as the target.
		super("Could not create an instance of a relationship '"+rel.getName()+"' from source '"+src+"': "+reason,rel.getName(),src,null);
	}

	public InvalidRelationshipInstanceError(Relationship rel,EntityInstance src,EntityInstance target) {
		this(rel,new InterviewInstanceIdentifier(src),new InterviewInstanceIdentifier(target));
	}
	
	public InvalidRelationshipInstanceError(Relationship rel,InterviewInstanceIdentifier src, InterviewInstanceIdentifier target) {
		// Here toString is called directly, so a null source or target throws
		// NullPointerException.
		super("Could not create instance of relationship: '"+rel.getName()+"' between '"+src.toString()+"' and '"+target.toString()+"'",rel.getName(),src,target);
	}
	
	public InvalidRelationshipInstanceError(Relationship rel,InterviewInstanceIdentifier src) {
		super("Could not create an instance of a relationship '"+rel.getName()+"' from source '"+src.toString()+"'",rel.getName(),src,null);
	}

}
