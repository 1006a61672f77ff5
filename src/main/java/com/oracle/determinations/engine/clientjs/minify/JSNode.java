/*
 * Common interface for syntax nodes, whose accept dispatches to the matching JSVisitor overload.
 */
package com.oracle.determinations.engine.clientjs.minify;

public interface JSNode
{
    void accept(JSVisitor jsVisitor);
}
