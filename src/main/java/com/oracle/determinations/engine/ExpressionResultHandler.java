package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * Called when a local expression returns a result.
 */
public interface ExpressionResultHandler extends Serializable
{
    /**
     * Receives a rule's result for one instance; EventHandler acts only on Boolean.TRUE.
     */
    void setValue(EntityInstance e, AbstractRule rule, Object value);
}
