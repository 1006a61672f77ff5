/*
 * Type-safe enumeration of the four relationship cardinalities. Its helpers say whether a side is
 * single-valued, flip the cardinality for the opposite direction, and turn stored names back into
 * constants. Instances are only the four constants, and readResolve restores them after
 * deserialization, so the == comparisons throughout hold.
 */
package com.oracle.determinations.engine;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class RelationshipType implements Serializable {

    public static final RelationshipType ONE_TO_ONE =
        new RelationshipType( "OneToOne" );
    public static final RelationshipType ONE_TO_MANY =
        new RelationshipType( "OneToMany" );
    public static final RelationshipType MANY_TO_ONE =
        new RelationshipType( "ManyToOne" );
    public static final RelationshipType MANY_TO_MANY =
        new RelationshipType( "ManyToMany" );

    private final String m_Value;


    private RelationshipType( final String value ) {
        m_Value = value;
    }  //RelationshipType


    public String getName() {
        return m_Value;
    }  //getName


    public String toString() {
        return "RelationshipType {" + m_Value + '}';
    }  //toString


    /**
     * True for ONE_TO_ONE and ONE_TO_MANY, the two types whose names start with One; false for the
     * other two.
     */
    public boolean isSingleSource() {
        return this == ONE_TO_ONE || this == ONE_TO_MANY;
    }  //isSingleSource

    /**
     * True for ONE_TO_ONE and MANY_TO_ONE, the two types whose names end with One.
     */
    public boolean isSingleTarget() {
        return this == ONE_TO_ONE || this == MANY_TO_ONE;
    }  //isSingleTarget

    /**
     * Gives the cardinality seen from the other end. ONE_TO_MANY and MANY_TO_ONE swap, while
     * ONE_TO_ONE and MANY_TO_MANY map to themselves, so reverse().reverse() returns the original.
     * The final throw is reached only by an object that is none of the four constants.
     */
    public RelationshipType reverse() {
        if( this == ONE_TO_ONE || this == MANY_TO_MANY ) {
            return this;
        } else if( this == ONE_TO_MANY ) {
            return MANY_TO_ONE;
        } else if( this == MANY_TO_ONE ) {
            return ONE_TO_MANY;
        } else {
            throw new IllegalStateException( "Invalid relationship type object" );
        }
    }  //reverse


    /**
     * Replaces a deserialized copy with the matching constant so the == checks in isSingleSource,
     * isSingleTarget and reverse still hold. An unknown name fails the read.
     */
    private Object readResolve() throws ObjectStreamException {
        if( m_Value.equals( ONE_TO_ONE.m_Value ) ) {
            return ONE_TO_ONE;
        }
        if( m_Value.equals( ONE_TO_MANY.m_Value ) ) {
            return ONE_TO_MANY;
        }
        if( m_Value.equals( MANY_TO_MANY.m_Value ) ) {
            return MANY_TO_MANY;
        }
        if( m_Value.equals( MANY_TO_ONE.m_Value ) ) {
            return MANY_TO_ONE;
        }
        throw new InvalidObjectException( "Unknown enumeration value deserialized" );
    }  //readResolve

    /**
     * Accepts only the exact, case-sensitive names held by the constants, such as "OneToMany". Any
     * other text throws IllegalArgumentException naming that text, and a null string throws
     * NullPointerException from equals.
     */
    public static RelationshipType fromText( final String typeString ) {
        if (typeString.equals( ONE_TO_ONE.m_Value )) {
            return ONE_TO_ONE;
        } else if (typeString.equals ( ONE_TO_MANY.m_Value )) {
            return ONE_TO_MANY;
        } else if (typeString.equals ( MANY_TO_ONE.m_Value )) {
            return MANY_TO_ONE;
        } else if (typeString.equals ( MANY_TO_MANY.m_Value )) {
            return MANY_TO_MANY;
        } else {
            throw new IllegalArgumentException("Invalid relationship type: " + typeString);
        }
    }

    static final private long serialVersionUID = 8307388397189071038L;

}  //class RelationshipType
