package com.oracle.determinations.interview.engine.data.event;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of the <tt>RuleEvent</tt> interface.&nbsp;Classes inheriting this
 * class might represent the <tt>RuleEvent</tt> properties further,-&nbsp;e.g. 
 * as <tt>RuleEventError</tt>.<br/> 
 */
public class GenericRuleEvent implements RuleEvent {
	
	
	/**
	 * The <tt>InterviewInstanceIdentifier</tt> for this <tt>RuleEvent</tt>
	 */
	protected InterviewInstanceIdentifier ctx;
	
	
	/**
	 * The parameters relevant for this <tt>RuleEvent</tt>.
	 */
	protected String params;
	
	
	/**
	 * The parameters relevant for this <tt>RuleEvent</tt>, parsed as array.
	 */
	protected String[] parsedParams;
	
	
	/**
	 * The name for this <tt>RuleEvent</tt>
	 */
	protected String name;
	

	/**
	 * Stores contributing Attributes during rule execution.
	 */
	private static class AttributeInstance{
		
		/**
		 * Kept so the decision report can be regenerated later for this attribute in a given
		 * session.
		 */
		Attribute attr;
		/**
		 * Stored as an identifier rather than the instance; it is resolved again in
		 * getDecisionReport.
		 */
		InterviewInstanceIdentifier ctx;
		/**
		 *  the attribute value. 
		 */
		Object value;
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj){
			
			// Attributes compare by name, context and value, not by Attribute object identity.
			if(obj instanceof AttributeInstance){
				
				AttributeInstance inst2 = (AttributeInstance)obj;
				// null values are compared by identity
				if(value == null || inst2.value == null) return (value == inst2.value) && ctx.equals(inst2.ctx) && attr.getName().equals(inst2.attr.getName());
				
				// Non-null values compare with their own equals.
				return ctx.equals(inst2.ctx) && value.equals(inst2.value) && attr.getName().equals(inst2.attr.getName());	
			}
			
			// Any other type falls back to Object identity.
			return super.equals(obj);
		}
		
		public int hashCode(){
			
			// Sum of the parts plus 1; a null value contributes 0.
			return attr.hashCode() + ctx.hashCode() + (value == null ? 0 : value.hashCode()) + 1;
		}
	}
	
	/**
	 * The attributes from the decision report
	 * that contributed to the event.
	 */
	protected ArrayList contributingAttributes;
	
	
	
	/**
	 * Constructs a <tt>GenericRuleEvent</tt> based on the argument.
	 * 
	 * @param event
	 */
	public GenericRuleEvent(InferencingEvent event){
		
		
		// Fills contributingAttributes from the event's decision report. It reads only the event,
		// not the fields set after it.
		populateContributingAttributes(event);
		// The event's entity instance becomes the context identifier.
		this.ctx = new InterviewInstanceIdentifier(event.getEntityInstance());
		this.params = event.getParameters();
		this.parsedParams = event.getParsedParameters();
		this.name = event.getName();
	}
	
	
	public String getName(){
	    
	    return name;
	}
	

	public String getParameters(){
		
		return params;
	}

	public String[] getParasedParams(){
		
		return parsedParams;
	}
	
	public InterviewInstanceIdentifier getContext(){
		
		return ctx;
	}
	
	
	/**
	 * Uses DecisionReportFlag.RELEVANT as the default flags.
	 */
	public List getDecisionReport(InterviewSession iSession){
		
		return getDecisoinReport(iSession, DecisionReportFlag.RELEVANT);
	}
	
	/**
	 * Same as getDecisionReport(InterviewSession, DecisionReportFlag).
	 */
	public List getDecisoinReport(InterviewSession iSession, DecisionReportFlag flags){
	    
	    // Same as getDecisionReport with explicit flags; kept under this name for RuleEvent
	    // callers.
	    return getDecisionReport(iSession, flags);
	}
	
	public List getDecisionReport(InterviewSession iSession, DecisionReportFlag flags){
		
		// One node per contributing attribute, in the order they were collected.
		ArrayList nodes = new ArrayList(contributingAttributes.size());

		for (Object aContributingAttribute : contributingAttributes) {
			AttributeInstance ai = (AttributeInstance) aContributingAttribute;
			// Each stored context is resolved again in the given session, so the report reflects
			// that session's instance.
			nodes.add(ai.attr.getDecisionReport(ai.ctx.findEntityInstance(iSession), flags));
		}
		
		// The returned list is read-only; callers cannot add or remove nodes.
		return Collections.unmodifiableList(nodes);
	}
	
	public int hashCode(){
		
		// Uses only name and params, which equal events always share, so it agrees with equals.
		return name.hashCode() + params.hashCode() + 1;
	}
	

		/**
		 * Compares the specified object with the GenericRuleEvent for equality.  Returns <tt>true</tt> if and only if
		 * the specified object is of the same class, has the same name and parameters, and all
		 * contributing Attributes correspond with those of this GenericRuleEvent.
		 *
		 */
		public boolean equals(Object obj){
			
			// The classes must match exactly, so a GenericRuleEvent never equals a subclass
			// instance such as RuleEventError.
			if (obj != null && obj.getClass().equals(getClass())) {
				if(obj instanceof GenericRuleEvent){
					GenericRuleEvent event2 = (GenericRuleEvent)obj;
					if (getName().equals(event2.getName()) && getParameters().equals(event2.getParameters())) {
			            
						// Contributing attributes are compared pairwise by index, so the same
						// attributes in a different order are unequal.
						if (contributingAttributes.size() == event2.contributingAttributes.size()) {
			            	
			            	for (int i = 0; i < contributingAttributes.size(); i++) {
			            	
			            		AttributeInstance inst1 = (AttributeInstance) contributingAttributes.get(i);
			            		AttributeInstance inst2 = (AttributeInstance) event2.contributingAttributes.get(i);
			
			            		if(!inst1.equals(inst2)) return false;
							}
			            	return true;
			            }
						
					}
					
					return false;
				}
				
				return super.equals(obj);
			}
			
			return false;
		}

	
	/**
	 * Retrieves the relevant <tt>DecisionReportNode</tt>s from the argument
	 * and populates the list of contributingAttributes.
	 * 
	 * @param event
	 */
	private void populateContributingAttributes(InferencingEvent event){
		
		DecisionReportNode decisionReport = event.getDecisionReport();
		// Capacity covers all children, though only children that carry an attribute are kept.
		contributingAttributes = new ArrayList(decisionReport.getChildren().size());
	    
		for(Iterator itr = decisionReport.getChildren().iterator(); itr.hasNext();){
	        
	        DecisionReportNode node = (DecisionReportNode)itr.next();
	        // Children without an attribute are skipped.
	        if(node.getAttribute() != null){
	            
	        	AttributeInstance inst = new AttributeInstance();
	        	inst.attr = node.getAttribute();
	        	inst.ctx = new InterviewInstanceIdentifier(node.getEntityInstance());
				// The value is captured when the event is created; later changes to the instance
				// do not alter it.
				inst.value = node.getAttribute().getValue(node.getEntityInstance());
	        	contributingAttributes.add(inst);
	        }
	    }
	}
}
