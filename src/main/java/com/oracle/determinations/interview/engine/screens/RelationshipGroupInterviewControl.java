package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;

import java.util.Iterator;

/**
* The <code>RelationshipGroupInterviewControl</code> class represents the interview
* control used to group multiple related entity instance interview controls
* under a single heading.
*/
public final class RelationshipGroupInterviewControl
    extends LocalAbstractGroupInterviewControl
    implements RelationshipInterviewControl {
    /** The relationship that is being represented by this interview control. */
    private Relationship rel = null;

    /**
     * Perform post-initialisation tasks (such as related control creation).
     */
    @Override
    void doAdditionalInitialisation() {
        super.doAdditionalInitialisation();

        // Get the context for the children controls
        this.context = parent.getContext();
        // The cast assumes a ContainerControlTemplate. A null relationship selects the
        // single-child branch below.
        this.rel = ((ContainerControlTemplate)this.controlTemplate)
            .getRelationship();
            
        // This lookup runs even when rel is null, in which case srcInst goes unused.
        EntityInstance srcInst = context.getEntityInstance(
            screen.getInterviewSession()
        );

        if (rel != null) {
            // Create the sub controls for each of the known related
            // entity instances for the relationship
            Iterator relIter = rel.getKnownTargets(srcInst).iterator();

            while (relIter.hasNext()) {
                EntityInstance inst = (EntityInstance)relIter.next();

                // One child is created per known target, in the order getKnownTargets returns
                // them. An empty list leaves the group with no children.
                EntityInstanceInterviewControl eic =
                    new EntityInstanceInterviewControl(
                        InstanceStatus.EXISTING,
                        new InterviewInstanceIdentifier(inst),
                        this,
                        screen,
                        controlTemplate,
                        screen.generateUniqueID()
                );

                addControl(eic);
                eic.doAdditionalInitialisation();
            }
        } else {
            // This is a related group as part of a user list instance, so
            // create one entity group instance to hold the current context
            // instance
            EntityInstanceInterviewControl eic =
                new EntityInstanceInterviewControl(
                    InstanceStatus.EXISTING,
                    context,
                    this,
                    screen,
                    controlTemplate,
                    screen.generateUniqueID()
            );

            // The single child reuses this group's context identifier rather than one built from
            // an engine instance.
            addControl(eic);
            eic.doAdditionalInitialisation();
        }
    }

    /**
     * Gets the relationship that this interview control is being used to
     * represent.
     * @return      the relationship associated with this interview control
     */
    public Relationship getRelationship() {
        return rel;
    }

    /**
     * Callers get an empty string, never null.
     */
    public String getDisplayStyle() {
        // This isn't an allowed control type and it should not be rendered
        // directly
        return "";
    }

    /**
     * This is the parent's context, the same identifier the single-child branch passes on.
     */
    public InterviewInstanceIdentifier getSource() {
        return context;
    }
}
