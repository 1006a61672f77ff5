package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;

/**
 * Definition of an inferred entity instance rule option.
 */
public final class EntityInstanceRuleOption
{
    /** Expression that returns the value of the identifying attribute of the inferred entity instance */
    public final Expression identityExpression;

    /** Expression evaluated to determine whether the entity instance should exist or not */
    public final Expression conditionExpression;

    /**
     * Constructs a new rule option.
     *
     * @param identityExpression Expression returning the identifying value of the entity instance
     * @param conditionExpression Condition expression determining whether or not the entity instance exists
     */
    public EntityInstanceRuleOption(final Expression identityExpression, final Expression conditionExpression)
    {
        // Both expressions are required here so the rule can evaluate and backward chain them
        // without null checks.
        if (identityExpression == null)
            throw new IllegalArgumentException("Identity of entity instance is required in an entity instance conclusion");

        if (conditionExpression == null)
            throw new IllegalArgumentException("Condition is required in an entity instance conclusion");

        this.identityExpression = identityExpression;
        this.conditionExpression = conditionExpression;
    }
}
