package com.oracle.determinations.interview.engine.screens;

/**
 * Enumeration encapsulating the various Screen types.
 * 
 */
public final class InterviewScreenType {

	/**
	 * Denotes a summary screen.
	 */	
	public static final InterviewScreenType SUMMARY = new InterviewScreenType("Summary Screen");
	
	/**
	 * Denotes a question screen.
	 */	
	public static final InterviewScreenType QUESTION = new InterviewScreenType("Question Screen");
	
	/**
	 * Denotes a data review screen.
	 */	
	public static final InterviewScreenType DATA_REVIEW = new InterviewScreenType("Data Review Screen");
	
	/**
	 * Denotes a decision report screen.
	 */
	public static final InterviewScreenType DECISION_REPORT = new InterviewScreenType("Decision Report Screen");
	
	/**
	 * The display name is also the identity used by equals and hashCode.
	 */
	private final String type;
	
	/**
	 * The constructor is private, so the four constants above are the only instances.
	 */
	private InterviewScreenType(final String theType) {
		this.type = theType;
	}
	
	// overrides Object#equals(Object)
	public boolean equals(final Object theOther) {
		
		if (theOther == this) {
			return true;
		}
		
		// An exact class check, so no subclass instance is ever equal to one of these.
		if (theOther == null || InterviewScreenType.class != theOther.getClass()) {
			return false;
		}
		
		final InterviewScreenType otherType = (InterviewScreenType)theOther;
		
		if (!this.type.equals(otherType.type)) {
			return false;
		}
		
		return true;
	}

	// overrides Object#hashCode()
	public int hashCode() {
		// Derived only from the type text, which keeps equal types hashing equally.
		int result = this.type.hashCode();
		result *= 31;
		return result;
	}

	// overrides Object#toString()
	public String toString() {
		return this.type;
	}

}
