/*
 * Node for a conditional expression, whose test, true and false branches are visited in that
 * order.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSTernary implements JSNode
{
    JSNode testVal;
    JSNode trueVal;
    JSNode falseVal;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
