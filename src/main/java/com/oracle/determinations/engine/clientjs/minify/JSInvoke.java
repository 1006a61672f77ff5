/*
 * Node for a call's argument list, where each argument node is visited in order.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;

public class JSInvoke implements JSNode
{
    ArrayList<JSNode> params = new ArrayList<JSNode>();

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }

}
