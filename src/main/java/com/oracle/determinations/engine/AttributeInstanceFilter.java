/*
 * Predicate deciding whether an attribute on an entity instance is accepted.
 */
package com.oracle.determinations.engine;

public interface AttributeInstanceFilter
{
  boolean accept(EntityInstance declaration, Attribute attribute)
  ;
}
