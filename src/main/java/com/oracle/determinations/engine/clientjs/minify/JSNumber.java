/*
 * Leaf node holding a number as text; its constructor is package-private.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSNumber implements JSNode
{
    String value;

    JSNumber(String value)
    {
        this.value = value;
    }

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }

}
