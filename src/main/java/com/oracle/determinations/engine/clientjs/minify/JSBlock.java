/*
 * Syntax tree node for a block, keeping its statement nodes in order in body.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;

public class JSBlock implements JSNode
{
    ArrayList<JSNode> body = new ArrayList<JSNode>();

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
