package com.oracle.determinations.engine;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * This class is used to control which attributes will be included in a decision report.
 */
public final class DecisionReportFlag implements Serializable
{
  /**
   * Indicates that all attributes, including irrelevant ones, should be reported.
   */
  public static final DecisionReportFlag ALL =
    new DecisionReportFlag((byte) 1, "All attributes");

  /**
   * Indicates that only relevant attributes should be reported.
   */
  public static final DecisionReportFlag RELEVANT =
    new DecisionReportFlag((byte) 0, "Relevant");



  /**
   * Transient, so a deserialized flag has 0 here. readResolve matches on m_Text instead and
   * returns the canonical constant, whose value is intact.
   */
  private final transient byte m_Value;
  private final String m_Text;


  private static final long serialVersionUID = -8416622596546080789L;



  private DecisionReportFlag(byte value, String text)
  {
    m_Value = value;
    m_Text = text;
  }


  /**
   * Gets the numeric value of the flag used internally within the engine.
   * @return  A byte that serves a code of the flag's type.
   */
  public byte getFlag()
  {
    return m_Value;
  }


  /**
   * Gets the named representation of the flag.
   * @return A String such as "All attributes" or "Relevant".
   */
  public String getName()
  {
    return m_Text;
  }


  public String toString()
  {
    return "DecisionReportFlag {" + m_Text + '}';
  }


  // maps a deserialized flag back onto its canonical instance
  private Object readResolve()
          throws ObjectStreamException
  {
    // The text is the identity that survives serialization, so the two constants must keep
    // distinct texts.
    if (m_Text.equals(ALL.m_Text))
    {
      return ALL;
    }
    else if (m_Text.equals(RELEVANT.m_Text))
    {
      return RELEVANT;
    }

    // Any other text, including a changed constant text, fails deserialization.
    throw new InvalidObjectException("Unknown enumeration value deserialized");
  }
}
