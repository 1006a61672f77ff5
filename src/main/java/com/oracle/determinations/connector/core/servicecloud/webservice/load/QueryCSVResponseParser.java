package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.util.xml.XMLWalker;

/**
 * This class goes through the linear set of elements returned by query CSV table
 * to enter and leave elements and finds the query results
 *
 */
public class QueryCSVResponseParser extends ResponseParser {
	
	/**
	 * Enter the CSV Tables element
	 * @param walker
	 * @return a walker on the CSV Tables element
	 */
	public static XMLWalker enterCSVTables ( XMLWalker walker ) 
	{
		// Steps follow the response's element order; Header contents are skipped and Header is
		// left, so five elements stay open.
		walker.enterRequiredElement("Envelope");
		walker.enterRequiredElement("Header");
 		walker.skip();
 		walker.leaveElement();
 		walker.enterRequiredElement("Body");
 		walker.enterRequiredElement("QueryCSVResponse");
 		walker.enterRequiredElement("CSVTableSet");
 		walker.enterRequiredElement("CSVTables");
 		return walker;
	}
	
	/**
	 * Leave the CSV Tables element
	 * @param walker
	 */
	public static void leaveCSVTables( XMLWalker walker )
	{
		// Closes the five elements opened by enterCSVTables, from CSVTables out to Envelope.
		walker.leaveElement();
		walker.leaveElement();
		walker.leaveElement();
		walker.leaveElement();
		walker.leaveElement();
	}
	
	/**
	 * Enter a the table, and return the column names.
	 * Will be followed by entering Row elements
	 * @param walker
	 * @return the column names
	 */
	public static String enterTableAndGetColumnNames( XMLWalker walker ) 
	{
 		walker.enterRequiredElement("CSVTable");
 		// Name is entered and left unread.
 		walker.enterRequiredElement("Name");
 		walker.leaveElement();
 		walker.enterRequiredElement("Columns");
 		// Columns text is the comma-delimited header line.
 		String columnData = walker.getString();
 		walker.leaveElement();
 		// The walker is left inside Rows for the caller to enter Row elements.
 		walker.enterRequiredElement("Rows");
 		return columnData;
	}
	
	/**
	 * Leave the table and Rows
	 * @param walker
	 */
	public static void leaveTable
	( 	XMLWalker walker ) 
	{
		// Closes Rows, then CSVTable.
		walker.leaveElement();
		walker.leaveElement();
	}
}
