package com.oracle.determinations.web.platform.remote;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewRelationshipInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.local.LocalInterviewSession;
import com.oracle.determinations.remote.EngineUpdater;
import com.oracle.determinations.remote.EntityInstanceData;
import com.oracle.determinations.remote.EntityInstanceSetData;
import com.oracle.determinations.remote.ErrorData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link com.oracle.determinations.remote.EngineUpdater} for interviews. This
 * version builds on top of the InterviewUserData and so method calls are one step removed from the
 * engine. Inferred entity instances are never modified: attempts to change them are ignored and
 * reported as an error.
 * <p>
 * The Error objects are used by interview platform to send results back to the client. It is not
 * used by the interview engine itself and is simply wrapper to avoid a dependency from the
 * interview platform on to the remote deployment strategy.
 *
 */
public class InterviewEngineUpdater implements EngineUpdater {

    /**
     * Session whose existing user data decides which instances count as inferred; changes go into
     * data and reach it only through apply.
     */
    private LocalInterviewSession iSession;
    /**
     * Holds only the pending changes built by this updater. Lookups here find instances moved to
     * earlier in this update, not the session's existing ones.
     */
    private InterviewUserData data;
    private final List m_Errors;    // Client errors

    private InterviewEntityInstance interviewEntInst;
    private EntityInstance engineEntInst;

    /**
     * Once set it is never cleared; apply then adds a single generic error however many updates
     * were ignored.
     */
    private boolean ignoredInferredEntityInstance = false;

    /**
     * Constructor
     *
     * @param iSession the interview session to operate on.
     */
    public InterviewEngineUpdater(LocalInterviewSession iSession) {
        this.iSession = iSession;
        this.data = new InterviewUserData();
        m_Errors = new ArrayList();
    }

    /**
     * Sets the current entity instance on which we operate. If
     * <ul>
     * <li>there exist an entity instance but not an interview instance, we are working with an
     * inferred instance so all subsequent attribute or relationship calls are ignored.
     * <li>there exist an interview instance, we work either with a created, incomplete (i.e exists
     * in the engine but not in the user data) or a complete instance. Both of these have only one
     * difference, status, everything else is the same so the status already set will be applied.
     * Both create & complete are treated the same from now on. Subsequent collect flag, attribute
     * or relationship calls are set on these instances
     * <li>there do not exist an entity instance, we are working with a deleted instance. There is
     * no need to set anything of substance on this instance as a later {@link #deleteEntityInstance
     * current} entity instance delete call will delete this instance in any case.
     * </ul>
     *
     * @param entity     the entity
     * @param entInstData the entity instance
     * @param parentInstData the containment parent for the entity instance
     * @return always true
     */
    public boolean moveToEntityInstance(Entity entity, EntityInstanceData entInstData, EntityInstanceData parentInstData) {
        // For a global entity this is always GLOBAL_IDENTIFIER, whatever the instance label.
        InterviewEntityInstanceIdentifier id = getIdentifier(entity, entInstData.getInstanceLabel());
        InterviewEntityInstance existingInterviewInstance = iSession.getUserData().findInstance(id);
        
        if (entity.isGlobal()) {
            engineEntInst = entity.getEntityInstance(iSession.getRuleSession());
        } else {
            engineEntInst = entity.getEntityInstance(iSession.getRuleSession(),entInstData.getInstanceLabel());
        }

        // An inferred instance requires no changes anywhere. Simply ignore further updates
        // and generate errors if there are attempts to modify anything else
        if (engineEntInst != null && existingInterviewInstance == null) {
            interviewEntInst = null;
            return true;
        }

        // Looked up in the pending data, so moving to the same instance twice reuses one object
        // rather than adding a duplicate.
        interviewEntInst = data.findInstance(id);
        if (interviewEntInst == null) {
            // there is no instance in the user data, create one
            interviewEntInst = new InterviewEntityInstance(id);
            data.addInstance(interviewEntInst); // Add it to the global User Data
        }
        // Status bytes used here: 0 complete, 1 created, 2 deleted. The status is recomputed on
        // every move.
        if (engineEntInst == null) {
            // If the engineEntInst == null, we must be creating it
            interviewEntInst.setStatus((byte) 1); // created, incomplete
        } else {
            interviewEntInst.setStatus((byte) 0); // complete
        }

        if (parentInstData != null) {
            // The parent is found only in the pending data, so the parent instance must be moved
            // to before its children.
            InterviewEntityInstanceIdentifier parentId = getIdentifier(entity.getParentEntity(), parentInstData.getInstanceLabel());
            // Check to make sure that this entity id exists in the interview data
            InterviewEntityInstance parentInstance = data.findInstance(parentId);
            if ( parentInstance == null ) {
                // The error is recorded and processing goes on; parentInstance is still passed
                // below even when null.
                m_Errors.add(new ErrorData("Cannot find containment parent " + parentId.toString() + " for instance " + id.toString()));
            }
            interviewEntInst.setContainmentParent(parentInstance);
        }

        return true;
    }


