/*
 * Leaf node for a string literal, keeping its text as given to the constructor.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSString implements JSNode
{
    public JSString(String value)
    {
        this.text = value;
    }

    String text;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }

}
