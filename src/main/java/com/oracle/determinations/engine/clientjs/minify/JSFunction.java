/*
 * Node for a function with a name, parameter names and body statements; params starts null, while
 * body starts empty.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;
import java.util.List;

public class JSFunction implements JSNode
{
    List<String> params;
    List<JSNode> body = new ArrayList<JSNode>();
    String name;

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
