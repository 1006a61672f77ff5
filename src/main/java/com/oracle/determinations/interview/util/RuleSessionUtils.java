package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;

/**
 * Utility methods to get properties from within a rule session.
 * 
 */
public final class RuleSessionUtils {
        
    /**
     * Private constructor to prevent creation of this utility class.
     */
    private RuleSessionUtils() {  }
    
    /**
     * Walks up the entity tree looking for the entity instance
     * the attribute belongs to and returns it.
     * @param baseContext
     * @param attr
     * @return Evaluation context
     */
    public static EntityInstance getEvaluationContext(EntityInstance baseContext, Attribute attr) {
        return getEvaluationContext(baseContext, attr.getEntity()); 
    }

    /**
     * Walks up the entity tree looking for the entity instance
     * the attribute belongs to and returns it.
     * @param baseContext
     * @param target
     * @return Evaluation context
     */
    public static EntityInstance getEvaluationContext(EntityInstance baseContext, Entity target) {
        Entity ent = baseContext.getEntity();
        EntityInstance evalContext = baseContext;
        
        // Entities are matched by name. The walk stops at the first instance of the target entity
        // or at the global instance, whichever comes first. For example, from a child instance
        // inside a parent instance under global, target parent returns the parent instance.
        while (!ent.isGlobal() && !ent.getName().equals(target.getName())) {
            evalContext = evalContext.getContainingEntityInstance();
            ent = evalContext.getEntity();
        }
        
        // May end up being null, caller should check
        return ent.getName().equals(target.getName()) ? evalContext : null;        
    }
    
    /**
     * The entity instance an identifier names in the session; throws InterviewEngineException if
     * it does not exist.
     */
    public static EntityInstance getEntityInstance(InterviewSession session, InterviewInstanceIdentifier ident) {
        return ident.getEntityInstance(session);
    }

    /**
     * Walks up the entity tree looking for the entity instance
     * the attribute belongs to, then evaluates the attribute.
     * @param context 
     * @param attr
     * @return Attribute value
     */
    public static Object evaluateAttribute(EntityInstance context, Attribute attr) {
        EntityInstance evalContext = getEvaluationContext(context, attr);
        
        // Null when the attribute's entity is not on the containment path of context. The
        // attribute is then not evaluated and null is returned.
        if (evalContext != null) {
            return attr.getValue(evalContext);
        }
        return null;
    }
    
    /**
     * Gets entity instance identifier for the entity instance that attribute or
     * relationship evaluation should be done in for a given control
     * @param ctrl
     * @param attrOrRel An attribute or a relationship
     * @return Entity instance identifier for evaluation context
     */
    public static InterviewInstanceIdentifier getEvaluationContextIdentifier(InterviewControl ctrl, 
            Object attrOrRel) {
        // Anything that is not an Attribute is cast to Relationship. A relationship resolves
        // against its source entity.
        Entity targetEnt = (attrOrRel instanceof Attribute) ? 
                ((Attribute) attrOrRel).getEntity() : ((Relationship) attrOrRel).getSourceEntity();
        return getEvaluationContextIdentifier(ctrl, targetEnt);
    }
    
    /**
     * Gets an entity instance identifier for the entity instance that attribute or
     * relationship evaluation should be done in for a given control and entity.
     * 
     * Use this when evaluating attributes or relationships of an entity and you
     * already know the entity that you are wanting to evaluate the attribute or
     * relationship off of.
     * 
     * @param ctrl Current interview control
     * @param targetEnt Entity that is being used to resolve context. This could be,
     *  for example, the entity owning an attribute being evaluated or the target 
     *  entity of a relationship being evaluated.
     * @return Entity instance identifier for evaluation context
     */
    public static InterviewInstanceIdentifier getEvaluationContextIdentifier(InterviewControl ctrl, 
            Entity targetEnt) {
        // Global entities resolve to the shared global identifier without looking at the control.
        if (targetEnt.isGlobal()) {
            return InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
        }
        
        // Check if target entity ID is the same as the control's context. This would happen 
        // when we have an entity and use conditional fill on an attribute belonging to that 
        // entity.
        if (ctrl.getContext().getEntityId().equals(targetEnt.getName())) {
            return ctrl.getContext();
        }
        
        // Walk up to look for an entity instance in our context stack of the target entity 
        // to evaluate expression against
        EntityInstance baseContext = ctrl.getContext().findEntityInstance(ctrl.getInterviewSession());
        // The control's context may not resolve to an existing instance. The walks over parent
        // containers below are then used instead.
        if (baseContext != null) {
            EntityInstance inst = getEvaluationContext(baseContext, targetEnt);
            if (inst != null) {
                return new InterviewInstanceIdentifier(inst);
            }
        }
        
        // Walk up looking for an entity collect control
        InterviewControlContainer container;
        // Empty-body loop. It stops at the nearest EntityCollectInterviewControl ancestor, or ends
        // with null once a container that is not an InterviewControl has been checked.
        for (container = ctrl.getParent();
             container != null && !(container instanceof EntityCollectInterviewControl);
             container = (container instanceof InterviewControl) ? ((InterviewControl) container).getParent() : null) {

        }
        
        // If we're inside an entity collect control, check its context
        if (container != null ) {
            // Resolution restarts from the entity collect control, so its own context and
            // ancestors decide. This recurses through nested entity collects.
            return getEvaluationContextIdentifier((EntityCollectInterviewControl) container, targetEnt);
        } else {
            // Did not find an entity collect in the stack, so let's walk up the stack 
            // checking if one of the containers is of type targetEnt. If so, then
            // it's better for us to return the correct context even if it's not found
            // by findEntityInstance.
            for(container = ctrl.getParent();
                container != null; 
                container = (container instanceof InterviewControl) ? ((InterviewControl) container).getParent() : null) {
                // Matched by entity ID only. The context is returned even though no instance for
                // it was found above.
                if ( container.getContext().getEntityId().equals(targetEnt.getName())) {
                    return container.getContext();
                }
            }
        }

        // Reached when no ancestor context matches the target entity.
        throw new ScreenException("Can not determine entity instance for expression");

    }
    
    
    /**
     * Walks up the chain of parents to look for the first substitution context
     * Substitution context returned will ensure that the screen being filled in is 
     * for an entity instance which actually exists (rather than a prospective entity instance
     * for the purpose of filling in the screen)
     * @param ctrl The control for which we will determine the substitution context
     * @return Entity instance that can be used as substitution context
     */
    public static EntityInstance getSubstitutionContext(InterviewControl ctrl) {
        InterviewControlContainer container;
        InterviewSession session = ctrl.getInterviewSession();
        
        // Starts at the parent, so the control's own context is never used. The first ancestor
        // whose context resolves to an existing instance wins.
        for (container = ctrl.getParent();
             container != null;
             container = (container instanceof InterviewControl) ? ((InterviewControl) container).getParent() : null) {
          EntityInstance inst = container.getContext().findEntityInstance(session);          
          if (inst != null) {
              return inst;
          }
        }

        // Thrown when no ancestor context resolves, including when the control has no parent.
        throw new ScreenException("Can not not determine substitution context for control: " + ctrl.getId());        
    }
}
