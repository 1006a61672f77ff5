/*
 * Unchecked exception that carries a relationship, the source entity instance and the list of
 * links found inconsistent between the relationship and its symmetric counterpart, so callers can
 * inspect them after catching it.
 */
package com.oracle.determinations.engine;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

final public class InconsistentRelationshipException extends RuntimeException {

    private final Relationship m_Relationship;
    private final EntityInstance m_SourceEntityInstance;
    private final List m_InconsistentLinks;

    private static final String MESSAGE_TEXT =
        "The relationship {0} is in an inconsistent state with its symmetric relationship {1}";


    public InconsistentRelationshipException( final Relationship rel,
                                              final EntityInstance ei,
                                              final List inconsistentList ) {
        // The message names both the relationship and its symmetric relationship, so rel and
        // rel.getSymmetricRelationship() must be non-null or construction itself throws
        // NullPointerException.
        super( MessageFormat.format(MESSAGE_TEXT,
                                    new Object[] { rel.getName(),
                                                   rel.getSymmetricRelationship().getName() } ));
        m_Relationship = rel;
        m_SourceEntityInstance = ei;
        // Stores a read-only view of the caller's list, not a copy, so later changes to that list
        // show through getInconsistentLinks; a null list throws here.
        m_InconsistentLinks =
            Collections.unmodifiableList( inconsistentList );
    }  //InconsistentRelationshipException


    public Relationship getRelationship() {
        return m_Relationship;
    }  //getRelationship


    public EntityInstance getSourceEntityInstance() {
        return m_SourceEntityInstance;
    }  //getSourceEntityInstance


    public List getInconsistentLinks() {
        return m_InconsistentLinks;
    }  //getInconsistentLinks


    static final private long serialVersionUID = 306106129395920965L;

}  //class InconsistentRelationshipException
