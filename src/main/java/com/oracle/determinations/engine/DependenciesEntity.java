/*
 * Records which attributes and relationships of one entity have been marked, in two bit sets sized
 * from the entity's counts. Boolean and value attributes share one bit set, with boolean
 * attributes shifted past the value slots so the two slot numberings do not collide. Relationships
 * use their slot in the entity directly.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.util.collections.OPABitSet;

final class DependenciesEntity
{
  private final Entity entity;
  private final OPABitSet relevantAttributes;
  private final OPABitSet relevantRelationships;

  DependenciesEntity(Entity entity)
  {
    this.entity = entity;
    relevantAttributes = new OPABitSet(entity.getBooleanCount() + entity.getValueCount());
    relevantRelationships = new OPABitSet(entity.getRelationshipCount());
  }

  boolean isRelevant(Attribute attr)
  {
    return relevantAttributes.get(getSlot(attr));
  }

  boolean isRelevant(Relationship rel)
  {
    return relevantRelationships.get(rel.getSlotInEntity());
  }

  void setRelevant(Attribute attr)
  {
    relevantAttributes.set(getSlot(attr));
  }

  void setRelevant(Relationship rel)
  {
    relevantRelationships.set(rel.getSlotInEntity());
  }

  // attributes of value type 1 are placed after the value slots in the bit set
  private int getSlot(Attribute attr)
  {
    // For example, with 3 value attributes, the boolean attribute in slot 0 maps to bit 3, while
    // the value attribute in slot 0 stays at bit 0.
    return (attr.getSlot() + ((attr.getValueType() == AttributeType.BOOLEAN) ? entity.getValueCount() : 0));
  }
}
