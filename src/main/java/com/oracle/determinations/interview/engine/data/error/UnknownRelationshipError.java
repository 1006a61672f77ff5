package com.oracle.determinations.interview.engine.data.error;

/**
 * An <tt>UnknownRelationshipError</tt> implementation that notifies about 
 * an unknown <tt>Relationship</tt> within the Interview Model.
 */
public class UnknownRelationshipError extends LocalAbstractRelationshipError{
    
    /**
     * Constructs an <tt>UnknownRelationshipError</tt>, based on the argument.
     * 
     * @param relationshipId
     */
    public UnknownRelationshipError(String relationshipId){

        // Source and target are null, so isRelated matches this error only when all four entity
        // arguments are null.
        super("Relationship" + " " + 
                        "with id '" + relationshipId + "' does not exist in the rulebase"
                        + "." , relationshipId, null, null);
    }
}
