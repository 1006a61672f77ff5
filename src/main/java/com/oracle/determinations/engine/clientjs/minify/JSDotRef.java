package com.oracle.determinations.engine.clientjs.minify;

/**
 * Member access suffix ".field"; field names are never rewritten by the minifier.
 */
public class JSDotRef implements JSNode
{
    public JSDotRef(String field)
    {
        this.field = field;
    }

    public String field;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
