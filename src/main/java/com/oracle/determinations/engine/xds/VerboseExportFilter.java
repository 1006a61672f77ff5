/*
 * An export filter that accepts every attribute, relationship and child entity for any instance,
 * so nothing is left out of an export. Its constructor is private, so the shared INSTANCE is used.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

public final class VerboseExportFilter implements SessionExportFilter
{

	public static final SessionExportFilter INSTANCE = new VerboseExportFilter();

	private VerboseExportFilter()
	{
		// Empty
	}

	@Override
	public boolean accept(EntityInstance ei, Attribute attr)
	{
		return true;
	}

	@Override
	public boolean accept(EntityInstance sourceEI, Relationship rel)
	{
		return true;
	}

	@Override
	public boolean accept(EntityInstance parentEI, Entity childEnt)
	{
		return true;
	}

}
