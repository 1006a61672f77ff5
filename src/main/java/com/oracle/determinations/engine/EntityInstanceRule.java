package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.RelationshipTarget;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.PremiseAndOr;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A rule specifies whether or not an instance of an inferrable entity exists within the rulebase context.
 * An inferred entity instance is uniquely identified by the value of its identifying attribute.
 */
public final class EntityInstanceRule extends AbstractRule
{

    /**
     * Proved relationship; the constructor checks its direction and that its target has an
     * identifying attribute.
     */
    private final Relationship m_Relationship;
    /**
     * Options are kept in insertion order. With no options, think finds no identities, removes
     * every existing target and marks the relationship complete.
     */
    private final List m_Options = new ArrayList();
    /**
     * Null means every expression is evaluated with a null EvaluationContext.
     */
    private String m_ScopeId = null;



    /**
     * Constructs a rule to prove whether an instance of an inferred entity should exist, given an instance
     * of a container entity. This type of rule can only be constructed over 'primary' containment relationship, ie
     * from a parent entity to a child entity. The rule always proves a backward chainable relationship, so a
     * relationship object can be retrieved.
     *
     * @param relationship Relationship proven by this rule
     */
    public EntityInstanceRule(Relationship relationship)
    {
        super(relationship.getSourceEntity());

        m_Relationship = relationship;
        // Only the reverse direction of a containment is rejected; non-containment relationships
        // are accepted in either direction.
        if (m_Relationship.isContainmentRelationship() && !m_Relationship.isPrimaryDirection())
            throw new IllegalArgumentException("Can only infer the containment relationships in the primary direction (ie. parent to child)");

        // Every inferred instance is matched and created by its identifying value, so without that
        // attribute no instance could be found again.
        if (m_Relationship.getTargetEntity().getIdentifyingAttribute() == null)
            throw new IllegalArgumentException("An inferred entity must have an identifying attribute");

        Entity inferrableEntity = m_Relationship.getTargetEntity();
        Entity containingEntity = m_Relationship.getSourceEntity();
        // Walks up from the source entity, checking the source itself first, until it reaches the
        // inferred entity's parent. This guarantees that every source instance has an ancestor
        // able to contain the new instances, which think relies on when it walks up without a null
        // check.
        while (containingEntity != inferrableEntity.getParentEntity()) {
            containingEntity = containingEntity.getParentEntity();
            if (containingEntity == null)
                throw new IllegalArgumentException("Entity cannot be inferred from this context");
        }
    }



    public Relationship getConcludingRelationship()
    {
        return m_Relationship;
    }



    /**
     * Returns the values that this rule proves.
     * In the case of a containment relationship, the relationship and its reverse will be returned.
     * In the case of any relationship, the identifying attribute will be returned to indicate that an
     * instance of the inferred entity is guaranteed to exist.
     *
     * @return The objects that this rule proves.
     */
    @Override
    public List getProvedObjects()
    {
        List provedObjects = new ArrayList();
        provedObjects.add(m_Relationship);

        // A containment link is stored in both directions, so the reverse relationship is proved
        // along with it.
        if (m_Relationship.isContainmentRelationship())
            provedObjects.add(m_Relationship.getSymmetricRelationship());

        Entity inferredEntity = m_Relationship.getTargetEntity();
        provedObjects.add(inferredEntity.getIdentifyingAttribute());
        provedObjects.add(m_Relationship.getTargetEntity());

        return Collections.unmodifiableList(provedObjects);
    }



    /**
     * Specifies whether expressions that are part of this rule should be evaluated within a scope.
     *
     * @param scopeId The scope ID in which expressions should be evaluated. Null indicates that
     * expressions should be evaluated relative to the default global context.
     */
    public void setScopeId(final String scopeId)
    {
        m_ScopeId = scopeId;
    }



    /**
     * Runs the rule over the given instances and, for a containment relationship, updates the
     * collected state of the inferred entity.
     *
     * @param session    The session being used.
     * @param leafNodes  The instances to run the rule over.
     */
    @Override
    public void think(final Session session, final List leafNodes)
    {
        super.think(session, leafNodes);

        // Called after super.think returns, once for the whole list rather than once per instance.
        if (m_Relationship.isContainmentRelationship())
            session.updateEntityCollected(m_Relationship.getTargetEntity());
    }



