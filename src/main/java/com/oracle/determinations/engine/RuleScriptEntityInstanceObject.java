package com.oracle.determinations.engine;

/**
 * The script-side object of an entity instance: scripts read and write its attributes and
 * relationships by name. Kept on the instance (EntityInstance.getScriptObject).
 */
public interface RuleScriptEntityInstanceObject
{
    Object readAttribute(String name);

    Object writeAttribute(String name, Object value);
}
