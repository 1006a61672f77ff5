package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Locally consumable super type of all <tt>AttributeError</tt> implementations.
 */
public abstract class LocalAbstractAttributeError extends GenericError implements AttributeError, CodedMessage{
     
    /**
     * <tt>AttributedId</tt> where the exception has occurred.
     */
    protected final String attrId;
    
    
    /**
     * The <tt>InterviewInstanceIdentifier</tt> where the exception has occurred.
     */
    protected final InterviewInstanceIdentifier ident;
    
    
    /**
     * Constructs an <tt>AttributeError</tt> with the specified message and Attribute.
     * 
     * @param msg
     * @param attr
     * @param context the context <tt>InterviewInstanceIdentifier</tt> from which this Attribute has been accessed.
     */
    protected LocalAbstractAttributeError(String msg, Attribute attr, InterviewInstanceIdentifier context) {
    	
        // Delegates with the attribute's name as the attribute id, so errors built from an
        // Attribute and from an id string compare the same way in isRelated.
        this(msg, attr.getName(), context);
    }
    
    /**
     * Constructs an <tt>AttributeError</tt> with the specified message 
     * and Attribute and message code. 
     * 
     * @param msg
     * @param attr
     * @param context the context <tt>InterviewInstanceIdentifier</tt> from which this Attribute has been accessed.
     * @param messageCode the message code
     */
    protected LocalAbstractAttributeError(String msg, Attribute attr, InterviewInstanceIdentifier context, String messageCode) {
    	
        // Same as the three-argument form, but the message code is passed on to the coded super
        // constructor.
        this(msg, attr.getName(), context, messageCode);
    }
    
    
    /**
     *  Constructs an <tt>AttributeError</tt> with the specified message and attrId.
     * 
     * @param msg
     * @param attrId
     * @param context the context <tt>InterviewInstanceIdentifier</tt> from which this Attribute has been accessed.
     */
    protected LocalAbstractAttributeError(String msg, String attrId, InterviewInstanceIdentifier context) {
        
    	// This constructor sets no message code; callers that need one use the four-argument form.
    	super(msg);
    
        // Both fields are final and are set only here and in the coded constructor; every other
        // constructor delegates to one of them.
        this.attrId = attrId;
        this.ident = context;
    }
    
    /**
     *  Constructs an <tt>AttributeError</tt> with the specified message, attrId and
     *  message code.
     * 
     * @param msg
     * @param attrId
     * @param context the context <tt>InterviewInstanceIdentifier</tt> from which this Attribute has been accessed.
     * @param messageCode the message code
     */
    protected LocalAbstractAttributeError(String msg, String attrId, InterviewInstanceIdentifier context, String messageCode) {
    	
        super(msg, messageCode);
        this.attrId = attrId;
        this.ident = context;
    }
    
    
    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.AttributeError#getEntityInstanceIdentifier()
    	 */
    	public InterviewInstanceIdentifier getEntityInstanceIdentifier() {
    		return ident;
    	}

    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.AttributeError#getAttributeId()
    	 */
    	public String getAttributeId() {
    		return attrId;
    	}
    	

    	/* (non-Javadoc)
         * @see com.oracle.determinations.interview.engine.data.error.AttributeError#isRelated(java.lang.String, java.lang.String, java.lang.String)
         */
        public boolean isRelated(String attributeId, String entityId, String entityInstanceName){
        	
        	// Builds an identifier from the two entity arguments and compares it to the stored
        	// context with InterviewInstanceIdentifier.equals. The attribute id must also
        	// match exactly.
        	return (attrId.equals(attributeId) && ident.equals(new InterviewInstanceIdentifier(entityId, entityInstanceName)));
        }

    /**
     * Related to an input control for the same attribute in the same entity instance.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        if (!(ctrl instanceof InputInterviewControl))
            return false;
        InputInterviewControl inCtrl = (InputInterviewControl) ctrl;
        return inCtrl.getAttribute() != null && inCtrl.getAttribute().getName().equals(attrId)
                && ident != null && ident.equals(ctrl.getContext());
    }
}
