/*
 * Sorts the rulebase's primary-direction relationships into containment relationships, indexed
 * both by target entity and by source entity, and collected relationships. markRequiredData then
 * uses these indexes to add to a relevance report the relationships that must be collected. A
 * relevant relationship whose reverse is a collected relationship makes that reverse relevant. Any
 * entity that has to be collected pulls in the containment relationship above it, and so on up the
 * chain to an entity with no container.
 */
package com.oracle.determinations.engine;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The containment model for a rulebase. Primary-direction relationships that
 * are marked as containment relationships define which entity contains which;
 * all other primary-direction relationships are collected relationships. Each
 * target entity may be contained by only one relationship.
 * <p>
 * The model is built once in the constructor.
 */
public final class ContainmentModel implements Serializable {
    /**
     * At most one containment relationship per target entity; a second, different one is rejected
     * while building.
     */
    private final Hashtable/* <Entity target, Relationship containment> */containmentByTargetEntity = new Hashtable();
    /**
     * Containment relationships grouped by their containing entity, in the order they were found.
     */
    private final Hashtable/* <Entity, List<Relationship>> */containmentBySourceEntity = new Hashtable();
    private final Set/* <Relationship> */collectedRelationships = new HashSet();

    /**
     * Creates a new containment model for a given rulebase.
     */
    public ContainmentModel ( Rulebase rulebase ) {
        build ( rulebase );
    }

    private void build(Rulebase rb) {
        List entities = rb.getEntities();
        final int entitiesSize = entities.size();
        for (int i = 0; i < entitiesSize; ++i) {
            Entity entity = (Entity) entities.get(i);
            List relationships = entity.getRelationships();
            final int relationshipsSize = relationships.size();
            for (int j = 0; j < relationshipsSize; ++j) {
                Relationship rel = (Relationship) relationships.get(j);
                if (rel.isPrimaryDirection()) {
                    if (rel.isContainmentRelationship ()) {
                        setContained(rel);
                    } else {
                        setCollected(rel);
                    }
                }
            }
        }
    }

    private void setContained(Relationship rel) {
        // The comparison is by identity, so meeting the same relationship again raises no error,
        // and it is then added to the source's list again.
        Relationship targetContainment = (Relationship) containmentByTargetEntity.get(rel.getTargetEntity());
        if (targetContainment == null) {
            containmentByTargetEntity.put(rel.getTargetEntity(), rel);
        } else if (targetContainment != rel) {
            // conflicting containment relationships, which is an error when building the rule model
            throw new IllegalArgumentException("Conflicting containment relationships, both '" + rel.getName() + "' and '"
                            + targetContainment.getName () + "' are used to collect entity '" + rel.getTargetEntity().getName() + "'");
        }

        List children = (List) containmentBySourceEntity.get(rel.getSourceEntity());
        if (children == null) {
            children = new ArrayList();
            containmentBySourceEntity.put(rel.getSourceEntity(), children);
        }
        children.add (rel);
    }

    private void setCollected(Relationship rel) {
        collectedRelationships.add(rel);
    }

    /**
     * Returns an empty list for an entity that contains nothing; otherwise a read-only view.
     */
    public List/*<Relationship>*/ getContainmentRelationships(Entity parentEntity) {
        List containment = (List) containmentBySourceEntity.get(parentEntity);
        if (containment == null) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList ( containment );
    }

    public void markRequiredData(Session sess, RelevanceReport relevance) {
        final Set entitiesToCollect = new HashSet();
        for (Iterator/*<Entity>*/ entIter = sess.getRulebase().getEntities().iterator(); entIter.hasNext();) {
            final Entity ent = (Entity) entIter.next();
            final Collection/*<EntityInstance>*/ instances = ent.getEntityInstances(sess);
            for (Iterator/*<Relationship>*/ relIter = ent.getRelationships().iterator(); relIter.hasNext();) {
                final Relationship rel = (Relationship) relIter.next();
                // Only primary-direction relationships enter either structure, and every one of
                // them lands in one, so this filter admits exactly the relationships that are not
                // primary-direction.
                if (!collectedRelationships.contains(rel) && containmentByTargetEntity.get(rel.getTargetEntity()) != rel) {
                    for (Iterator/*EntityInstance*/ instancesIter = instances.iterator(); instancesIter.hasNext();) {
                        final EntityInstance entInst = (EntityInstance) instancesIter.next();
                        if (relevance.isRelationshipRelevant(entInst, rel)) {
                            markRequiredRelationship(entInst, rel, relevance, entitiesToCollect);
                        }
                    }
                }
            }
        }
        // Shared across the loop so each entity's containment chain is walked at most once, even
        // when entities share ancestors.
        final Set entitiesMarkedForCollection = new HashSet();
        for (Iterator entIter = entitiesToCollect.iterator(); entIter.hasNext();) {
            Entity ent = (Entity) entIter.next();
            markEntityCollectionRequired(sess, ent, relevance, entitiesMarkedForCollection);
        }
    }

    private void markRequiredRelationship(EntityInstance entInst, Relationship rel, RelevanceReport relevance, Set/* <Entity> */entitiesToCollect) {
        final Relationship reverseRel = rel.getSymmetricRelationship();

        // Only a reverse that is a collected relationship matters; it is marked relevant on every
        // instance of its source entity, not only on instances linked to entInst.
        if (collectedRelationships.contains(reverseRel)) {
            for (Iterator/* <EntityInstance> */sourceInstIter = reverseRel.getSourceEntity().getEntityInstances(entInst.getSession()).iterator(); sourceInstIter.hasNext();) {
                final EntityInstance sourceInst = (EntityInstance) sourceInstIter.next();
                relevance.getOrCreateEntity(sourceInst.getEntity()).getOrCreateInstance(sourceInst).setRelationshipRelevant(reverseRel);
            }

            // When the reverse is not single-source, its source entity is queued so that
            // markEntityCollectionRequired walks its containment chain.
            if (!reverseRel.getRelationshipType().isSingleSource()) {
                entitiesToCollect.add(reverseRel.getSourceEntity());
            }
        }
    }

    private void markEntityCollectionRequired(Session sess, Entity ent, RelevanceReport relevance, Set alreadyMarked) {
        // Stops on repeats, which also ends the recursion if containment ever forms a cycle.
        if (alreadyMarked.contains(ent)) {
            return;
        }

        alreadyMarked.add(ent);
        final Relationship collectRelationship = (Relationship) containmentByTargetEntity.get(ent);
        // An entity with no containing relationship is the top of its chain.
        if (collectRelationship == null) {
            return;
        }

        final Entity sourceEnt = collectRelationship.getSourceEntity();
        for (Iterator sourceIter = sourceEnt.getEntityInstances(sess).iterator(); sourceIter.hasNext();) {
            final EntityInstance sourceEntInst = (EntityInstance) sourceIter.next();
            relevance.getOrCreateEntity(sourceEnt).getOrCreateInstance(sourceEntInst).setRelationshipRelevant(collectRelationship);
        }
        // the containing entity must be collected as well
        markEntityCollectionRequired(sess, sourceEnt, relevance, alreadyMarked );
    }
}
