/*
 * Node for an object literal, with field name strings and value nodes in two separate lists;
 * visitors walk only the values.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;

public class JSObjectValue implements JSNode
{
    ArrayList<String> fields = new ArrayList<String>();
    ArrayList<JSNode> values = new ArrayList<JSNode>();

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }

}
