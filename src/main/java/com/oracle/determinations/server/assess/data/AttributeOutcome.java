package com.oracle.determinations.server.assess.data;

/**
 * This encapsulates a desired outcome of an assess operation for a specific attribute.
 * It may return the value of a base attribute, the value of an entity attribute, a decision report for a base attribute or entity attribute
 * and the rules used to determine the value and the entity instances the base attributes were pulled from.
 */
public final class AttributeOutcome extends AssessOutcome {
	/**
	 * Creates an AttributeOutcome which specifies what an AssessData instance is supposed to output for an entity instance.
	 * 
	 * @param id
	 * @param outcomeStyle - how to output the information about the attribute.
	 */
	public AttributeOutcome(String id, byte outcomeStyle) {
		// The one style applies to both known and unknown entity instances.
		super(id, outcomeStyle);
	}


	
	/**
	 * Creates an AttributeOutcome which specifies what an AssessData instance is supposed to output for an entity instance.
	 * This creates an output specification for both known and unknown entity instances.  If it is known, it will use the
	 * knownOutcomeStyle, and if it is unknown, it will use the unknownOutcomeStyle.
	 * 
	 * @param id
	 * @param knownOutcomeStyle
	 * @param unknownOutcomeStyle
	 */
	public AttributeOutcome(String id, byte knownOutcomeStyle, byte unknownOutcomeStyle) {
		// The known style is used when the instance is known, and the unknown style when it is
		// not.
		super(id, knownOutcomeStyle, unknownOutcomeStyle);
	}

	
	/**
	 * Gets the id of the attribute this outcome represents.
	 * @return
	 */
	public String getAttributeId() {
		// This returns the same value as getId. The inherited id is the attribute id.
		return id;
	}

}
