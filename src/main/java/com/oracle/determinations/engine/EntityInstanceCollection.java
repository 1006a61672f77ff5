/*
 * Defines a group of related entity instances that can be iterated, tested for membership or
 * completeness, narrowed by one target, and compared.
 */
package com.oracle.determinations.engine;

public interface EntityInstanceCollection
{
  // How to iterate over instances
  public Iterable<EntityInstance> trueTargets();

  public Object isComplete();

  public Object isTarget(EntityInstance inst);

  public EntityInstanceCollection withoutTarget(EntityInstance inst);

  public boolean isEquivalent(EntityInstanceCollection other);
}
