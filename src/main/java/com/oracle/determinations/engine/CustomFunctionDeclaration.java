package com.oracle.determinations.engine;

import com.oracle.determinations.util.PlatformClassLoader;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Identifies how a rulebase uses a custom function. This class stores the name, return type and argument types of a
 * function used in this rulebase, optionally together with the handler bound to it.
 */
public final class CustomFunctionDeclaration implements Comparable, Serializable
{
  private final String m_Name;
  private final byte m_ReturnType;
  private final byte[] m_ArgumentTypes;
  private final CustomFunction m_Handler;
  /**
   * Transient, so a deserialized declaration has a null class loader. m_Handler is not transient,
   * and CustomFunction does not implement Serializable, so serializing needs a null handler or a
   * handler class that is Serializable.
   */
  private final transient PlatformClassLoader m_ClassLoader;


  private static final long serialVersionUID = 7990284383810718271L;


  public CustomFunctionDeclaration(String name, byte returnType, byte[] argumentTypes)
  {
    m_Name = name;
    m_ReturnType = returnType;
    // The array is stored without a copy and must not be null. getArgumentTypes, hashCode and
    // compareTo all read its length.
    m_ArgumentTypes = argumentTypes;
    m_Handler = null;
    m_ClassLoader = null;
  }


  public CustomFunctionDeclaration(String name, byte returnType, byte[] argumentTypes, CustomFunction handler, PlatformClassLoader classLoader)
  {
    m_Name = name;
    m_ReturnType = returnType;
    m_ArgumentTypes = argumentTypes;
    m_Handler = handler;
    m_ClassLoader = classLoader;
  }


  /**
   * Returns the name of the function.
   */
  public String getName()
  {
    return m_Name;
  }


  /**
   * Returns the return type of this function.
   * @return A AttributeType code.
   */
  public byte getReturnType()
  {
    return m_ReturnType;
  }


  /**
   * Returns the argument types of this function. The arguments are ordered from first argument at index zero to last argument at index
   * length-1, or an empty array if the function takes no arguments.
   * @return A copy of the array of type codes.
   */
  public byte[] getArgumentTypes()
  {
    // Returns a copy, so callers cannot change the declaration's argument types.
    byte[] result = new byte[m_ArgumentTypes.length];
    System.arraycopy(m_ArgumentTypes, 0, result, 0, m_ArgumentTypes.length);
    return(result);
  }


  public CustomFunction getHandler()
  {
    return m_Handler;
  }


  public PlatformClassLoader getHandlerClassLoader()
  {
    return m_ClassLoader;
  }


  /**
   * Two function declarations are equal if their names, return types and argument types match, and
   * they are bound to the same handler object and class loader (referentially equal, not just objectually equal).
   */
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return(true);
    }
    if (!(o instanceof CustomFunctionDeclaration))
    {
      return(false);
    }

    CustomFunctionDeclaration customFunctionDeclaration = (CustomFunctionDeclaration) o;

    if (m_ReturnType != customFunctionDeclaration.m_ReturnType)
    {
      return(false);
    }
    if (!Arrays.equals(m_ArgumentTypes, customFunctionDeclaration.m_ArgumentTypes))
    {
      return(false);
    }
    // Handler and class loader are compared by reference, not with equals.
    if (m_Handler != customFunctionDeclaration.m_Handler
        || m_ClassLoader != customFunctionDeclaration.m_ClassLoader)
    {
      return(false);
    }
    // m_Name must not be null, here and in hashCode and compareTo.
    if (!m_Name.equals(customFunctionDeclaration.m_Name))
    {
      return(false);
    }

    return(true);
  }


  public int hashCode()
  {
    // Uses only the name, the return type and the argument count, all of which equals also checks.
    // Equal declarations therefore hash alike, while declarations that differ only in argument
    // types or handler collide.
    int result = m_Name.hashCode();
    result = 29 * result + m_ReturnType;
    result = 29 * result + m_ArgumentTypes.length;
    return result;
  }


  /**
   * Orders by name, then by argument count. Return type, argument types and handler are ignored,
   * so declarations that differ only in those compare as 0.
   */
  public int compareTo(Object o)
  {
    if (this == o)
    {
      return(0);
    }

    // Any other class throws ClassCastException.
    CustomFunctionDeclaration cfd = (CustomFunctionDeclaration) o;
    String name = cfd.getName();

    int compare = m_Name.compareTo(name);
    if (compare != 0)
    {
      return(compare);
    }

    int arguments = cfd.m_ArgumentTypes.length;

    // Subtracting is safe because both lengths are non-negative. Two arguments against three gives
    // -1.
    return m_ArgumentTypes.length - arguments;
  }


  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append('[');
    for (int i = 0; i < m_ArgumentTypes.length; i++)
    {
      if (i > 0)
      {
        buffer.append(", ");
      }
      buffer.append(AttributeType.toString(m_ArgumentTypes[i]));
    }
    buffer.append(']');

    return "CustomFunctionDeclaration { " +
           "m_Name = '" + m_Name + "' ; " +
           "m_ArgumentTypes = " + buffer.toString() + " ; " +
           "m_ReturnType = " + AttributeType.toString(m_ReturnType) + " }";
  }
}
