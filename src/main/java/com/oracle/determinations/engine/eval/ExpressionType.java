package com.oracle.determinations.engine.eval;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * An enumeration describing the type of an expression.
 */
public final class ExpressionType
    implements Serializable
{
  /**
   * Indicates an expression which is void.
   */
  public static final ExpressionType VOID = new ExpressionType("Void");

  /**
   * Indicates an expression which is a unary expression.
   */
  public static final ExpressionType UNARY = new ExpressionType("Unary");

  /**
   * Indicates an expression which is a binary expression.
   */
  public static final ExpressionType BINARY = new ExpressionType("Binary");

  /**
   * Indicates an expression which is a ternary expression.
   */
  public static final ExpressionType TERNARY = new ExpressionType("Ternary");

  /**
   * Indicates an expression which is n-array.
   */
  public static final ExpressionType N_ARY = new ExpressionType("N-ary");

  /**
   * Indicates an expression which is an attribute.
   */
  public static final ExpressionType ATTRIBUTE = new ExpressionType("Attribute");

  /**
   * Indicates an expression which is a relational expression.
   */
  public static final ExpressionType RELATIONAL = new ExpressionType("Relational");

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -7915143899572999412L;

  /**
   * The name of the type.
   */
  private final String m_Value;

  /**
   * Create a new ExpressionType.
   *
   * @param val the type name
   */
  private ExpressionType(String val)
  {
    // The constructor is private, so the seven constants are the only instances code can create,
    // which lets them be compared by identity.
    m_Value = val;
  }

  /**
   * Obtain the name of the constant.
   *
   * @return the name
   */
  public String getName()
  {
    return m_Value;
  }

  /**
   * Obtain a string representation of the constant, which is just the
   * value returned by getName surrounded by the characters <code>"{"</code>
   * and <code>"}"</code>.
   *
   * @return the string
   */
  public String toString()
  {
    return "ExpressionType {" + m_Value + '}';
  }

  /**
   * Take care to return singleton values when this is deserialized.
   *
   * @return VOID if the serialized value was VOID; UNARY if the serialized
   * value was UNARY; BINARY if the serialized value was BINARY; TERNARY if the
   * serialized value was TERNARY; N_ARY if the serialized value was N_ARY;
   * ATTRIBUTE if the serialized value was ATTRIBUTE; RELATIONAL if the
   * serialized value was RELATIONAL
   * @exception ObjectStreamException if the serialized object had an invalid
   * value
   */
  private Object readResolve() throws ObjectStreamException
  {
    // Deserialization builds a fresh object. Mapping it back by name to the matching constant
    // keeps identity comparison working. A new constant needs its own branch here, or reading it
    // fails with InvalidObjectException.
    if (m_Value.equals(VOID.m_Value))
    {
      return VOID;
    }
    else if (m_Value.equals(UNARY.m_Value))
    {
      return UNARY;
    }
    else if (m_Value.equals(BINARY.m_Value))
    {
      return BINARY;
    }
    else if (m_Value.equals(TERNARY.m_Value))
    {
      return TERNARY;
    }
    else if (m_Value.equals(N_ARY.m_Value))
    {
      return N_ARY;
    }
    else if (m_Value.equals(ATTRIBUTE.m_Value))
    {
      return ATTRIBUTE;
    }
    else if (m_Value.equals(RELATIONAL.m_Value))
    {
      return RELATIONAL;
    }
    else
    {
      throw new InvalidObjectException("Unknown enumeration value deserialized");
    }
  }
}
