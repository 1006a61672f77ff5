package com.oracle.determinations.engine.local;

import java.io.Serializable;

/**
 * Called when a local expression returns a result.
 */
public interface ExpressionResultHandler extends Serializable
{
    /**
     * Receives a rule's result for one instance; EventHandler acts only on Boolean.TRUE.
     */
    void setValue(LocalEntityInstance e, AbstractRule rule, Object value);
}
