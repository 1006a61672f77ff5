/*
 * Predicate with three overloads deciding whether an attribute or relationship of an instance, or
 * a child entity under a parent instance, is accepted.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

public interface SessionExportFilter
{
	public boolean accept(EntityInstance instance, Attribute attr);

	public boolean accept(EntityInstance instance, Relationship rel);

	public boolean accept(EntityInstance parentEI, Entity childEnt);
}
