/*
 * Type-safe enumeration of the four attribute roles in inferencing. The private constructor limits
 * instances to the four constants, so code compares them with ==.
 */
package com.oracle.determinations.engine;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class InferencingType implements Serializable {

    public static final InferencingType BASE_LEVEL_ATTR =
            new InferencingType("Base Level");

    public static final InferencingType GOAL_ATTR =
            new InferencingType("Goal");

    public static final InferencingType INTERMEDIATE_ATTR =
            new InferencingType("Intermediate");

    public static final InferencingType STANDALONE_ATTR =
            new InferencingType("Standalone");

    private final String m_Value;


    private InferencingType( final String value ) {
        m_Value = value;
    }  //InferencingType


    public String getName() {
        return m_Value;
    }  //getName


    public String toString() {
        return "InferencingType {" + m_Value + '}';
    }  //toString


    /**
     * Goal and Intermediate are inferred; Base Level and Standalone are not.
     */
    public boolean isInferred() {
        return ( this == GOAL_ATTR ) || ( this == INTERMEDIATE_ATTR );
    }  //isInferred

    /**
     * Base Level and Intermediate are influencing. Together with isInferred: Intermediate is both,
     * Goal is only inferred, Base Level is only influencing and Standalone is neither.
     */
    public boolean isInfluencing() {
        return ( this == BASE_LEVEL_ATTR ) ||
               ( this == INTERMEDIATE_ATTR );
    }  //isInfluencing


    /**
     * Deserialization would otherwise create a new object that fails the == checks in isInferred
     * and isInfluencing. Matching by name returns the shared constant, and an unknown name fails
     * the read.
     */
    private Object readResolve() throws ObjectStreamException {
        if( m_Value.equals( BASE_LEVEL_ATTR.m_Value ) ) {
            return BASE_LEVEL_ATTR;
        }
        if( m_Value.equals( GOAL_ATTR.m_Value ) ) {
            return GOAL_ATTR;
        }
        if( m_Value.equals( INTERMEDIATE_ATTR.m_Value ) ) {
            return INTERMEDIATE_ATTR;
        }
        if( m_Value.equals( STANDALONE_ATTR.m_Value ) ) {
            return STANDALONE_ATTR;
        }
        throw new InvalidObjectException( "Unknown enumeration value deserialized" );
    }  //readResolve


    static final private long serialVersionUID = 1230539193133668832L;

}  //class InferencingType
