/*
 * Pairs an entity instance with an integer rank so instances of one entity can be sorted or kept
 * in hashed collections. Equality and hashing use both the instance and the rank. Ordering uses
 * the rank alone and only works between instances of the same entity.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;

public final class RankedEntityInstance implements Comparable, Serializable {

    private final EntityInstance m_EntityInstance;
    private final int m_Rank;


    public RankedEntityInstance( final EntityInstance entityInstance, final int rank ) {
        // The null check here lets equals, hashCode and toString dereference the instance without
        // checks of their own.
        if( entityInstance == null ) {
            throw new NullPointerException( "Entity instance cannot be null" );
        }
        m_EntityInstance = entityInstance;
        m_Rank = rank;
    }  //RankedEntityInstance


    public EntityInstance getEntityInstance() {
        return m_EntityInstance;
    }  //getEntityInstance


    public int getRank() {
        return m_Rank;
    }  //getRank


    public boolean equals( final Object o ) {
        if( this == o ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }
        final RankedEntityInstance that = (RankedEntityInstance) o;
        return ( m_Rank == that.m_Rank ) &&
                m_EntityInstance.equals( that.m_EntityInstance );
    }  //equals


    public int hashCode() {
        // Example: an instance hash of h and a rank of 2 give 31*h + 2, which agrees with equals
        // comparing the same two fields.
        int result = m_EntityInstance.hashCode();
        result = 31 * result + m_Rank;
        return result;
    }  //hashCode


    public String toString() {
        return "[EntityInstance = " + m_EntityInstance.getIdentifier() +
                "; rank = " + m_Rank + ']';
    }  //toString


    /**
     * Entities are compared by identity, and instances of different entities throw
     * IllegalStateException, so sorting a mixed list fails. Ranks are compared with < and > rather
     * than subtraction, so Integer.MIN_VALUE against 1 cannot overflow. Equal ranks return 0 even
     * when the instances differ, and an argument of another class throws ClassCastException.
     */
    public int compareTo( final Object o ) {
        final RankedEntityInstance rei = (RankedEntityInstance) o;

        if( m_EntityInstance.getEntity() != rei.getEntityInstance().getEntity() ) {
            throw new IllegalStateException();
        }

        if( m_Rank < rei.m_Rank ) {
            return -1;
        } else if( m_Rank > rei.m_Rank ) {
            return 1;
        } else {
            return 0;
        }
    }  //compareTo


    static final private long serialVersionUID = -7853416372588684136L;

}  //class RankedEntityInstance
