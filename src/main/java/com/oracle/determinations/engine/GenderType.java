/*
 * Defines a fixed set of four gender constants, each with a byte flag and a name. getGender
 * matches text against the names ignoring case, and anything unmatched, null included, gives
 * GENERIC. readResolve maps deserialized copies back onto the constants, so they can still be
 * compared with ==.
 */
package com.oracle.determinations.engine;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class GenderType implements Serializable {

  public static final GenderType MALE = new GenderType((byte) 0, "male");

  public static final GenderType FEMALE = new GenderType((byte) 1, "female");

  public static final GenderType NEUTER = new GenderType((byte) 2, "neuter");

  public static final GenderType GENERIC = new GenderType((byte) 3, "generic");

  /**
   * The flag is transient and is not written; a deserialized copy has 0 until readResolve swaps in
   * the matching constant.
   */
  private final transient byte m_Value;

  private final String m_Text;

  private GenderType(byte value, String text) {
    this.m_Value = value;
    this.m_Text = text;
  }

  public byte getFlag() {
    return m_Value;
  }

  public String getName() {
    return this.m_Text;
  }

  public String toString() {
    return "GenderType {" + this.m_Text + '}';
  }

  public static GenderType getGender(String value) {
    if( MALE.m_Text.equalsIgnoreCase( value ) ) {
      return MALE;
    }

    if( FEMALE.m_Text.equalsIgnoreCase( value ) ) {
      return FEMALE;
    }

    if( NEUTER.m_Text.equalsIgnoreCase( value ) ) {
      return NEUTER;
    }

    return GENERIC;
  }

  private Object readResolve() throws ObjectStreamException {
    // The match uses only the serialized name, and it is case-sensitive.
    if( this.m_Text.equals( MALE.m_Text ) ) {
      return MALE;
    } else if( this.m_Text.equals( FEMALE.m_Text ) ) {
      return FEMALE;
    } else if( this.m_Text.equals( NEUTER.m_Text ) ) {
      return NEUTER;
    } else if( this.m_Text.equals( GENERIC.m_Text ) ) {
      return GENERIC;
    } else {
      // A name outside the four constants fails deserialization instead of creating a fifth value.
      throw new InvalidObjectException( "Unknown enumeration value deserialized" );
    }
  }

  private static final long serialVersionUID = -7974628487496860411L;

}
