/*
 * Node holding a list of factor nodes and a list of operator strings; both lists are public and
 * start empty.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;
import java.util.List;

public class JSTerm implements JSNode
{
    public List<JSNode> factors = new ArrayList<JSNode>();
    public List<String> ops = new ArrayList<String>();

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }
}
