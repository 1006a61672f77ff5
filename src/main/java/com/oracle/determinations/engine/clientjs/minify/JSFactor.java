/*
 * Node pairing a value with prefix operator strings and suffix nodes; the walker visits the value,
 * then each suffix.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.ArrayList;

public class JSFactor implements JSNode
{
    JSNode value;
    ArrayList<String> prefixes = new ArrayList<String>();
    ArrayList<JSNode> suffixes = new ArrayList<JSNode>();

    @Override
    public void accept(JSVisitor jsVisitor)
    {
        jsVisitor.visit(this);
    }

}
