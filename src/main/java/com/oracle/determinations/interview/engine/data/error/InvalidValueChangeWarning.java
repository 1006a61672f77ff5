package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * This warning displays in the case where an attempt to submit a value for a control that was not shown to the user.
 * Typically this would only occur if a client is attempting to hack into the UI in order to send information
 * when static or dynamic rules have hidden a control.
 */
public class InvalidValueChangeWarning implements AttributeWarning,CodedMessage {

	private final String message;
	private final String messageCode;
	private final InterviewInstanceIdentifier ctx;
	private final String attrId;
	private final String ctrlId;
	private Object currentValue;

	/**
	 * For any control (entity collect, reference relationship, attachment, signature): same
	 * wording and codes as for an input control.
	 */
	public InvalidValueChangeWarning(InterviewControl ctrl){
		this(ctrl, ctrl.isReadOnly() ? "InvalidReadOnlyChangeWarning" : "InvalidNotVisibleChangeWarning", true);
	}

	/**
	 * For an input control whose submitted value differs from the stored value oldVal, which is
	 * kept.
	 */
	public InvalidValueChangeWarning(InputInterviewControl ctrl, Object oldVal){
		this(ctrl);
		this.currentValue = oldVal;
	}

	/**
	 * The value the attribute keeps (the submitted one was discarded); null when not known.
	 */
	public Object getCurrentValue() {
		return this.currentValue;
	}

	private InvalidValueChangeWarning(InterviewControl ctrl, String messageCode, boolean any){
		this.message = "There was an attempt to change the value of a control that is "
				+ (ctrl.isReadOnly() ? "read only" : "not visible")
				+ ". The submitted value for this control has been discarded.";
		this.ctx = ctrl.getContext();
		this.attrId = (ctrl instanceof InputInterviewControl) ? ((InputInterviewControl) ctrl).getAttribute().getName() : null;
		this.ctrlId = ctrl.getId();
		this.messageCode = messageCode;
	}
	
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
		this.ctx = ctrl.getContext();
		this.attrId = ctrl.getAttribute().getName();
		this.messageCode = ctrl.isReadOnly() ? "InvalidReadOnlyChangeWarning" : "InvalidNotVisibleChangeWarning";
		this.ctrlId = ctrl.getId();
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
		this.ctx = ctrl.getContext();
		this.attrId = ctrl.getAttribute().getName();
		this.messageCode = messageCode;
		this.ctrlId = ctrl.getId();
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public String getMessageCode(){
		return this.messageCode;
	}

	@Override
	public InterviewInstanceIdentifier getEntityInstanceIdentifier() {
		return this.ctx;
	}

	@Override
	public String getAttributeId() {
		return this.attrId;
	}

	@Override
	public boolean isRelated(InterviewControl ctrl) {
		// The same control: same id in the same entity instance.
		return ctrl.getId() != null && ctrl.getId().equals(this.ctrlId) && this.ctx != null && this.ctx.equals(ctrl.getContext());
	}

	@Override
	public boolean isRelated(String attributeId, String entityId, String entityInstanceName) {
		// Matches only the same attribute on the same entity instance, compared through
		// InterviewInstanceIdentifier.equals. A null attributeId gives false.
		return attributeId != null && attributeId.equals(this.attrId) && this.ctx.equals(new InterviewInstanceIdentifier(entityId,entityInstanceName));
	}

}
