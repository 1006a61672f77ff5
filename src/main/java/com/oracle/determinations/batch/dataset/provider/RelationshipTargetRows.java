package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.MetaData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple class used to store the target rows of a relationship. For ease
 * of access, the class also maintains an indexed copy of the rows, including
 * all rows from the inter-table if relationship is many to many.
 * 
 */
public class RelationshipTargetRows {
	
	/** The target rows associated with a relationship. */
	public final List<DataRow> rows;
	
	/** Indexed copy of target rows; hence this class is not immutable */
	private final IndexedDataRows indexedRows;
	
	/** Populated intermediate table data, keyed by inter table name. */
	public final Map<String, IndexedDataRows> interData;
	
	/**
	 * Constructor.
	 * 
	 * @param targetRows source list of rows
	 * @param interData map, keyed by inter table name, of intermediate table rows
	 */
	public RelationshipTargetRows(List<DataRow> targetRows, Map<String, IndexedDataRows> interData) {

		this.rows = targetRows;
		this.interData = interData; 
		this.indexedRows = new IndexedDataRows(targetRows);
	}
	
	/**
	 * Performs a lookup on the target rows in this relationship.
	 *  
	 * @param set the meta data set
	 * @param reln the relationship to use for the look-up
	 * @param value the search value for the look-up
	 * @return the matching rows
	 */
	public List<DataRow> lookup(MetaData set, DataMappingRelationship reln, Object value) {
		
		// The target table is used only to build row keys for duplicate detection in the
		// many-to-many branch.
		DataTable targetTable = set.getTableBySource(reln.getTargetTable());
		
		// test for many-to-many
		if(reln.isManyToMany()) {

			List<DataRow> results = new ArrayList<DataRow>();
			// Row keys already returned. A target row reachable through several intermediate rows
			// must appear only once, at its first-seen position.
			Set<String> existingResults = new HashSet<String>();
			
			// perform initial look-up on intermediate rows
			List<DataRow> interRows = this.interData.get(reln.getInterTable()).lookup(reln.getInterSourceKey(), value);
			
			// If no intermediate rows match, the result is an empty list rather than null.
			if(interRows != null) {
			
				// and then perform subsequent look-ups on the target table
				for(DataRow interRow : interRows) {
					
					// Each matching intermediate row gives one target key value, which is then
					// looked up in the indexed target rows.
					Object targetValue = interRow.getField(reln.getInterTargetKey());
					List<DataRow> rows = this.indexedRows.lookup(reln.getTargetKey(), targetValue);
					
					for(DataRow row : rows) {

						// ignore repeats							
						String key = targetTable.buildRowKey(row);
						// For example, two intermediate rows that both point at target key 7 add
						// that target row only once.
						if (!existingResults.contains(key)) {
							existingResults.add(key);
							results.add(row);
						}
					}
				}
			}
			
			return results;
		
		} else {
			
			// else just perform look-up on the target table
			return this.indexedRows.lookup(reln.getTargetKey(), value);
		}
	}
	

}
