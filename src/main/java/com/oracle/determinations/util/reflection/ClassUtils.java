package com.oracle.determinations.util.reflection;

/**
 * Holds only static helpers and cannot be subclassed.
 */
public final class ClassUtils
{
	/**
	 * Returns the simple name of the class, or an empty string for null.
	 */
	public static String getShortClassName (
		Class oClass
	)
	{
		return oClass == null ? "" : oClass.getSimpleName ();
	}
}
