/*
 * Syntax tree node for an array literal, holding its element nodes in order.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;

public class JSArrayValue implements JSNode
{
    ArrayList<JSNode> values = new ArrayList<JSNode>();

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }

}
