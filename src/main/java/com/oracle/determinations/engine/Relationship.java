package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.RelationshipTarget;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A relationship between {@link EntityInstance}s within a {@link Session}.
 */
public final class Relationship implements Serializable, ModelItem
{
    //
    // Static Data Members
    //

    /** Serial version ID */
    private static final long serialVersionUID = -8825499121030261940L;

    //
    // Private Data Members
    //

    /** Name of the relationship. */
    private final String m_Name;

    /** Source entity of the relationship. */
    private final Entity m_Source;

    /** Target entity of the relationship. */
    private final Entity m_Target;

    /** Slot of the relationship in the rulebase. */
    private final int m_SlotInRulebase;

    /** Slot of the relationship in the source entity. */
    private int m_SlotInEntity = -1;

    /** Text of the relationship. */
    private final String m_Text;

    /** Type of the relationship. */
    private final RelationshipType m_Type;

    /** Reference to symmetric relationship. */
    private Relationship m_SymmetricRelationship;

    /** Properties of the relationship. */
    private Map m_Properties;

    /** Rules dependent on the relationship. */
    private List m_InfluencedRules;

    /** Rules that should be dirtied regardless of the actual changed relationship instances */
    private Set m_DirtyAllRules = new HashSet();

    /** The tree used for determining what rules are dirty and what instances they are dirty for. */
    private RuleDirtyTree m_DirtyTree = new RuleDirtyTree();

    /** If this is a containment relationship. */
    private final boolean m_isContainment;

    /** If this is the primary relationship of a containment pair. */
    private final boolean m_isPrimaryDirection;

    /** Rule which justifies this relationship. */
    private AbstractRule m_ProvingRule;

    /** Expression which when true causes the containment to be silent */
    private Expression m_SilentExpression;

    /** Expression which when true causes the containment to be invisible */
    private Expression m_InvisibleExpression;
    private RuleScript m_ProvingScript;
    private final List<RuleScript> m_DirtyRuleScripts = new ArrayList<RuleScript>();
    private boolean m_PublicName = true;

    //
    // Constructors
    //

    /**
     * Constructs an instance of a relationship.
     *
     * @param name the name of the relationship.
     * @param source the source entity of the relationship.
     * @param target the target entity of the relationship.
     * @param text the text definition of the relationship.
     * @param type the type of relationship.
     * @param isContainment <code>true</code> if this relationship is a
     *            containment relationship and <code>false</code> otherwise
     * @param isPrimaryDirection <code>true</code> if this relationship is the
     *            primary containment relationship of a containment pair and
     *            <code>false</code> otherwise.
     * @param rulebaseSlot the slot of the relationship in the rulebase.
     */
    public Relationship(String name, Entity source,
                             Entity target, String text,
                             RelationshipType type,
                             boolean isContainment, boolean isPrimaryDirection,
                             int rulebaseSlot) {
        //
        // Save and validate parameters
        //
        if (name == null) {
            throw new NullPointerException("Relationship name cannot be null");
        }
        if (source == null) {
            throw new NullPointerException(
                "Relationship source entity cannot be null");
        }
        if (target == null) {
            throw new NullPointerException(
                "Relationship target entity cannot be null");
        }
        if (type == null) {
            throw new NullPointerException("Relationship type cannot be null");
        }
        m_Name = name;
        m_Source = source;
        m_Target = target;
        m_Text = text;
        m_Type = type;
        m_isContainment = isContainment;
        m_SlotInRulebase = rulebaseSlot;
        // Starts as the shared empty map, so property lookups work before setProperties is called.
        m_Properties = Collections.EMPTY_MAP;
        m_isPrimaryDirection = isPrimaryDirection;
    }

    //
    // Public methods
    //

    /**
     * Sets the symmetric relationship that is the inverse of this relationship.
     *
     * @param symmetric the symmetric relationship that is the inverse of this
     *            relationship.
     */
    public void setSymmetricRelationship(Relationship symmetric) {
        m_SymmetricRelationship = symmetric;
    }

    /**
     * Sets the property {@link Map} containing key, value information for this
     * relationship.
     *
     * @param properties the properties to set.
     *
     * @post m_Properties == Collections.unmodifiableMap(properties)
     */
    protected void setProperties(Map properties) {
        // Callers get a read-only view. Later changes to the passed map show through it, and a
        // null map fails here.
        m_Properties = Collections.unmodifiableMap(properties);
    }

