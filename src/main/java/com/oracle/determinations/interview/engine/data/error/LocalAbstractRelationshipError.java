package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;

/**
 * Locally consumable super type of all <tt>RelationshipError</tt> implementations.
 */
public abstract class LocalAbstractRelationshipError extends GenericError implements RelationshipError, CodedMessage {
    
    /**
     * The <tt>relId</tt> of the <tt>Relationship</tt> corresponding to this exception.
     */
    protected final String relId;
    
    
    /**
     * The source <tt>InterviewInstanceIdentifier</tt> corresponding to this exception.
     */
    protected final InterviewInstanceIdentifier src;

    
    /**
     * The target <tt>InterviewInstanceIdentifier</tt> corresponding to this exception.
     */
    protected final InterviewInstanceIdentifier target;
    
    
    /**
     * Constructs a <tt>RelationshipError</tt> with the specified message and relationship.
     * 
     * @param message
     * @param rel
     */
    protected LocalAbstractRelationshipError(String message, Relationship rel) {
        
        // No endpoints are known, so isRelated matches only when all four entity arguments are
        // null.
        this(message, rel.getName(), null, null, null);
    }
    
    /**
     *  Constructs an <tt>RelationshipError</tt> with the specified message, relId, 
     *  source and target.
     * 
     * @param message
     * @param relId
     * @param src
     * @param target         
     */
    protected LocalAbstractRelationshipError(String message, String relId, InterviewInstanceIdentifier src, InterviewInstanceIdentifier target) {
        
    	this(message, relId, src, target, null);
    }
    
    /**
     *  Constructs an <tt>RelationshipError</tt> with the specified message, relId, 
     *  source, target and message code.
     * 
     * @param message
     * @param relId
     * @param src
     * @param target 
     * @param messageCode the message code
     */
    protected LocalAbstractRelationshipError(String message, String relId, InterviewInstanceIdentifier src, InterviewInstanceIdentifier target, String messageCode) {
    	
    	// Every constructor ends here; src and target may be null, and isRelated gives null a
    	// meaning.
    	super(message, messageCode);
    	
    	this.relId = relId;
    	this.src = src;
    	this.target = target;
    }
    
    
    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.RelationshipError#getRelationshipId()
    	 */
    	public String getRelationshipId(){
    		return relId;
    	}
    	

    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.RelationshipError#getSource()
    	 */
    	public InterviewInstanceIdentifier getSource(){
    		return src;
    	}
    	

    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.RelationshipError#getTarget()
    	 */
    	public InterviewInstanceIdentifier getTarget(){
    		return target;
    	}
    	

    	/* (non-Javadoc)
    	 * @see com.oracle.determinations.interview.engine.data.error.RelationshipError#isRelated(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
    	 */
    	public boolean isRelated(String relationshipId, String srcEntityId, String srcEntityInstName, String targetEntityId, String targetEntityInstName){
    		
    		// A different relationship id never matches, whatever the endpoints.
    		if(!relId.equals(relationshipId))
    			return false;
    		
    		// A null source matches only when both the source entity id and the source instance
    		// name are null, not any source.
    		if(src == null){
    			// Either argument being non-null is enough to reject the match.
    			if(srcEntityId != null || srcEntityInstName != null)
    				return false;
    		}else if(! src.equals( new InterviewInstanceIdentifier(srcEntityId, srcEntityInstName)))
    				return false;
    		
    		// The target is checked by the same rule as the source. Both ends must agree for the
    		// error to be related.
    		if(target == null){
    			if(targetEntityId != null || targetEntityInstName != null)
    				return false;
    		}else if(! target.equals( new InterviewInstanceIdentifier(targetEntityId, targetEntityInstName)))
    				return false;
    				
    		// Reached only when the id and both endpoints match under the rules above.
    		return true;
    	}

    /**
     * Related to a reference relationship or entity collect control for the same relationship,
     * in the source instance of this error.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        Relationship rel = null;
        if (ctrl instanceof ReferenceRelationshipInterviewControl)
            rel = ((ReferenceRelationshipInterviewControl) ctrl).getRelationship();
        else if (ctrl instanceof EntityCollectInterviewControl)
            rel = ((EntityCollectInterviewControl) ctrl).getRelationship();
        return rel != null && rel.getName().equals(relId) && (src == null || src.equals(ctrl.getContext()));
    }
}
