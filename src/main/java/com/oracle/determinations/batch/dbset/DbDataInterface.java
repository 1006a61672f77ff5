/*
 * Reads data table rows over a JDBC connection by building SELECT statements whose WHERE clause is
 * made of IN lists. Both look-ups turn their match sets into IN lists through createInClause and
 * drop Uncertain values. When nothing real is left to match, they return an empty list without
 * running a query. The connection is kept for the object's life and released by close.
 */
package com.oracle.determinations.batch.dbset;

import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.dbset.sql.SelectBuilder;
import com.oracle.determinations.batch.exceptions.DataException;
import com.oracle.determinations.batch.exceptions.DataSourceException;
import com.oracle.determinations.engine.Uncertain;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbDataInterface implements DataInterface {

	private static final Logger LOGGER = LogManager.getLogger(DbDataInterface.class);
	
	/**
	 * IN lists are split into groups of at most this many values, joined by OR.
	 */
	private static final int IN_CLAUSE_MAX_ELEMENTS = 1000;
	
	private Connection conn;
	
	public DbDataInterface(Connection conn) {
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Initialising data interface");
		}
		
		this.conn = conn;
	}

	@Override
	public void close() throws DataException {
		
		try {
			
			// An already closed connection is skipped, so repeated close calls do nothing.
			if (conn != null && !conn.isClosed()) {
				this.conn.close();
			}
			
		} catch (SQLException ex) {
			
			throw new DataException("SQL exception when closing data interface", ex);
		}
	}
	
	/**
	 * Builds groups of the form field IN (...). For example, 2500 values give groups of 1000, 1000
	 * and 500 joined by ') OR ', and the text always ends with ') '. Uncertain values are skipped
	 * and not counted toward a group. Strings are single-quoted with embedded quotes doubled, so
	 * O'Neil becomes 'O''Neil', while other values use their string form. With no real values only
	 * ') ' comes back, so callers check containsRealValues first.
	 */
	public static final String createInClause(String fieldName, Set<Object> matches) {
		
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		boolean firstValue = true;
		boolean firstSet = true;
		
		for(Object match: matches) {
			
			if(match != Uncertain.INSTANCE) {

				if(count % IN_CLAUSE_MAX_ELEMENTS == 0) {						
					if(!firstSet) {
						buffer.append(") OR ");
					}			
					buffer.append(fieldName).append(" IN (");
					firstValue = true;
					firstSet = false;
				}
						
				if(!firstValue) {
					buffer.append(", ");
				}
				
				// string literals have embedded quotes doubled
				buffer = (match instanceof String) ?
					buffer.append('\'').append(((String) match).replace("'", "''")).append('\'') :
					buffer.append(match);
					
				firstValue = false;
				count++;
			}
		}
		buffer.append(") ");
		
		return buffer.toString();
	}

	@Override
	public List<DataRow> lookupMultiRows(DataTable table, String field, Set<Object> matches) {

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Look-up for multiple rows: table=" + table.getSource() + ", field="+field + ", matches=" + matches);
		}

		ArrayList<DataRow> results = new ArrayList<DataRow>();
		
		// A match set with no real value (empty, or only Uncertain) returns at once, with no query.
		if(!containsRealValues(matches)) {
			
			return results;
		}
		
		try {

			// Build SQL query
			SelectBuilder builder = SelectBuilder.getSelectBuilder(table);
			builder.addWhere(DbDataInterface.createInClause(field, matches));
			
			String query = builder.getSQL();
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Query: " + query);
			}
			
			Statement stmt = conn.createStatement();
			
			if(stmt.execute(query)) {
				
				ResultSet resultSet = stmt.getResultSet();
				
				while(resultSet.next()) {
					
					// A DataRow is built from the result set at each cursor position.
					results.add(new DataRow(table, resultSet));
				}
			}

			stmt.close();
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Look-up complete: #rows=" + results.size());
			}
			
			return results;
			
		} catch (SQLException ex) {
			
			throw new DataSourceException("SQL error occured selecting from ["+table.getSource()+"]: "+ex.getMessage(), ex);
		}
	}
	
	private static final boolean containsRealValues(Set<Object> values) {

		for(Object obj : values) {
			if(obj != Uncertain.INSTANCE)				
				return true;
		}
		
		return false;
	}
	
	/**
	 * Columns are combined with OR, so a row matching any one column's values is returned. For
	 * example, {A: {1}, B: {'x'}} gives (A IN (1) ) OR (B IN ('x') ). Columns whose sets hold only
	 * Uncertain add no group.
	 */
	@Override
	public List<DataRow> lookupMultiRows(DataTable table, Map<DataTableColumn, Set<Object>> constraint) {

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Look-up for multiple rows with constraints: table="+table.getSource()+", constraint="+constraint);
		}

		List<DataRow> results = new ArrayList<DataRow>();
		
		try {
			
			boolean firstColumn = true;
			boolean hasConstraint = false;
			
			StringBuilder whereExpression = new StringBuilder();
			whereExpression.append('(');
			
			for(DataTableColumn column : constraint.keySet()) {

				Set<Object> values = constraint.get(column);
				
				if(containsRealValues(values)) {
					
					hasConstraint = true;
					
					if(firstColumn) {					
						firstColumn = false;						
					} else {							
						whereExpression.append(") OR (");						
					}
					
					whereExpression.append(DbDataInterface.createInClause(column.getName(), values));
				}
			}
			whereExpression.append(')');
			
			SelectBuilder builder2 = SelectBuilder.getSelectBuilder(table);
			
			// When no column holds a real value, no query runs and the result is empty.
			if(hasConstraint) {
				builder2.addWhere(whereExpression.toString());				
			}
			
			if(hasConstraint) {
			
				String query = builder2.getSQL();

				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Query: " + query);
				}
				
				Statement stmt = conn.createStatement();
				
				if(stmt.execute(query)) {
					
					ResultSet resultSet = stmt.getResultSet();
					
					while(resultSet.next()) {
						
						results.add(new DataRow(table, resultSet));
					}
				}
	
				stmt.close();
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Look-up complete: #rows="+results.size());
			}
			
			return results;
			
		} catch (SQLException ex) {
			
			throw new DataSourceException("SQL error occured selecting from ["+table.getSource()+"]: "+ex.getMessage(), ex);
		}
	}
}
