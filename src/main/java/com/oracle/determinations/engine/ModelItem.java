package com.oracle.determinations.engine;

/**
 * An attribute or relationship of the policy model, named and belonging to an entity.
 */
public interface ModelItem
{
    String getName();

    Entity getEntity();
}
