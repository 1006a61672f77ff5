/*
 * Fixed set of six comparison operators, each identified by its display name.
 * getConnectionConditionTypeForName turns a name into its constant by relying on equals, which
 * accepts either another type or any object whose toString matches the name.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

public class ConnectionConditionType
{
	public static final ConnectionConditionType CONDITION_EQUALS = new ConnectionConditionType("equals");
	public static final ConnectionConditionType CONDITION_NOT_EQUALS = new ConnectionConditionType("not equals");
	public static final ConnectionConditionType CONDITION_GREATER_THAN = new ConnectionConditionType("greater than");
	public static final ConnectionConditionType CONDITION_LESS_THAN = new ConnectionConditionType("less than");
	public static final ConnectionConditionType CONDITION_GREATER_THAN_EQUALS = new ConnectionConditionType("greater than or equals");
	public static final ConnectionConditionType CONDITION_LESS_THAN_EQUALS = new ConnectionConditionType("less than or equals");

	private final String typeName;


	/**
	 * Private, so these six constants are the only instances.
	 */
	private ConnectionConditionType(String typeName)
	{
		this.typeName = typeName;
	}

	/**
	 * For example "less than" matches CONDITION_LESS_THAN; a null or unrecognised name throws.
	 */
	public static ConnectionConditionType getConnectionConditionTypeForName(String name)
	{
		if (CONDITION_EQUALS.equals(name))
			return CONDITION_EQUALS;
		if (CONDITION_NOT_EQUALS.equals(name))
			return CONDITION_NOT_EQUALS;
		if (CONDITION_GREATER_THAN.equals(name))
			return CONDITION_GREATER_THAN;
		if (CONDITION_LESS_THAN.equals(name))
			return CONDITION_LESS_THAN;
		if (CONDITION_GREATER_THAN_EQUALS.equals(name))
			return CONDITION_GREATER_THAN_EQUALS;
		if (CONDITION_LESS_THAN_EQUALS.equals(name))
			return CONDITION_LESS_THAN_EQUALS;

		throw new RuntimeException("Unrecognised connection condition type: " + name);
	}

	@Override
    public String toString() 
	{
		return typeName;
	}


	@Override
	public boolean equals(Object anObject)
	{
		// One-directional with Strings: CONDITION_EQUALS.equals("equals") is true, but
		// String.equals does not return true the other way round, so keep the type on the left.
		if (anObject instanceof ConnectionConditionType)
		{
			return getTypeName().equals(((ConnectionConditionType) anObject).getTypeName());
		}

		return anObject != null && getTypeName().equals(anObject.toString());
	}


	@Override
	public int hashCode()
	{
		// Hashing the name gives equal types equal hash codes.
		return typeName.hashCode();
	}


	private String getTypeName()
	{
		return this.typeName;
	}
}
