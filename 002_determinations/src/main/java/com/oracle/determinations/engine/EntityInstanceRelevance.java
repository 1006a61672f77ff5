/*
 * Records which attributes and relationships of one entity instance are relevant, using two bit
 * sets. Both bit sets are sized and indexed through the owning EntityRelevance, so each attribute
 * or relationship maps to a fixed bit.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.collections.OPABitSet;

public final class EntityInstanceRelevance {

  private final EntityRelevance relevantEntity;

  private final EntityInstance entInst;

  private final OPABitSet relevantAttributes;

  private final OPABitSet relevantRelationships;

  EntityInstanceRelevance( EntityRelevance relevantEntity, EntityInstance entInst ) {
    this.relevantEntity = relevantEntity;
    this.entInst = entInst;

    // The size covers value and boolean attributes together, matching EntityRelevance's slot
    // layout.
    this.relevantAttributes = new OPABitSet( relevantEntity.getAttributeSlotSize() );
    this.relevantRelationships = new OPABitSet( relevantEntity.getRelationshipSlotSize() );
  }

  public EntityInstance getEntityInstance() {
    return this.entInst;
  }

  public boolean isAttributeRelevant( Attribute attr ) {
    int slot = this.relevantEntity.getAttributeSlot( attr );
    return this.relevantAttributes.get( slot );
  }

  public boolean isRelationshipRelevant( Relationship rel ) {
    int slot = this.relevantEntity.getRelationshipSlot( rel );
    return this.relevantRelationships.get( slot );
  }

  public void setAttributeRelevant( Attribute attr ) {
    int slot = this.relevantEntity.getAttributeSlot( attr );
    // Bits are only ever set, never cleared, so relevance only accumulates.
    this.relevantAttributes.set( slot );
  }

  public void setRelationshipRelevant( Relationship rel ) {
    int slot = this.relevantEntity.getRelationshipSlot( rel );
    this.relevantRelationships.set( slot );
  }
}
