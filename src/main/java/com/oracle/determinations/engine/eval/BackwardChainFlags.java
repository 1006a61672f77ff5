/*
 * Fixed set of three backward-chain modes; the private constructor means these are the only
 * instances, so they compare by identity, and toString gives each mode's short description.
 */
package com.oracle.determinations.engine.eval;

public final class BackwardChainFlags {
    private final String m_Description;

    public static final BackwardChainFlags RELEVANT = new BackwardChainFlags ( "relevant" );
    public static final BackwardChainFlags ALL = new BackwardChainFlags ( "all" );
    public static final BackwardChainFlags ALL_WITH_RELEVANCE = new BackwardChainFlags ( "all-with-relevance" );

    private BackwardChainFlags ( String description ) {
        m_Description = description;
    }

    public String toString () {
        return m_Description;
    }
}