    /**
     * Sets the value that this instance has for this relationship. This instance could be an
     * {@link #moveToEntityInstance Incomplete or completed} entity instance of relationship
     * instances. The semantics are equally applicable on all of these instances. Relationship
     * semantics for inferred instances, though, are slightly different: in these cases we do not
     * allow a new relationship from the target instance to non-inferred target
     * instance(s) to be created.
     *
     * @param relationship    the relationship to operate on
     * @param targets the target(s)
     */
    public void setRelationship(Relationship relationship, List targets) {
        List oldTargets = null;
        // Without an engine instance nothing exists yet, so there are no current targets to
        // compare against.
        if (engineEntInst != null) {
            oldTargets = relationship.getAllTargets(engineEntInst);
        }
        boolean wasInferred = false;

        // The relationship is locked if this instance is inferred or if any current target is
        // inferred.
        if (interviewEntInst == null) {
            wasInferred = true;
        } else if (oldTargets != null) {
            Iterator iter = oldTargets.iterator();
            while (iter.hasNext()) {
                EntityInstance candidate = (EntityInstance) iter.next();
                if (isInferredEntityInstance(candidate)) {
                    wasInferred = true;
                    break;
                }
            }
        }

        // A locked relationship may only be restated unchanged: same count and same labels in the
        // same order. Old [a, b] with new [b, a] is flagged.
        if (wasInferred) {
            // With no current value, any non-null target list would be a change.
            if (oldTargets == null) {
                if (targets != null) {
                    ignoredInferredEntityInstance = true;
                }
                return;
            }

            if (targets == null || targets.size() != oldTargets.size()) {
                ignoredInferredEntityInstance = true;
                return;
            }

            for (int i = 0; i < targets.size(); i++) {
                EntityInstance entInst = (EntityInstance) oldTargets.get(i);
                EntityInstanceData entInstData = (EntityInstanceData) targets.get(i);
                if (!entInst.getName().equals(entInstData.getInstanceLabel())) {
                    ignoredInferredEntityInstance = true;
                    return;
                }
            }
            return;
        }

        // it is unknown state. instance may have a value, but we will not show it and so our state
        // will remain unknown. Even if someone calls set relationship later replacing the value,
        // it will remain unknown. There is not much value in setting it in this case.
        if (targets == null) {
            interviewEntInst.setUnknownRelationship(relationship);
            return; // Don't care about the rest of the logic. This is end of the set relationship operation
        }

        // Empty relationship is about to be set. It is fine to clear the old values and start from scratch
        interviewEntInst.setEmptyRelationship(relationship);
        for (Iterator iter = targets.iterator(); iter.hasNext();) {
            EntityInstanceData targetEntInst = (EntityInstanceData) iter.next();
            // Targets are found only in the pending data, so each target must already have been
            // moved to in this update.
            InterviewEntityInstanceIdentifier id = getIdentifier(relationship.getTargetEntity(), targetEntInst.getInstanceLabel());
            InterviewEntityInstance targetInterviewInst = data.findInstance(id);
            if (targetInterviewInst == null) {
                // Can only happen when it is referring to an inferred entity instance. In this
                // case we do not allow this and ignore the instance and relationship completely
                interviewEntInst.removeAllRelationship(relationship.getName());
                ignoredInferredEntityInstance = true;
                return;
            }
            interviewEntInst.addRelationship(relationship, targetInterviewInst, (byte) 1); // created
        }

        // Now for the old targets, delete them by adding a delete instance. If there is
        // already an instance then set its status to complete.
        if (engineEntInst != null && oldTargets != null) {
            for (Iterator iter = oldTargets.iterator(); iter.hasNext();) {
                EntityInstance oldTargetInst = (EntityInstance) iter.next();
                if (isInferredEntityInstance(oldTargetInst)) {
                    ignoredInferredEntityInstance = true;
                    return;
                }

                InterviewEntityInstanceIdentifier id = getIdentifier(oldTargetInst.getEntity(), oldTargetInst.getName());
                InterviewRelationshipInstance relInstance = interviewEntInst.findRelationship(relationship.getName(), id);
                if (relInstance == null) {
                    InterviewEntityInstance targetInterviewInst = data.findInstance(id);
                    // Old targets with no pending instance get no delete entry.
                    if (targetInterviewInst != null) {
                        interviewEntInst.addRelationship(relationship, targetInterviewInst, (byte) 2); // deleted
                    }
                } else {
                    relInstance.setStatus((byte) 0); // complete
                }
            }
        }
    }

