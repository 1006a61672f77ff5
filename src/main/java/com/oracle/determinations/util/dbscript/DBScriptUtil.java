package com.oracle.determinations.util.dbscript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs SQL scripts, such as the hub's database create and upgrade scripts, statement by statement
 * over JDBC.
 */
public final class DBScriptUtil
{
	private static final Logger log = LogManager.getLogger(DBScriptUtil.class);

	private DBScriptUtil() {}

	/**
	 * Reads the UTF-8 script to its end and executes its statements in order. The stream is not
	 * closed. The first failing statement stops the script, with its text in the exception.
	 */
	public static void executeSQLStream(Connection conn, InputStream stream) throws SQLException, IOException
	{
		List<String> statements = splitStatements(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
		try (Statement st = conn.createStatement())
		{
			for (String sql : statements)
			{
				log.debug("Executing SQL: " + sql);
				try
				{
					st.execute(sql);
				}
				catch (SQLException ex)
				{
					throw new SQLException(ex.getMessage() + " [statement: " + sql + "]", ex.getSQLState(), ex.getErrorCode(), ex);
				}
			}
		}
	}

	/**
	 * Splits a script into statements. A statement ends at the delimiter (";" unless changed by a
	 * "DELIMITER xx" line) outside quotes and comments, or at a line holding only "/". Comments
	 * ("-- ", "#" and block comments) outside quotes are dropped, and so are empty statements.
	 */
	public static List<String> splitStatements(BufferedReader reader) throws IOException
	{
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		String delimiter = ";";
		boolean inBlockComment = false;
		char quote = 0;
		String line;

		while ((line = reader.readLine()) != null)
		{
			String trimmed = line.trim();
			if (quote == 0 && !inBlockComment)
			{
				if (trimmed.toUpperCase().startsWith("DELIMITER ") && current.toString().trim().length() == 0)
				{
					delimiter = trimmed.substring("DELIMITER ".length()).trim();
					continue;
				}
				if (trimmed.equals("/"))
				{
					add(statements, current);
					continue;
				}
			}

			int i = 0;
			int n = line.length();
			while (i < n)
			{
				char c = line.charAt(i);
				if (inBlockComment)
				{
					if (c == '*' && i + 1 < n && line.charAt(i + 1) == '/')
					{
						inBlockComment = false;
						i += 2;
					}
					else
					{
						i++;
					}
					continue;
				}
				if (quote != 0)
				{
					current.append(c);
					if (c == '\\' && quote != '`' && i + 1 < n)
					{
						current.append(line.charAt(i + 1));
						i += 2;
						continue;
					}
					if (c == quote)
						quote = 0;
					i++;
					continue;
				}
				if (c == '\'' || c == '"' || c == '`')
				{
					quote = c;
					current.append(c);
					i++;
				}
				else if (c == '/' && i + 1 < n && line.charAt(i + 1) == '*')
				{
					inBlockComment = true;
					i += 2;
				}
				else if (c == '#' || (c == '-' && line.startsWith("--", i)
						&& (i + 2 == n || Character.isWhitespace(line.charAt(i + 2)))))
				{
					break;
				}
				else if (line.startsWith(delimiter, i))
				{
					add(statements, current);
					i += delimiter.length();
				}
				else
				{
					current.append(c);
					i++;
				}
			}
			current.append('\n');
		}
		add(statements, current);
		return statements;
	}

	private static void add(List<String> statements, StringBuilder current)
	{
		String sql = current.toString().trim();
		if (sql.length() > 0)
			statements.add(sql);
		current.setLength(0);
	}
}
