package com.oracle.determinations.remote;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;

/**
 * Represents, as data, the decision report for an attribute or relationship of an entity instance.
 * <p/>
 * <em>Note:</em> In this class, equality does not check that 'detached' and 'session data' flags match. Two decision
 * reports are considered to be the same if they are about the same entity instance label, attribute name, relationship
 * name, silent and invisible flag, base only flag, relevant only flag, start date and end date and this holds regardless
 * of whether or not they are currently detatched or are from the same session data.
 */
public final class DecisionReportData implements Serializable {
    /**
     * Only the target names, instance label, filter flags and date range take part in equality.
     * The session and root node do not.
     */
    private static final long serialVersionUID = -2149626908333788521L;

    private final EntityInstanceData m_EntityInstanceData;
    private final String m_AttributeName;
    private final String m_RelationshipName;
    private boolean m_IncludeSilentAndInvisible;
    private boolean m_RelevantOnly;
    private boolean m_BaseOnly;
    private SessionData m_Session;
    private YearMonthDay m_RelevantStart;
    private YearMonthDay m_RelevantEnd;
    private DecisionReportNodeData m_RootNode;

    DecisionReportData(SessionData sess, EntityInstanceData entInstData, String name,
                       DecisionReportNodeType type) {
        // Without explicit dates the report covers the whole timeline, from EARLIEST to LATEST.
        this(sess, entInstData, name, type, YearMonthDay.EARLIEST, YearMonthDay.LATEST);
    }

    DecisionReportData(SessionData sess, EntityInstanceData entInstData, String name,
                       DecisionReportNodeType type, YearMonthDay relevantStart,
                       YearMonthDay relevantEnd) {
        m_EntityInstanceData = entInstData;
        // Exactly one of the attribute or relationship name is set, and the other stays null. Any
        // other node type is rejected before the root node is built. A null type fails with a
        // NullPointerException while the message is being formed.
        if (type == DecisionReportNodeType.Attribute) {
            m_AttributeName = name;
            m_RelationshipName = null;
        } else if (type == DecisionReportNodeType.Relationship) {
            m_RelationshipName = name;
            m_AttributeName = null;
        } else {
            throw new IllegalArgumentException(
                    "Cannot construct decision report data about the type " + type.getDescription());
        }

        // The root node gets an empty identifier and the same date range. Because the node
        // constructor rejects a null name for these types, a null name fails here.
        m_RootNode = new DecisionReportNodeData(entInstData, type, name, "", relevantStart, relevantEnd);
        m_Session = sess;
        m_RelevantStart = relevantStart;
        m_RelevantEnd = relevantEnd;
    }

    /**
     * Returns the entity instance that this decision report is about.
     *
     * @return The entity instance about which this report is applying.
     */
    public EntityInstanceData getEntityInstance() {
        return m_EntityInstanceData;
    }

    /**
     * Returns the name of the attribute about which this decision report is for.
     *
     * @return The name of the attribute about which this decision report is for, or null if this is a report about a
     *         relationship.
     */
    public String getAttributeName() {
        return m_AttributeName;
    }

    /**
     * Returns the name of the relationship about which this decision report is for.
     *
     * @return The name of the relationship about which this decision report is for, or null if this is a report about an
     *         attribute.
     */
    public String getRelationshipName() {
        return m_RelationshipName;
    }

    /**
     * Returns the type of this decision report.
     *
     * @return The type of this decision report.
     */
    public DecisionReportNodeType getDecisionReportType() {
        // The type is derived from whichever name is null. This relies on the constructor setting
        // exactly one of them.
        if (m_RelationshipName == null) {
            return DecisionReportNodeType.Attribute;
        } else {
            return DecisionReportNodeType.Relationship;
        }
    }

    /**
     * Returns whether this report will include silent and invisible rules that may exist or will exist within the
     * report.
     *
     * @return True if this report will include silent and invisible rules, otherwise false.
     */
    public boolean getIncludeSilentAndInvisible() {
        return m_IncludeSilentAndInvisible;
    }

    /**
     * Sets whether this report will include silent and invisible rules.
     *
     * @param includeSilentAndInvisible True if this report will include silent and invisible rules that may exist within
     *                                  the report, otherwise false.
     */
    public void setIncludeSilentAndInvisible(boolean includeSilentAndInvisible) {
        this.m_IncludeSilentAndInvisible = includeSilentAndInvisible;
    }

    /**
     * Returns whether only the rules that were relevant in the decision will be shown in the report.
     *
     * @return True if only the rules that were relevant in the decision will be shown in the report, otherwise false.
     */
    public boolean getRelevantOnly() {
        return m_RelevantOnly;
    }

    /**
     * Sets whether this report will include only those rules that were relevant in the decision.
     *
     * @param relevantOnly True if this report will include only those rules that were relevant in the decision,
     *                     otherwise false.
     */
    public void setRelevantOnly(boolean relevantOnly) {
        this.m_RelevantOnly = relevantOnly;
    }

