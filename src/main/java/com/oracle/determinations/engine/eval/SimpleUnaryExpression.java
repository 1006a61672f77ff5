package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Provides for evaluation and backward chain behavior for expressions of the form:
 *<code>
 *  expression1
 *</code>
 */
public abstract class SimpleUnaryExpression implements Expression, SliceEvaluator {
    
    /**
     * The single operand; evaluate and backwardChain each evaluate it once per call.
     */
    protected final Expression m_Left;

    public SimpleUnaryExpression(Expression left) {
        m_Left = left;
    }
    
    @Override
    public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
        // The operand value is wrapped in a one-element array so the slice framework can split it
        // into date ranges and call evaluateSlice for each range.
        return TemporalEvaluation.evaluateWithSlices(instance, new Object[]{m_Left.evaluate(evalContext, instance)}, getTemporalSliceMask(), this);
    }
    
    @Override
    public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance) {
        // With ALL flags the operand is reported as always relevant, and no slice evaluation is
        // done.
        if (reporter.getFlags() == BackwardChainFlags.ALL) {
            m_Left.backwardChain(evalContext, instance, reporter, Relevance.ALWAYS);
            return;
        }
        // backwardChainWithSlices(instance, exprRel, {value-array}, {mask-array}, evaluator, {rel-array})
        // Where {value-array} contains the expression left values.
        //   and {mask-array} is an array of booleans indicating whether the corresponding position in the left 
        //   value array represents a temporal value, or a discrete value.
        Object[] values = new Object[]{m_Left.evaluate(evalContext, instance)};
        // Filled in by backwardChainWithSlices; index 0 holds the relevance of values[0].
        Relevance[] relevance = new Relevance[]{new Relevance()};

        TemporalEvaluation.backwardChainWithSlices(
                instance, expressionRelevance, values, getTemporalSliceMask(), this, relevance);
        
        // If no relevance for the left evaluation then we're done
        if (relevance[0].hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE)
            m_Left.backwardChain(evalContext, instance, reporter, relevance[0]);
    }
    
    /**
     * Subclasses override this to return one flag per operand position; the default returns null.
     */
    public boolean[]getTemporalSliceMask() {
        return null;
    }

    @Override
    public abstract byte getValueType();
    
    @Override
    public abstract Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] left, Relevance[] leftRel);
    
    @Override
    public void acceptChildren(ExpressionVisitor visitor, Object args) {
        visitor.visitExpression(m_Left, args);
    }

    public Expression getChildExpression() {
        return m_Left;
    }
}
