package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * An <tt>UnknownEntityInstanceError</tt> implementation that notifies about 
 * an unknown <tt>EntityInstance</tt> within the Interview Model.
 */
public class UnknownEntityInstanceError extends LocalAbstractEntityError{
	
    /**
     * Constructs an <tt>UnknownEntityInstanceError</tt>, based on the arguments.
     * 
     * @param entityId
     * @param instanceName
     */
    public UnknownEntityInstanceError(InterviewInstanceIdentifier ident){
        this(ident.getEntityId(), ident.getInstanceName());
    }

    public UnknownEntityInstanceError(String entityId, String instanceName){
    	
        // Example: entity "person" with instance "p1" gives "Can not find entity instance
        // 'person[p1]'.". The instance name is stored, so isRelated needs it to match.
        super("Can not find entity instance" +" '" + entityId + "[" + instanceName + "]'.", entityId, instanceName);
    }
}
