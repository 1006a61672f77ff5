package com.oracle.determinations.engine.clientjs.minify;

/**
 * If statement; elseBody is null when there is no else branch.
 */
public class JSIf implements JSNode
{
    public JSNode cond;
    public JSNode body;
    public JSNode elseBody;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
