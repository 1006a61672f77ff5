package com.oracle.determinations.engine;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration class used for constants describing sort order.
 */
public final class SortOrder implements Serializable
{
	/**
	 * Sort in ascending order.
	 */
	public static final SortOrder ASCENDING = new SortOrder("Ascending");

	/**
	 * Sort in descending order.
	 */
	public static final SortOrder DESCENDING = new SortOrder("Descending");

    /*
	 * Identifying name and value.
	 */
    private final String m_Value;

    /*
	 * Private constructor to prevent instantiation.
	 */
    private SortOrder(final String value)
	{
		m_Value = value;
	}

	/**
	 * Return the name of the value.
	 */
	public String getName()
	{
		return m_Value;
	}

	/**
	 * Return the String representation of the class.
	 */
	public String toString()
	{
		return "SortOrder {" + m_Value + '}';
	}

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 5613349963793027960L;

	/**
	 * Used during placement into persistent storage.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// Resolves to the shared constant so == comparisons survive serialization. Any other name
		// is rejected.
		if (m_Value.equals(ASCENDING.m_Value)) { return ASCENDING; }
		if (m_Value.equals(DESCENDING.m_Value)) { return DESCENDING; }
		throw new InvalidObjectException("Unknown enumeration value deserialized");
	}
}
