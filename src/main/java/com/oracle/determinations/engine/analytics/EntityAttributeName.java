/*
 * Immutable pair of an entity name and an attribute name, used as the goal key in coverage. It has
 * value equality and a binary form made of the two strings.
 */
package com.oracle.determinations.engine.analytics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EntityAttributeName {
   private final String entity, attribute;
   
   public EntityAttributeName(String entity, String attribute) {
      this.entity = entity;
      this.attribute = attribute;
   }
   
   public String getEntityName() {
      return entity;
   }
   
   public String getAttributeName() {
      return attribute;
   }
   
   public int hashCode() {
      // Sums both hashes, which stays consistent with equals; swapping entity and attribute gives
      // the same hash but objects that are not equal. A null name throws here.
      return entity.hashCode() + attribute.hashCode();
   }
   
   public boolean equals(Object obj) {
      if( !(obj instanceof EntityAttributeName) ) {
         return false;
      }
      
      EntityAttributeName otherEntAttr = (EntityAttributeName) obj;
      return this.entity.equals( otherEntAttr.entity ) && this.attribute.equals( otherEntAttr.attribute );
   }
   
   /**
    * read expects the entity first and then the attribute, matching this order.
    */
   public void write(DataOutput output) throws IOException {
      output.writeUTF( entity );
      output.writeUTF( attribute );
   }
   
   public static EntityAttributeName read(DataInput input) throws IOException {
      String entity = input.readUTF();
      String attribute = input.readUTF();
      return new EntityAttributeName(entity,attribute);
   }
}
