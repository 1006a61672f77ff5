/*
 * Two-value type-safe enumeration of grammatical person, third or second. The private constructor
 * limits instances to the two constants, which are compared by identity.
 */
package com.oracle.determinations.engine;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class PersonType implements Serializable {

    public static final PersonType THIRD_PERSON =
            new PersonType( "ThirdPerson" );
    public static final PersonType SECOND_PERSON =
            new PersonType( "SecondPerson" );

    private final String m_Value;


    private PersonType( final String value ) {
        m_Value = value;
    }  //PersonType


    public String getName() {
        return m_Value;
    }  //getName


    public String toString() {
        return "PersonType {" + m_Value + '}';
    }  //toString


    /**
     * Maps a deserialized copy back to the matching constant by name so identity comparisons keep
     * working. Any other name fails the read with InvalidObjectException.
     */
    private Object readResolve() throws ObjectStreamException {
        if( m_Value.equals( THIRD_PERSON.m_Value ) ) {
            return THIRD_PERSON;
        }
        if( m_Value.equals( SECOND_PERSON.m_Value ) ) {
            return SECOND_PERSON;
        }
        throw new InvalidObjectException( "Unknown enumeration value deserialized" );
    }  //readResolve


    static private final long serialVersionUID = -1143192642901605729L;

}  //class PersonType
