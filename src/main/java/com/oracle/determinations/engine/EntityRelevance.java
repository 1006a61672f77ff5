/*
 * Holds the part of a RelevanceReport that belongs to one entity. It keeps one
 * EntityInstanceRelevance per instance, in a list indexed by the instance identifier, and it maps
 * attributes and relationships to the bit positions those records use. The records are created
 * lazily.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;

public final class EntityRelevance {

  private final RelevanceReport report;

  private final Entity entity;

  private final ArrayList entInsts = new ArrayList();

  protected EntityRelevance( RelevanceReport report, Entity entity ) {
    this.report = report;
    this.entity = entity;
  }

  public RelevanceReport getReport() {
    return this.report;
  }

  public Entity getEntity() {
    return this.entity;
  }

  public EntityInstanceRelevance getInstance( EntityInstance entInst ) {
    // The check is by identity, so an instance of a different Entity object is rejected even if
    // the names match.
    if( entInst.getEntity() != this.entity ) {
      throw new IllegalArgumentException( "Entity instance is not an instance of \'" + this.entity.getName() + "\'" );
    }

    // each EntityInstance 'knows' its position within the
    // collection of Entity Instances of the same kind
    int slot = entInst.getIdentifier();

    // An identifier past the end of the list means no record yet; a padded gap inside the list
    // also returns null.
    if( slot >= this.entInsts.size() ) {
      return null;
    }

    return (EntityInstanceRelevance)this.entInsts.get( slot );
  }

  public EntityInstanceRelevance getOrCreateInstance( EntityInstance entInst ) {
    EntityInstanceRelevance relEntInst = getInstance( entInst );
    if( relEntInst == null ) {
      int slot = entInst.getIdentifier();

      // The list is padded with nulls up to the slot; for an empty list and identifier 2, three
      // nulls are added, then index 2 is replaced.
      while( slot >= this.entInsts.size() ) {
        this.entInsts.add( null );
      }

      relEntInst = new EntityInstanceRelevance( this, entInst );
      this.entInsts.set( slot, relEntInst );
    }

    return relEntInst;
  }

  protected int getAttributeSlotSize() {
    return this.entity.getBooleanCount() + this.entity.getValueCount();
  }

  protected int getAttributeSlot( Attribute attr ) {
    int slot = attr.getSlot();

    // boolean attribute slots follow the value attribute slots
    if( attr.getValueType() == AttributeType.BOOLEAN ) {
      // With 3 value attributes, a boolean attribute in slot 1 maps to bit 4.
      slot += this.entity.getValueCount();
    }

    return slot;
  }

  protected int getRelationshipSlotSize() {
    return this.entity.getRelationshipCount();
  }

  protected int getRelationshipSlot( Relationship rel ) {
    // Only relationships whose source is this entity have a slot here.
    if( rel.getSourceEntity() != this.entity ) {
      throw new IllegalArgumentException( "Relationship \'" + rel.getName() + "\' does not belong to entity \'" +
                                          this.entity.getName() + "\'" );
    }

    int slot = rel.getSlotInEntity();
    return slot;
  }

}
