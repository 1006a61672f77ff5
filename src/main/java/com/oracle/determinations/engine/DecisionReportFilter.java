package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.EventListener;

/**
 * The Decision Report Filter interface.
 */
public interface DecisionReportFilter extends EventListener, Serializable {

    /**
     * Determines if an {@link Attribute} should be filtered from the
     * {@link DecisionReport}.
     *
     * @param entityInstance
     *            the {@link EntityInstance} containing the attribute
     * @param attribute
     *            the {@link Attribute} to test
     *
     * @return the {@link DecisionReportFilterResult} for the specified
     *         attribute
     */
    public abstract DecisionReportFilterResult getAttributeFilter(EntityInstance entityInstance, Attribute attribute);

    /**
     * Determines if a {@link Relationship} should be filtered from the
     * {@link DecisionReport}.
     *
     * @param entityInstance
     *            the {@link EntityInstance} containing the relationship
     * @param relationship
     *            the {@link Relationship} to test
     *
     * @return the {@link DecisionReportFilterResult} for the specified
     *         relationship visibility
     */
    public abstract DecisionReportFilterResult getRelationshipFilter(EntityInstance entityInstance, Relationship relationship);
}
