package com.oracle.determinations.engine;

import com.oracle.determinations.engine.local.LocalAttribute;
import com.oracle.determinations.engine.local.LocalEntity;
import com.oracle.determinations.engine.local.LocalRelationship;
import com.oracle.determinations.engine.util.HaleyBitSet;

/**
 * Relevance bits for one entity. It holds one bit set for attributes and another for
 * relationships, both indexed by slot.
 */
final class DependenciesEntity
{
  private final LocalEntity entity;
  private final HaleyBitSet relevantAttributes;
  private final HaleyBitSet relevantRelationships;

  DependenciesEntity(LocalEntity entity)
  {
    this.entity = entity;
    // One bit per boolean attribute plus one per value attribute, laid out as getSlot describes.
    relevantAttributes = new HaleyBitSet(entity.getBooleanCount() + entity.getValueCount());
    relevantRelationships = new HaleyBitSet(entity.getRelationshipCount());
  }

  boolean isRelevant(Attribute attr)
  {
    return relevantAttributes.get(getSlot(attr));
  }

  boolean isRelevant(Relationship rel)
  {
    // Works only with LocalRelationship; any other implementation throws ClassCastException.
    return relevantRelationships.get(((LocalRelationship) rel).getSlotInEntity());
  }

  void setRelevant(Attribute attr)
  {
    relevantAttributes.set(getSlot(attr));
  }

  void setRelevant(Relationship rel)
  {
    relevantRelationships.set(((LocalRelationship) rel).getSlotInEntity());
  }

  // attributes of value type 1 are placed after the value slots in the bit set
  private int getSlot(Attribute attr)
  {
    LocalAttribute localAttr = (LocalAttribute) attr;
    // With 5 value slots, a type-1 attribute in slot 2 maps to bit 7. Every other attribute uses
    // its slot directly.
    return (localAttr.getSlot() + ((localAttr.getValueType() == 1) ? entity.getValueCount() : 0));
  }
}
