package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipRule;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

/**
 * Expression base class for handling relationship-iterating expressions.
 */
@SuppressWarnings("serial")
public abstract class RelationshipExpression implements Expression, SliceEvaluator {
    /**
     * Parameter layout used throughout: the non-relationship values first, then for each target
     * one selector followed by one value per sub-expression. For example, 2 non-relationship
     * expressions, 2 sub-expressions and 3 targets give 2 + 3 * 3 = 11 entries.
     */
    protected final Expression[] m_NonRelationshipExpressions;
    protected final RelationshipRef m_RelationshipRef;
    protected final Expression[] m_RelationshipSubExpressions;
    /**
     * When null, sub-expressions run in the caller's context. Otherwise each target gets a child
     * context binding this id to that target.
     */
    protected final String m_ScopeId;

    public RelationshipExpression(RelationshipRef relationshipRef, Expression subExpression) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, new Expression[] {subExpression}, null);
    }

    public RelationshipExpression(RelationshipRef relationshipRef, Expression subExpression,
                                  String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, new Expression[] { subExpression }, scopeId);
    }

    public RelationshipExpression(RelationshipRef relationshipRef, Expression subExpression1,
                                  Expression subExpression2) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, new Expression[] {subExpression1, subExpression2},
             null);
    }

    public RelationshipExpression(RelationshipRef relationshipRef, Expression subExpression1,
                                    Expression subExpression2, String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, new Expression[] { subExpression1, subExpression2 }, scopeId);
    }

    public RelationshipExpression(RelationshipRef relationshipRef,
                                  Expression[] subExpressions) {
      this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, subExpressions, null);
    }

    public RelationshipExpression(RelationshipRef relationshipRef, Expression[] subExpressions,
                                  String scopeId) {
      this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, subExpressions, scopeId);
    }

    public RelationshipExpression(Expression[] nonRelationshipExpressions,
                                    RelationshipRef relationshipRef,
                                    Expression[] relationshipSubExpressions) {
      this(nonRelationshipExpressions, relationshipRef, relationshipSubExpressions, null);
    }

    public RelationshipExpression(Expression[] nonRelationshipExpressions,
                                  RelationshipRef relationshipRef,
                                  Expression[] relationshipSubExpressions, String scopeId) {
        // Null arrays or null elements are rejected. scopeId may be null. The arrays are kept as
        // passed in, not copied.
        if ( nonRelationshipExpressions == null || relationshipRef == null || relationshipSubExpressions == null)
          throw new IllegalArgumentException( "illegal null parameter" );

        for (int i = 0; i < nonRelationshipExpressions.length; i++) {
            if (nonRelationshipExpressions[i] == null) {
                throw new NullPointerException("Non-relationship expression " + i + " cannot be null");
            }
        }

        for (int j = 0; j < relationshipSubExpressions.length; j++) {
            if (relationshipSubExpressions[j] == null) {
                throw new NullPointerException("Relationship subexpression " + j + " cannot be null");
            }
        }

        m_NonRelationshipExpressions = nonRelationshipExpressions;
        m_RelationshipRef = relationshipRef;
        m_RelationshipSubExpressions = relationshipSubExpressions;
        m_ScopeId = scopeId;
    }

    @Override
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
        Relationship relationship = m_RelationshipRef.getRelationship();

        // Passes false here, whereas backwardChain passes true when the proving rule is a
        // RelationshipRule.
        List<RelationshipTarget> targets = relationship.getPossibleTargets(instance, false);

        Object[] expandedParameters = getExpandedParameters(evalContext, instance, targets);
        // The mask is sized from the same target list as the parameters, so their positions line
        // up.
        boolean[] expandedSliceMask = getExpandedSliceMask(targets.size());

        return TemporalEvaluation.evaluateWithSlices(instance, expandedParameters, expandedSliceMask,
                                                     this);
    }

  @Override
  public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter,
      Relevance expressionRelevance)
  {
    // Need to backward chain the relationship, itself, with the evaluation of the expression as the reason
    // Need to backward chain each of the entity instances' non relationship expressions
    // and then process the relevance of those substeps to see if it is worth propagating the relationship
    // selector up the chain (i.e. if at least one sub process (entity instance) has some relevance

    Relationship relationship = m_RelationshipRef.getRelationship();
    final boolean silent = m_RelationshipRef.isSilent( evalContext, instance );
    final boolean invisible = m_RelationshipRef.isInvisible( evalContext, instance );

    // This flag also decides which targets are listed. The relevance indices below assume the
    // parameters were expanded from this same list.
    boolean includedNonTargets = relationship.getProvingRule() instanceof RelationshipRule;
    List<RelationshipTarget > targets = relationship.getPossibleTargets(instance, includedNonTargets);

    // Obtain relevance information for the parameters.
    Relevance[] relevance = null;
    int expandedParameterIndex = 0;

    // Relevance is computed only when the flags are not ALL. Under ALL it stays null, and every
    // item is chained with Relevance.ALWAYS.
    if (reporter.getFlags() != BackwardChainFlags.ALL)
    {
      final Object[] expandedParameters = getExpandedParameters(evalContext, instance, targets);
      final boolean[] expandedSliceMask = getExpandedSliceMask(targets.size());

      relevance = Relevance.create(expandedParameters.length);

      TemporalEvaluation.backwardChainWithSlices( instance, expressionRelevance, expandedParameters, expandedSliceMask, this, relevance );
    }

    // Iterate over the non relationship subexpressions
    for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
    {
      final Relevance itemRelevance = relevance == null ? Relevance.ALWAYS : relevance[expandedParameterIndex];
      // ALL_WITH_RELEVANCE chains even items without relevance, passing that empty relevance
      // along.
      if (itemRelevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
        m_NonRelationshipExpressions[i].backwardChain(evalContext, instance, reporter, itemRelevance);

      // The index advances whether or not the item was chained, which keeps it aligned with the
      // parameter layout.
      expandedParameterIndex++;
    }

    // Prepare relevance information for the call to backward chain relationships.
    final EntityInstance[] targetInstances = new EntityInstance[targets.size()];
    for (int i = 0; i < targets.size(); i++)
      targetInstances[i] = targets.get(i).instance;

    Relevance[] targetRelevance = null;

    if (reporter.getFlags() != BackwardChainFlags.ALL)
    {
      targetRelevance = new Relevance[targetInstances.length];

      if (relevance != null)
      {
        final int numSubexpressions = m_RelationshipSubExpressions.length;
        // Each target takes its selector plus its sub-expressions. For example, with 1
        // non-relationship expression and 2 sub-expressions, target 0's selector sits at 1 and
        // target 1's at 4.
        final int relevancePerInstance = numSubexpressions + 1;

        for (int i = 0; i < targetRelevance.length; i += 1)
          targetRelevance[i] = relevance[expandedParameterIndex + i * relevancePerInstance];
      }
    }

    relationship.backwardChainItems(instance, reporter, silent, invisible, expressionRelevance, targetInstances, targetRelevance,
        m_RelationshipRef.getRuleTags());

    // Handle the sub expressions for each of the located entity instances.
    for (final RelationshipTarget target : targets)
    {
      // Builds the same per-target context as getExpandedParameters, so sub-expressions are
      // chained under the binding they were evaluated with.
      EvaluationContext targetContext = (m_ScopeId == null) ? evalContext : new EvaluationContext(evalContext, m_ScopeId, target.instance);

      // Skip the relationship selector of this instance.
      expandedParameterIndex += 1;

      for (int i = 0; i < m_RelationshipSubExpressions.length; i++)
      {
        final Relevance itemRelevance = relevance == null ? Relevance.ALWAYS : relevance[expandedParameterIndex];
        if (itemRelevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
          m_RelationshipSubExpressions[i].backwardChain(targetContext, target.instance, reporter, itemRelevance);

        expandedParameterIndex += 1;
      }
    }

    // Checks that chaining consumed exactly as many entries as were evaluated, which catches a
    // target list that differs from the evaluated one.
    if (relevance != null && expandedParameterIndex != relevance.length)
      throw new IllegalStateException("Should have processed all of the parameters at this point");
  }

  @Override
  public abstract byte getValueType();

  @Override
  public abstract Object evaluateSlice( EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance);

  /**
   * @return Mask of true temporal slices within the selector value
   */
  public boolean[] getTemporalSliceMask( )
  {
    // Null means no slices. A mask holds one entry per non-relationship expression, then one per
    // sub-expression, with no selector entry.
    return null;
  }

  /**
   * Given a mask of true temporal slices, create a new mask of all true temporal slices
   * of all the sub expressions
   * @param instanceCount number of relationship target instances
   * @return mask to indicate which values are bit array slices
   */
  protected boolean[] getExpandedSliceMask( int instanceCount )
  {
    boolean[] sliceMask = getTemporalSliceMask();
    if (sliceMask == null)
      return null;

    int expandedIndex = 0;
    // Selectors get a false mask entry. For example, 1 non-relationship expression, 2 sub-expressions
    // and 3 targets give a length of 10.
    int expandedLength = m_NonRelationshipExpressions.length + (m_RelationshipSubExpressions.length + 1) * instanceCount;

    boolean[] expandedSliceMask = new boolean[expandedLength];
    for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
    {
      expandedSliceMask[expandedIndex++] = sliceMask[i];
    }

    for (int i = 0; i < instanceCount; i++)
    {
      expandedSliceMask[expandedIndex++] = false;
      for (int j = 0; j < m_RelationshipSubExpressions.length; j++)
      {
        // Every target repeats the sub-expression part of the mask, which starts right after the
        // non-relationship entries.
        expandedSliceMask[expandedIndex++] = sliceMask[ m_NonRelationshipExpressions.length + j ];
      }
    }

    return expandedSliceMask;
  }


  /**
   * Rebuild the array of parameters such that it corresponds to the contract of the
   * subclass, which would be no longer have any per relationship selectors.
   *
   * @param params The original parameters, prior to combining the boolean parameters.
   * @param conditionIndex The index within the params parameters where the conditions exist.
   * @param negateCondition Whether the condition should be negated prior to the evaluation.
   * @return The updated parameters, with the per relationship selector parameters combined.
   */
  protected Object[] combineSelectors( Object[] params, int conditionIndex, boolean negateCondition )
  {
    // Integer division assumes the layout is exact. For example, 11 parameters, 2 non-relationship
    // expressions and 2 sub-expressions give (11 - 2) / 3 = 3 targets and 8 merged entries.
    int instanceCount = (params.length - m_NonRelationshipExpressions.length) / (m_RelationshipSubExpressions.length + 1 );
    Object[] mergedParams = new Object[params.length - instanceCount];

    int sourceIndex = 0;
    int mergedIndex = 0;

    // Preserve the non-relationship expressions.
    for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
    {
      mergedParams[mergedIndex++] = params[sourceIndex++];
    }

    // Iterate over the relationship instances, merging the per relationship selectors.
    while (sourceIndex < params.length)
    {
      // The selector is not copied to the output. It is folded into the condition sub-expression
      // of the same target.
      Object relationshipSelector = params[sourceIndex++];

      // Iterate over the sub-expressions for this instance
      for (int i = 0; i < m_RelationshipSubExpressions.length; i++)
      {
        Object param = params[sourceIndex];

        // conditionIndex counts within one target's sub-expressions, not the whole array.
        if (i == conditionIndex)
        {
          // Negation applies to the condition before the selector is combined in, so the selector
          // itself is never negated.
          if (negateCondition)
            param = PremiseNot.evaluate( param );

          param = PremiseAndOr.evaluateSlice(PremiseAndOr.AND, null, null, new Object[] { relationshipSelector, param }, null);
        }

        mergedParams[mergedIndex++] = param;
        sourceIndex++;
      }
    }

    // Guards the layout assumption behind the division above.
    if (sourceIndex != params.length || mergedIndex != mergedParams.length)
      throw new IllegalStateException("Should have reached the end of both arrays");

    return mergedParams;
  }

  /**
   * Rebuild the array of relevance information such that it corresponds to the contract of the
   * subclass, which would be no longer have any per relationship selectors.

   * @param relevance The original relevance information, prior to combining the boolean parameters.
   * @param conditionIndex The index within the relevance parameters where the conditions exist.
   * @return The corresponding relevance parameters, with the per relationship selector parameters
   *         combined.
   */
  protected Relevance[] combineRelevance( Relevance[] relevance, int conditionIndex )
  {
    // Null relevance passes through as null.
    if (relevance == null)
      return null;

    int instanceCount = (relevance.length - m_NonRelationshipExpressions.length) / (m_RelationshipSubExpressions.length + 1 );
    Relevance[] mergedRelevance = new Relevance[relevance.length - instanceCount];

    int sourceIndex = 0;
    int mergedIndex = 0;

    // Preserve the non-relationship relevance.
    for (int i = 0; i < m_NonRelationshipExpressions.length; i++)
    {
      mergedRelevance[mergedIndex++] = relevance[sourceIndex++];
    }

    // Iterate over the relationship instances, merging the per relationship selectors.
    while (mergedIndex < mergedRelevance.length)
    {
      // Drop the piece of relevance which corresponds to the relationship selector.
      sourceIndex++;

      // Iterate over the sub-expressions for this instance
      for (int i = 0; i < m_RelationshipSubExpressions.length; i++)
      {
        // extractSelectorRelevance later reads this slot at combinedIndex + conditionIndex.
        if (i == conditionIndex)
        {
          // The combined selector starts out with empty relevance.
          mergedRelevance[mergedIndex] = new Relevance();
        }
        else
        {
          mergedRelevance[mergedIndex] = relevance[sourceIndex];
        }

        sourceIndex++;
        mergedIndex++;
      }
    }

    return mergedRelevance;
  }

  /**
   * Extract the relevance information for the sub-expressions as well as relationship selector.
   *
   * @param params The original parameters, including the relationship selectors.
   * @param conditionIndex The index within the relevance parameters where the conditions exist.
   * @param negateCondition Whether the condition should be negated prior to the evaluation.
   * @param combinedRelevance Relevance information, which has combined the relationship selector and condition relevance.
   * @param relevance Relevance array, with the relevance information for the relationship selectors and the conditions.
   */
  protected void extractSelectorRelevance( Object[] params, int conditionIndex, boolean negateCondition, Relevance[] combinedRelevance, Relevance[] relevance )
  {
    // extractIndex walks the original layout, selector plus sub-expressions per target.
    // combinedIndex walks the merged layout, sub-expressions only. With 1 non-relationship
    // expression and 2 sub-expressions, target 1 starts at 4 and 3 respectively.
    int extractIndex = m_NonRelationshipExpressions.length;
    int combinedIndex = 0;

    // Skip over the non-relationship expressions.
    combinedIndex += m_NonRelationshipExpressions.length;

    // Iterate over each relationship
    while (combinedIndex < combinedRelevance.length)
    {
      Object relationshipSelector = params[extractIndex];
      // The condition sits one past the target's selector, then conditionIndex further.
      Object instanceSelector = params[extractIndex + 1 + conditionIndex];
      // Negates just as combineSelectors did, so the combination is recomputed on the same values.
      if (negateCondition)
        instanceSelector = PremiseNot.evaluate(instanceSelector);
      Relevance relationshipSelectorRelevance = relevance[extractIndex];
      Relevance instanceSelectorRelevance = relevance[extractIndex + 1 + conditionIndex];

      final Relevance combinedSelectorRelevance = combinedRelevance[ combinedIndex + conditionIndex ];

      // The combination is re-run over the relevant slice only. The original relevance entries for
      // the selector and the condition go in, so PremiseAndOr can record relevance for each of
      // them.
      if (combinedSelectorRelevance.hasRelevance())
      {
        PremiseAndOr.evaluateSlice(PremiseAndOr.AND,
                                             combinedSelectorRelevance.getStartDate(),
                                             combinedSelectorRelevance.getEndDate(),
                                             new Object[]{ relationshipSelector, instanceSelector},
                                             new Relevance[] { relationshipSelectorRelevance, instanceSelectorRelevance });
      }

      extractIndex += m_RelationshipSubExpressions.length + 1;
      combinedIndex += m_RelationshipSubExpressions.length;

    }

    if (extractIndex != relevance.length || combinedIndex != combinedRelevance.length)
      throw new IllegalStateException("Should have reached the end of both arrays");
  }

  /**
   * Evaluate the non-relationship expressions, followed by the relationship selector and the
   * sub expressions of each relationship target.
   */
  protected Object[] getExpandedParameters(EvaluationContext evalContext, EntityInstance instance,
                                           List<RelationshipTarget> targetInstances) {
      // For example, 2 non-relationship expressions, 2 sub-expressions and 3 targets give 2 + 3 *
      // 3 = 11.
      int expandedLength = m_NonRelationshipExpressions.length +
                           (1 + m_RelationshipSubExpressions.length) * targetInstances.size();

      Object[] values = new Object[expandedLength];

      // Evaluate the non relationship sub expressions
      int valIndex = 0;
      for (int i = 0; i < m_NonRelationshipExpressions.length; i++) {
          Object value = m_NonRelationshipExpressions[i].evaluate(evalContext, instance);
          values[valIndex++] = value;
      }

      // Then evaluate each of the possible relationship sub entities
      // Regardless of whether the expression evaluates to null, I need the sub expressions applied
      // so the dependencies can be tracked.
      EvaluationContext newContext = evalContext;
      for (RelationshipTarget target : targetInstances) {
          // The selector is stored before that target's sub-expression values, matching the layout
          // the combine methods expect.
          values[valIndex++] = target.isTarget;  // Relationship selector

          if (m_ScopeId != null) {
              // Prepare the new evaluation context
              newContext = new EvaluationContext(evalContext, m_ScopeId, target.instance);
          }

          for (int i = 0; i < m_RelationshipSubExpressions.length; i++) {
              Object value = m_RelationshipSubExpressions[i].evaluate(newContext, target.instance);
              values[valIndex++] = value;
          }
      }

      if (valIndex != values.length)
          throw new IllegalStateException("Value array should have been fully populated");

      return values;
  }

  @Override
  public void acceptChildren(ExpressionVisitor visitor, Object arg) {
      // Non-relationship expressions are visited outside the relationship, and sub-expressions
      // inside the paired enter and leave calls.
      for (int i = 0; i < m_NonRelationshipExpressions.length; i++) {
          visitor.visitExpression(m_NonRelationshipExpressions[i], arg);
      }

      Relationship relationship = m_RelationshipRef.getRelationship();
      visitor.enterRelationship(relationship, true, arg);
      for (int i = 0; i < m_RelationshipSubExpressions.length; i++) {
          visitor.visitExpression(m_RelationshipSubExpressions[i], arg);
      }
      visitor.leaveRelationship(relationship, arg);
  }

}
