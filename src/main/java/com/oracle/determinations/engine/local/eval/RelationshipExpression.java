package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.local.BackwardChainFlags;
import com.oracle.determinations.engine.local.BackwardChainReporter;
import com.oracle.determinations.engine.local.LocalEntityInstance;
import com.oracle.determinations.engine.local.LocalRelationship;
import com.oracle.determinations.engine.local.RelationshipRule;
import com.oracle.determinations.engine.local.RelationshipTarget;
import com.oracle.determinations.engine.local.temporal.ChangePointDate;
import com.oracle.determinations.engine.local.temporal.TemporalEvaluation;

import java.util.Iterator;
import java.util.List;

/**
 * Base for expressions evaluated across a relationship. Parameters are laid out as the
 * non-relationship expressions, evaluated once against the source instance, followed by one block
 * per target: its selector, then each relationship sub-expression evaluated against that target.
 * With 1 non-relationship expression, 2 sub-expressions and 3 targets the layout has 1 + 3 * 3 =
 * 10 entries, with selectors at 1, 4 and 7. Every helper below indexes by this layout.
 */
public abstract class RelationshipExpression implements Expression, SliceEvaluator {
    protected final Expression[] m_NonRelationshipExpressions;    
    protected final RelationshipRef m_RelationshipRef;
    protected final Expression[] m_RelationshipSubExpressions;   
    protected final String m_ScopeId;
    private static final long serialVersionUID = -1205211584256468738L;
    
