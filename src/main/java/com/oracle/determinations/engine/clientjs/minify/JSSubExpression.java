/*
 * Node wrapping a single inner expression, which visitors descend into.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSSubExpression implements JSNode
{
    JSNode value;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
