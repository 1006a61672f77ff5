package com.oracle.determinations.connector.core.data;

/**
 *  A named value in a {@link Row}. The value is an engine attribute value (String, Boolean,
 *  Number, date or time types) or null for an uncertain value.
 */
public class Field {

   private final String name;
   private final Object value;
   private final Row row;

   Field(String name, Object value, Row row) {
      this.name = name;
      this.value = value;
      this.row = row;
   }

   public String getName() {
      return this.name;
   }

   public Object getValue() {
      return this.value;
   }

   public Row getRow() {
      return this.row;
   }
}