    public RelationshipExpression(RelationshipRef relationshipRef,
            Expression subExpression) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, new Expression[] { subExpression }, null); 
    }

    public RelationshipExpression(RelationshipRef relationshipRef,
            Expression subExpression,
            String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, new Expression[] { subExpression }, scopeId); 
    }

    public RelationshipExpression(RelationshipRef relationshipRef,
            Expression subExpression1,
            Expression subExpression2) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, 
            relationshipRef, 
            new Expression[] { subExpression1, subExpression2 },
            null); 
    }
    
    public RelationshipExpression(RelationshipRef relationshipRef,
            Expression subExpression1,
            Expression subExpression2,
            String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, 
            relationshipRef, 
            new Expression[] { subExpression1, subExpression2 },
            scopeId); 
    }

    public RelationshipExpression(RelationshipRef relationshipRef,
            Expression[] relationshipSubExpressions) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, relationshipSubExpressions, null); 
    }
    
    public RelationshipExpression(RelationshipRef relationshipRef,
            Expression[] relationshipSubExpressions,
            String scopeId) {
        this(ExpressionEvaluation.EMPTY_EXPRESSIONS, relationshipRef, relationshipSubExpressions, scopeId); 
    }

    public RelationshipExpression(Expression[] nonRelationshipExpressions,
            RelationshipRef relationshipRef,
            Expression[] relationshipSubExpressions) { 
        this(nonRelationshipExpressions, relationshipRef, relationshipSubExpressions, null);
    }
    
    /**
     * All three arrays must be non-null and hold no null entries; the arrays are kept as passed,
     * not copied. A null scopeId means sub-expressions run in the caller's context instead of a
     * per-target sub-context.
     */
    public RelationshipExpression(Expression[] nonRelationshipExpressions,
            RelationshipRef relationshipRef,
            Expression[] relationshipSubExpressions,
            String scopeId) {
        if (nonRelationshipExpressions == null ||
            relationshipRef == null ||
            relationshipSubExpressions == null) {
            throw new IllegalArgumentException("illegal null parameter");
        }
        
        for (int i=0; i<nonRelationshipExpressions.length; i++) {
            if (nonRelationshipExpressions[i] == null) {
                throw new NullPointerException("Non-relationship expression " + i + " cannot be null");
            }
        }
        
        for (int i=0; i<relationshipSubExpressions.length; i++) {
            if (relationshipSubExpressions[i] == null) {
                throw new NullPointerException("Relationship subexpression " + i + " cannot be null");
            }
        }
        
        m_NonRelationshipExpressions = nonRelationshipExpressions;
        m_RelationshipRef = relationshipRef;
        m_RelationshipSubExpressions = relationshipSubExpressions;   
        m_ScopeId = scopeId;
    }
    
    public Object evaluate(EvaluationContext evalContext, LocalEntityInstance entityInstance) {
        // Find the target instances across this relationship.
        LocalRelationship relationship = m_RelationshipRef.getRelationship();
        // Whether non-targets are included follows the relationship's isInferred flag. Each
        // entry's isTarget becomes its selector.
        List targets = relationship.getPossibleTargets(entityInstance, relationship.isInferred());
        
        // Evaluate the expression.
        Object[] expandedParameters = getExpandedParameters(evalContext, entityInstance, targets);
        // The mask is sized by the same target count used for the parameters.
        boolean[] expandedSliceMask = getExpandedSliceMask(targets.size());
        return TemporalEvaluation.evaluateWithSlices(entityInstance, expandedParameters, expandedSliceMask, this);
    }
    
    public void backwardChain(EvaluationContext evalContext,
            LocalEntityInstance entityInstance, 
            BackwardChainReporter reporter, 
            Relevance expressionRelevance) {
        // Find the target instances across this relationship.
        LocalRelationship relationship = m_RelationshipRef.getRelationship();
        boolean silent = m_RelationshipRef.isSilent(evalContext, entityInstance);
        boolean invisible = m_RelationshipRef.isInvisible(evalContext, entityInstance);
        // Here whether non-targets are included depends on the proving rule being a
        // RelationshipRule.
        boolean includedNonTargets = relationship.getProvingRule() instanceof RelationshipRule;
        List targets = relationship.getPossibleTargets(entityInstance, includedNonTargets);
        
        // Rebuild the expanded parameters and slice masks used for evaluation, and evaluate them to get the 
        // relevance for each parameter.
        Relevance[] expandedRelevance = null;
        int relevanceIndex = 0;
        // With flags ALL nothing is evaluated. expandedRelevance stays null, every sub-expression
        // is chained with Relevance.ALWAYS, and null target relevances are passed on.
        if (reporter.getFlags() != BackwardChainFlags.ALL){
            Object[] expandedParameters = getExpandedParameters(evalContext, entityInstance, targets);
            boolean[] expandedSliceMask = getExpandedSliceMask(targets.size());
            
            // One relevance per expanded parameter, selectors included, so it can be indexed with
            // the same layout as the values.
            expandedRelevance = Relevance.create(expandedParameters.length);
            TemporalEvaluation.backwardChainWithSlices(entityInstance, 
                    expressionRelevance,
                    expandedParameters, expandedSliceMask, this, expandedRelevance);
        }
        
        // Backward chain on the non-relationship expressions against the source instance.
        for (int i=0; i<m_NonRelationshipExpressions.length; i++) {
            // If there is an expanded relevance then use that. Otherwise, always process the expression.
            Relevance itemRelevance = expandedRelevance == null ? Relevance.ALWAYS : 
                expandedRelevance[relevanceIndex];
            
            // These expressions aren't tied to a target instance so just pass the source entity instance to them.
            if (itemRelevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE) {
                m_NonRelationshipExpressions[i].backwardChain(evalContext, entityInstance, reporter, itemRelevance);
            }
            // Advanced even when expandedRelevance is null, so the index follows the layout in
            // both modes.
            relevanceIndex += 1;
        }
        
        // Pass the target instances and the relevance of their selectors on to the relationship's
        // backwardChainItems(..).
        LocalEntityInstance[] targetInstances = new LocalEntityInstance[targets.size()];
        for (int i=0; i<targets.size(); i++) {
            targetInstances[i] = ((RelationshipTarget)targets.get(i)).instance;
        }
        Relevance[] targetRelevances = null;
        if (reporter.getFlags() != BackwardChainFlags.ALL) {
            targetRelevances = new Relevance[targetInstances.length];
            // Each target block is its selector plus one entry per sub-expression. At this point
            // relevanceIndex equals the number of non-relationship expressions. With 1 of those
            // and 2 sub-expressions, the selectors of targets 0, 1 and 2 sit at 1, 4 and 7.
            int numRelevanceInstances = m_RelationshipSubExpressions.length+1;
            for (int i=0; i<targetRelevances.length; i++) {
                // The selector relevance is the first entry of each target's block.
                int targetRelevceIndex = relevanceIndex + (i) * numRelevanceInstances;
                targetRelevances[i] = expandedRelevance[targetRelevceIndex];
            }
        }
        relationship.backwardChainItems(entityInstance, reporter, silent, invisible, expressionRelevance, targetInstances, targetRelevances);
        
        // Backward chain on the sub-expressions of the premise which correspond to the relationship entities.
        for (Iterator itInstances = targets.iterator(); itInstances.hasNext(); ) {
            RelationshipTarget target = (RelationshipTarget)itInstances.next();

            // Only make a sub-context if there is actually a scope id to add to the context.
            EvaluationContext targetContext = evalContext;
            if (m_ScopeId != null) {
                // A sub-context per target so the scope id resolves to that target's instance
                // during chaining.
                targetContext = new EvaluationContext(evalContext, m_ScopeId, target.instance);
            }
            
            // Skip past the selector of this target.
            relevanceIndex += 1;
            for (int i=0; i<m_RelationshipSubExpressions.length; i++) {                
                // Use the expanded relevance if there is one; otherwise always process the sub-expression.
                Relevance itemRelevance = expandedRelevance == null ? Relevance.ALWAYS :
                    expandedRelevance[relevanceIndex];
                
                // These expressions are tied to a target instance so pass that to the sub-backward chain in the
                // context of the appropriate scope.
                if (itemRelevance.hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE) {
                    m_RelationshipSubExpressions[i].backwardChain(targetContext, target.instance, reporter, itemRelevance);
                }
                relevanceIndex += 1;
            }
        }
        
        // Ensure proper completion and all parameters were processed.
        if (expandedRelevance != null && relevanceIndex != expandedRelevance.length) {
            // Checked only when relevance was computed. With 10 expanded entries relevanceIndex
            // must end at exactly 10.
            throw new IllegalStateException("Should have processed all of the parameters at this point");
        }
    }
 
    public abstract byte getValueType();
    
    public short getFeatures() {
        return 0;
    }
    
    @Override
    public abstract Object evaluateSlice(LocalEntityInstance entityInstance,
            ChangePointDate startDate,
            ChangePointDate endDate,
            Object[] params,
            Relevance[] relevance);

    @Override
    public boolean[] getTemporalSliceMask() {
        // A subclass that overrides this must return one entry per non-relationship expression
        // followed by one per relationship sub-expression, because getExpandedSliceMask reads it
        // in that order. A null mask gives a null expanded mask.
        return null;
    }
    
    /**
     * Maps the temporal slice mask of this expression onto the expanded arguments: the entries for the
     * non-relationship expressions are copied once, and the entries for the relationship sub-expressions are
     * repeated for each target instance.
     * 
     * @return The expanded slice mask, or null if this expression has no temporal slice mask.
     */
    protected boolean[] getExpandedSliceMask(int targetSize) {
        boolean[] temporalSliceMask = getTemporalSliceMask();
        if (temporalSliceMask == null) {
            return null;
        }
        
        int expandedIndex = 0;
        // As in the parameters, each target's selector gets a (false) entry. 1 non-relationship
        // expression, 2 sub-expressions and 3 targets give 1 + 3 * 3 = 10 entries.
        int length = m_NonRelationshipExpressions.length+(1+m_RelationshipSubExpressions.length)*targetSize;
        boolean[] expandedSliceMask = new boolean[length];
        
        // The non-relationship expressions still use the original slice information that has directly been mapped out.
        for (int i=0; i<m_NonRelationshipExpressions.length; i++) { 
            expandedSliceMask[expandedIndex++] = temporalSliceMask[i];
        }
        
        for (int i=0; i<targetSize; i++) {        
            expandedSliceMask[expandedIndex++] = false;
            // This time the values need to be inserted multiple times for the number of targets.
            for (int j=0; j<m_RelationshipSubExpressions.length; j++) {
                expandedSliceMask[expandedIndex++] = temporalSliceMask[m_NonRelationshipExpressions.length+j];
            }
        }
        
        return expandedSliceMask;
    }
    
    /**
     * Evaluate the parameters of this expression: the non-relationship expressions, followed by the selector and
     * the relationship sub-expression values of each target.
     * @param evalContext The context to evaluate the expressions within.
     * @see com.oracle.determinations.engine.local.eval.RelationshipExpression#evaluate(EvaluationContext, LocalEntityInstance) 
     * @see com.oracle.determinations.engine.local.eval.RelationshipExpression#backwardChain(EvaluationContext, LocalEntityInstance, BackwardChainReporter, Relevance) 
     */
    protected Object[] getExpandedParameters(EvaluationContext evalContext,
            LocalEntityInstance entityInstance, List targetInstances) {
        // Create the value array. Note that the (interleaved) target selectors also end up being
        // additional parameters.
        int index = 0;
        // Each target contributes its selector plus one value per sub-expression. With 1, 2 and 3
        // targets that is 1 + 3 * 3 = 10.
        int length = m_NonRelationshipExpressions.length+(1+m_RelationshipSubExpressions.length)*targetInstances.size();
        Object[] values = new Object[length];
        
        // Start off with the source side expressions.
        for (int i=0; i<m_NonRelationshipExpressions.length; i++) {
            values[index++] = m_NonRelationshipExpressions[i].evaluate(evalContext, entityInstance);
        }
        
        // Then go through the target expressions.
        EvaluationContext targetContext = evalContext;
        for (Iterator itInstances = targetInstances.iterator(); itInstances.hasNext(); ) {
            RelationshipTarget target = (RelationshipTarget)itInstances.next();
            
            // Put the target in as the selector for this instance.
            values[index++] = target.isTarget;
            
            // Now evaluate the sub expressions against that target.
            if (m_ScopeId != null) {
                // Reassigned per target only when there is a scope id; otherwise every target is
                // evaluated in evalContext.
                targetContext = new EvaluationContext(evalContext, m_ScopeId, target.instance);
            }
            
            for (int i=0; i<m_RelationshipSubExpressions.length; i++) {
                values[index++] = m_RelationshipSubExpressions[i].evaluate(targetContext, target.instance);
            }
        }
        
        // The array should have been entirely filled.
        if (index != values.length) {
            // The length came from size() and the filling from the iterator; both must agree for
            // the layout to hold.
            throw new IllegalStateException("Value array should have been fully populated");
        }
        return values;
    }
    
    /**
     * Create a set of values that have had their selectors combined into the value of one sub-expression, so that
     * they can be evaluated as a non-quantified set of values.
     * @param values The original group of values.
     * @param expressionIndex Index of the sub-expression whose value is combined with the selector.
     * @param negate True if that sub-expression value should be negated before combining.
     * @return The new list of values.
     */
    protected Object[] combineSelectors(Object[] values, int expressionIndex, boolean negate) {
        // Recovers the target count from the layout. 10 values with 1 non-relationship expression
        // and 2 sub-expressions give (10 - 1) / 3 = 3 targets, and 10 - 3 = 7 combined values,
        // since each selector is dropped.
        int targetSize = (values.length - m_NonRelationshipExpressions.length)/(1+m_RelationshipSubExpressions.length);
        Object[] selectedValues = new Object[values.length-targetSize];
        
        // Start off with the non-quantified expressions.
        int valueIndex = 0;
        int selectedIndex = 0;
        for (int i=0; i<m_NonRelationshipExpressions.length; i++) {
            selectedValues[selectedIndex++] = values[valueIndex++];
        }
        
        // And quantified expressions.
        while (valueIndex < values.length) {
            // The selector re-maps the applicability of the parameter.
            Object selector = values[valueIndex++];
            
            // Deal with the quantified expressions next...
            for (int i=0; i<m_RelationshipSubExpressions.length; i++) {
                // Retrieve the value.
                Object value = values[valueIndex];

                // Only the sub-expression at expressionIndex absorbs the selector; the others are
                // copied unchanged. If expressionIndex matches no sub-expression, the selectors
                // are simply dropped.
                if (i == expressionIndex) { 
                    // Negate the sub expression if need be.
                    if (negate) {
                        // Negation applies to the value before it is combined, never to the
                        // selector.
                        value = PremiseNot.evaluate(value);
                    }
                    
                    // Combine the selector and the value.
                    Object[] cancelPair = new Object[] { selector, value };
                    // Evaluated with no dates and no relevance, as a value-only combination of the
                    // pair.
                    value = PremiseAndOr.evaluateSlice(1, 
                            null, null, cancelPair, null);
                }
                
                // Save off the final combined selector and value.
                selectedValues[selectedIndex++] = value;
                     
                // Advance to the next value.
                valueIndex++;
            }
        }           
        
        if (valueIndex != values.length || selectedIndex != selectedValues.length) {
            throw new IllegalStateException("Should have reached the end of both arrays");
        }
        
        return selectedValues;
    }
    
    /**
     * Create a relevance array matching the values with combined selectors. 
     * @param relevance The original list of relevance values.
     * @param expressionIndex Index of the sub-expression which was combined with the selector.
     * @return The new list of relevance. Note that this will be built to match the combined selectors
     *  as if they were values.
     */
    protected Relevance[] combineRelevance(Relevance[] relevance, int expressionIndex) {
        // Null in, null out.
        if (relevance == null) {
            return null;
        }

        // Simply compress out the relevance information
        int targetSize = (relevance.length - m_NonRelationshipExpressions.length)/(1+m_RelationshipSubExpressions.length);
        // Same compression as combineSelectors: one entry fewer per target.
        Relevance[] selectedRelevance = new Relevance[relevance.length-targetSize];

        int relevanceIndex = 0;
        int selectedIndex = 0;
        
        // Re-add the non relationship sub expressions in their original order.
        for (int i=0; i<m_NonRelationshipExpressions.length; i++) {
            selectedRelevance[selectedIndex++] = relevance[relevanceIndex++];
        }
        
        // Now process the relevance items for the sub expressions; the selectors are excluded from the
        // final relevance.
        while (selectedIndex < selectedRelevance.length) {
            // Advance past the selector.
            relevanceIndex++;
            
            // Now add the relevance of each of the items, with a new relevance for the combined one.
            for (int i=0; i<m_RelationshipSubExpressions.length; i++) {
                if (i == expressionIndex) {
                    // Create new relevance rather than reusing an existing relevance object, which might be
                    // referenced in multiple places.
                    selectedRelevance[selectedIndex] = new Relevance();
                } else {
                    selectedRelevance[selectedIndex] = relevance[relevanceIndex];
                }
                
                selectedIndex++;
                relevanceIndex++;
            }
        }
        
        return selectedRelevance;
    }
    
    /**
     * Extract the relevance out of a combined relevance array back onto the original selectors and values. 
     * @param selectedValues The original list of values.
     * @param expressionIndex Index of the sub-expression which was combined with the selector.
     * @param negate True if that sub-expression value was negated before combining.
     * @param combinedRelevance The relevance of the combined values.
     * @param relevance The relevance of the original values, updated with the relevance extracted back out. 
     */
    protected void extractSelectorRelevance(Object[] selectedValues, int expressionIndex, boolean negate, 
            Relevance[] combinedRelevance, Relevance[] relevance) {
        // Skip the non-quantified expressions.
        int valueIndex = m_NonRelationshipExpressions.length;
        // selectedValues is the original, uncombined value array. valueIndex walks it in blocks of
        // 1 + sub-expressions, selectedIndex walks the combined array in blocks of sub-expressions
        // only. Entries of the non-relationship expressions are skipped in both.
        int selectedIndex = m_NonRelationshipExpressions.length;
        
        // Process each target's block of values.
        while (selectedIndex < combinedRelevance.length) {
            // Retrieve the selectors and quantified premises so they get the appropriate relevance from the simulated
            // AND evaluation.
            Object selector = selectedValues[valueIndex++];
            // valueIndex now points just past the selector, so this is the value that
            // combineSelectors paired with it. It is negated below as there, so the pair matches
            // what was combined.
            Object selectedValue = selectedValues[valueIndex+expressionIndex];
            
            if (negate) {
                // Negate any values to match what the original negation expected.
                selectedValue = PremiseNot.evaluate(selectedValue);
            }

            // Extract the selector relevance and sub-expression quantified premise relevance.
            Relevance selectorRelevance = relevance[valueIndex-1];
            Relevance valueRelevance = relevance[valueIndex+expressionIndex];
            
            // Extract the relevance out by replicating the AND evaluation so that we get a re-mapping. Only do
            // that if we're actually going to extract relevance information...
            Relevance selectedRelevance = combinedRelevance[selectedIndex+expressionIndex];
            // Re-run only where the combined value has relevance. The pair is evaluated over that
            // relevance's date range, with the selector's and the value's own relevance objects
            // from the original array.
            if (selectedRelevance.hasRelevance()) {
                Object[] cancelPair = new Object[] { selector, selectedValue };
                PremiseAndOr.evaluateSlice(1, 
                    selectedRelevance.getStartDate(), selectedRelevance.getEndDate(),
                    cancelPair, new Relevance[] { selectorRelevance, valueRelevance });
            }
            
            // Advance to the subsequent values in both the original values and the remapped values.
            valueIndex += m_RelationshipSubExpressions.length;
            // With 2 sub-expressions, the original index moves 3 per target and the combined index
            // 2. Starting from 1 with 3 targets, they end at 10 and 7.
            selectedIndex += m_RelationshipSubExpressions.length;
        }
        
        if (valueIndex != relevance.length || selectedIndex != combinedRelevance.length) {
            throw new IllegalStateException("Should have reached the end of both arrays");
        }
    }

    @Override
    public void acceptChildren(ExpressionVisitor visitor, Object arg) {
        for (int i=0; i<m_NonRelationshipExpressions.length; i++) {
            visitor.visitExpression(m_NonRelationshipExpressions[i], arg);
        }

        LocalRelationship relationship = m_RelationshipRef.getRelationship();
        // Relationship sub-expressions are visited only when enterRelationship returns true, and
        // leaveRelationship is called only in that case, so enter and leave stay paired.
        // Non-relationship expressions are always visited, and first.
        if (visitor.enterRelationship(relationship, true, arg)) {
            for (int i = 0; i < m_RelationshipSubExpressions.length; i++) {
                visitor.visitExpression(m_RelationshipSubExpressions[i], arg);
            }
            visitor.leaveRelationship(relationship, arg);
        }
    }
}
