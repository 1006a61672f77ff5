package com.oracle.determinations.server.assess.data;

/**
 * This encapsulates a desired outcome of an assess operation for a specific relationship.
 * It may return the value of the relationship, a decision report for the relationship 
 * or the values of the attributes of the target entity instances.
 */
public final class RelationshipOutcome extends AssessOutcome {
	/**
	 * Creates an RelationshipOutcome which specifies what an AssessData instance is supposed to output for an entity instance.
	 * 
	 * @param id
	 * @param outcomeStyle - how to output the information about the relationship.
	 */
	public RelationshipOutcome(String id, byte outcomeStyle) {
		// The one style applies to both known and unknown entity instances.
		super(id, outcomeStyle);
	}


	
	/**
	 * Creates an RelationshipOutcome which specifies what an AssessData instance is supposed to output for an entity instance.
	 * This creates an output specification for both known and unknown entity instances.  If it is known, it will use the
	 * knownOutcomeStyle, and if it is unknown, it will use the unknownOutcomeStyle.
	 * 
	 * @param id
	 * @param knownOutcomeStyle
	 * @param unknownOutcomeStyle
	 */
	public RelationshipOutcome(String id, byte knownOutcomeStyle, byte unknownOutcomeStyle) {
		// The known style is used when the instance is known, and the unknown style when it is
		// not.
		super(id, knownOutcomeStyle, unknownOutcomeStyle);
	}

	
	/**
	 * Gets the id of the relationship this outcome represents.
	 * @return
	 */
	public String getRelationshipId() {
		// This returns the same value as getId. The inherited id is the relationship id.
		return id;
	}

}
