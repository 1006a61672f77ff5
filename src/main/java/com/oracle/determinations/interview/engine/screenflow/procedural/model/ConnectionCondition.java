/*
 * Test on a decision connection: satisfies reports whether an actual value meets it.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

public interface ConnectionCondition
{
	public boolean satisfies(Object value);
	
	public String toString();
}
