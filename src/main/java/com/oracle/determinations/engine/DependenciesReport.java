/*
 * Collects the attributes and relationships marked as dependencies within one rulebase, grouped
 * per entity in DependenciesEntity records that are created on first mark. The first time an item
 * that no rule targets is marked, it is also added to the base dependencies list, so that list
 * holds each such item once, in marking order. Queries on an entity that was never marked return
 * false.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DependenciesReport
{
  private final Rulebase rulebase;
  private final DependenciesEntity[] entities;  // indexed by entity slot
  private final List baseDependencies;


  public DependenciesReport(Rulebase rulebase)
  {
    this.rulebase = rulebase;
    // Sized one past the entity count; entity slots are used directly as indexes.
    entities = new DependenciesEntity[rulebase.getEntityCount() + 1];
    baseDependencies = new ArrayList();
  }


  public boolean isDependency(Attribute attr)
  {
    DependenciesEntity relevance = getEntity(attr.getEntity());
    return (relevance == null) ? false : relevance.isRelevant(attr);
  }


  public boolean isDependency(Relationship rel)
  {
    DependenciesEntity relevance = getEntity(rel.getSourceEntity());
    return (relevance == null) ? false : relevance.isRelevant(rel);
  }


  public Collection getBaseDependencies()
  {
    // Read-only view of the live list, so marks made later still show through it.
    return Collections.unmodifiableCollection(baseDependencies);
  }


  public void markDependency(Attribute attr)
  {
    DependenciesEntity depEntity = getOrCreateEntity(attr.getEntity());

    // This bit check makes repeat marks do nothing, which keeps the base dependencies free of
    // duplicates.
    if (!depEntity.isRelevant(attr))
    {
      depEntity.setRelevant(attr);
      if (!attr.hasInfluencingRule())
      {
        baseDependencies.add(attr);
      }
    }
  }


  public void markDependency(Relationship rel)
  {
    DependenciesEntity depEntity = getOrCreateEntity(rel.getSourceEntity());

    if (!depEntity.isRelevant(rel))
    {
      depEntity.setRelevant(rel);
      if (!rel.hasInfluencingRule())
      {
        baseDependencies.add(rel);
      }
    }
  }


  private DependenciesEntity getEntity(Entity ent)
  {
    // Both lookups reject an entity from another rulebase with IllegalArgumentException before
    // indexing by its slot.
    if (ent.getRulebase() != rulebase)
    {
      throw new IllegalArgumentException("Entity '" + ent.getName() + "' does not belong to this rulebase");
    }

    return entities[ent.getSlot()];
  }


  private DependenciesEntity getOrCreateEntity(Entity ent)
  {
    if (ent.getRulebase() != rulebase)
    {
      throw new IllegalArgumentException("Entity '" + ent.getName() + "' does not belong to this rulebase");
    }

    int slot = ent.getSlot();
    DependenciesEntity relevance = entities[slot];
    if (relevance == null)
    {
      relevance = new DependenciesEntity(ent);
      entities[slot] = relevance;
    }

    return relevance;
  }
}
