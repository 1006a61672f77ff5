package com.oracle.determinations.engine;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Enumeration class used for valid types of nodes with a rulebase's rule metadata hierarchy.
 * Determinations Engine recognizes two kinds of nodes:
 * 
 *	<ul>
 *		<li>Rule folders, which serve as "containers" for other folders and rules and have a
 *			<code>name</code> and a <code>properties</code> Map.
 *		<li>Rule metadata, which exists only in the context of a folder and has a
 *			<code>name</code>, an <code>id</code>, a concluded attribute, and a
 *			<code>properties</code> Map.
 *	</ul>
 * 
 * For more information on viewing the hierarchy of a rulebase and its properties, see
 * {@link Rulebase#getRuleMetadata()}.
 *
 */
public final class RuleNodeType implements Serializable
{
	/*
	 * Identifying name and value.
	 */
	private final String m_Value;

	/*
	 * Private constructor to prevent instantiation.
	 */
	private RuleNodeType(final String value)
	{
		m_Value = value;
	}

	/**
	 * Return the name of the type.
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
		return "RuleNodeType {" + m_Value + '}';
	}

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = -1692193579667973313L;

	/**
	 * Used during placement into persistent storage.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// Maps a deserialized copy back to the shared constant, so == comparisons with METADATA
		// and FOLDER keep working after serialization.
		if (m_Value.equals(METADATA.m_Value)) { return METADATA; }
		if (m_Value.equals(FOLDER.m_Value)) { return FOLDER; }
		// An unrecognised name fails the read instead of creating a third node type.
		throw new InvalidObjectException("Unknown enumeration value deserialized");
	}

	/**
	 * Type for rule metadata nodes.
	 */
	public static final RuleNodeType METADATA = new RuleNodeType("Metadata");

	/**
	 * Type for rule folder nodes.
	 */
	public static final RuleNodeType FOLDER = new RuleNodeType("Folder");
}
