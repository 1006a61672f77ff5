/*
 * Plain data holder for an attribute's name, type byte and owning entity.
 */
package com.oracle.determinations.engine.clientjs;

public class JSAttribute
{
    public String name;
    public byte type;
    public JSEntity entity;
}
