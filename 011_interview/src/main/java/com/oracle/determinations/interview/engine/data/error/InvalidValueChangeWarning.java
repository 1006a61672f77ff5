package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;

/**
 * This warning displays in the case where an attempt to submit a value for a control that was not shown to the user.
 * Typically this would only occur if a client is attempting to hack into the UI in order to send information
 * when static or dynamic rules have hidden a control.
 */
public class InvalidValueChangeWarning implements AttributeWarning,CodedMessage {

	private final String message;
	private final String messageCode;
	private final InterviewEntityInstanceIdentifier ctx;
	private final String attrId;
	
	/**
	 * Wording and code follow the control's read-only flag. Read-only gives
	 * "InvalidReadOnlyChangeWarning"; otherwise the control is taken as hidden and gets
	 * "InvalidNotVisibleChangeWarning".
	 */
	public InvalidValueChangeWarning(InputInterviewControl ctrl){
		StringBuffer buffer = new StringBuffer();
		buffer.append("There was an attempt to change the value of a control that is ");
		buffer.append(ctrl.isReadOnly() ? "read only" : "not visible");
		buffer.append(". The submitted value for this control has been discarded.");
		this.message = buffer.toString();
		this.ctx = ctrl.getParent().getContext();
		this.attrId = ctrl.getAttribute().getName();
		this.messageCode = ctrl.isReadOnly() ? "InvalidReadOnlyChangeWarning" : "InvalidNotVisibleChangeWarning";
	}

	/**
	 * Same text as above, but the caller's messageCode replaces the derived code, even when it is
	 * null.
	 */
	public InvalidValueChangeWarning(InputInterviewControl ctrl,String messageCode){
		StringBuffer buffer = new StringBuffer();
		buffer.append("There was an attempt to change the value of a control that is ");
		buffer.append(ctrl.isReadOnly() ? "read only" : "not visible");
		buffer.append(". The submitted value for this control has been discarded.");
		this.message = buffer.toString();
		this.ctx = ctrl.getParent().getContext();
		this.attrId = ctrl.getAttribute().getName();
		this.messageCode = messageCode;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public String getMessageCode(){
		return this.messageCode;
	}

	@Override
	public InterviewEntityInstanceIdentifier getEntityInstanceIdentifier() {
		return this.ctx;
	}

	@Override
	public String getAttributeId() {
		return this.attrId;
	}

	@Override
	public boolean isRelated(String attributeId, String entityId, String entityInstanceName) {
		// Matches only the same attribute on the same entity instance, compared through
		// InterviewEntityInstanceIdentifier.equals. A null attributeId gives false.
		return this.attrId.equals(attributeId) && this.ctx.equals(new InterviewEntityInstanceIdentifier(entityId,entityInstanceName));
	}

}