    /**
     * Derives the value of the inferred attribute within the given
     * entity instance.
     *
     * @param instance The instance to update.
     */
    @Override
    protected void think(final EntityInstance instance)
    {
        /*
            First, we need to resolve the "containing" entity instance according to whether
            we are "instance" source or target.
        */
        EntityInstance containingInstance = instance;
        // No null check is needed: the constructor guarantees the inferred entity's parent is this
        // instance's entity or one of its ancestors.
        while (containingInstance.getEntity() != m_Relationship.getTargetEntity().getParentEntity()) {
            containingInstance = containingInstance.getContainingEntityInstance();
        }

        Relationship revRelationship = m_Relationship.getSymmetricRelationship();

        /*
            Enumerate the values given by the current set of options. We keep a map of unique
            values, each mapped to the combined condition of all options giving that value.
        */
        Session session = containingInstance.getSession();

        Entity inferredEntity = m_Relationship.getTargetEntity();
        Attribute definingAttr = m_Relationship.getTargetEntity().getIdentifyingAttribute();

        // A context is built only when a scope was set; otherwise expressions get null.
        EvaluationContext ctx = (m_ScopeId == null) ? null : new EvaluationContext(null, m_ScopeId, instance);
        // Keys are identity values, which may include null and Uncertain.INSTANCE since HashMap
        // accepts both; values are the combined conditions.
        Map referencedValues = new HashMap();

        int nCount = m_Options.size();
        { for (int i = 0; i < nCount; ++i) {
            EntityInstanceRuleOption option = (EntityInstanceRuleOption) m_Options.get(i);

            /* Evaluate condition first, then the identity */
            Object condition = option.conditionExpression.evaluate(ctx, instance);
            Object identity = option.identityExpression.evaluate(ctx, instance);

            // Every later step compares and stores plain values only, so time-varying results are
            // rejected rather than merged.
            if ((condition instanceof TemporalValue) || (identity instanceof TemporalValue))
                throw new IllegalArgumentException("Time-based reasoning is not supported with inferred entity instances");

            Object existingCondition;
            // Options giving the same identity share one entry, so at most one instance is created
            // for that value.
            if (referencedValues.containsKey(identity))
                existingCondition = referencedValues.get(identity);
            else
                existingCondition = Boolean.FALSE;

            // Merges this option's condition with the one already stored for the identity over the
            // full time range; an identity seen for the first time is merged with FALSE.
            Object newCondition = PremiseAndOr.evaluateSlice(
                    2, YearMonthDay.EARLIEST, YearMonthDay.LATEST,
                    new Object[] { existingCondition, condition }, null
            );

            referencedValues.put(identity, newCondition);
        }}

        /*
            Now look at all of the *true* values given by these options and either create or look up a new
            instance for each such value
        */

        Set instances = new HashSet();
        // Completeness starts TRUE and can only be lowered: any unknown makes it null for good,
        // and Uncertain replaces TRUE but never null. For example, conditions TRUE, Uncertain and
        // null end with null in any iteration order.
        Object completeness = Boolean.TRUE;
        Iterator entryIter = referencedValues.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIter.next();
            Object identity = entry.getKey();
            Object condition = entry.getValue();

            // Only definitely true conditions yield instances; false entries are skipped and leave
            // completeness as it is.
            if (Boolean.TRUE.equals(condition)) {
                // A true condition with an unknown identity means some instance should exist but
                // cannot be named.
                if (identity == null) {
                    /* The relationship cannot be complete */
                    completeness = null;
                }
                else if (identity == Uncertain.INSTANCE) {
                    if (completeness != null)
                        completeness = Uncertain.INSTANCE;
                }
                else {
                    /* Does an instance with this value already exist? */
                    EntityInstance targetInstance = findExistingInstance(containingInstance, inferredEntity, identity);
                    // Reusing a child with an equal identity keeps the same instance across
                    // repeated runs of the rule.
                    if (targetInstance == null) {
                        // Created under the containing instance, which is where
                        // findExistingInstance looks on the next run.
                        targetInstance = session.createEntityInstanceInternal(inferredEntity, containingInstance);
                        /* Infer the value of the identity of the entity instance */
                        definingAttr.inferValue(targetInstance, identity);
                    }
                    // A set, so an instance matched by identities that are distinct map keys but
                    // compare as equal is kept once.
                    instances.add(targetInstance);
                }
            }
            else if (condition == null) {
                completeness = null;
            }
            else if (condition == Uncertain.INSTANCE) {
                if (completeness != null)
                    completeness = Uncertain.INSTANCE;
            }
        }// -- END WHILE --

