/*
 * Stores and reads audit log rows in the AUDIT_LOG table over JDBC, using connections from a
 * ConnectionFactory and choosing Oracle or MySQL-style SQL from the DBType given at construction.
 * Each public method opens its own connection, and in finally it closes the result set, the
 * statement and the connection, in that order. SQL failures are rethrown as HubStorageException.
 * Every read goes through transform, which turns rows into AuditEntry objects. Paging counts back
 * from a snapshot ID, so rows with a higher audit_id are left out of every page that uses it.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.audit.AuditEntry;
import com.oracle.determinations.hub.audit.PagingInfo;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.query.QueryParameter;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.storage.AuditDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

public class AuditDAOImpl implements AuditDAO {

	/**
	 * Suffix written into auth_name for GSE users; transform sets the GSE flag again when a stored
	 * name ends with it.
	 */
	private static final String GSE_USERNAME = "(GSE USER)";
	/**
	 * audit_id is not listed, so the database must supply it; addEntry reads the new ID back from
	 * the generated keys.
	 */
	private static final String MYSQL_INSERT = "INSERT INTO AUDIT_LOG (audit_date, auth_id, auth_name, description, object_type, object_id, operation, result, extension) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Oracle variant takes audit_id from the audit_seq sequence, so every value parameter moves
	 * one place compared with the column list.
	 */
	private static final String ORACLE_INSERT = "INSERT INTO AUDIT_LOG (audit_id, audit_date, auth_id, auth_name, description, object_type, object_id, operation, result, extension) VALUES (audit_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	private static final String MYSQL_ORACLE_QUERY_ALL = "SELECT audit_id, audit_date, auth_id, auth_name, description, object_type, object_id, operation, result, extension FROM AUDIT_LOG";
	/**
	 * The first %s is an optional column prefix such as "ROWNUM row_num, " and the second is the
	 * FROM source; the public getEntries fills it twice to wrap a query for Oracle row limiting.
	 */
	private static final String ORACLE_QUERY_LIMIT_PARTIAL = "SELECT %saudit_id, audit_date, auth_id, auth_name, description, object_type, object_id, operation, result, extension FROM %s";
	/**
	 * On an empty table both aggregates are SQL NULL, which getInt reads as 0.
	 */
	private static final String MYSQL_ORACLE_QUERY_MAX_MIN_AUDIT_ID = "SELECT MAX(audit_id), MIN(audit_id) FROM AUDIT_LOG";
	private static final String MYSQL_ORACLE_QUERY_RECORD_COUNT = "SELECT COUNT(*) FROM AUDIT_LOG";
	
	/**
	 * Empty string tells the private getEntries to add no WHERE clause; it is compared with
	 * equals, not by reference.
	 */
	private static final String NO_CONDITION = "";
	
	private static final String ID_CONDITION = "WHERE audit_id=?";
	/**
	 * MySQL-style LIMIT offset,count; parameters are bound in the order snapshot, offset, row
	 * count. It carries its own ORDER BY, so it is used with SQLOrder.None.
	 */
	private static final String PAGE_CONDITION = "WHERE audit_id<=? ORDER BY audit_id DESC LIMIT ?,?";
	
	private static final String MYSQL_ORACLE_QUERY_ORDER_DESCENDING = "ORDER BY audit_id DESC";
	private static final String MYSQL_ORACLE_QUERY_ORDER_ASCENDING = "ORDER BY audit_id ASC";
	
	/**
	 * Order clause the private getEntries appends after the condition; None appends nothing.
	 */
	private enum SQLOrder {
		None,
		Ascending, 
		Descending
	}
	
	private ConnectionFactory connectionFactory;
	/**
	 * Only ORACLE selects the Oracle statements; any other value gets the MySQL ones.
	 */
	private DBType type;
	
	public AuditDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this.connectionFactory = connectionFactory;
		this.type = type;
	}

	@Override
	public int addEntry(AuditEntry entry) throws HubStorageException {

		Connection connection = connectionFactory.getConnection();
		PreparedStatement addEntryPs = null;
		ResultSet rs = null;
		int id = 0;
		
		String statement = type == DBType.ORACLE ? ORACLE_INSERT : MYSQL_INSERT;

		try {

			// Use parameterised statement to ensure proper quoting
			addEntryPs = connection.prepareStatement(statement, new int[] { 1 });

			// A null date from the entry throws NullPointerException here, before anything is
			// written.
			Timestamp ts = new Timestamp(entry.getDateTime().getTime());
			addEntryPs.setTimestamp(1, ts);
			// IDs of zero or less are stored as SQL NULL by setID.
			setID(addEntryPs, 2, entry.getAuthID());
			
			// Determine if GSE user or normal user and update auth_name field
			String authName = entry.getAuthName();

			// Example: name "admin" becomes "'admin' (GSE USER)"; a null or empty name becomes
			// "(GSE USER)". Names of users who are not GSE users are stored unchanged.
			if (entry.getIsGSEUser()) {
				if ((authName != null) && (authName.length() != 0))
					authName = String.format("'%s' %s", authName,
							GSE_USERNAME);
				else {
					authName = GSE_USERNAME;
				}
			}

			addEntryPs.setString(3, authName);
			
			addEntryPs.setString(4, entry.getDescription());
			addEntryPs.setString(5, entry.getObjectType());
			setID(addEntryPs, 6, entry.getObjectID());
			addEntryPs.setString(7, entry.getOperation());
			// The boolean result is stored as 1 or 0; transform reads it back with getBoolean.
			addEntryPs.setInt(8, entry.getResult() ? 1 : 0);
			addEntryPs.setString(9, entry.getExtension());
			addEntryPs.execute();

			rs = addEntryPs.getGeneratedKeys();
			// Keeps the last key returned; if the driver returns no key, the method returns 0.
			while (rs.next()) {
				id = rs.getInt(1);
			}
			return id;

		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally {

			DataSourceUtil.close(new AutoCloseable[] { rs, addEntryPs, connection });

		}
	}

	/**
	 * Returns one page of entries, newest first, counted back from a snapshot ID, and fills paging
	 * with the previous and next links. Counting assumes audit IDs run without gaps from the
	 * minimum ID to the snapshot.
	 */
	@Override
	public ArrayList<AuditEntry> getPageEntries(PagingInfo paging, ConfigPropertyService configService) throws HubStorageException {
		
		int limit = paging.getLimit();
		int offset = paging.getOffset();
		int fraction = paging.getFraction();
		int snapshot = paging.getSnapshot();
		
		// A fraction of 0 means no fraction: the page size is then limit.
		if (fraction < 0) fraction = 0;
		
		// Initial validation of parameters. No validation for fraction
		validatePositiveNumber(limit, "limit", 1, configService._getMaximumAuditEntriesService());
		validatePositiveNumber(offset, "offset", 0, -1);
		validatePositiveNumber(snapshot, "snapshot", 0, -1);

		// Query for max and min ID; this uses a separate connection
		ArrayList<Integer> boundsList = getMaximumMinimumAuditID();
		
		int maximum = boundsList.get(0).intValue();
		int minimum = boundsList.get(1).intValue();
		
		// A snapshot above the current highest ID is rejected.
		if (snapshot > 0 && snapshot > maximum) 
			throw new HubStorageException("SQL error occurred: Snapshot exceeded the maximum audit ID");
		
		// Evaluate if passed in snapshot, then query for whatever value of the snapshot
		// Variable 'maximum' will then contain the snapshot value for SQL query 
		if (snapshot > 0 && maximum != snapshot) {
			// Query up to the requested snapshot
			maximum = snapshot;
		} else {
			// With no snapshot given, or one equal to the maximum, the current highest ID becomes
			// the snapshot and is written into paging, so the caller can send it back for later
			// pages.
			snapshot = maximum;
			
			// Record the current largest ID as the snapshot
			paging.setSnapshot(snapshot);
			snapshot = paging.getSnapshot();
		}

		// No records in database
		if (maximum == 0) {
			paging.setHasPrevious(false);
			paging.setPreviousOffset(0);
			paging.setPreviousLimit(0);
			paging.setHasNext(false);
			paging.setNextOffset(0);
			paging.setNextLimit(0);
			
			return new ArrayList<AuditEntry>();
		}
		
		// Example: minimum 5 and snapshot 14 give count 10.
		int count = snapshot - minimum + 1;
		
		if (count < 0) count = 0;
		
		// Check if we have passed all the audit entries, then raise exception
		if (count <= offset) {
			throw new HubStorageException("SQL error occurred: Offset passed the number of audit entries");
		}
		
		// Compute previous if data exists
		if (offset != 0) {
			paging.setHasPrevious(true);
			// Example: offset 3 and limit 5 give previousOffset -2, which becomes offset 0 with
			// previousFraction 3, so the previous page holds only the 3 newest rows. previousLimit
			// stays 5.
			int previousOffset = offset - limit;
			int previousLimit = limit;
			int previousFraction = 0;
			
			// One requirement in the Audit module is that 
			// the API must return records less than or equal to the maximum limit.
			// Hence the algorithm will return a lesser limit when it is required.
			if (previousOffset < 0) {
				previousFraction = previousLimit + previousOffset;
				previousOffset = 0;
			}
			paging.setPreviousOffset(previousOffset);
			paging.setPreviousLimit(previousLimit);
			paging.setPreviousFraction(previousFraction);
		} else {
			paging.setHasPrevious(false);
			paging.setPreviousOffset(0);
			paging.setPreviousLimit(0);
		}
		
		
		// Check if there are records after the limit
		if ((fraction > 0 && offset+fraction < count) || 
				(fraction == 0 && offset+limit < count)) {
			paging.setHasNext(true);
			int nextOffset = fraction > 0 && offset+fraction < count ? offset+fraction : offset+limit;
			int nextLimit = limit; 
			paging.setNextOffset(nextOffset);
			paging.setNextLimit(nextLimit);
		} else {
			paging.setHasNext(false);
			paging.setNextOffset(0);
			paging.setNextLimit(0);
		}
		
		// Determine whether server is MYSQL or Oracle and return the page of entries
		if (this.type != DBType.ORACLE) {
			return getEntries(PAGE_CONDITION, 
					new int[] {snapshot, offset, fraction != 0 ? fraction : limit}, 
					AuditDAOImpl.SQLOrder.None);
		} else {
			return getOraclePageEntries(snapshot, offset, fraction != 0 ? fraction : limit);
		}
	}

	
	/**
	 * Pages with nested ROWNUM queries: the inner query orders rows at or below the snapshot
	 * newest first, the middle query keeps the first offset+limit of them, and the outer query
	 * drops the first offset. Example: offset 5 and limit 5 return row numbers 6 to 10.
	 */
	private ArrayList<AuditEntry> getOraclePageEntries(int snapshot, int offset, int limit) throws HubStorageException {
		// Parameters must have been validated beforehand ...
		
		String ORACLE_QUERY_PAGING = 
				"SELECT audit_id, audit_date, auth_id, auth_name, description, object_type, object_id, operation, result, extension " +
				"FROM (" +
					"SELECT ROWNUM row_num, audit_id, audit_date, auth_id, auth_name, description, object_type, object_id, operation, result, extension " +
					"FROM (" +
						"SELECT audit_id, audit_date, auth_id, auth_name, description, object_type, object_id, operation, result, extension " +
						"FROM AUDIT_LOG " +
						"WHERE audit_id<=? " +
						"ORDER BY audit_id DESC" +
					") where ROWNUM<=?" +
				") where row_num>?";
		
		Connection connection = connectionFactory.getConnection();
		PreparedStatement queryEntriesPs = null;
		ResultSet rs = null;
		
		
		try {
			queryEntriesPs = connection.prepareStatement(ORACLE_QUERY_PAGING);
			
			queryEntriesPs.setInt(1, snapshot);
			queryEntriesPs.setInt(2, offset + limit);
			queryEntriesPs.setInt(3, offset);
			
			rs = queryEntriesPs.executeQuery();

			return transform(rs);
			
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { rs, queryEntriesPs, connection });
		}
		
	}

	
	@Override
	public AuditEntry getEntry(int ID) throws HubStorageException {
		// ID_CONDITION matches at most one row per ID; getEntry returns null when no row has that
		// ID.
		ArrayList<AuditEntry> result = getEntries(ID_CONDITION, new int[]{ID}, AuditDAOImpl.SQLOrder.Descending);
		if (result != null && result.size() > 0)
			return result.get(0);
		return null;
	}

	/**
	 * Counts every row in the table, ignoring any snapshot; it returns 0 if the query yields no
	 * row.
	 */
	@Override
	public int getAuditEntriesCount() throws HubStorageException {

		int result = 0;

		Connection connection = connectionFactory.getConnection();
		PreparedStatement queryRowCount = null;
		ResultSet rs = null;
		
		String statement = MYSQL_ORACLE_QUERY_RECORD_COUNT;

		try {
			queryRowCount = connection.prepareStatement(statement);

			rs = queryRowCount.executeQuery();

			while (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { rs, queryRowCount, connection });
		}

		return result;
	}
	
	// Consolidate setting INT field where values can be NULL
	// This ensures that proper field types are stored for the type of DBMS 
	private void setID(PreparedStatement ps, int position, int id) throws SQLException {
		// Any ID of zero or less, including 0, is stored as NULL; getInt in transform reads such
		// NULLs back as 0.
		if (id <= 0) {
			if (type == DBType.ORACLE) {
				ps.setNull(position,  Types.NUMERIC);
			} else {
				ps.setNull(position,  Types.INTEGER);
			}
		} else {
			ps.setInt(position, id);
		}
	}
	
	/**
	 * Returns a two-item list: the highest audit ID, then the lowest.
	 */
	private ArrayList<Integer> getMaximumMinimumAuditID() throws HubStorageException {
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		Connection connection = connectionFactory.getConnection();
		PreparedStatement maximumAuditIDPs = null;
		ResultSet rs = null;
		
		String statement = MYSQL_ORACLE_QUERY_MAX_MIN_AUDIT_ID;
		try {
			maximumAuditIDPs = connection.prepareStatement(statement);
			
			rs = maximumAuditIDPs.executeQuery();
			
			// The aggregate query returns a single row, so exactly two values are added.
			while (rs.next()) {
				result.add(rs.getInt(1));
				result.add(rs.getInt(2));
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { rs, maximumAuditIDPs, connection });
		}
		
		return result;
	}
	
	
	
	/**
	 * Builds SELECT, then an optional condition, then an order clause. The condition's
	 * placeholders are bound in order from conditionIds. A null condition runs no query and yields
	 * an empty list.
	 */
	private ArrayList<AuditEntry> getEntries(String conditions, int[]conditionIds, SQLOrder sqlOrder) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement queryEntriesPs = null;
		ResultSet rs = null;
		boolean execute = false;
		
		String sql = MYSQL_ORACLE_QUERY_ALL;
		
		try {
			String order = "";
			
			// Extract SQL order
			
			if (sqlOrder == AuditDAOImpl.SQLOrder.Ascending) 
				order = " "+MYSQL_ORACLE_QUERY_ORDER_ASCENDING;
			
			if (sqlOrder == AuditDAOImpl.SQLOrder.Descending) 
				order = " "+MYSQL_ORACLE_QUERY_ORDER_DESCENDING;
			
			// Extract SQL condition statement; its parameters are bound as integers
			if (AuditDAOImpl.NO_CONDITION.equals(conditions)) {
				execute = true;
				sql = sql + order;

				queryEntriesPs = connection.prepareStatement(sql);
			} 
			else if (conditions != null && conditions.length() > 0 && conditionIds != null && conditionIds.length > 0) {
				execute = true;
				sql = sql + " " + conditions;
				sql = sql + order;
				
				queryEntriesPs = connection.prepareStatement(sql);
				for (int i = 1; i <= conditionIds.length; i++)
					queryEntriesPs.setInt(i, conditionIds[i-1]);
			} else if (conditions != null && conditions.length() > 0) {
				execute = true;
				sql = sql + " " + conditions;
				sql = sql + order;
				
				queryEntriesPs = connection.prepareStatement(sql);
			}
			
			if (execute) {
				rs = queryEntriesPs.executeQuery();
	
				return transform(rs);
			}
			
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { rs, queryEntriesPs, connection });

		}

		// Reached only when conditions is null, since every other case executes and returns inside
		// the try.
		return new ArrayList<AuditEntry>();
	}
	
	
	/**
	 * A negative minimum or maximum, such as -1, turns that bound off. A negative value is always
	 * rejected, whatever the bounds.
	 */
	private void validatePositiveNumber(int value, String name, int minimum, int maximum) throws IllegalArgumentException {
		if (value < 0) throw new IllegalArgumentException(String.format("'%s' is not zero or positive number", name));
		if (minimum >= 0 && value < minimum) throw new IllegalArgumentException(String.format("'%s' is less than the allowable minimum of %d", name, minimum));
		if (maximum >= 0 && value > maximum) throw new IllegalArgumentException(String.format("'%s' is greater than allowable maximum of %d", name, maximum));
	}
	
	/**
	 * Reads columns by position 1 to 10, so every SELECT passed in must list its columns in the
	 * order of MYSQL_ORACLE_QUERY_ALL. A NULL audit_date makes getTimestamp return null and throws
	 * here.
	 */
	private ArrayList<AuditEntry> transform(ResultSet rs) throws SQLException {

		ArrayList<AuditEntry> entries = new ArrayList<AuditEntry>();
		
		while (rs.next()) {
			int auditID = rs.getInt(1);
			Date auditDate = new Date(rs.getTimestamp(2).getTime());
			int authenticationID = rs.getInt(3);
			String authenticationName = rs.getString(4);
			String description = rs.getString(5);
			String objectType = rs.getString(6);
			int objectID = rs.getInt(7);
			String operation = rs.getString(8);
			boolean result = rs.getBoolean(9);
			String extension = rs.getString(10);
			
			// Recover GSE user flag from the auth_name field
			boolean isGSEUSer=false;
			
			// The GSE flag is not a column; it is recovered only from the suffix that addEntry
			// wrote.
			if(authenticationName!=null) {
				if( (authenticationName.endsWith(GSE_USERNAME)))
					isGSEUSer=true;
			}

			AuditEntry entry = new AuditEntry(auditDate, authenticationID, authenticationName, 
					description, objectType, objectID, operation, result, extension, isGSEUSer);
			entry.setID(auditID);
			
			entries.add(entry);
		}
		
		return entries;
	}
	
	@Override
	public ArrayList<AuditEntry> getEntries(QueryParameter parameter, boolean internal, ConfigPropertyService configService) throws HubStorageException {

		// Example: with a download maximum of 1000, internal calls fetch up to 1001 rows, while
		// other calls are capped at the service maximum.
		int limit = internal ? configService._getMaximumAuditEntriesDownload()+1 : configService._getMaximumAuditEntriesService();
		
		// The parameter's SQL fragment is appended directly; when it gives no ordering, rows come
		// newest first.
		String sql = MYSQL_ORACLE_QUERY_ALL + parameter.toSQL(type);
		 
		if (parameter.getOrderBy() == null)
			sql = sql + " " + MYSQL_ORACLE_QUERY_ORDER_DESCENDING;
		
		// Always cap the number of returned entries
		if (type != DBType.ORACLE) {
			// The cap is formatted into the SQL text rather than bound as a parameter.
			sql = sql + String.format(" LIMIT %d", limit);
		} else {
			// Oracle requires special treatment for the limit
			sql = String.format(ORACLE_QUERY_LIMIT_PARTIAL, "ROWNUM row_num, ", "(" + sql + ")");
			sql = String.format(ORACLE_QUERY_LIMIT_PARTIAL, "", String.format("(" + sql + ") where row_num <= %d", limit));
		}
		
		Connection connection = connectionFactory.getConnection();
		PreparedStatement queryEntriesPs = null;
		ResultSet rs = null;

		try {
			queryEntriesPs = connection.prepareStatement(sql);
			// The parameter binds the placeholders it put into its own SQL fragment, for this
			// database type.
			parameter.initialize(queryEntriesPs, this.type);
			rs = queryEntriesPs.executeQuery();
			
			return transform(rs);
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(new AutoCloseable[] { rs, queryEntriesPs, connection });
		}

	}
}
