/*
 * Node for a labelled while loop; the walker visits the condition first, then the body.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSWhile implements JSNode
{
    public String label;
    public JSNode cond;
    public JSNode body;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
