package com.oracle.determinations.engine.clientjs.minify;

/**
 * For loop; init is a JSVar or an expression, the walker visits init, cond, post then body.
 */
public class JSFor implements JSNode
{
    public String label;
    public JSNode init;
    public JSNode cond;
    public JSNode post;
    public JSNode body;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
