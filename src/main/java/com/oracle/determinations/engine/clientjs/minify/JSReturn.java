/*
 * Node for a return statement; val may be null, and the walker checks for it.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSReturn implements JSNode
{
    JSNode val;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
