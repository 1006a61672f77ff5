package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.exceptions.DataException;

/**
 * Read table by rows, as opposed to reading by columns/vectors, to
 * simplify joins for processing attribute and collection mappings.
 * Since DBMS source is processed by chunks, the table reader
 * is expected to provide memory caching optimizations by reading
 * several rows at once into memory.
 *
 */
public interface DataTableReader {
	
	/**
	 * Read next row from the table.
	 * @return <code>DataRow</code> object, or null if there are no more rows.
	 */
	public DataRow readNext() throws DataException;
	
	/**
	 * DataSetProvider.close calls this before closing its data interface.
	 */
	public void close() throws DataException;
}