    /**
     * Sets the slot of the relationship in the source entity.
     *
     * @param slot the slot in the source entity.
     */
    protected void setSlotInEntity(int slot) {
        // The slot stays -1 until the source entity assigns one.
        m_SlotInEntity = slot;
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getName()
     */
    public String getName() {
        return m_Name;
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getSourceEntity()
     */
    public Entity getSourceEntity() {
        return m_Source;
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getTargetEntity()
     */
    public Entity getTargetEntity() {
        return m_Target;
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getSymmetricRelationship()
     */
    public Relationship getSymmetricRelationship() {
        return m_SymmetricRelationship;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isSingleSource()
     */
    public boolean isSingleSource() {
        return m_Type.isSingleSource();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isSingleTarget()
     */
    public boolean isSingleTarget() {
        return m_Type.isSingleTarget();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#getRelationshipType()
     */
    public RelationshipType getRelationshipType() {
        return m_Type;
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getText()
     */
    public String getText() {
        return m_Text;
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getSubstitutedText(com.oracle.determinations.engine.EntityInstance)
     */
    public String getSubstitutedText(EntityInstance instance) {
        // Null is returned when the session has no sentence text.
        SentenceText sentenceText = instance.getSession().getSentenceText();
        if (sentenceText == null)
            return null;
        return sentenceText.getSubstitutedPhraseText(this, instance);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#getInferencingType()
     */
    public InferencingType getInferencingType() {
        // The type comes from the two links. Proved and used by rules gives intermediate; proved
        // only gives goal; used only gives base level; neither gives standalone.
        boolean influencing = (m_InfluencedRules != null) && !m_InfluencedRules.isEmpty();
        boolean influenced = (m_ProvingRule != null);

        if (influenced) {

            if (influencing) {
                return InferencingType.INTERMEDIATE_ATTR;
            }

            return InferencingType.GOAL_ATTR;
        }

        if (influencing) {
            return InferencingType.BASE_LEVEL_ATTR;
        }

        return InferencingType.STANDALONE_ATTR;
    }

    /**
     * Returns whether this relationship is used by another rule.
     *
     * @return <code>true</code> if this relationship is used by another rule
     *         and <code>false</code> otherwise.
     *
     * @post ret_val == !m_InfluencedRules.isEmpty()
     */
    public boolean hasInfluencedRules() {
        return (m_InfluencedRules != null) && !m_InfluencedRules.isEmpty();
    }

    /**
     * Returns the rules which use this relationship in their conditions.
     * <p>
     * This method is low level and should not be used in most cases.
     *
     * @return a {@link List} of {@link AbstractRule} objects which reference
     *         this relationship.
     */
    public List getInfluencedRules() {
        // A read-only view, so callers cannot add rules. A relationship with no influenced rules
        // gives the shared empty list.
        return (m_InfluencedRules == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(m_InfluencedRules);
    }

    /**
     * Returns whether this relationship was proven by a rule.
     *
     * @return <code>true</code> if this relationship was proven by a rule and
     *         <code>false</code> otherwise.
     *
     * @post ret_val == (m_ProvingRule != null)
     */
    public boolean hasInfluencingRule() {
        return m_ProvingRule != null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#getAllQuestions(com.oracle.determinations.engine.EntityInstance)
     */
    public List getAllQuestions(EntityInstance instance) {
        // Question reports make sense only while the value is still unknown. A known or uncertain
        // value throws instead of returning an empty report.
        if ((this.isKnown(instance)) || (this.isUncertain(instance))) {
            throw new IllegalStateException(
                "Value of relationship is known or uncertain, cannot generate question report");
        }
        EngineLogger.INSTANCE.logGetAllQuestions(this, instance);
        AllQuestionsReporter reporter = new AllQuestionsReporter();
        backwardChainReport(instance, reporter, Relevance.ALWAYS);
        return reporter.getAllQuestions();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#getNextQuestion(com.oracle.determinations.engine.EntityInstance)
     */
    public Question getNextQuestion(EntityInstance instance) {
        // Same precondition as getAllQuestions: the value must be neither known nor uncertain.
        if ((this.isKnown(instance)) || (this.isUncertain(instance))) {
            throw new IllegalStateException(
                "Value of relationship is known or uncertain, cannot generate question report");
        }

        EngineLogger.INSTANCE.logGetNextQuestion(this, instance);

        NextQuestionReporter reporter = new NextQuestionReporter();
        backwardChainReport(instance, reporter, Relevance.ALWAYS);
        return reporter.getQuestion();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#getDecisionReport(com.oracle.determinations.engine.EntityInstance)
     */
    public DecisionReportNode getDecisionReport(EntityInstance instance) {
        return getDecisionReport(instance, DecisionReportOptions.RELEVANT);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#getDecisionReport(com.oracle.determinations.engine.EntityInstance,
     *      com.oracle.determinations.engine.DecisionReportFlag)
     */
    public DecisionReportNode getDecisionReport(EntityInstance instance,
                                                DecisionReportFlag flags) {
        if (flags == null)
            throw new IllegalArgumentException("decision report flags cannot be null");
        // Only RELEVANT selects a relevant-only report. Any other non-null flag gives the full
        // report.
        return getDecisionReport(instance, DecisionReportOptions.relevant(flags == DecisionReportFlag.RELEVANT));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#getDecisionReport(com.oracle.determinations.engine.EntityInstance,
     *      com.oracle.determinations.engine.DecisionReportFlag, boolean,
     *      boolean)
     */
    public DecisionReportNode getDecisionReport(EntityInstance instance,
                                                DecisionReportFlag flags,
                                                boolean includeSilent,
                                                boolean includeInvisible) {
        if (flags == null)
            throw new IllegalArgumentException("decision report flags cannot be null");

        DecisionReportOptions options = DecisionReportOptions.relevant(
            flags == DecisionReportFlag.RELEVANT).withSilentInvisible(includeSilent, includeInvisible);

        return getDecisionReport(instance, options);
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getDecisionReport(com.oracle.determinations.engine.EntityInstance,
     *      com.oracle.determinations.engine.DecisionReportOptions)
     */
    public DecisionReportNode getDecisionReport(EntityInstance instance,
                                                DecisionReportOptions options) {
        if (options == null)
            throw new IllegalArgumentException("decision report options cannot be null");
        // Relationships are not temporal, so the options must carry exactly the default start and
        // end constants. The test is by identity, so an equal but distinct date is rejected.
        if (options.getStartDate() != YearMonthDay.EARLIEST
            || options.getEndDate() != YearMonthDay.LATEST)
            throw new IllegalArgumentException(
                "Decision report on relationship cannot specify temporal start or end date");

        options.validate();
        EngineLogger.INSTANCE.logDecisionReport(this, instance);
        DecisionReporter reporter = new DecisionReporter(options);
        // The filter wraps the reporter only when silent or invisible items are asked for. Either
        // way the root node is read from the underlying reporter.
        if (options.isShowSilent() || options.isShowInvisible()) {
            SilentInvisibleReportFilter filter = new SilentInvisibleReportFilter(reporter, options.isShowSilent(),
                                                                                 options.isShowInvisible());
            backwardChainReport(instance, filter, Relevance.ALWAYS);
        } else {
            backwardChainReport(instance, reporter, Relevance.ALWAYS);
        }
        return reporter.getRootNode();
    }

    private void backwardChainReport(EntityInstance instance,
            BackwardChainReporter reporter, Relevance relevance) {
        // Each report is bracketed by start and end calls, and chaining starts from a node that is
        // neither silent nor invisible.
        reporter.startBackwardChain(instance);
        backwardChain(instance, reporter, false, false, relevance);
        reporter.endBackwardChain();
    }

    /**
     * Backward chains this relationship for an instance reached through an expression; the rule
     * tags of that reference do not change what is reported.
     */
    public void backwardChainInternal(EntityInstance instance,
            BackwardChainReporter reporter, boolean silent, boolean invisible,
            Relevance relevance, RuleTagCollection ruleTags) {
        backwardChain(instance, reporter, silent, invisible, relevance);
    }

    /**
     * Adds to the report what this relationship's value for the instance depends on
     * (RelevanceReport.complete adds the containment data afterwards).
     */
    public void generateRelevanceData(EntityInstance instance, RelevanceReport relevance) {
        backwardChain(instance, new RelevanceReporter(relevance), false, false, Relevance.ALWAYS);
    }

    public void backwardChain(EntityInstance instance,
            BackwardChainReporter reporter, boolean silent, boolean invisible,
            Relevance relevance) {

        // Chaining is only defined for instances of the source entity.
        if (instance.getEntity() != m_Source) {
            throw new IllegalArgumentException("Entity instance does not match source entity");
        }

        // The inverse side of a containment pair is never chained through. It is only marked as a
        // leaf, so explanation always runs through the primary direction.
        if (this.m_isContainment && !this.m_isPrimaryDirection) {
            reporter.markRelationshipInstance(instance, this, null, invisible, relevance);
            return;
        }

        if (this.m_ProvingRule != null) {
            // Children and the matching leave call happen only when enter returns true. This keeps
            // enter and leave balanced for the reporter.
            if (reporter.enterRelationshipInstance(instance, this, silent, invisible, relevance)) {
                this.m_ProvingRule.backwardChainRelationship(instance, this, reporter, relevance);
                reporter.leaveRelationshipInstance(instance, this, silent, invisible);
            }
        } else {
            // A relationship with no proving rule that the user has not set and that is not the
            // primary direction gets its value from its symmetric partner, so it is explained by
            // reverse inference. Anything else is reported as a leaf with no further chaining.
            if (!isUserSet(instance) && !this.isPrimaryDirection()) {
                backwardChainReverseInferred(instance, reporter, silent, invisible, relevance);
            } else {
                reporter.markRelationshipInstance(instance, this, null, invisible, relevance);
            }
        }
    }

    /**
     * Backward chains the given target items; the rule tags of the reference do not change what
     * is reported.
     */
    public void backwardChainItems(EntityInstance instance,
            BackwardChainReporter reporter, boolean silent, boolean invisible,
            Relevance overallRelevance, EntityInstance[] items,
            Relevance[] itemRelevance, RuleTagCollection ruleTags) {
        backwardChainItems(instance, reporter, silent, invisible, overallRelevance, items, itemRelevance);
    }

    public void backwardChainItems(EntityInstance instance,
            BackwardChainReporter reporter, boolean silent, boolean invisible,
            Relevance overallRelevance, EntityInstance[] items,
            Relevance[] itemRelevance) {

        if (this.m_isContainment && !this.m_isPrimaryDirection) {
            return;
        }

        // With no overall relevance nothing at all is reported. backwardChain, by contrast, still
        // marks a leaf.
        if (!overallRelevance.hasRelevance()) {
            return;
        }

        if (this.m_ProvingRule != null) {
            // A relationship rule is reported in two layers. First the relationship as a whole,
            // with the containment of the target entity, then each candidate item under its own
            // relevance.
            if (this.m_ProvingRule instanceof RelationshipRule) {
                if (reporter.enterRelationshipInstance(instance, this, silent, invisible, overallRelevance)) {
                    this.m_Target.backwardChainContainment(instance.getSession(), reporter, overallRelevance);
                    reporter.leaveRelationshipInstance(instance, this, silent, invisible);
                }
                RelationshipRule rule = (RelationshipRule)this.m_ProvingRule;
                for (int i = 0; i < items.length; ++i) {
                    // A null itemRelevance means every item is always relevant. Otherwise it runs
                    // in parallel with items and must be at least as long, or the index fails.
                    Relevance relevance = itemRelevance == null ? Relevance.ALWAYS : itemRelevance[i];
                    if (relevance.hasRelevance() && 
                        reporter.enterRelationshipInstanceItem(instance, items[i], this, silent, invisible, relevance)) {
                        rule.backwardChainRelationshipItem(instance, items[i], this, reporter, relevance);
                        reporter.leaveRelationshipInstanceItem(instance, items[i], this, silent, invisible);
                    }
                }
            } else {
                if (reporter.enterRelationshipInstance(instance, this, silent, invisible, overallRelevance)) {
                    this.m_ProvingRule.backwardChainRelationship(instance, this, reporter, overallRelevance);
                    reporter.leaveRelationshipInstance(instance, this, silent, invisible);
                }
            }
        } else {
            if (!isUserSet(instance) && !this.isPrimaryDirection()) {
                backwardChainReverseInferred(instance, reporter, silent, invisible, overallRelevance);
            } else {
                reporter.markRelationshipInstance(instance, this, null, invisible, overallRelevance);
            }
        }
    }

    /**
     * Generates a report describing how this reverse inferred relationship gets
     * set to true.
     *
     * @param reporter the reporter which will receive data on contributing
     *            expressions/attributes/relationships.
     */
    public void backwardChainReverseInferred(EntityInstance instance,
                                             BackwardChainReporter reporter,
                                             boolean silent,
                                             boolean invisible,
                                             Relevance relevance) {
        // This is a precondition, not a normal branch. Reverse inference only applies to a
        // relationship that has no proving rule and holds no user value for this instance. The
        // callers above check both before they call.
        if (isInferred() || isUserSet(instance)) {
            throw new IllegalStateException(
                    "This relationship has not been reverse inferred via the relationship registry.");
        }
        Relationship revRel = this.m_SymmetricRelationship;
        List targets;
        //
        // If we know relationship is only going to be single known target,
        // then use that instead
        //
        if (isSingleTarget() && isKnown(instance) && (getAllTargets(instance).size() == 1)) {
            targets = getKnownTargets(instance);
        } else {
            //
            // Otherwise build the targets list from the possible targets
            //
            targets = new ArrayList();
            // Excluded inferred targets are asked for so the report shows every instance that
            // could have been a target.
            List possibleTargets = getPossibleTargets(instance, true);
            int possibleTargetsSize = possibleTargets.size();
            for (int i = 0; i < possibleTargetsSize; ++i) {
                Object oRelTarget = possibleTargets.get(i);
                RelationshipTarget relTarget = (RelationshipTarget)oRelTarget;
                targets.add(relTarget.instance);
            }
        }
        if (reporter.enterRelationshipInstance(instance, this, silent, invisible, relevance)) {
            this.getTargetEntity().backwardChainContainment(instance.getSession(), reporter, relevance);
            int targetsSize = targets.size();
            for (int i = 0; i < targetsSize; ++i) {
                Object oTarget = targets.get(i);
                EntityInstance target = (EntityInstance)oTarget;
                // Each target is marked through the symmetric relationship, not this one. The
                // explanation for this instance is the inverse relationship instance held by each
                // target.
                reporter.markRelationshipInstance(target, revRel, null, invisible, relevance);
            }
            reporter.leaveRelationshipInstance(instance, this, silent, invisible);
        }
    }

    /**
     * Adds an {@link AbstractRule} object as a referencing rule for this
     * relationship.
     *
     * @param rule the rule to add as a reference to this relationship.
     *
     * @post m_InfluencedRules.contains(rule) == true
     */
    protected void addReferencedRule(AbstractRule rule) {
        //
        // If no referenced rules, allocate rule collection
        //
        if (this.m_InfluencedRules == null) {
            // The list is created only for the first rule, so null means no rules. Every reader
            // checks for null. Duplicates are kept, unlike the dirty-all set.
            this.m_InfluencedRules = new ArrayList(5);
        }

        this.m_InfluencedRules.add(rule);
    }

    /**
     * Adds an {@link AbstractRule} object as a dirty all rule for this
     * relationship.
     *
     * @param rule the rule to add as dirtying all instances for this relationship.
     *
     * @post m_DirtyAllRules.contains(rule) == true
     */
    protected void addDirtyAllRule(AbstractRule rule) {
        // A set, so adding the same rule twice has no effect and it is dirtied once per call.
        this.m_DirtyAllRules.add(rule);
    }

    /**
     * Adds an {@link AbstractRule} object as a dirty rule for this
     * relationship.
     *
     * @param rule the rule to dirty when this relationship changes in the list of parents provided.
     * @param relationshipChain the chain of parent relationships.
     */
    protected void addDirtyRule(AbstractRule rule, List relationshipChain) {
        m_DirtyTree.addDirtyRule(rule, relationshipChain);
    }

    /**
     * Marks all rules that are influenced by this relationship as dirty for the given
     * instances.
     *
     * @param instances the instances that are dirty
     */
    public void dirtyAffectedRules(Set instances) {
        // An empty set returns at once, because the session is taken from the first element. Every
        // instance in the set is assumed to share that session.
        if (instances.size() == 0) {
            return;
        }
        Session session = ((EntityInstance)instances.iterator().next()).getSession();
        Iterator allRulesIter = m_DirtyAllRules.iterator();
        while (allRulesIter.hasNext()) {
            AbstractRule rule = (AbstractRule)allRulesIter.next();
            // Rules that depend on every instance are dirtied for the whole session before the
            // tree dirties the rules tied to particular instances.
            rule.dirtyAllInstances(session);
        }
        m_DirtyTree.dirtyAffectedRules(instances);
        for (RuleScript script : m_DirtyRuleScripts) {
            session.markRuleScriptDirty(script);
        }
    }

    /**
     * Return if this relationship derives its value from a rule or not.
     *
     * @return true if this relationship's value is determined by a rule
     */
    public boolean isInferred() {
        return m_ProvingRule != null;
    }

    /**
     * Returns whether this relationship is the primary relationship of a
     * containment pair.
     *
     * @return <code>true</code> if this relationship is primary relationship
     *         of a containment pair and <code>false</code> if it is the
     *         inverse relationship of a containment pair.
     *
     * @pre true
     * @post true
     */
    public boolean isPrimaryDirection() {
        return m_isPrimaryDirection;
    }

    /**
     * Returns whether this relationship is a containment relationship.
     *
     * @return <code>true</code> if this relationship is a containment relationship and
     *         <code>false</code> otherwise.
     *
     * @pre true
     * @post true
     */
    public boolean isContainmentRelationship() {
        return m_isContainment;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isUncertain(com.oracle.determinations.engine.EntityInstance)
     */
    public boolean isUncertain(EntityInstance instance) {
        Session session = instance.getSession();
        // Only the exact source entity is accepted; a registry result of Uncertain.INSTANCE is the
        // only one that counts.
        if (instance.getEntity() != m_Source) {
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        }
        EntityInstanceCollection value = instance.getRelationshipValue(this);
        return value != null && value.isComplete() == Uncertain.INSTANCE;
    }

    /**
     * Returns the slot of the relationship in the rulebase.
     *
     * @return the slot of the relationship in the rulebase.
     *
     * @pre true
     * @post true
     */
    public int getSlot() {
        return this.m_SlotInRulebase;
    }

    /**
     * Returns the slot of this relationship in the source entity.
     *
     * @return the slot of this relationship in the source entity.
     *
     * @pre true
     * @post true
     */
    public int getSlotInEntity() {
        return m_SlotInEntity;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Relationship { name = '" + m_Name + "' ; source = " + m_Source
                + " ; target = " + m_Target + " ; type = " + m_Type + " }";
    }

    //
    // Relationship modifiers
    //

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#setInstance(com.oracle.determinations.engine.EntityInstance,
     *      java.util.List)
     */
    public void setInstance(EntityInstance source, List targets) {
        // A null list makes the value unknown, with null completeness. Any non-null list,
        // including an empty one, makes the value known and complete with exactly those targets.
        setInternal(source, targets, null, (targets == null) ? null : Boolean.TRUE);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#setInstance(com.oracle.determinations.engine.EntityInstance,
     *      com.oracle.determinations.engine.EntityInstance)
     */
    public void setInstance(EntityInstance source, EntityInstance target)
        throws IllegalArgumentException {
        if (target == null) {
            setInternal(source, null, null, null);
        } else {
            if (target.getEntity() != m_Target) {
                throw new IllegalArgumentException(
                    "target entity instance is not the correct type for this relationship");
            }

            // A single target is wrapped as a one-element list with known completeness. A null
            // target instead clears the value to unknown, the same as setUnknown.
            setInternal(source, Arrays.asList(new EntityInstance[] {target }), null, Boolean.TRUE);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#setUnknown(com.oracle.determinations.engine.EntityInstance)
     */
    public void setUnknown(EntityInstance source) {
        setInternal(source, null, null, null);
    }

    /**
     * This is an internal method to set a (single) relationship.
     *
     * @param source the source entity instance.
     * @param targets a list of target entity instances (may be <code>null</code>);
     *            if <code>null</code>, then no targets are established.
     * @param notTargets a list of entity instances that are known not to be
     *            targets (may be <code>null</code>); if <code>null</code>, then
     *            no not-targets are established.
     * @param isComplete the completeness once the provided targets are loaded
     *            (<code>True</code> indicates complete), or <code>null</code>.
     *
     * @throws IllegalArgumentException if any parameter does not match expected
     *             value
     * @throws IllegalStateException if the relationship cannot be set by a user
     *             or the session is thinking
     */
    private void setInternal(EntityInstance source, List targets,
                             List notTargets, Object isComplete) {
        // All checks run before the registry is touched, so a failed call leaves the relationship
        // value unchanged. Setting during a think cycle is refused first, before the relationship
        // or instances are examined.
        if (source.getSession().isThinking()) {
            throw new IllegalStateException(
                "Relationship cannot be set during a think cycle");
        }
        if (isInferred()) {
            throw new IllegalStateException(
                "An inferred relationship cannot be set by a user");
        }
        if (this.m_isContainment) {
            throw new IllegalStateException(
                "A containment relationship cannot be set by a user");
        }
        if (source.isHypothetical()) {
            throw new IllegalArgumentException(
                "Cannot set relationships for a hypothetical entity instances");
        }
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }
        if (targets != null) {
            for (Iterator targetIter = targets.iterator(); targetIter.hasNext();) {
                EntityInstance target = (EntityInstance)targetIter.next();
                if (target.getEntity() != m_Target) {
                    throw new IllegalArgumentException(
                        "target entity instance is not the correct type for this relationship");
                }
            }
        }
        if (notTargets != null) {
            for (Iterator targetIter = notTargets.iterator(); targetIter.hasNext();) {
                EntityInstance target = (EntityInstance)targetIter.next();
                if (target.getEntity() != m_Target) {
                    throw new IllegalArgumentException(
                        "not-target entity instance is not the correct type for this relationship");
                }
            }
        }
        Session session = source.getSession();
        // The value is kept on the source instance: the listed targets, complete or with other
        // targets possible; null targets make the value unknown. Known non-targets are the other
        // instances of a complete value. The reverse direction follows through its reverse rule.
        EntityInstanceCollection value = targets == null ? null
            : new EntityInstanceList(targets, isComplete == Boolean.TRUE ? Boolean.TRUE : EntityInstanceList.OTHER_TARGETS_POSSIBLE);
        if (session.hasActiveTransaction()) {
            session.recordOperation(new SetRelationshipOperation(this, source, source.getRelationshipValue(this)));
        }
        source.setRelationship(this, value);
        // Setting the value alone does not recompute dependent values. The session is flagged so
        // the next think re-evaluates rules.
        session.requireThink();
    }

    /**
     * See {@link Relationship#getSource(EntityInstance)}.
     *
     * @param target the target entity instance.
     *
     * @return the source entity instance.
     *
     * @throws IllegalArgumentException if the relationship is a multi-source
     *             relationship.
     */
    public EntityInstance getSource(EntityInstance target)
        throws IllegalArgumentException {
        // The source for a target is the single target of the symmetric relationship. So this
        // throws when the symmetric relationship is not single-target, meaning this one is
        // multi-source. It requires setSymmetricRelationship to have been called.
        return m_SymmetricRelationship.getTarget(target);
    }

    /**
     * See {@link Relationship#getTarget(EntityInstance)}.
     *
     * @param source the source entity instance.
     *
     * @return the target entity instance.
     *
     * @throws IllegalArgumentException if the relationship is a multi-target
     *             relationship.
     */
    public EntityInstance getTarget(EntityInstance source)
        throws IllegalArgumentException {
        if (!isSingleTarget()) {
            throw new IllegalArgumentException(
                "Relationship type is not a single-target type: " + m_Name);
        }
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }
        // Only a true target counts, and the first one found is returned. With none, the result
        // is null.
        for (EntityInstance target : iterateTrueTargets(source)) {
            return target;
        }
        return null;
    }

    /**
     * See {@link Relationship#getAllSources(com.oracle.determinations.engine.EntityInstance)}.
     *
     * @param target the target entity instance.
     *
     * @return {@link List} of {@link EntityInstance} objects which are the
     *         source of this relationship.
     *
     * @throws IllegalArgumentException if the target instance is not of the
     *             target entity.
     */
    public List<EntityInstance> getAllSources(EntityInstance target) {
        if (target.getEntity() != m_Target) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }

        // Unlike getAllTargets, this returns the symmetric relationship's known targets even when
        // that value is unknown, so it gives a list rather than null.
        return m_SymmetricRelationship.getKnownTargets(target);
    }

    /**
     * See {@link Relationship#getAllTargets(EntityInstance)}.
     *
     * @param source the source entity instance.
     *
     * @return the known target entity instances; <code>null</code> if the
     *         relationship is not known for the source.
     */
    public List<EntityInstance> getAllTargets(EntityInstance source) {
        // Null means unknown, while an empty list means known with no targets. Callers must tell
        // the two apart.
        if (isKnown(source)) {
            return getKnownTargets(source);
        } else {
            return null;
        }
    }

    /**
     * See {@link Relationship#getKnownTargets(EntityInstance)}.
     *
     * @param source the source entity instance.
     *
     * @return an unmodifiable list of the known target entity instances.
     */
    public List<EntityInstance> getKnownTargets(EntityInstance source) {
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }
        List<EntityInstance> results = new ArrayList<EntityInstance>();
        for (EntityInstance target : iterateTrueTargets(source)) {
            results.add(target);
        }
        return Collections.unmodifiableList(results);
    }

    /**
     * See {@link Relationship#getKnownNotTargets(EntityInstance)}.
     *
     * @param source the source entity instance of the relationship.
     *
     * @return an unmodifiable list of the instances known not to be targets.
     */
    public List<EntityInstance> getKnownNotTargets(EntityInstance source) {
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }
        List<EntityInstance> results = new ArrayList<EntityInstance>();
        EntityInstanceCollection value = source.getRelationshipValue(this);
        if (value != null) {
            for (EntityInstance target : source.getSession().getEntityInstances(m_Target)) {
                if (value.isTarget(target) == Boolean.FALSE) {
                    results.add(target);
                }
            }
        }
        return Collections.unmodifiableList(results);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isKnown(com.oracle.determinations.engine.EntityInstance)
     */
    public boolean isKnown(EntityInstance source) {
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }
        EntityInstanceCollection value = source.getRelationshipValue(this);
        // Completeness may be TRUE, null or Uncertain.INSTANCE. Only TRUE counts as known, so
        // uncertain reads as not known.
        return value != null && Boolean.TRUE.equals(value.isComplete());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isImplicit()
     */
    public boolean isImplicit() {
        // Relationships in this engine are never implicit.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isUserSet(com.oracle.determinations.engine.EntityInstance)
     */
    public boolean isUserSet(EntityInstance instance) {
        Session session = instance.getSession();
        if (instance.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                    "Entity instance does not match expected entity");
        }
        // A relationship proved by a rule is never user set, whatever the registry holds.
        if (this.isInferred()) {
            return false;
        }
        EntityInstanceCollection value = instance.getRelationshipValue(this);
        if (this.m_isContainment) {
            // For containment, only the primary direction can be user set. It counts as set when
            // any target exists at all.
            return this.m_isPrimaryDirection && value != null && value.trueTargets().iterator().hasNext();
        }
        // Any value of a relationship that no rule proves was set by the user.
        return value != null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isInferred(com.oracle.determinations.engine.EntityInstance)
     */
    public boolean isInferred(EntityInstance source) {
        Session session = source.getSession();
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }
        // This is true only for a rule-proved relationship whose value for this instance is
        // complete. An inferred relationship that is still unknown gives false.
        if (!isInferred()) {
            return false;
        }
        return isKnown(source);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.oracle.determinations.engine.Relationship#isEmpty(com.oracle.determinations.engine.EntityInstance)
     */
    public boolean isEmpty(EntityInstance source) {
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "Entity instance does not match expected entity");
        }
        // An unknown or uncertain value is not empty. Only a known value with zero targets is.
        if (!isKnown(source)) {
            return false;
        }
        return !iterateTrueTargets(source).iterator().hasNext();
    }

    //
    // Property Operations
    //

    /**
     * @see com.oracle.determinations.engine.Relationship#getPropertyValue(java.lang.String)
     */
    public String getPropertyValue(String key) {
        // Values are assumed to be strings; any other type fails the cast.
        return (String)m_Properties.get(key);
    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getPropertyValue(java.lang.String,
     *      java.lang.String)
     */
    public String getPropertyValue(String key, String defaultValue) {
        // containsKey is used so a key present with a null value returns null rather than the
        // default.
        if (m_Properties.containsKey(key)) {
            return (String)m_Properties.get(key);
        } else {
            return defaultValue;
        }

    }

    /**
     * @see com.oracle.determinations.engine.Relationship#getProperties()
     */
    public Map getProperties() {
        return m_Properties;
    }

    /**
     * Returns the rule which proves this relationship.
     *
     * @return the proving rule, or <code>null</code> if none.
     */
    public AbstractRule getProvingRule() {
        return m_ProvingRule;
    }

    /**
     * Sets the rule which proves this relationship.
     *
     * @param rule the proving rule.
     */
    public void setProvingRule(AbstractRule rule) {
        m_ProvingRule = rule;
    }

    /**
     * Returns the expression which when true causes the containment to be silent.
     * 
     * @return the expression.
     */
    public Expression getSilentExpression() {
        return m_SilentExpression;
    }
    
    /**
     * Update the expression which when true causes the containment to be silent.
     * 
     * @param silentExpression the expression.
     */
    public void setSilentExpression(Expression silentExpression) {
        m_SilentExpression = silentExpression;
    }
    
    /**
     * Returns the expression which when true causes the containment to be invisible.
     * 
     * @return the expression.
     */
    public Expression getInvisibleExpression() {
        return m_InvisibleExpression;
    }
    
    /**
     * Update the expression which when true causes the containment to be invisible.
     * 
     * @param invisibleExpression the expression.
     */
    public void setInvisibleExpression(Expression invisibleExpression) {
        m_InvisibleExpression = invisibleExpression;
    }
    
    //
    // Relationship query operations
    //

    /**
     * See {@link Relationship#contains(EntityInstance, EntityInstance)}.
     *
     * @param source the source entity instance.
     * @param target the target entity instance.
     *
     * @return <code>true</code> if the given entity instance pair have a
     *         relationship established between them; <code>false</code>
     *         otherwise.
     *
     */
    public boolean contains(EntityInstance source, EntityInstance target) {
        // isTarget may return Uncertain.INSTANCE. In that case both contains and containsKnownNot
        // are false.
        return Boolean.TRUE.equals(isTarget(source, target));
    }

    /**
     * See {@link Relationship#containsKnownNot(com.oracle.determinations.engine.EntityInstance, com.oracle.determinations.engine.EntityInstance)}.
     *
     * @param source the source entity instance.
     * @param target the target entity instance.
     *
     * @return <code>true</code> if the given entity instance pair are known to
     *         be not be in a relationship.
     *
     * @pre true
     * @post ret_val == (isTarget(source, target) == false)
     */
    public boolean containsKnownNot(EntityInstance source, EntityInstance target) {
        // Only an explicit FALSE counts. Uncertain and unknown pairs give false here.
        return Boolean.FALSE.equals(isTarget(source, target));
    }

    /**
     * Returns if the given source and target pair is a target, known not, or unknown.
     *
     * @param source the source entity instance.
     * @param target the target entity instance.
     *
     * @return {@link Boolean#TRUE}, {@link Boolean#FALSE}, or
     *         {@link Uncertain#INSTANCE}
     */
    public Object isTarget(EntityInstance source, EntityInstance target) {
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException(
                "source entity instance is not the correct type for this relationship");
        }
        if (target.getEntity() != m_Target) {
            throw new IllegalArgumentException(
                "target entity instance is not the correct type for this relationship");
        }
        // Both ends are checked against this relationship's entities before the value is asked.
        EntityInstanceCollection value = source.getRelationshipValue(this);
        return value == null ? null : value.isTarget(target);
    }

    /**
     * See {@link Relationship#getPossibleTargets(EntityInstance, boolean)}.
     *
     * @param source the source entity instance of the relationship.
     * @param includeExcludedInferredTargets whether or not to include inferred
     *            targets that were excluded from the solution in the list of
     *            returned possible targets.
     *
     * @return Target entity instances; may be <code>null</code>.
     *
     * @pre source.getEntity() == m_Source
     */
    public List<RelationshipTarget> getPossibleTargets(EntityInstance source,
                                   boolean includeExcludedInferredTargets) {
        if (source.getEntity() != m_Source) {
            throw new IllegalArgumentException("Entity instance does not match expected entity");
        }
        // Every instance of the target entity that may be a target: those not known to be
        // excluded, or all of them when excluded ones are asked for too.
        List<RelationshipTarget> result = new ArrayList<RelationshipTarget>();
        EntityInstanceCollection value = source.getRelationshipValue(this);
        for (EntityInstance target : source.getSession().getEntityInstances(m_Target)) {
            Object isTarget = value == null ? null : value.isTarget(target);
            if (isTarget != Boolean.FALSE || includeExcludedInferredTargets) {
                result.add(new RelationshipTarget(target, isTarget));
            }
        }
        return result;
    }

    /**
     * The instances that are targets of this relationship for the source; none when the value is
     * unknown.
     */
    public Iterable<EntityInstance> iterateTrueTargets(EntityInstance source) {
        EntityInstanceCollection value = source.getRelationshipValue(this);
        if (value == null) {
            return Collections.<EntityInstance>emptyList();
        }
        return value.trueTargets();
    }


    /** The source entity (this relationship belongs to it). */
    public Entity getEntity() {
        return m_Source;
    }

    public boolean hasPublicName() {
        return m_PublicName;
    }

    void setPublicName(boolean publicName) {
        m_PublicName = publicName;
    }

    /** The condition under which this relationship is not asked (may be null). */
    public Expression getSilentCondition() {
        return m_SilentExpression;
    }

    /** The condition under which this relationship is not shown (may be null). */
    public Expression getInvisibleCondition() {
        return m_InvisibleExpression;
    }

    public boolean isSilentByDefault(EntityInstance source) {
        return m_SilentExpression != null
            && m_SilentExpression.evaluate(new com.oracle.determinations.engine.eval.EvaluationContext(null, null, source), source) == Boolean.TRUE;
    }

    public boolean isInvisibleByDefault(EntityInstance source) {
        return m_InvisibleExpression != null
            && m_InvisibleExpression.evaluate(new com.oracle.determinations.engine.eval.EvaluationContext(null, null, source), source) == Boolean.TRUE;
    }

    /** The rule script that concludes this relationship, if any. */
    public RuleScript getProvingScript() {
        return m_ProvingScript;
    }

    void setProvingScript(RuleScript script) {
        m_ProvingScript = script;
    }

    /** Registers a rule script that reads this relationship, to be re-run when it changes. */
    void addDirtyRuleScript(RuleScript script) {
        m_DirtyRuleScripts.add(script);
    }

    List<RuleScript> getDirtyRuleScripts() {
        return m_DirtyRuleScripts;
    }
}
