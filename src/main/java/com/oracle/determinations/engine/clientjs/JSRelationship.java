/*
 * Data holder linking a source entity to a target entity under a name and revname.
 */
package com.oracle.determinations.engine.clientjs;

public class JSRelationship
{
    public String name;
    public String revname;
    public JSEntity source;
    public JSEntity target;
}
