/*
 * Node wrapping the expression inside an index access; the walker descends into that value.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSIndex implements JSNode
{
    public  JSIndex(JSNode line)
    {
        this.value = line;
    }

    JSNode value;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }

}
