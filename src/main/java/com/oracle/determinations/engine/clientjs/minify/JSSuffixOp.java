/*
 * Leaf node holding a suffix operator string; the walker does not descend into it.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSSuffixOp implements JSNode
{
    public JSSuffixOp(String value)
    {
        this.op = value;
    }

    String op;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
