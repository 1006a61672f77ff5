package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fills the configuration builders from the JSON the hub sends. Each key of the object is handed to
 * the builder's setter of the same name; names are compared without case and underscores, so the
 * key "ipForwarderPropertyFile" (from the getter getIpForwarderPropertyFile) reaches
 * setIp_forwarder_property_file. Values are converted to the setter's parameter type (text,
 * numbers, booleans, enums, lists of strings); keys with no setter, and values that cannot be
 * converted, are left out.
 */
final class JSONSerialiser
{
	private JSONSerialiser()
	{
	}

	static void deserialise(Object builder, JSONObject obj)
	{
		Method[] methods = builder.getClass().getMethods();

		for (String key : obj.keySet())
		{
			String wanted = "set" + normalise(key);
			Object value = obj.opt(key);

			for (Method m : methods)
			{
				if (m.getParameterTypes().length != 1 || !m.getName().startsWith("set") || !normalise(m.getName()).equals(wanted))
				{
					continue;
				}

				Object[] converted = convert(value, m.getParameterTypes()[0], m.getGenericParameterTypes()[0]);

				if (converted != null)
				{
					try
					{
						m.invoke(builder, converted[0]);
					}
					catch (IllegalAccessException ex)
					{
						throw new IllegalStateException("Cannot call " + m, ex);
					}
					catch (InvocationTargetException ex)
					{
						Throwable cause = ex.getCause();
						throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
					}

					break;
				}
			}
		}
	}

	/**
	 * The strings of a JSON array, in order.
	 */
	static List<String> parseJSONStringArray(JSONArray arr)
	{
		List<String> result = new ArrayList<>(arr.length());

		for (int i = 0; i < arr.length(); i++)
		{
			result.add(arr.getString(i));
		}

		return result;
	}

	private static String normalise(String name)
	{
		return name.replace("_", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * The value as the given type, in a one-element array (so that null can be a result), or null
	 * when it cannot be converted.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object[] convert(Object value, Class<?> type, Type genericType)
	{
		if (value == null || value == JSONObject.NULL)
		{
			return type.isPrimitive() ? null : new Object[] { null };
		}

		if (type == String.class)
		{
			return value instanceof JSONObject || value instanceof JSONArray ? null : new Object[] { value.toString() };
		}

		if (type == Integer.class || type == int.class)
		{
			Number n = toNumber(value);
			return n == null ? null : new Object[] { n.intValue() };
		}

		if (type == Long.class || type == long.class)
		{
			Number n = toNumber(value);
			return n == null ? null : new Object[] { n.longValue() };
		}

		if (type == Double.class || type == double.class)
		{
			Number n = toNumber(value);
			return n == null ? null : new Object[] { n.doubleValue() };
		}

		if (type == Boolean.class || type == boolean.class)
		{
			if (value instanceof Boolean)
			{
				return new Object[] { value };
			}

			if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
			{
				return new Object[] { Boolean.valueOf(value.toString()) };
			}

			return null;
		}

		if (type.isEnum())
		{
			for (Object constant : type.getEnumConstants())
			{
				if (((Enum) constant).name().equalsIgnoreCase(value.toString()) || constant.toString().equals(value.toString()))
				{
					return new Object[] { constant };
				}
			}

			return null;
		}

		if ((type == List.class || type == java.util.Collection.class) && value instanceof JSONArray && isListOfStrings(genericType))
		{
			return new Object[] { parseJSONStringArray((JSONArray) value) };
		}

		if (type == String[].class && value instanceof JSONArray)
		{
			return new Object[] { parseJSONStringArray((JSONArray) value).toArray(new String[0]) };
		}

		if (type.isInstance(value))
		{
			return new Object[] { value };
		}

		return null;
	}

	private static boolean isListOfStrings(Type genericType)
	{
		return genericType instanceof ParameterizedType
				&& ((ParameterizedType) genericType).getActualTypeArguments()[0] == String.class;
	}

	private static Number toNumber(Object value)
	{
		if (value instanceof Number)
		{
			return (Number) value;
		}

		try
		{
			return new java.math.BigDecimal(value.toString().trim());
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}
}
