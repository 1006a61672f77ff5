package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.CharBufferReader;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Owns one connection and every statement and result set it creates. Closing the context releases
 * them all in reverse order of registration.
 */
public final class SQLContext
	implements AutoCloseable
{
	private final Connection connection;
	
	/**
	 * List of all objects that should be closed at the end of the connection's
	 * lifetime.
	 */
	private final ArrayList<AutoCloseable> objects = new ArrayList <> ();
	
	public
	SQLContext (
		Connection connection		
	)
	{
		this (connection, true);
	}
	
	/**
	 * @param autoCloseConnection if true, then the connection is auto closed, false otherwise.
	 */
	public
	SQLContext (
		Connection connection,
		boolean autoCloseConnection
	)
	{
		this.connection = connection;
		
		// When false, the caller keeps ownership of the connection and must close it.
		if (autoCloseConnection) autoClose (connection);
	}
	
	public
	Connection getConnection ()
	{
		return this.connection;
	}
	
	public void delayCommit ()
		throws SQLException
	{
		// An open transaction is marked only by auto-commit being off, so a second delayCommit
		// before commit or rollback throws.
		if (!this.connection.getAutoCommit ())
			throw new IllegalStateException ("A transaction is already in progress");
		
		this.connection.setAutoCommit (false);
	}
	
	public void commit ()
		throws SQLException
	{
		if (this.connection.getAutoCommit ())
			throw new IllegalStateException ("No transaction is in progress");
		
		this.connection.commit ();
		// Turning auto-commit back on ends the transaction, so the next delayCommit can start a
		// new one.
		this.connection.setAutoCommit (true);
	}
	
	public void rollback ()
		throws SQLException
	{
		if (this.connection.getAutoCommit ())
			throw new IllegalStateException ("No transaction is in progress");
		
		this.connection.rollback ();
		this.connection.setAutoCommit (true);
	}
	
	public void
	close ()	
        {
            // Clear any auto-closable objects that were created by this context.
            if (!this.objects.isEmpty()) {
		// close any remaining items, in reverse order of registration.
		Collections.reverse (this.objects);
		
		// this turns the ArrayList into an array.
		DataSourceUtil.close (this.objects.toArray (new AutoCloseable[this.objects.size()]));
		
		// Cleared so that calling close a second time does nothing.
		this.objects.clear ();
            }
	}
	
	/**
	 * Registered objects stay open until close, so a long-lived context holds every statement it
	 * has prepared. Returns its argument so calls can be chained.
	 */
	public <T extends AutoCloseable> T autoClose (
		T obj
	)
	{
		this.objects.add (obj);
		
		return obj;
	}
	
	/**
	 * Precondition: params is non-empty, because params[0] is read unguarded. Example: {1, 2, 3}
	 * gives "(?,?,?)" and appends 1, 2, 3 to outParamList.
	 */
	private String buildArrayTemplate (Object[] params, List<Object> outParamList)
	{
            String template = "(?";
            outParamList.add(params[0]);

            for (int i = 1; i < params.length; i++)
            {
                template += ",?";
                outParamList.add(params[i]);
            }

            template += ")";
            return template;
	}
	
	/**
	 * Each '?' in sql is matched in order to one entry of params, including any '?' inside quoted
	 * literals. Example: "id in ?" with {new Object[]{1, 2}} becomes "id in (?,?)". A nested {{1,
	 * 2}, {3, 4}} becomes "(?,?),(?,?)".
	 */
	private PreparedStatement prepareStatement (String sql, String[] returnedFields, Object[] params)
		throws SQLException
	{
		List<Object> flattened = new ArrayList<Object> ();
		
		// flatten the parameters
		int pos = sql.indexOf('?');
		
		// for each parameter...
		for (int i = 0; i < params.length; ++i) {
			// error if too many parameters
			if (pos == -1) throw new IllegalArgumentException ("too many parameters passed to query");

			// Primitive arrays such as int[] are not Object[]. They are treated as a single value
			// and then rejected as an unrecognised type.
			if (params[i] instanceof Object[]) {
				// parameter is an array, construct equivalent flattened template text, then substitute in
				Object[] array = (Object[])params[i];

				String replacementTemplate;
				if (array.length == 0) {
					throw new IllegalArgumentException ("cannot substitute an empty array");
				} else if (array[0] instanceof Object[]) {
					// nested arrays
					replacementTemplate = buildArrayTemplate ((Object[])array[0], flattened);

					// In the nested form every element must itself be a non-empty Object[], or the
					// cast or buildArrayTemplate fails.
					for (int j = 1; j < array.length; j++) {
						replacementTemplate += "," + buildArrayTemplate ((Object[])array[j], flattened);
					}
				} else {
					// just one level of nesting
					replacementTemplate = buildArrayTemplate (array, flattened);
				}
				
				// do the substitution.
				sql = sql.substring (0, pos) + replacementTemplate + sql.substring (pos + 1);
				
				// move pos forward so that we don't have to worry about the array having '?' in it.
				pos += replacementTemplate.length () - 1;
			} else {
				// parameter is not an array, just add it.
				flattened.add (params[i]);
			}

			// find the next '?'
			pos = sql.indexOf('?', pos + 1);
		}
		
		// ensure there are no remaining '?' characters in the sql
		if (pos != -1) throw new IllegalArgumentException ("not enough parameters passed to query");
		
		// prepare the statement for use.
		PreparedStatement ps;

		// When returnedFields is given, those columns can later be read through getGeneratedKeys.
		if (returnedFields != null)
		{
			ps = this.connection.prepareStatement (sql, returnedFields);			
		}
		else
		{
			ps = this.connection.prepareStatement (sql);		
		}
		// The statement is registered before parameters are bound, so a failing bind still leaves
		// it for close() to release.
		autoClose (ps);
		
		// set parameters
		for (int i = 0; i < flattened.size (); ++i) {
			Object param = flattened.get (i);
			
			if (param instanceof Integer) {
				ps.setInt (i + 1, (Integer)param);
			} else if (param instanceof Long) {
				ps.setLong (i + 1, (Long)param);
			} else if (param instanceof Boolean) {
				ps.setBoolean (i + 1, (Boolean)param);
			} else if (param instanceof String) {
				ps.setString (i + 1, (String)param);
			} else if (param instanceof Timestamp) {
				ps.setTimestamp (i + 1, (Timestamp)param);
			} else if (param instanceof Date) {
				// Timestamp extends java.util.Date, so it must be tested before this branch. A
				// plain Date becomes a Timestamp with the same millisecond value.
				Timestamp d = new Timestamp (((Date)param).getTime ());
				
				ps.setTimestamp (i + 1, d);
			} else if (param instanceof YearMonthDay) {
				SQLUtil.setDate (ps, i + 1, (YearMonthDay)param);
			} else if (param instanceof DateTime) {
				SQLUtil.setDateTime (ps, i + 1, (DateTime)param);
			} else if (param instanceof CharBuffer) {
				CharBuffer cb = (CharBuffer)param;
				
				// The declared length is limit(), which matches the content only when the buffer's
				// position is zero.
				ps.setCharacterStream (i + 1, new CharBufferReader (cb), cb.limit ());			
			} else if (param instanceof ByteBuffer) {
				ByteBuffer bb = (ByteBuffer)param;
				
				ps.setBinaryStream (i + 1, new ByteBufferInputStream (bb), bb.limit ());			
			} else if (param == null) {
				// Null is bound with no SQL type hint.
				ps.setObject (i + 1, null);
			} else {
				// Types not listed above, such as Double or BigDecimal, are rejected here.
				throw new IllegalArgumentException ("unrecognised argument type " + param.getClass ().getName ());
			}
		}
		
		return ps;
	}
	
	/**
	 * Executes a SELECT statement, flattening query parameters.
	 */
	public ResultSet select (String sql, Object... params)
		throws SQLException
	{
		PreparedStatement ps = prepareStatement (sql, null, params);
		
		// The result set is valid only until this context is closed.
		return autoClose (ps.executeQuery ());
	}

	/**
	 * Executes some arbitrary sql. 
	 */
	public void execute (String sql, Object... params) throws SQLException
	{
		PreparedStatement ps = prepareStatement (sql, null, params);
		// Any result of the statement is discarded. The statement itself is released on close.
		ps.execute();
	}
	
	/**
	 * Executes an INSERT statement, flattening parameters.
	 * 
	 * @param sql the query sql to execute.
	 * @param returnedFields
	 *            the name of the fields to return upon completion. Can be null for ignoring.
	 * @param params the SQL parameters to use.
	 */
	public ResultSet insert (String sql, String[] returnedFields, Object... params)
		throws SQLException
	{
		PreparedStatement ps = prepareStatement (sql, returnedFields, params);
		ps.execute();
		
		return autoClose (ps.getGeneratedKeys ());
	}
	
	/**
	 * Executes an INSERT statement, flattening parameters.
	 * 
	 * @param sql the query sql to execute.
	 * @param params the SQL parameters to use.
	 * @return the identity of the row inserted.
	 */
	public int insertRow (String sql, String returnedIdField, Object... params)
		throws SQLException
	{
		String[] returnedFields = (returnedIdField != null) ? new String[]{returnedIdField} : null;
		
		PreparedStatement ps = prepareStatement (sql, returnedFields, params);
		ps.execute();
		
		// Stays -1 when returnedIdField is null.
		int newId = -1;
		if (returnedIdField != null)
		{
			// need to close this as we're not auto-closing here.
			ResultSet rs = ps.getGeneratedKeys ();
			
			// This result set is not registered with the context, so it is closed here even when a
			// check below throws.
			try
			{
				if (rs.next ()) {
					newId = rs.getInt (1);
				} else {
					throw new RuntimeException ("nothing was inserted");
				}
				
				// Exactly one generated row is required.
				if (rs.next ()) throw new RuntimeException ("cannot use insertRow for inserting multiple rows");
			}
			finally
			{
				DataSourceUtil.close (rs);
			}
		}
		
		return newId;
	}
	
	/**
	 * Executes an UPDATE statement, flattening query parameters.
	 */
	public int update (String sql, Object... params)
		throws SQLException
	{
		PreparedStatement ps = prepareStatement (sql, null, params);
		
		// Returns the affected row count.
		return ps.executeUpdate ();
	}
}
