package com.oracle.determinations.remote;

import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Designates the relationship or attribute that is the target of a Decision Report.
 * It is a composite of multiple filter conditions that allow further narrowing of the report content.
 */
public final class DecisionReportTarget {

    /**
     * Target types are matched with equals against these strings, so the comparison is case
     * sensitive.
     */
    public static final String ATTRIBUTE_TARGET = "attribute";
    public static final String RELATIONSHIP_TARGET = "relationship";

    // mutually exclusive guys
    private String targetType = null;
    private String relationshipId = null;
    private String attributeId = null;
    // filters
    private boolean ignoreSilentAndInvisible = false;
    private boolean baseOnly = false;
    private boolean relevantOnly = false;
    // default range
    private YearMonthDay earliest = YearMonthDay.EARLIEST;
    private YearMonthDay latest = YearMonthDay.LATEST;

    /**
     * Creates a DecisionReportTarget for the specified attribute or relationship ID.
     *
     * @param targetId   The ID of the target for which this is the report.
     * @param targetType The type of report.
     * @throws IllegalArgumentException If the specified target type is invalid.
     */
    public DecisionReportTarget(String targetId, String targetType) {
        // A null target type throws NullPointerException rather than IllegalArgumentException.
        // Exactly one of the two ids is set.
        if (targetType.equals(ATTRIBUTE_TARGET)) {
            this.targetType = ATTRIBUTE_TARGET;
            attributeId = targetId;
        } else if (targetType.equals(RELATIONSHIP_TARGET)) {
            this.targetType = RELATIONSHIP_TARGET;
            relationshipId = targetId;
        } else {
            throw new IllegalArgumentException("Invalid target type '" + targetType + "' - expected either '" +
                                               ATTRIBUTE_TARGET + "' or '" + RELATIONSHIP_TARGET + "'.");
        }
    }

    /**
     * Annihilates the state of this instance.
     */
    public void clear() {
        // The type becomes an empty string, not null, so after clear it matches neither target
        // constant. The filters and date range are kept.
        targetType = "";
        relationshipId = null;
        attributeId = null;
    }

    /**
     * Sets the attribute identifier for this DecisionReportTarget.
     *
     * @param id The ID of the attribute.
     */
    public void setAttributeId(String id) {
        // Clearing first keeps the two ids mutually exclusive, so the relationship id is null
        // afterwards.
        clear();
        targetType = ATTRIBUTE_TARGET;
        attributeId = id;
    }

    /**
     * Sets the relationship identifier for this DecisionReportTarget.
     *
     * @param id The ID of the relationship.
     */
    public void setRelationshipId(String id) {
        // Clearing first keeps the two ids mutually exclusive, so the attribute id is null
        // afterwards.
        clear();
        targetType = RELATIONSHIP_TARGET;
        relationshipId = id;
    }

    /**
     * Returns whether this report will exclude silent and invisible rules.
     *
     * @return True if this report will exclude silent and invisible rules, otherwise false.
     */
    public boolean isIgnoreSilentAndInvisible() {
        return ignoreSilentAndInvisible;
    }

    /**
     * Sets whether this report will exclude silent and invisible rules.
     *
     * @param ignoreSilentAndInvisible True if report is to exclude silent and invisible rules, otherwise false.
     */
    public void setIgnoreSilentAndInvisible(boolean ignoreSilentAndInvisible) {
        this.ignoreSilentAndInvisible = ignoreSilentAndInvisible;
    }

    /**
     * Returns whether to only return the base value for the attribute, not its computed values.
     *
     * @return True if to only return the base value for the attribute, not its computed values, otherwise false.
     */
    public boolean isBaseOnly() {
        return baseOnly;
    }

    /**
     * Sets whether to only return the base value for the attribute, not its computed values.
     *
     * @param baseOnly True if to only return the base value for the attribute, not its computed values, otherwise false.
     */
    public void setBaseOnly(boolean baseOnly) {
        this.baseOnly = baseOnly;
    }

    /**
     * Returns whether to only include relevant rules.
     *
     * @return True if to only include relevant rules, otherwise false. The default is false.
     */
    public boolean isRelevantOnly() {
        return relevantOnly;
    }

    /**
     * Sets whether to only include relevant rules.
     *
     * @param relevantOnly True if to only include relevant rules, otherwise false.
     */
    public void setRelevantOnly(boolean relevantOnly) {
        this.relevantOnly = relevantOnly;
    }

    /**
     * Returns the earliest change point date to include in the report.
     *
     * @return The earliest change point date to include in the report.
     */
    public YearMonthDay getEarliest() {
        return earliest;
    }

    /**
     * Set the earliest point in the temporal survey to include in the report.
     *
     * @param earliest The point in the temporal survey to include in the report.
     */
    public void setEarliest(YearMonthDay earliest) {
        this.earliest = earliest;
    }

    /**
     * Returns the latest change point date to include in the report.
     *
     * @return The latest change point date to include in the report.
     */
    public YearMonthDay getLatest() {
        return latest;
    }

    /**
     * Set the latest point in the temporal survey to include in the report.
     *
     * @param latest The latest point in the temporal survey to include in the report.
     */
    public void setLatest(YearMonthDay latest) {
        this.latest = latest;
    }

    /**
     * Returns ATTRIBUTE_TARGET or RELATIONSHIP_TARGET, or an empty string after clear.
     */
    String getTargetType() {
        return targetType;
    }

    String getAttributeId() {
        return attributeId;
    }

    String getRelationshipId() {
        return relationshipId;
    }
}
