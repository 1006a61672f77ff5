package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.Optional;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs a parameterised UPDATE of one table:
 * <pre>
 *   new SQLUpdate("MODULE").optColumn("module_name", name).where("module_id=?", id).execute(ctx)
 * </pre>
 * Column names and the where clause are SQL text written by the caller; all values go in as
 * statement parameters.
 */
public final class SQLUpdate
{
	private final String table;
	private final List<String> columns = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();
	private String whereClause;
	private Object[] whereParams = new Object[0];

	public SQLUpdate(String table)
	{
		this.table = table;
	}

	/**
	 * Sets the column to the value, null included.
	 */
	public SQLUpdate addColumn(String column, Object value)
	{
		columns.add(column);
		values.add(value);
		return this;
	}

	/**
	 * Sets the column to the value of a given Optional (null included); a null Optional leaves the
	 * column as it is.
	 */
	public SQLUpdate optColumn(String column, Optional<?> value)
	{
		if (value != null)
			addColumn(column, value.value);
		return this;
	}

	/**
	 * The condition, with ? for each of params. Without it every row is updated.
	 */
	public SQLUpdate where(String clause, Object... params)
	{
		this.whereClause = clause;
		this.whereParams = (params == null ? new Object[0] : params);
		return this;
	}

	/**
	 * The statement text, e.g. "UPDATE MODULE SET module_name=? WHERE module_id=?".
	 */
	public String toSQL()
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		for (int i = 0; i < columns.size(); i++)
		{
			if (i > 0)
				sql.append(", ");
			sql.append(columns.get(i)).append("=?");
		}
		appendWhere(sql);
		return sql.toString();
	}

	private void appendWhere(StringBuilder sql)
	{
		if (whereClause != null && whereClause.length() > 0)
			sql.append(" WHERE ").append(whereClause);
	}

	/**
	 * Runs the update and returns the number of rows it matched. With no column to set nothing is
	 * written, and the rows the where clause matches are counted instead.
	 */
	public int execute(SQLContext ctx) throws SQLException
	{
		if (columns.isEmpty())
		{
			StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(table);
			appendWhere(sql);
			ResultSet rs = ctx.select(sql.toString(), whereParams);
			return rs.next() ? rs.getInt(1) : 0;
		}

		Object[] params = new Object[values.size() + whereParams.length];
		for (int i = 0; i < values.size(); i++)
			params[i] = values.get(i);
		System.arraycopy(whereParams, 0, params, values.size(), whereParams.length);
		return ctx.update(toSQL(), params);
	}
}
