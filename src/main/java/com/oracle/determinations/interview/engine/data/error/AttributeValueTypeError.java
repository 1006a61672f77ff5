/*
 * Builds the error recorded when a submitted value is not of its attribute's type, keeping the
 * value, the expected type name and any exception. Public constructors resolve the attribute name,
 * instance identifier and expected type, then pass through the five-argument constructor. That
 * constructor derives the message code as typeToCode of the type name followed by
 * AttributeValueTypeError.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;

public class AttributeValueTypeError extends LocalAbstractAttributeError implements AttributeValueError {
	private final Object value;
	private final String expectedType;
	private final Exception cause;

	public AttributeValueTypeError(InputInterviewControl ctrl){
		// The expected type is the attribute's value type rendered by AttributeType.toString.
		this(ctrl.getAttribute().getName(), ctrl.getContext(), ctrl.getValue(), AttributeType.toString(ctrl.getAttribute().getValueType()),null);
	}
	
	public AttributeValueTypeError(InputInterviewControl ctrl, Exception cause){
		this(ctrl.getAttribute().getName(), ctrl.getContext(), ctrl.getValue(), AttributeType.toString(ctrl.getAttribute().getValueType()),cause);
	}
	
	public AttributeValueTypeError(Attribute attribute, EntityInstance entInst, Object value) {
		this(attribute.getName(),new InterviewInstanceIdentifier(entInst), value ,AttributeType.toString(attribute.getValueType()),null);
	}
	
	public AttributeValueTypeError(Attribute attribute, EntityInstance entInst, Object value, Exception cause) {
		this(attribute.getName(),new InterviewInstanceIdentifier(entInst), value ,AttributeType.toString(attribute.getValueType()),cause);
	}
	
	public AttributeValueTypeError(String attrId, InterviewInstanceIdentifier context, Object value){
		// With no expected type, typeToCode gives no prefix, so the code is plain
		// AttributeValueTypeError.
		this(attrId,context,value,null, null);
	}
	
	public AttributeValueTypeError(String attrId, InterviewInstanceIdentifier context, Object value, String expectedType, Exception cause){
		this(attrId,context,value,expectedType, typeToCode(expectedType)+"AttributeValueTypeError",cause);
	}

	/**
	 * Being protected, this lets a subclass pass its own message code instead of the derived one.
	 */
	protected AttributeValueTypeError(String attrId, InterviewInstanceIdentifier context, Object value, String expectedType, String messageCode, Exception cause){
		super(
				"Value '"+ (value == null ? "" : value.toString()) +"' for attribute '"+attrId+"' in entity '"+context.getEntityId()+"["+context.getInstanceName()+"]' is of the wrong type.",
				attrId,
				context,
				messageCode
		);
		this.value = value;
		this.expectedType = expectedType;
		this.cause = cause;
	}

	// Turns a type name into a capitalised code prefix, dropping non-alphanumeric characters
	private static String typeToCode(String in){
		// A null type name gives no prefix rather than failing.
		if(in==null)
			return "";

		boolean nextIsCaps = true;

		int len = in.length();
		StringBuffer buffer = new StringBuffer(len);

		// For number the result is Number, for date time it is DateTime, and for int32 it is
		// Int32.
		for(int i=0;i<len;i++){
			char c = in.charAt(i);
			if(Character.isLetter(c)){
				if(nextIsCaps){
					buffer.append(Character.toUpperCase(c));
					nextIsCaps = false;
				}else{
					buffer.append(c);
				}
			}else if(Character.isDigit(c)){
				buffer.append(c);
			}else{
				// Any other character is dropped and capitalises the next letter; digits leave the
				// flag unchanged, so 2nd becomes 2Nd.
				nextIsCaps = true;
			}
		}
		return buffer.toString();
	}


	public Object getValue() {
		return value;
	}
	
	public String getExpectedType(){
		return expectedType;
	}
	
	public Exception getCause(){
		return cause;
	}
	
	
}
