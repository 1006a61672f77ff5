package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;

/**
 * Variable declaration; names and values are parallel lists, a null value standing for a name
 * declared without an initializer.
 */
public class JSVar implements JSNode
{
    public ArrayList<String> names = new ArrayList<String>();
    public ArrayList<JSNode> values = new ArrayList<JSNode>();

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