    /**
     * Sets the value that this instance has for this attribute. This instance could be an
     * {@link #moveToEntityInstance Incomplete or completed} entity instance of relationship
     * instances. The semantics are equally applicable on all of these instances.
     *
     * @param attr   the attribute to set the value on
     * @param val the value to set
     */
    public void setValue(Attribute attr, Object val) {
        // An inferred instance cannot take values; the call is ignored and reported at apply.
        if (interviewEntInst == null) {
            ignoredInferredEntityInstance = true;
            return;
        }
        interviewEntInst.setValue(attr.getName(), val);
    }

    /**
     * Deletes an entity instance. Deleting an inferred entity instance is ignored and reported
     * as an error.
     *
     * @param entInst the entity instance to delete.
     */
    public void deleteEntityInstance(EntityInstance entInst) {
        InterviewEntityInstanceIdentifier id = getIdentifier(entInst.getEntity(), entInst.getName());
        // Only instances already in the session's user data can be deleted. The check ignores
        // pending data, so an instance created in this same update is treated as inferred.
        if (iSession.getUserData().findInstance(id) == null) {
            ignoredInferredEntityInstance = true;
            return;
        }
        // Deletion is recorded as a pending instance with status 2; it takes effect at submit.
        data.createInstance(id.getEntityId(), id.getInstanceName(), (byte) 2); // deleted
    }

    /**
     * Commits the operation. Must be called after entity instance loading and updating has been
     * completed.
     *
     * @return the errors, if any
     */
    public List apply() {
        // Submits every pending change at once. Engine errors are listed first, then the single
        // inferred-instance message.
        TransactionResult result = iSession.submit(data);
        for (Iterator iter = result.getErrors().iterator(); iter.hasNext();) {
            com.oracle.determinations.interview.engine.data.error.Error err = (com.oracle.determinations.interview.engine.data.error.Error) iter.next();
            m_Errors.add(new ErrorData(err.getMessage()));
        }

        if (ignoredInferredEntityInstance) {
            m_Errors.add(new ErrorData("Unable to modify an inferred entity instance"));
        }

        return m_Errors;
    }

    /**
     * Sets the containment-complete flag for every child containment of the entity. A child set
     * the client did not report, or reported as not collected, is set to false. Does nothing for
     * an inferred instance.
     */
    public void updateContainedEntitiesCollectedState(Entity entity, EntityInstanceData entInstData) {
        if (interviewEntInst == null) {
            return;
        }

        List contCollectedEntities = entInstData.getChildEntityInstanceSets();
        List containmentRels = entity.getChildContainmentRelationships();

        for (int i = 0; i < containmentRels.size(); i++) {
            Relationship rel = (Relationship) containmentRels.get(i);
            Entity containedEnt = rel.getTargetEntity();
            EntityInstanceSetData childSetData = findChildEntity(contCollectedEntities, containedEnt.getName());
            if (childSetData != null && childSetData.isEntityCollected()) {
                interviewEntInst.setContainmentComplete(containedEnt.getName(), true);
            }
            else {
                interviewEntInst.setContainmentComplete(containedEnt.getName(), false);
            }
        }
    }
    
    /**
     * Linear search by entity name; the first match wins and null means the client sent no set for
     * that entity.
     */
    private static EntityInstanceSetData findChildEntity(List entities, String name) {
        for (int i = 0; i < entities.size(); i++) {
            EntityInstanceSetData set = (EntityInstanceSetData) entities.get(i);
            if (name.equals(set.getEntityName())) {
                return set;
            }
        }
        return null;
    }

    /**
     * Judged only against the session's existing user data; pending changes do not count.
     */
    private boolean isInferredEntityInstance(EntityInstance entInst) {
        InterviewEntityInstanceIdentifier id = getIdentifier(entInst.getEntity(), entInst.getName());
        return (iSession.getUserData().findInstance(id) == null);
    }

    /**
     * Global entities share one identifier, so the name is ignored for them.
     */
    private static InterviewEntityInstanceIdentifier getIdentifier(Entity entity, String name) {
        if (entity.isGlobal()) {
            return InterviewEntityInstanceIdentifier.GLOBAL_IDENTIFIER;
        }

        return new InterviewEntityInstanceIdentifier(entity.getName(), name);
    }
}
