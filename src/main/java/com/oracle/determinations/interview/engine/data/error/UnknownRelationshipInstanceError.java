/*
 * Reports that two interview entity instances have no instance of a given relationship between
 * them. The constructor passes the relationship name and the identifiers of both instances to
 * LocalAbstractRelationshipError, so the five-argument isRelated check matches on source and
 * target, and the control check matches on the source.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;

/**
 * An <tt>UnknownRelationshipInstanceError</tt> implementation that notifies about 
 * an unknown relationship instance within the Interview Model.
 */
public class UnknownRelationshipInstanceError extends LocalAbstractRelationshipError{
    
    /**
     * Constructs an <tt>UnknownRelationshipInstanceError</tt>, based on the arguments.
     * 
     * @param src
     * @param trg
     * @param relationship
     */
    public UnknownRelationshipInstanceError(InterviewEntityInstance src,  
                                            InterviewEntityInstance trg, 
                                            Relationship            relationship){

        // The message quotes the relationship name and each instance identifier's toString. The
        // relationship and both instances must be non-null, because each is dereferenced here.
        super(new StringBuffer("No instance of relationship")
                        .append(" '")
                        .append(relationship.getName())
                        .append("' ")
                        .append("exists between")
                        .append(" '")
                        .append(src.getIdentifier().toString())
                        .append("' and '")
                        .append(trg.getIdentifier().toString())
                        .append("'").toString(),
                        relationship.getName(), 
                        src.getIdentifier(), 
                        trg.getIdentifier());
    }
}
