package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Attribute;

import java.util.Collection;

/**
 * A simple visitor used to determine what attributes are referenced by an expression.
 *
 * This visitor is immutable and thread-safe.
 */
public final class ContributingAttributeVisitor extends ExpressionVisitor
{
    /**
     * The single instance of this class.
     */
    public static final ContributingAttributeVisitor INSTANCE;

    /**
     * Private constructor: the visitor holds no state, so the single INSTANCE can be shared by all
     * callers and threads. The collection to fill is passed with each call.
     */
    private ContributingAttributeVisitor()
    {
    }

    @Override
    public void visitExpression(Expression expr, Object arg)
    {
        // feature bit 8 marks an attribute reference
        if ((expr.getFeatures() & 8) != 0)
        {
            ExpressionAttributeRef attrRef = (ExpressionAttributeRef) expr;
            Collection coll = (Collection) arg;
            Attribute attr = attrRef.getAttribute();
            // Checking before adding keeps each attribute once even when the caller passes a List,
            // and keeps the order in which they were first seen.
            if (! coll.contains(attr))
                coll.add(attr);
        }
        // Children are always visited, so references nested at any depth are collected, each
        // parent before its descendants.
        expr.acceptChildren(this, arg);
    }

    static
    {
        INSTANCE = new ContributingAttributeVisitor();
    }
}
