package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 *  Represents one row of a {@link Table} in an input document: named {@link Field} values and
 *  {@link Link}s to rows of other tables. The id is unique within the table; the original id is
 *  the id the row had when the interview wrote it, if any.
 */
public class Row {

   private final String id;
   private final String originalId;
   private final Table table;
   private final LinkedHashMap<String,Field> fieldsByName = new LinkedHashMap<String,Field>();
   private final LinkedHashMap<String,Link> linksByName = new LinkedHashMap<String,Link>();

   /**
    * Package-private, so rows are created only through {@link Table#addNewRow}.
    */
   Row(String id, String originalId, Table table) {
      this.id = id;
      this.originalId = originalId;
      this.table = table;
   }

   public String getId() {
      return this.id;
   }

   /**
    *  The id the row had when the interview sent it (its orig-id); the row's id when the row
    *  came without one.
    */
   public String getOriginalId() {
      return this.originalId != null ? this.originalId : this.id;
   }

   /**
    *  Whether the row came with an orig-id.
    */
   public boolean hasOriginalId() {
      return this.originalId != null;
   }

   public Table getTable() {
      return this.table;
   }

   /**
    *  Adds a field value to the row.
    *  @throws DataParserException if the row already has a field of that name.
    */
   public Field addNewField(String name, Object value) {
      if (fieldsByName.containsKey(name)) {
         throw new DataParserException("Field '" + name + "' already exists in row '" + this.id
            + "' of table '" + this.table.getName() + "'.");
      }
      Field f = new Field(name, value, this);
      fieldsByName.put(name, f);
      return f;
   }

   /**
    *  Adds a link to the rows of the target table.
    *  @throws DataParserException if the row already has a link of that name.
    */
   public Link addNewLink(String name, String target) {
      if (linksByName.containsKey(name)) {
         throw new DataParserException("Link '" + name + "' already exists in row '" + this.id
            + "' of table '" + this.table.getName() + "'.");
      }
      Link l = new Link(name, target, this);
      linksByName.put(name, l);
      return l;
   }

   /** The fields in the order they were added. */
   public Collection<Field> getFields() {
      return fieldsByName.values();
   }

   /** The named field, or null. */
   public Field getField(String name) {
      return fieldsByName.get(name);
   }

   /** The links in the order they were added. */
   public Collection<Link> getLinks() {
      return linksByName.values();
   }

   /** The named link, or null. */
   public Link getLink(String name) {
      return linksByName.get(name);
   }
}
