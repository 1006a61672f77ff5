/*
 * Node for a continue statement and its label; it has no child nodes.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSContinue implements JSNode
{
    public String label;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
