package com.oracle.determinations.engine.clientjs.minify;

/**
 * "new" applied to an expression, e.g. Foo with an invoke suffix for "new Foo(x)".
 */
public class JSNew implements JSNode
{
    public JSNode value;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
