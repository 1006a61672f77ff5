package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * Locally consumable super type of all <tt>EntityError</tt> implementations.
 */
public abstract class LocalAbstractEntityError extends GenericError implements EntityError, CodedMessage {
    
    /**
     * The <tt>Id</tt> of the <tt>Entity</tt> corresponding to this exception.
     */
    protected final String entId;
    
    /**
     * The <tt> instName </tt> of the <tt>Entity</tt> corresponding to this exception.
     */
    protected final String instName;
    
    
    /**
     * Constructs an <tt>EntityError</tt> with the specified message and entity.
     * 
     * @param message
     * @param ent
     */
    protected LocalAbstractEntityError(String message, Entity ent) {
        
        // Entity-level error: the instance name is null, so isRelated matches only callers that
        // pass a null instance name.
        this(message, ent.getName(), null, null);
    }
    
    /**
     * Constructs an <tt>EntityError</tt> with the specified message, entId and instName.
     * 
     * @param msg
     * @param entId
     * @param instName
     */
    protected LocalAbstractEntityError(String msg, String entId, String instName) {
    	
    	this(msg, entId, instName, null);
    }
    
    /**
     * Constructs an <tt>EntityError</tt> with the specified message, entId, 
     * instName and message code.
     * 
     * @param msg
     * @param entId
     * @param instName
     * @param messageCode the message code
     */
    protected LocalAbstractEntityError(String msg, String entId, String instName, String messageCode) {
    	
        // Every constructor ends here, so the message code is null unless a caller supplies one.
        super(msg, messageCode);
        
        this.entId = entId;
        this.instName = instName;
    }
    
    
    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.EntityError#getEntityId()
    	 */
    	public String getEntityId(){
    		return entId;
    	}
    	

    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.EntityError#getInstanceName()
    	 */
    	public String getInstanceName(){
    		return instName;
    	}
    	

    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.EntityError#isRelated(java.lang.String, java.lang.String)
    	 */
    	public boolean isRelated(String entityId, String entityInstanceName){
    		
    		// A different entity id never matches, whatever the instance name.
    		if(!entId.equals(entityId))
    			return false;
    		
    		// A null instance name marks an error for the whole entity. It matches only a null
    		// argument, not any instance of that entity.
    		if(instName == null)
    			return (entityInstanceName == null);
    		else return instName.equals(entityInstanceName);
    	}

    /**
     * Related to an entity collect control whose relationship targets this entity.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        if (!(ctrl instanceof EntityCollectInterviewControl))
            return false;
        Relationship rel = ((EntityCollectInterviewControl) ctrl).getRelationship();
        return rel != null && rel.getTargetEntity().getName().equals(entId);
    }
}
