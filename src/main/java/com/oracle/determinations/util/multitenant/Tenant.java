package com.oracle.determinations.util.multitenant;

/**
 * A tenant of the runtime, known by its name. Without multitenancy every request runs as
 * {@link #SINGLE_TENANT}.
 */
public final class Tenant
{
	/** The one tenant of a runtime that is not multitenant. */
	public static final Tenant SINGLE_TENANT = new Tenant("default");

	private static volatile boolean multitenancy = false;

	private final String name;

	public Tenant(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("A tenant needs a name");
		}

		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Turns multitenancy on or off. When it is on, the current tenant is the one of the thread's
	 * request context; when it is off, it is always {@link #SINGLE_TENANT}.
	 */
	public static void activateMultitenancy(boolean active)
	{
		multitenancy = active;
	}

	public static boolean isMultitenancyActive()
	{
		return multitenancy;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Tenant && ((Tenant) o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return "Tenant{" + name + "}";
	}
}
