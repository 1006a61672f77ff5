/*
 * Supplies the rows of a table, given its name, as CSV rows.
 */
package com.oracle.determinations.batch.csvset;

import java.util.Iterator;

public interface CSVLoader{
  public Iterator<CSVRow> read(String name);
}
