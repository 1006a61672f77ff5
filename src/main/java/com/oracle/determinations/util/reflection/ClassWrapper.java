package com.oracle.determinations.util.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection over one class: creating instances and calling its public methods and fields by
 * name. An exception thrown by the constructor or method called arrives as the cause of a
 * {@link ReflectionTargetWrapperException}; a missing or inaccessible member is an
 * IllegalArgumentException.
 */
public final class ClassWrapper
{
	private final Class<?> wrapped;

	public ClassWrapper(Class<?> wrapped)
	{
		if (wrapped == null)
			throw new IllegalArgumentException("class cannot be null");
		this.wrapped = wrapped;
	}

	/**
	 * Wraps the class of the object.
	 */
	public ClassWrapper(Object instance)
	{
		this(instance instanceof Class ? (Class<?>) instance : instance.getClass());
	}

	public Class<?> getWrappedClass()
	{
		return wrapped;
	}

	public String getCanonicalName()
	{
		String name = wrapped.getCanonicalName();
		return name != null ? name : wrapped.getName();
	}

	public String getName()
	{
		return wrapped.getName();
	}

	public boolean isAssignableFrom(Class<?> other)
	{
		return wrapped.isAssignableFrom(other);
	}

	public boolean isInstance(Object o)
	{
		return wrapped.isInstance(o);
	}

	/**
	 * A new instance through the public constructor without parameters.
	 */
	public Object createInstance()
	{
		return createInstance(new Object[0], new Class<?>[0]);
	}

	/**
	 * A new instance through the public constructor with exactly these parameter types.
	 */
	public Object createInstance(Object[] args, Class<?>[] types)
	{
		Constructor<?> ctor;
		try
		{
			ctor = wrapped.getConstructor(types == null ? new Class<?>[0] : types);
		}
		catch (NoSuchMethodException ex)
		{
			throw new IllegalArgumentException("No matching constructor in " + wrapped.getName(), ex);
		}
		try
		{
			return ctor.newInstance(args == null ? new Object[0] : args);
		}
		catch (InvocationTargetException ex)
		{
			throw new ReflectionTargetWrapperException(ex.getCause());
		}
		catch (InstantiationException | IllegalAccessException ex)
		{
			throw new IllegalArgumentException("Cannot create an instance of " + wrapped.getName(), ex);
		}
	}

	/**
	 * True when the class has a public field of that name.
	 */
	public boolean hasField(String name)
	{
		try
		{
			wrapped.getField(name);
			return true;
		}
		catch (NoSuchFieldException ex)
		{
			return false;
		}
	}

	/**
	 * The value of the public field on the target (null target for a static field).
	 */
	public Object invokeField(Object target, String name)
	{
		try
		{
			Field f = wrapped.getField(name);
			return f.get(target);
		}
		catch (NoSuchFieldException | IllegalAccessException ex)
		{
			throw new IllegalArgumentException("Cannot read field " + name + " of " + wrapped.getName(), ex);
		}
	}

	/**
	 * True when a public method of that name takes arguments of these types (null: no arguments).
	 * A parameter matches an argument type that can be assigned to it, boxing included.
	 */
	public boolean hasMethod(String name, Class<?>[] types)
	{
		return findMethod(name, types) != null;
	}

	/**
	 * Calls the public method of that name that accepts the arguments (null: no arguments), on the
	 * target (null for a static method).
	 */
	public Object invokeMethod(Object target, String name, Object[] args)
	{
		Class<?>[] types = null;
		if (args != null)
		{
			types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
				types[i] = args[i] == null ? null : args[i].getClass();
		}
		Method m = findMethod(name, types);
		if (m == null)
			throw new IllegalArgumentException("No method " + name + " in " + wrapped.getName() + " for the arguments given");
		return invoke(m, target, args);
	}

	/**
	 * Calls the public method with exactly these parameter types. When isStatic is true the method
	 * must be static and the target is ignored. returnType, when given, must be assignable from the
	 * method's return type.
	 */
	public Object invokeMethod(Object target, String name, Class<?> returnType, Class<?>[] types, Object[] args,
			boolean isStatic)
	{
		Method m;
		try
		{
			m = wrapped.getMethod(name, types == null ? new Class<?>[0] : types);
		}
		catch (NoSuchMethodException ex)
		{
			throw new IllegalArgumentException("No method " + name + " in " + wrapped.getName(), ex);
		}
		if (isStatic != Modifier.isStatic(m.getModifiers()))
			throw new IllegalArgumentException("Method " + name + " of " + wrapped.getName()
					+ (isStatic ? " is not static" : " is static"));
		if (returnType != null && !box(returnType).isAssignableFrom(box(m.getReturnType())))
			throw new IllegalArgumentException("Method " + name + " of " + wrapped.getName() + " does not return "
					+ returnType.getName());
		return invoke(m, isStatic ? null : target, args);
	}

	private static Object invoke(Method m, Object target, Object[] args)
	{
		try
		{
			return m.invoke(target, args == null ? new Object[0] : args);
		}
		catch (InvocationTargetException ex)
		{
			throw new ReflectionTargetWrapperException(ex.getCause());
		}
		catch (IllegalAccessException ex)
		{
			throw new IllegalArgumentException("Cannot call " + m, ex);
		}
	}

	private Method findMethod(String name, Class<?>[] types)
	{
		int count = types == null ? 0 : types.length;
		for (Method m : wrapped.getMethods())
		{
			if (!m.getName().equals(name) || m.getParameterCount() != count)
				continue;
			Class<?>[] params = m.getParameterTypes();
			boolean ok = true;
			for (int i = 0; i < count && ok; i++)
			{
				if (types[i] == null)
					ok = !params[i].isPrimitive();
				else
					ok = box(params[i]).isAssignableFrom(box(types[i]));
			}
			if (ok)
			{
				// A public method of a non-public class (e.g. an anonymous one) needs this to be called.
				if (!Modifier.isPublic(m.getDeclaringClass().getModifiers()))
					trySetAccessible(m);
				return m;
			}
		}
		return null;
	}

	private static boolean trySetAccessible(Method m)
	{
		try
		{
			return m.trySetAccessible();
		}
		catch (SecurityException ex)
		{
			return false;
		}
	}

	private static Class<?> box(Class<?> c)
	{
		if (!c.isPrimitive())
			return c;
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == boolean.class) return Boolean.class;
		if (c == char.class) return Character.class;
		if (c == byte.class) return Byte.class;
		if (c == short.class) return Short.class;
		return Void.class;
	}

	@Override
	public String toString()
	{
		return wrapped.getName();
	}
}
