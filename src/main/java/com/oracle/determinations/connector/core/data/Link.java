package com.oracle.determinations.connector.core.data;

import java.util.LinkedList;
import java.util.List;

/**
 *  Represents a link to/between rows in an input document.
 *  Mirrors a {@code Relationship} link in an instance of a Determinations
 *  Entity Instance. Each link exists in a {@link Row} of a <var>source</var>
 *  table, may contain one or more <var>reference</var> rows, and points to a
 *  named {@link Table} with possible <var>target</var> rows.
 */
public class Link {

   private final String name;
   private final String target;
   /**
    * Reference row IDs in the order added; duplicates are kept.
    */
   private final List<String> references;
   private final Row row;

   /**
    * Package-private, so links are created only by classes in this package. The reference list
    * starts empty.
    */
   Link(String name,
        String target,
        Row row) {
      this.name = name;
      this.target = target;
      this.row = row;
      this.references = new LinkedList<String>();
   }

   /**
    *  Returns the row this link belongs to.
   */
   public Row getRow() {
      return this.row;
   }

   /**
    *  Returns the name of the link.
   */
   public String getName() {
      return this.name;
   }

   /**
    *  Returns the table name this link points to.
   */
   public String getTarget() {
      // The mapper compares this with the hub ID of the relationship's target entity mapping.
      return this.target;
   }

   /**
    *  Adds a reference row id to the link.
   */
   public void addRef(String ref) {
      this.references.add(ref);
   }

   /**
    *  Returns a list of reference row names for the link.
   */
   public List<String> getReferences() {
      // Returns the internal list itself, so a caller that changes it changes the link.
      return this.references;
   }

}