        /*
            Before we actually derive these values in the relationship registry, we first need
            to delete any instances which are no longer in the list - they are no longer valid
        */

        RelationshipRegistry reg = instance.getSession().getRelationships();
        // Stale targets are gathered first and removed only after the scan, so the registry's
        // targets are not changed while they are being iterated.
        List targetsToRemove = new ArrayList();

        Iterator targetIter = reg.getTargets(m_Relationship, instance).iterator();
        while (targetIter.hasNext()) {
            RelationshipTarget relTarget = (RelationshipTarget) targetIter.next();
            // This rule only ever sets targets to Boolean.TRUE; any other state is rejected.
            if (relTarget.isTarget != Boolean.TRUE)
                throw new IllegalStateException("expected only true members of an inferred entity instance relationship");

            if (!instances.contains(relTarget.instance))
                targetsToRemove.add(relTarget.instance);
        }

        // For containment, a stale target is deleted as an instance rather than just unlinked, and
        // completeness is recorded on the containing instance.
        if (m_Relationship.isContainmentRelationship()) {

            // The session keeps the children on the containing instance: those no option gives any
            // more are stale too.
            for (EntityInstance child : containingInstance.getChildren(inferredEntity)) {
                if (!instances.contains(child) && !targetsToRemove.contains(child))
                    targetsToRemove.add(child);
            }
            Iterator oldTargetIter = targetsToRemove.iterator();
            while (oldTargetIter.hasNext())
                session.deleteEntityInstanceInternal((EntityInstance) oldTargetIter.next());

            reg.setComplete(m_Relationship, containingInstance, completeness);
            containingInstance.markContainmentCompleteInternal(completeness == Boolean.TRUE, inferredEntity);
            targetIter = instances.iterator();
            while (targetIter.hasNext()) {
                // Each kept child's link back to its container is marked complete.
                reg.setComplete(revRelationship, (EntityInstance) targetIter.next(), Boolean.TRUE);
            }// -- END WHILE --

            /* Process the linked chains */
            reg.processDirtyRelationship(m_Relationship);
            // Both directions were changed above, so both are processed.
            reg.processDirtyRelationship(revRelationship);
        }
        else {
            /* Remove stale relationship links */
            Iterator oldTargetIter = targetsToRemove.iterator();
            while (oldTargetIter.hasNext()) {
                // Outside containment the given instance is the source, so links are removed and
                // set on it, and stale instances stay in the session.
                reg.removeTarget(m_Relationship, instance, (EntityInstance) oldTargetIter.next());
            }

            /* Now set all others */
            targetIter = instances.iterator();
            while (targetIter.hasNext()) {
                reg.setTarget(m_Relationship, instance, (EntityInstance) targetIter.next(), Boolean.TRUE);
            }
            reg.setComplete(m_Relationship, instance, completeness);
            // The session reads the value from the instance.
            EntityInstanceCollection value = new EntityInstanceList(new ArrayList<EntityInstance>(instances),
                completeness == null ? EntityInstanceList.OTHER_TARGETS_POSSIBLE : completeness);
            if (!value.isEquivalent(instance.getRelationshipValue(m_Relationship)))
                instance.setRelationship(m_Relationship, value);
            /* Process the linked chain */
            reg.processDirtyRelationship(m_Relationship);
        }
    }



    /**
     * Linear scan of the parent's direct children of the given entity; returns the first whose
     * identifying value compares equal, or null if none does. Callers pass only known,
     * non-Uncertain identities.
     */
    private static EntityInstance findExistingInstance(final EntityInstance parentInstance, final Entity entity, final Object identityValue)
    {
        Iterator childIter = parentInstance.getChildren(entity).iterator();
        while (childIter.hasNext()) {
            EntityInstance childEntityInstance = (EntityInstance) childIter.next();
            Object currentIdentifyingValue = entity.getIdentifyingAttribute().getValue(childEntityInstance);
            if (ExpressionUtils.compare(currentIdentifyingValue, identityValue) == 0)
                return childEntityInstance;
        }
        return null;
    }



    /**
     * Adds a condition for existence of an entity instance of the given
     * identity.
     *
     * @param option Option defining the identity expression and a condition.
     */
    public void addOption(final EntityInstanceRuleOption option)
    {
        Entity inferredEntity = m_Relationship.getTargetEntity();
        Attribute identityAttribute = inferredEntity.getIdentifyingAttribute();

        // Both checks run before the option is stored, so m_Options only holds options whose
        // identity type fits the identifying attribute.
        if (! AttributeType.isAssignable(identityAttribute.getValueType(), option.identityExpression.getValueType()))
            throw new IllegalArgumentException("Inferred entity instance identity is not compatible with the identifying attribute of the inferred entity");

        if (option.conditionExpression.getValueType() != AttributeType.BOOLEAN)
            throw new IllegalArgumentException("Condition for inferred entity instance should be boolean");

        m_Options.add(option);
    }



    //-------------------------------------------------------------------------
    // METHODS OF AbstractRule
    //-------------------------------------------------------------------------



    /**
     * Backward chains into the expressions part of this rule. This results in a value which may either be known in the session, or yet
     * to be known. Comparably to the forwards inference direction, the condition is evaluated to determine whether a new instance should
     * exist with the given identifying value.
     *
     * @param backwardChainInstance Reference instance
     * @param reporter Reporter that is used to collect the backward chaining information
     * @param ruleRelevance Relevance of the context in which the rule has been chained
     */
    public void backwardChain(EntityInstance backwardChainInstance, BackwardChainReporter reporter, Relevance ruleRelevance)
    {

        // Only instances of the inferred entity can be chained here, since their identifying value
        // selects the options to follow.
        if (backwardChainInstance.getEntity() != m_Relationship.getTargetEntity())
            throw new IllegalArgumentException("cannot backward chain this value - this rule only infers the identifying attribute of an inferred entity instance");

        /* We now need a guaranteed value of the identifying attribute */
        Object backwardChainValue = m_Relationship.getTargetEntity().getIdentifyingAttribute().getValue(backwardChainInstance);

        RelationshipRegistry reg = backwardChainInstance.getSession().getRelationships();
        Relationship revRelationship = m_Relationship.getSymmetricRelationship();

        /* Each option needs to be evaluated against every possible source entity instance */
        int nCount = m_Options.size();
        // Instances that may hold this one through the reverse relationship; each in turn is the
        // evaluation instance, as in think.
        List possibleSources = reg.getPossibleTargets(revRelationship, backwardChainInstance, false);

        Iterator possibleSourcesIter = possibleSources.iterator();
        while (possibleSourcesIter.hasNext()) {

            EntityInstance evalInstance = ((RelationshipTarget) possibleSourcesIter.next()).instance;
            EvaluationContext ctx = (m_ScopeId == null) ? null : new EvaluationContext(null, m_ScopeId, evalInstance);

            /* Now iterate over all the options */
            for (int i = 0; i < nCount; ++i) {

                EntityInstanceRuleOption option = (EntityInstanceRuleOption) m_Options.get(i);

                // With every flag set, all expressions are reported for every option and source,
                // whatever their values.
                if (reporter.getFlags() == BackwardChainFlags.ALL) {
                    /* We include all the expressions in the reference answer */
                    option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                    option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                }
                else {

                    /* We basically want to trace all the possible paths that could provide a true instance of the target entity. */
                    Object identity = option.identityExpression.evaluate(ctx, evalInstance);
                    Object condition = option.conditionExpression.evaluate(ctx, evalInstance);

                    // With no known identity, follow every option that might still be true and
                    // whose identity is also unknown, since any of them could have produced this
                    // instance.
                    if (backwardChainValue == null) {
                        if (!Boolean.FALSE.equals(condition) && (identity == null || identity == Uncertain.INSTANCE)) {
                            option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                        }
                    }
                    else {

                        /* If the identity matches the identity we are backward chaining into, and the condition
                           is true then we want to follow it */
                        if ((identity != null) && (identity != Uncertain.INSTANCE) && (ExpressionUtils.compare(identity, backwardChainValue) == 0) && Boolean.TRUE.equals(condition)) {
                            option.conditionExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, evalInstance, reporter, ruleRelevance);
                        }
                    }
                }
            }

        }// -- END WHILE --
    }



    /**
     * Backward chain into the relationships proven by this rule. For the relationship itself, the given instance provides the
     * evaluation context for the options; for the reverse relationship, the options are evaluated against every possible
     * source instance.
     *
     * @param instance           Reference instance
     * @param relationship       Relationship that is to be backwards chained into
     * @param reporter           Reporter that is used to collect the backward chaining information
     * @param ruleRelevance      Relevance of the context in which the rule has been chained
     */
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
    {

        if (relationship == m_Relationship) {
            /*
                Case One:
                If the given relationship is the relationship we prove then we backward chain directly into the options. Where the
                condition is unknown and an instance with the given identity is already a target, we chain into only the identity,
                otherwise we chain into the condition as well.
            */
            RelationshipRegistry reg = instance.getSession().getRelationships();
            EntityInstance containingInstance;

            // A hypothetical instance has no real ancestors, so the session's hypothetical
            // instance of the parent entity is used instead.
            if (!instance.isHypothetical()) {
                /* We can quite simply just get the containing instance */
                containingInstance = instance;
                while (containingInstance.getEntity() != m_Relationship.getTargetEntity().getParentEntity())
                    containingInstance = containingInstance.getContainingEntityInstance();
            }
            else {
                containingInstance = instance.getSession().getHypotheticalEntityInstance(m_Relationship.getTargetEntity().getParentEntity());
            }

            EvaluationContext ctx = (m_ScopeId == null) ? null : new EvaluationContext(null, m_ScopeId, instance);

            int nCount = m_Options.size();
            for (int i = 0; i < nCount; ++i) {
                EntityInstanceRuleOption option = (EntityInstanceRuleOption) m_Options.get(i);
                if (reporter.getFlags() == BackwardChainFlags.ALL) {
                    option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                    option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                }
                else {
                    // TRUE follows both expressions, FALSE only the condition that ruled the
                    // instance out, and anything else depends on whether the identity is known.
                    Object condition = option.conditionExpression.evaluate(ctx, instance);
                    if (Boolean.TRUE.equals(condition)) {
                        /* An instance may be linked to this instance */
                        option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                    }
                    else if (Boolean.FALSE.equals(condition)) {
                        /* No instance may be linked to this instance */
                        option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                    }
                    else {

                        Object identity = option.identityExpression.evaluate(ctx, instance);
                        if ((identity == null) || (identity == Uncertain.INSTANCE)) {
                            /* We can't tell what could be related here so we just chain back on both expressions */
                            option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);

                        }
                        else {
                            /*
                                This option will provide a relationship target if the target instance already exists. If the instance does
                                not already exist, then we need to backward chain into the conditional expression, and if the instance does
                                exist, then we only want to provide the equality expression of the identifying attribute.
                            */
                            Object hasExistingMember = Boolean.FALSE;
                            EntityInstance existingInstance = findExistingInstance(containingInstance, m_Relationship.getTargetEntity(), identity);
                            if (existingInstance != null) {
                                hasExistingMember = reg.isTarget(m_Relationship, instance, existingInstance);
                            }

                            if (!Boolean.TRUE.equals(hasExistingMember)) {
                                option.conditionExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                            }
                            option.identityExpression.backwardChain(ctx, instance, reporter, ruleRelevance);
                        }
                    }
                }
            }

        }
        else if (relationship == m_Relationship.getSymmetricRelationship()) {
            /*
                Case Two:
                The reverse relationship. We chain into the containment relationships leading to the possible source
                instances, then ask the options of each possible source instance whether they might give this instance.
            */

            Entity inferredSourceEntity = m_Relationship.getTargetEntity();
            Entity targetEntity = m_Relationship.getSourceEntity();
            // An unknown or Uncertain identity here matches every option below.
            Object identity = m_Relationship.getTargetEntity().getIdentifyingAttribute().getValue(instance);
            RelationshipRegistry reg = instance.getSession().getRelationships();
            Set possibleTargetInstances = new HashSet();

            /* First, get a list of all the possible instances to consider */
            if (!instance.isHypothetical()) {
                /* We can quite simply just get the containing instance */
                possibleTargetInstances.add(instance.getContainingEntityInstance());

            }
            else {
                // A hypothetical instance has no real container, so the session's hypothetical
                // instance of the inferred entity's parent is used.
                EntityInstance hypotheticalParent = instance.getSession().getHypotheticalEntityInstance(inferredSourceEntity.getParentEntity());
                possibleTargetInstances.add(hypotheticalParent);
            }

            // The chain runs top-down from the inferred entity's parent to the source entity. Each
            // level is chained from the instances found so far, then the set widens to that
            // level's possible targets. For example, with source C under B under parent A, the set
            // goes from one A to the possible Bs, then to the possible Cs.
            List chainList = getContainmentRelationshipChain(inferredSourceEntity.getParentEntity(), targetEntity);
            Iterator containIter = chainList.iterator();
            while (containIter.hasNext()) {
                Relationship currentContainmentRel = (Relationship) containIter.next();
                Iterator possibleTargetIter = possibleTargetInstances.iterator();
                while (possibleTargetIter.hasNext()) {
                    EntityInstance currentParent = (EntityInstance) possibleTargetIter.next();
                    currentContainmentRel.backwardChain(currentParent, reporter, false, false, ruleRelevance);
                }
                possibleTargetInstances = reg.getAllPossibleTargetInstances(currentContainmentRel, possibleTargetInstances);
            }
            int nCount = m_Options.size();

            /* Now iterate over all of the possible target instances and see what the options might say */
            Iterator targetIter = possibleTargetInstances.iterator();
            while (targetIter.hasNext()) {
                EntityInstance targetInstance = (EntityInstance) targetIter.next();
                EvaluationContext ctx = (m_ScopeId == null) ? null : new EvaluationContext(null, m_ScopeId, targetInstance);

                for (int i = 0; i < nCount; ++i) {// -- BEGIN FOR --
                    EntityInstanceRuleOption option = (EntityInstanceRuleOption) m_Options.get(i);

                    Object currentIdentity = option.identityExpression.evaluate(ctx, targetInstance);
                    // An unknown identity on either side counts as a match, since it cannot be
                    // ruled out.
                    if ((identity == null) || (identity == Uncertain.INSTANCE) || (currentIdentity == null) || (currentIdentity == Uncertain.INSTANCE) || (ExpressionUtils.compare(identity, currentIdentity) == 0)) {

                        Object currentCondition = option.conditionExpression.evaluate(ctx, targetInstance);
                        // Only a definitely false condition rules the option out.
                        if (!Boolean.FALSE.equals(currentCondition)) {
                            option.conditionExpression.backwardChain(ctx, targetInstance, reporter, ruleRelevance);
                            option.identityExpression.backwardChain(ctx, targetInstance, reporter, ruleRelevance);
                        }
                    }
                }// -- END FOR --

            }// -- END WHILE --

        }
        else {
            throw new IllegalArgumentException("this rule does not prove this relationship");
        }
    }



    /**
     * Returns the containing relationships from just below sourceEntity down to targetEntity, in
     * top-down order, or an empty list when both are the same. sourceEntity must be targetEntity
     * or one of its ancestors.
     */
    private static List getContainmentRelationshipChain(Entity sourceEntity, Entity targetEntity)
    {
        List chain = new ArrayList(5);
        while (targetEntity != sourceEntity) {
            chain.add(0, targetEntity.getContainingRelationship());
            targetEntity = targetEntity.getParentEntity();
        }
        return chain;
    }



    /**
     * Visits each option's condition then its identity, in option order.
     */
    public void visitExpressions(ExpressionVisitor visitor, Object arg)
    {
        int nCount = m_Options.size();
        for (int i = 0; i < nCount; ++i) {
            EntityInstanceRuleOption option = (EntityInstanceRuleOption) m_Options.get(i);
            visitor.visitExpression(option.conditionExpression, arg);
            visitor.visitExpression(option.identityExpression, arg);
        }
    }
}