    /**
     * Returns whether only the rules will be shown in the report, not their dependents.
     *
     * @return True if only the rules will be shown in the report, not their dependents, otherwise false.
     */
    public boolean getBaseOnly() {
        return m_BaseOnly;
    }

    /**
     * Sets whether only the rules will be shown in the report, not their dependents.
     *
     * @param baseOnly True if only the rules will be shown in the report, not their dependents, otherwise false.
     */
    public void setBaseOnly(boolean baseOnly) {
        this.m_BaseOnly = baseOnly;
    }

    /**
     * Returns the change point date that is the earliest point in time that will be included in the report.
     *
     * @return The change point date that is the earliest point in time that will be included in the report.
     */
    public YearMonthDay getRelevantStartDate() {
        return m_RelevantStart;
    }

    /**
     * Sets the change point date that is the earliest point in time that will be included in the report.
     *
     * @param relevantStartDate The change point date that is the earliest point in time that will be included in the
     *                          report.
     */
    public void setRelevantStartDate(YearMonthDay relevantStartDate) {
        this.m_RelevantStart = relevantStartDate;
    }

    /**
     * Returns the change point date that is the latest point in time that will be included in the report.
     *
     * @return The change point date that is the latest point in time that will be included in the report.
     */
    public YearMonthDay getRelevantEndDate() {
        return m_RelevantEnd;
    }

    /**
     * Sets the change point date that is the latest point in time that will be included in the report.
     *
     * @param relevantEndDate The change point date that is the latest point in time that will be included in the
     *                        report.
     */
    public void setRelavantEndDate(YearMonthDay relevantEndDate) {
        this.m_RelevantEnd = relevantEndDate;
    }

    /**
     * Returns the root node of this decision report.
     *
     * @return The root node of this decision report.
     */
    public DecisionReportNodeData getRootNode() {
        return m_RootNode;
    }

    /**
     * Sets the root node of this decision report.
     *
     * @param value The root node of this decision report.
     */
    public void setRootNode(DecisionReportNodeData value) {
        m_RootNode = value;
    }

    /**
     * Returns whether this decision report is detached or not.
     *
     * @return True if this decision report is detached, otherwise false.
     */
    public boolean isDetached() {
        // Detached simply means no session is held. Nothing shown here reattaches a report once
        // detach has run.
        return m_Session == null;
    }

    void detach() {
        m_Session = null;
    }


    /**
     * Entity instances are compared by instance label, not by object identity. Both labels and
     * both dates must be non-null, or this throws. Setting a null date through a setter therefore
     * breaks equals and hashCode.
     */
    @Override
    public boolean equals(Object o2) {
        if (this == o2) {
            return true;
        }

        if (!(o2 instanceof DecisionReportData)) {
            return false;
        }

        DecisionReportData drd = (DecisionReportData) o2;
        if (!(m_BaseOnly == drd.m_BaseOnly && m_IncludeSilentAndInvisible == drd.m_IncludeSilentAndInvisible &&
              m_RelevantOnly == drd.m_RelevantOnly)) {
            return false;
        }

        if (!m_EntityInstanceData.getInstanceLabel().equals(drd.m_EntityInstanceData.getInstanceLabel())) {
            return false;
        }
        if (m_AttributeName != null ? !m_AttributeName.equals(drd.m_AttributeName) : drd.m_AttributeName != null) {
            return false;
        }

        if (m_RelationshipName != null ? !m_RelationshipName.equals(drd.m_RelationshipName) :
            drd.m_RelationshipName != null) {
            return false;
        }

        if (!m_RelevantStart.equals(drd.m_RelevantStart)) {
            return false;
        }

        return m_RelevantEnd.equals(drd.m_RelevantEnd);
    }

    /**
     * This must use the same fields as equals. The flags and dates are mutable, so changing them
     * while the object is a hash key or set member changes its bucket.
     */
    @Override
    public int hashCode() {
        // For example, with only the label hash set and all else zero or false, the result is the
        // label hash multiplied by 31 seven times, plus the two date hashes.
        int result = m_EntityInstanceData.getInstanceLabel().hashCode();
        result = 31 * result + (m_AttributeName != null ? m_AttributeName.hashCode() : 0);
        result = 31 * result + (m_RelationshipName != null ? m_RelationshipName.hashCode() : 0);
        result = 31 * result + (m_IncludeSilentAndInvisible ? 1 : 0);
        result = 31 * result + (m_RelevantOnly ? 1 : 0);
        result = 31 * result + (m_BaseOnly ? 1 : 0);
        result = 31 * result + m_RelevantStart.hashCode();
        result = 31 * result + m_RelevantEnd.hashCode();
        return result;
    }
}
