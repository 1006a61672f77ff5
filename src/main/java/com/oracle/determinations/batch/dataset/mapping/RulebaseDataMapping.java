package com.oracle.determinations.batch.dataset.mapping;

/**
 * A configured mapping between a data source field and a rulebase attribute or relationship.
 */
public interface RulebaseDataMapping {
}
