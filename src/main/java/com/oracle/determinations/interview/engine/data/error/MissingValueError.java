package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * An <tt>MissingValueError</tt> Error that notifies an attempt of retrieving the value of an <tt>Attribute</tt>
 * that got no value yet.
 */
public class MissingValueError  extends LocalAbstractAttributeError {
	
	/**
	 * Constructor only provided with the <tt>AttributeId</tt>.
	 * 
	 * @param id the <tt>AttributeID</tt>     	  
	 */
	public MissingValueError(String id) {
			
		// Id-only error: the context and the message code are both null. The message is built from
		// the id alone, e.g. "missing mandatory value for: age".
		super("missing mandatory value for: " + id, id, null, null);
	}


    /**
     * Constructor overload providing an additional message code argument.
     * 
     * @param id the <tt>AttributeID</tt> 
     * @param messageCode the message code
     */
    public MissingValueError(String id, String messageCode) {
        // Same as the id-only form, but with a message code; the context is still null.
        super("missing mandatory value for: " + id, id, null, messageCode);
    }

    /**
	 * Constructor for <tt>MissingValueError</tt> provided with the <tt>Attribute</tt>
	 * and the <tt>EntityInstance</tt>.
	 * 
	 * @param attr
	 * @param inst
	 */
	public MissingValueError(Attribute attr, EntityInstance inst) {
		
		// Wraps the instance in an identifier. The message text is then built from that
		// identifier's toString in the delegated constructor.
		this(attr, new InterviewInstanceIdentifier(inst));	
	}
	

    /**
     * Constructor for <tt>MissingValueError</tt> provided with the <tt>Attribute</tt>
     * and the <tt>EntityInstance</tt>. Provided with an additional messageCode.
     *
     * @param attr
     * @param inst
     * @param messageCode the messageCode
     */
    public MissingValueError(Attribute attr, EntityInstance inst, String messageCode) {

        // Same as the two-argument form, but the message code is passed through.
        this(attr, new InterviewInstanceIdentifier(inst), messageCode);
    }
    	

    	/**
    	 * Constructor for <tt>MissingValueError</tt> provided with the <tt>Attribute</tt>
    	 * and the <tt>InterviewInstanceIdentifier</tt> of the context.
    	 * 
    	 * @param attr
    	 * @param ident
    	 */
	public MissingValueError(Attribute attr, InterviewInstanceIdentifier ident) {
	
    	// The message names the attribute and the full context identifier. The Attribute
    	// constructor of the superclass stores attr.getName() as the id.
    	super("Missing mandatory value for attribute '" + 
    					attr.getName() + "' in entity '" + ident.toString() + "'", 
    					attr, ident);
    	}
	    

    /**
     * Constructor for <tt>MissingValueError</tt> provided with the <tt>Attribute</tt>
     * and the <tt>InterviewInstanceIdentifier</tt> of the context. Provided
     * with an additional messageCode.
     *
     * @param attr
     * @param ident
     * @param messageCode the messageCode
     */
    public MissingValueError(Attribute attr, InterviewInstanceIdentifier ident, String messageCode) {

        // Same message as the uncoded form, so only the message code differs between the two.
        super("Missing mandatory value for attribute '" +
                        attr.getName() + "' in entity '" + ident.toString() + "'",
                attr, ident, messageCode);
    }
	    	

}
