package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

/**
 * Reports that a relationship of an entity instance is in an inconsistent state with
 * its symmetric relationship.
 */
public final class InconsistentRelationshipException extends DeterminationsEngineException {

    /**
     * The relationship that was being accesed or mutated.
     */
    private final Relationship m_Relationship;
    
    /**
     * The source entity instance that was discovered to have inconsistent relationships.
     */
    private final EntityInstance m_SourceEntityInstance;
    
    /**
     * The entity instances of the targets that are in a potentially inconsistent state.
     */
    private final List<EntityInstance> m_InconsistentLinks;

    /**
     * The message string text.
     */
    private static final String MESSAGE_TEXT = "The relationship {0} is in an inconsistent state with its symmetric relationship {1}";

    /**
     * The fixed serial version keeps serialized instances readable across compatible builds.
     */
    private static final long serialVersionUID = 306106129395920965L;

    /**
     * Create a new exception that represents a relationship inconsistency.
     * 
     * @param rel The relationship that was being accessed or mutated.
     * @param ei  The source entity instance that was discovered to have inconsistent relationships.
     * @param inconsistentList The list of entity instances of the targets that are in a potentially inconsistent state.
     */
    public InconsistentRelationshipException(Relationship rel, EntityInstance ei, List<EntityInstance> inconsistentList) {
        // rel must not be null, and the names of both it and its symmetric relationship are placed
        // in the message.
        super(MessageFormat.format(MESSAGE_TEXT, rel.getName(), rel.getSymmetricRelationship().getName()));
        this.m_Relationship = rel;
        // inconsistentList must not be null, or Collections.unmodifiableList throws
        // NullPointerException.
        this.m_SourceEntityInstance = ei;
        // Expose the list read-only.
        this.m_InconsistentLinks = Collections.unmodifiableList(inconsistentList);
    }

    /**
     * @return the relationship
     */
    public Relationship getRelationship() {
        return m_Relationship;
    }

    /**
     * @return the sourceEntityInstance
     */
    public EntityInstance getSourceEntityInstance() {
        return m_SourceEntityInstance;
    }

    /**
     * @return the inconsistentLinks
     */
    public List<EntityInstance> getInconsistentLinks() {
        // Returns a read-only view: add and remove throw UnsupportedOperationException, yet later
        // changes made through the caller's original list still show up.
        return m_InconsistentLinks;
    }
}
