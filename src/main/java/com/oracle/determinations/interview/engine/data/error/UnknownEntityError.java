package com.oracle.determinations.interview.engine.data.error;

/**
 * An <tt>UnknownEntityError</tt> implementation that notifies about 
 * an unknown <tt>Entity</tt> within the Interview Model.
 */
public class UnknownEntityError extends LocalAbstractEntityError{
	
    /**
     * Constructs an <tt>UnknownEntityError</tt> with the given arguments.
     * @param entityId
     */
    public UnknownEntityError(String entityId){
    	
        // Instance name is null, so this error relates only to calls that pass a null instance
        // name. Example message: "The rulebase does not contain entity: person".
        super("The rulebase does not contain entity:" + " " + entityId, entityId, null);
    }
}
