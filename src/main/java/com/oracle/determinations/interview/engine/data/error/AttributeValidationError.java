/*
 * Builds the error recorded when a submitted attribute value is rejected as invalid, keeping the
 * value and an optional message from the UI. Every constructor funnels into one of two: one takes
 * a ready message and an engine entity instance, the other takes an attribute name and instance
 * identifier and composes a standard message. Only the first path can carry a user-defined
 * message.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;

public class AttributeValidationError extends LocalAbstractAttributeError implements AttributeValueError {
	private final Object value;
	private final String userDefinedMessage; // a custom message can be passed in from the UI

	/**
	 * Reads attribute name, context and value from the control, so its attribute must be non-null.
	 */
	public AttributeValidationError(InputInterviewControl ctrl){
		this(ctrl.getAttribute().getName(), ctrl.getContext(), ctrl.getValue());
	}

	public AttributeValidationError(InputInterviewControl ctrl,String messageCode){
		this(ctrl.getAttribute().getName(), ctrl.getContext(), ctrl.getValue(), messageCode);
	}

	/**
	 * The engine rejected the value; the exception's message is the error's message.
	 */
	public AttributeValidationError(ValidationException ex, Attribute attribute, EntityInstance entInst, Object value) {
		this(ex.getMessage(), null, attribute, entInst, value);
	}

	public AttributeValidationError(String msg, Attribute attribute, EntityInstance entInst, Object value) {
		this(msg, null, attribute, entInst, value);
	}

	/**
	 * Wraps the engine instance in an InterviewInstanceIdentifier and takes the composed message.
	 */
	public AttributeValidationError(Attribute attribute, EntityInstance entInst, Object value) {
		this(attribute.getName(),new InterviewInstanceIdentifier(entInst), value);
	}

	public AttributeValidationError(Attribute attribute, EntityInstance entInst, Object value,String messageCode) {
		this(attribute.getName(),new InterviewInstanceIdentifier(entInst), value,messageCode);
	}

	public AttributeValidationError(String msg,String userDefinedMessage, Attribute attribute, EntityInstance entInst, Object value) {
		this(msg,userDefinedMessage, attribute, entInst, value,null);
	}

	/**
	 * Target of the message-based constructors and the only one that sets a user-defined message;
	 * messageCode may be null.
	 */
	public AttributeValidationError(String msg,String userDefinedMessage, Attribute attribute, EntityInstance entInst, Object value,String messageCode) {
		super(msg,attribute.getName(),new InterviewInstanceIdentifier(entInst),messageCode);
		this.value = value;
		this.userDefinedMessage = userDefinedMessage;
	}


	public AttributeValidationError(String attrId, InterviewInstanceIdentifier context, Object value){
		this(attrId,context,value,null);
	}

	/**
	 * For value 150, attribute age and context person[p1], the message reads: Value '150' for
	 * attribute 'age' in entity 'person[p1]' is invalid. A null value shows as empty quotes; a
	 * null context throws NullPointerException.
	 */
	public AttributeValidationError(String attrId, InterviewInstanceIdentifier context, Object value,String messageCode){
		super(
				"Value '"+ (value == null ? "" : value.toString()) +"' for attribute '"+attrId+"' in entity '"+context.getEntityId()+"["+context.getInstanceName()+"]' is invalid.",
				attrId,
				context,
				messageCode
		);
		this.value = value;
		this.userDefinedMessage = null;
	}


	public Object getValue() {
		return value;
	}

	public String
	getUserDefinedMessage() {
		// On the composing path this is always null, so the composed message is returned.
		return this.userDefinedMessage != null ? this.userDefinedMessage : this.getMessage();
	}
}
