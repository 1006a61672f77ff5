package com.oracle.determinations.util.multitenant;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance of a class per tenant. The instance is created on first use for the current tenant
 * (see {@link #currentTenant()}) with the class's constructor that takes the tenant (and the extra
 * parameters, when given as an Object[]), or else its constructor without arguments.
 */
public final class TenantSingletons
{
	private static final Map<Tenant, Map<Class<?>, Object>> singletons = new HashMap<Tenant, Map<Class<?>, Object>>();

	private TenantSingletons()
	{
	}

	/**
	 * The tenant of the current thread's request context; {@link Tenant#SINGLE_TENANT} when
	 * multitenancy is off.
	 *
	 * @throws IllegalStateException when multitenancy is on and the thread has no request context
	 */
	public static Tenant currentTenant()
	{
		RequestContext ctx = RequestContext.getCurrentRequestContext();

		if (ctx != null)
		{
			return ctx.getTenant();
		}

		if (Tenant.isMultitenancyActive())
		{
			throw new IllegalStateException("No request context: the tenant is not known on this thread");
		}

		return Tenant.SINGLE_TENANT;
	}

	public static <T> T getTenantSingleton(Class<T> singletonClass)
	{
		return getTenantSingleton(currentTenant(), singletonClass, null);
	}

	public static <T> T getTenantSingleton(Class<T> singletonClass, Object[] params)
	{
		return getTenantSingleton(currentTenant(), singletonClass, params);
	}

	public static <T> T getTenantSingleton(Tenant tenant, Class<T> singletonClass)
	{
		return getTenantSingleton(tenant, singletonClass, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getTenantSingleton(Tenant tenant, Class<T> singletonClass, Object[] params)
	{
		synchronized (singletons)
		{
			Map<Class<?>, Object> map = singletons.get(tenant);

			if (map == null)
			{
				map = new HashMap<Class<?>, Object>();
				singletons.put(tenant, map);
			}

			Object instance = map.get(singletonClass);

			if (instance == null)
			{
				instance = create(tenant, singletonClass, params);
				map.put(singletonClass, instance);
			}

			return (T) instance;
		}
	}

	/**
	 * Sets (or with null, removes) the current tenant's instance of the class.
	 */
	public static void setTenantSingleton(Class<?> singletonClass, Object instance)
	{
		Tenant tenant = currentTenant();

		synchronized (singletons)
		{
			Map<Class<?>, Object> map = singletons.get(tenant);

			if (instance == null)
			{
				if (map != null)
				{
					map.remove(singletonClass);
				}
			}
			else
			{
				if (map == null)
				{
					map = new HashMap<Class<?>, Object>();
					singletons.put(tenant, map);
				}

				map.put(singletonClass, instance);
			}
		}
	}

	/**
	 * The instances of the class that exist for any tenant; none are created.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getExistingSingletons(Class<T> singletonClass)
	{
		List<T> result = new ArrayList<T>();

		synchronized (singletons)
		{
			for (Map<Class<?>, Object> map : singletons.values())
			{
				Object instance = map.get(singletonClass);

				if (instance != null)
				{
					result.add((T) instance);
				}
			}
		}

		return result;
	}

	/**
	 * Forgets every instance of every tenant.
	 */
	public static void clearAll()
	{
		synchronized (singletons)
		{
			singletons.clear();
		}
	}

	private static Object create(Tenant tenant, Class<?> c, Object[] params)
	{
		try
		{
			Constructor<?> ctor;

			if (params != null)
			{
				ctor = c.getDeclaredConstructor(Tenant.class, Object[].class);
				ctor.setAccessible(true);
				return ctor.newInstance(tenant, params);
			}

			try
			{
				ctor = c.getDeclaredConstructor(Tenant.class);
				ctor.setAccessible(true);
				return ctor.newInstance(tenant);
			}
			catch (NoSuchMethodException ex)
			{
				ctor = c.getDeclaredConstructor();
				ctor.setAccessible(true);
				return ctor.newInstance();
			}
		}
		catch (InvocationTargetException ex)
		{
			Throwable cause = ex.getCause();

			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}

			if (cause instanceof Error)
			{
				throw (Error) cause;
			}

			throw new IllegalStateException("Could not create the " + c.getName() + " of " + tenant, cause);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException("Could not create the " + c.getName() + " of " + tenant, ex);
		}
	}
}
