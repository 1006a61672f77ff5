package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * An <tt>UnknownAttributeError</tt> implementation that notifies about 
 * an unknown <tt>Attribute</tt> within a given
 * <tt>InterviewInstanceIdentifier</tt>.
 */
public class UnknownAttributeError extends LocalAbstractAttributeError{
	
    /**
     * Constructs an <tt>UnknownAttributeError</tt> with the given attrId and 
     * entInst.
     * 
     * @param attributeId
     * @param inst
     */
    public UnknownAttributeError(String attributeId, EntityInstance inst){
    	
        // Wraps the instance in an identifier, so isRelated compares against entity id and
        // instance name together.
        this(attributeId, new InterviewInstanceIdentifier(inst));
    }
    
    /**
     * Constructs an <tt>UnknownAttributeError</tt> with the given attrId and
     * entInst and message code.
     * 
     * @param attributeId
     * @param inst
     * @param messageCode the message code
     */
    public UnknownAttributeError(String attributeId, EntityInstance inst, String messageCode){
        
        // Same as the two-argument form, but with a message code.
        this(attributeId, new InterviewInstanceIdentifier(inst), messageCode);
    }
    
    /**
     * Constructs an <tt>UnknownAttributeError</tt> with the given attributeId and
     * context.
     * 
     * @param attributeId
     * @param context
     */
    public UnknownAttributeError(String attributeId, InterviewInstanceIdentifier context){
    	
        // The message names only the entity id, not the instance. The full context is still stored
        // for isRelated.
        super("Unknown attribute '" + attributeId + "' in entity '" + context.getEntityId() + "'", attributeId, context);
    }
    
    /**
     * Constructs an <tt>UnknownAttributeError</tt> with the given attributeId and
     * context and message code.
     * 
     * @param attributeId
     * @param messageCode the message code
     * @param context
     */
    public UnknownAttributeError(String attributeId, InterviewInstanceIdentifier context, String messageCode){
        
        // Same message as the uncoded form; only the message code is added.
        super("Unknown attribute '" + attributeId + "' in entity '" + context.getEntityId() + "'", attributeId, context, messageCode);
    }
}
