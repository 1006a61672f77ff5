/*
 * Leaf node holding an identifier name given at construction, with no children to visit.
 */
package com.oracle.determinations.engine.clientjs.minify;

public class JSIdentifier implements JSNode
{
    public JSIdentifier(String value)
    {
        this.identifier = value;
    }

    String identifier;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
