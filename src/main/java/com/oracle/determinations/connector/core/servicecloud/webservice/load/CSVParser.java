package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CSVParser {
		
	/**
	 * Parse a csv into a list of strings. Cannot handle newlines inside quoted tokens, but otherwise good.
	 * Handles empty tokens, quoted commas, and embedded quotes (as two quote glyphs)
	 * @param input the string containing the comma-delimited list
	 * @return a list of strings comprising the fields
	 */
	public static List<String> parseCSV( String input )
	{
		List<String> tokens = new LinkedList<String>();
		// Empty input yields one null token rather than an empty list, so an empty header and an
		// empty row still have equal counts.
		if (input.length() == 0)
		{
			// if string is entirely empty, add a null token
			tokens.add(null);
			return tokens;
		}
		StringBuffer token = new StringBuffer();
		boolean makingQuotedToken = false;
		for (int charIndex = 0; charIndex < input.length(); ++charIndex)
		{
			char c = input.charAt(charIndex);
			switch (c)
			{
			case ',':
				if (makingQuotedToken)
				{
					token.append(c);
				}
				else
				{
					// An unquoted comma ends the token; a trailing comma yields a final empty
					// token, e.g. a,b, gives "a", "b" and "".
					tokens.add(token.toString());
					token = new StringBuffer();
				}
				break;
			case '"':
				if (makingQuotedToken)
				{
					if (charIndex == input.length() - 1)
					{
						// closing quote at the very end of the input; the last token is added after the loop
						break;
					}
					else if (input.charAt(charIndex +1) == ',')
					{
						// done with the quoted token, break out of the quoting activity
						tokens.add(token.toString());
						token = new StringBuffer();
						makingQuotedToken = false;
						// Skips the comma after the closing quote so it is not read as a second
						// separator: "a,b",c gives "a,b" and "c".
						charIndex++;
					}
					else if (input.charAt(charIndex + 1) == '"')
					{
						// we found a quotation mark inside the token. Skip it and add it to the token.
						token.append(c);
						// A doubled quote inside a quoted token stores one quote and skips the
						// second.
						charIndex++;
					}
				}
				else
					makingQuotedToken = true;
				break;
			default:
				token.append(c);
				break;
			}
		}
		// Always adds the last token, so the list is never empty and holds one more entry than
		// there are unquoted separators.
		tokens.add(token.toString());
		return tokens;
	}
	
	
	/**
	 * Parses a column list and corresponding line of data into a map of string to string.
	 * Not written to be very robust, but could be improved.
	 * @param columnNames as per RightNow result from query: string of comma-delim column names
	 * @param rowData line of data corresponding to column names as per RightNow.
	 * @param namesToValues map to fill with column names to values
	 * @return true if there is no This_ID column or its value is non-null and non-empty, otherwise false
	 */
	public static boolean parseRowColumnData (String columnNames, String rowData, HashMap<String, String> namesToValues )
	{
		List<String> names = parseCSV(columnNames);
		List<String> values = parseCSV(rowData);
		if (names.size() != values.size())
			throw new ServiceCloudConnectorError("OPA-RN-108", "Number of columns returned does not match number of data values");
		
		boolean dataExists = false;
		boolean idColumnExists = false;
		for (int i = 0; i < names.size(); ++i)
		{
			// Duplicate column names keep the last value.
			namesToValues.put(names.get(i), values.get(i));
			if ("This_ID".equals(names.get(i)))
			{
				idColumnExists = true;
				if (values.get(i) != null && !values.get(i).equals(""))
					dataExists = true;
			}
		}
		// A row counts as present if it has a non-empty This_ID, or if there is no This_ID column
		// at all.
		return dataExists || !idColumnExists;		
	}
	
}
