package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 *  Represents a collection of {@link Row}s in an input document.
 *  Each table has a name within the context of the
 *  containing {@link InputData} object.
 */
public class Table {

   private final String name;
   /**
    * Insertion-ordered, so rows are returned in the order they were added.
    */
   private final LinkedHashMap<String,Row> rowsById;
   private final InputData data;

   /**
    * Package-private, so tables are created only by classes in this package.
    */
   Table(String name, InputData data) {
      this.name = name;
      this.rowsById = new LinkedHashMap<String,Row>();
      this.data = data;
   }

   /**
    *  Returns the table name.
   */
   public String getName() {
      return this.name;
   }

   /**
    *  Returns the containing data set.
   */
   public InputData getDataSet() {
      return this.data;
   }

   /**
    *  Creates a new row in the table with the given identifier.
    *  @throws DataParserException if a row with id {@code id}
    *    already exists in the table.
   */
   public Row addNewRow(String id, String originalId) {
      // Row IDs must be unique within a table; the original ID is not checked here.
      if ( rowsById.containsKey(id) ) {
         throw new DataParserException("Row '" + id + "' already exists in table '"
            + this.name + "'.");
      }
      Row r = new Row(id, originalId, this);
      this.rowsById.put(id, r);
      return r;
   }

   /**
    *  Returns a collection of {@code Row}s contained in the table.
   */
   public Collection<Row> getRows() {
      // A live view in insertion order that also shows rows added later.
      return this.rowsById.values();
   }

   /**
    *  Returns a specific row by identifier, or null if no such row exists.
   */
   public Row getRow(String id) {
      return this.rowsById.get(id);
   }

}
