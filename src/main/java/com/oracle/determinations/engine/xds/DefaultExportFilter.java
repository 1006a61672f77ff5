/*
 * Export filter that keeps only attribute and relationship values the user set on an instance, and
 * only child entities that are not inferred.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

public final class DefaultExportFilter implements SessionExportFilter
{
	/**
	 * Single shared instance; the private constructor keeps it the only one, as the filter holds
	 * no state.
	 */
	public static final SessionExportFilter INSTANCE = new DefaultExportFilter();

	private DefaultExportFilter()
	{
	}

	public boolean accept(EntityInstance instance, Attribute attr)
	{
		return attr.isUserSet(instance);
	}

	public boolean accept(EntityInstance instance, Relationship rel)
	{
		return rel.isUserSet(instance);
	}

	public boolean accept(EntityInstance parentEI, Entity childEnt)
	{
		return !childEnt.isInferred();
	}
}
