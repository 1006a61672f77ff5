/*
 * Records as bits which of one entity instance's attributes, relationships and individual
 * relationship targets are relevant. Attribute and relationship bits use slot numbers from the
 * shared EntityRelevance. Per-relationship target bits are indexed by target identifier and
 * allocated only when first set. The instance is held as session, entity and name, and it is
 * looked up again on each getEntityInstance call.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.collections.OPABitSet;

public final class EntityInstanceRelevance {

   private final EntityRelevance relevantEntity;

   private final Session session;
   private final Entity ent;
   private final String instName;


   private final OPABitSet relevantAttributes;
   private final OPABitSet relevantRelationships;
   /**
    * One bit set per relationship slot; the array stays null until an item is first marked.
    */
   private OPABitSet[] relevantRelationshipItems = null;


   EntityInstanceRelevance(EntityRelevance relevantEntity, EntityInstance entInst) {
      this.relevantEntity = relevantEntity;
      this.session = entInst.getSession();
      this.ent = entInst.getEntity();
      this.instName = entInst.getName();
      this.relevantAttributes = new OPABitSet(relevantEntity.getAttributeSlotSize());
      this.relevantRelationships = new OPABitSet(relevantEntity.getRelationshipSlotSize());
   }


   public EntityInstance getEntityInstance() {
      return ent.getEntityInstance(session, instName);
   }


   public boolean isAttributeRelevant(Attribute attr) {
      int slot = relevantEntity.getAttributeSlot(attr);
      return relevantAttributes.get(slot);
   }


   public boolean isRelationshipRelevant(Relationship rel) {
      int slot = relevantEntity.getRelationshipSlot(rel);
      return relevantRelationships.get(slot);
   }


   public void setAttributeRelevant(Attribute attr) {
      int slot = relevantEntity.getAttributeSlot(attr);
      relevantAttributes.set(slot);
   }


   public void setRelationshipRelevant(Relationship rel) {
      int slot = relevantEntity.getRelationshipSlot(rel);
      relevantRelationships.set(slot);
   }


   /**
    * Returns false when no item of any relationship, or no item of this relationship, has been
    * marked.
    */
   public boolean isRelationshipItemRelevant(Relationship rel, EntityInstance target) {
      if (relevantRelationshipItems == null) {
         return false;
      }
      OPABitSet relevantItems = relevantRelationshipItems[relevantEntity.getRelationshipSlot(rel)];

      return relevantItems != null && relevantItems.get(target.getIdentifier());
   }


   /**
    * A relationship's bit set is sized from the target entity's maximum identifier as it stands
    * when that relationship is first used.
    */
   public void setRelationshipItemRelevant(Relationship rel, EntityInstance target) {
      if (relevantRelationshipItems == null) {
         relevantRelationshipItems = new OPABitSet[relevantEntity.getRelationshipSlotSize()];
      }
      OPABitSet relevantItems = relevantRelationshipItems[relevantEntity.getRelationshipSlot(rel)];
      if (relevantItems == null) {
         relevantItems = new OPABitSet(target.getSession().getMaximumEntityInstanceId(rel.getTargetEntity()) + 1);
         relevantRelationshipItems[relevantEntity.getRelationshipSlot(rel)] = relevantItems;
      }
      relevantItems.set(target.getIdentifier());
   }
}
