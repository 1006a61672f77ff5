/*
 * Provides one shared marker object for a failed expression evaluation; the private constructor
 * and readResolve keep it the single instance.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * Static object representing a failure in evaluating an expression.
 */
public final class ExpressionFailure implements Serializable
{
    public static final ExpressionFailure INSTANCE = new ExpressionFailure();
	private static final long serialVersionUID = 4374374812903206969L;
    
    private ExpressionFailure()
    {
    }

    /**
     * Serialization swaps each deserialized copy for INSTANCE, so a restored failure is the same
     * object.
     */
    private Object readResolve()
    {
        return INSTANCE;
    }
    
    public String toString()
    {
    	return "ExpressionFailure{}";
    }
}
