/*
 * Formats engine values as Siebel strings for the repository data types it accepts.
 */
package com.oracle.determinations.siebel.io.data.conversion;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;

public interface ToSiebel
	{
	boolean convertsTo(final RepositoryDataType type);
	String toSiebelFormat(final Object val);
	}
