package com.oracle.determinations.interview.engine.plugins.data;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * An error when populating seed data.
 *
 */
public final class SeedDataError implements com.oracle.determinations.interview.engine.data.error.Error, CodedMessage, Serializable {

	private final String errorMessage;
	private final String messageCode;
	private final String attrName;
	/**
	 * This holds any Object. Serializing the error succeeds only if the value is itself
	 * serializable or null.
	 */
	private final Object attrValue;

	private static final long serialVersionUID = -8665222592803341045L;
	/**
	 * The code for seeding an attribute which does not exist
	 */
	public static final String CODE_NO_ATTRIBUTE = "SeedNoAttributeError";
	/**
	 * The code for a bad value being seeded
	 */
	public static final String CODE_BAD_VALUE = "SeedBadValueError";
	/**
	 * The code for seeding an attribute which is not seedable
	 */
	public static final String CODE_NOT_SEEDABLE = "SeedNotSeedableError";
	/**
	 * The code for an attribute value with an invalid format 
	 */
	public static final String CODE_INVALID_FORMAT = "SeedInvalidFormatError";
	/**
	 * The code for seeding an attribute which is not consistent with seeded relationships.
	 */
	public static final String CODE_NO_RELATIONSHIP = "SeedNoRelationshipError";
	/**
	 * The code for seeding an attribute which is not allowed by a seeded relationships.
	 */
	public static final String CODE_NOT_ALLOWED = "SeedNotAllowedError";
	
	/**
	 * @param errorMessage The error message
	 * @param messageCode The message code
	 * @param attrName Attribute name (may be null)
	 * @param attrValue Attribute value (may be null)
	 */
	public SeedDataError(String errorMessage, String messageCode, String attrName, Object attrValue) {
		// The message code is stored as given. It is never checked against the CODE_ constants, so
		// any string, including null, comes back from getMessageCode.
		this.errorMessage = errorMessage;
		this.messageCode = messageCode;
		this.attrName = attrName;
		this.attrValue = attrValue;
	}
	
	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.data.error.Error#getMessage()
	 */
	@Override
	public String getMessage() {
		return this.errorMessage;
	}

	/**
	 * Get the attribute name.
	 * @return The attribute name (may be null)
	 */
	public String getAttributeName() {
		return this.attrName;
	}
	
	/**
	 * Get the attribute value.
	 * @return The attribute value (may be null)
	 */
	public Object getAttributeValue() {
		return this.attrValue;
	}
	

	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.data.error.CodedMessage#getMessageCode()
	 */
	@Override
	public String getMessageCode() {
		return this.messageCode;
	}

	/**
	 * Always false, so a seed data error is never linked to a specific interview control.
	 */
	@Override
	public boolean isRelated(InterviewControl ctrl)
	{
		return false;
	}
	
	/**
	 * Only the code and the message appear here. The attribute name and value are left out, and
	 * null parts print as "null".
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("SeedDataError { ")
											.append(this.messageCode)
											.append(": ")
											.append(this.errorMessage)
											.append(" }");
		return sb.toString();
				
	}

}
