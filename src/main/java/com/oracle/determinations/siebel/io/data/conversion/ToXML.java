/*
 * Maps a name to the form in which it is written as XML.
 */
package com.oracle.determinations.siebel.io.data.conversion;

public interface ToXML
	{
	String toXMLFormat(final String name);
	}
