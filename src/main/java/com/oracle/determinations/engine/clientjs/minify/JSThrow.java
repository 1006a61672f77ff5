/*
 * Node for a throw statement, with the thrown value node in val.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSThrow implements JSNode
{
    JSNode val;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
