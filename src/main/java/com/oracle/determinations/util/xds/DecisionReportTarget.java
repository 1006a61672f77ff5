/*
 * Names the attribute or relationship a decision report should be built for. It is parsed from a
 * target id and a type string that must equal ATTRIBUTE_TARGET or RELATIONSHIP_TARGET, and it
 * carries a relevance-only flag.
 */
package com.oracle.determinations.util.xds;

/**
 * Target for a decision report - either an attribute or 
 * relationship associated with an entity instance.
 */

public final class DecisionReportTarget
{
	public static final String ATTRIBUTE_TARGET = "attribute";
	public static final String RELATIONSHIP_TARGET = "relationship";
	
	private final String targetType;
	private final String relationshipId;
	private final String attributeId;
	/**
	 * Defaults to false; only setRelevantOnly changes it after construction.
	 */
	private boolean relevantOnly = false;
	
	/**
	 * Exactly one of attributeId and relationshipId is filled, and the other is left null. The
	 * type match is exact and case-sensitive, so "Attribute" is rejected, and a null type throws
	 * NullPointerException from equals.
	 */
	public DecisionReportTarget(final String targetId, final String targetTypeParam) {
		if(targetTypeParam.equals(ATTRIBUTE_TARGET)) {
			this.targetType = ATTRIBUTE_TARGET;
			this.attributeId = targetId;
			this.relationshipId = null;
		} else if(targetTypeParam.equals(RELATIONSHIP_TARGET)) {
			this.targetType = RELATIONSHIP_TARGET;
			this.attributeId = null;
			this.relationshipId = targetId;
		} else {
			throw new IllegalArgumentException("Invalid target type '"+targetTypeParam+"' - expected either '"+ATTRIBUTE_TARGET+"' or '"+RELATIONSHIP_TARGET+"'.");
		}
	}

	public boolean isRelevantOnly()
	{
		return relevantOnly;
	}

	public void setRelevantOnly(final boolean relevantOnly) {
		this.relevantOnly = relevantOnly;
	}

	public String getTargetType() {
		return targetType;
	}
	
	public String getAttributeId() {
		return attributeId;
	}

	public String getRelationshipId() {
		return relationshipId;
	}

}
