/*
 * Base for expressions computed from a fixed list of child expressions. evaluate computes every
 * child, then hands the values, an optional slice mask and this object as the slice evaluator to
 * TemporalEvaluation; subclasses supply evaluateSlice and the value type. backwardChain works out,
 * for each child, the range over which it mattered, and chains only into children that mattered
 * unless the reporter's flags ask for more.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.temporal.TemporalEvaluation;

public abstract class SimpleExpression implements Expression, SliceEvaluator {

  public SimpleExpression() {
    this(new Expression[0]);
  }

  public SimpleExpression(Expression subExpression) {
    this(new Expression[] {subExpression});
  }

  public SimpleExpression(Expression subExpression1, Expression subExpression2) {
    this(new Expression[] {subExpression1, subExpression2});
  }

  public SimpleExpression(Expression subExpression1, Expression subExpression2, Expression subExpression3) {
    this(new Expression[] {subExpression1, subExpression2, subExpression3});
  }

  public SimpleExpression(Expression[] subExpressions) {
    m_SubExpressions = subExpressions;

    // Null elements are rejected with their index, e.g. (a, null) fails with Subexpression 1; a
    // null array itself fails on reading its length.
    for (int i = 0; i < subExpressions.length; i++) {
      if (subExpressions[i] == null) {
        throw new NullPointerException("Subexpression " + i + " cannot be null");
      }
    }
  }

  public Object evaluate(EvaluationContext evalContext, EntityInstance instance) {
    if (m_SubExpressions.length == 0) {
      // With no children there is nothing to slice, so the whole span from EARLIEST to LATEST is
      // one slice with no values and no relevance array.
      return evaluateSlice(instance, YearMonthDay.EARLIEST, YearMonthDay.LATEST, new Object[0], null);
    }

    Object[] values = new Object[m_SubExpressions.length];

    for (int i = 0; i < m_SubExpressions.length; i++) {
      values[i] = m_SubExpressions[i].evaluate(evalContext, instance);
    }

    return TemporalEvaluation.evaluateWithSlices(instance, values, getTemporalSliceMask(), this);
  }

  public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance) {
    if (m_SubExpressions.length == 0) {
      return;
    }

    // ALL chains into every child over the whole span without evaluating anything.
    if (reporter.getFlags() == BackwardChainFlags.ALL) {
      for (int i = 0; i < m_SubExpressions.length; i++) {
        m_SubExpressions[i].backwardChain(evalContext, instance, reporter, Relevance.ALWAYS);
      }

      return;
    }

    Object[] values = new Object[m_SubExpressions.length];
    Relevance[] relevance = new Relevance[m_SubExpressions.length];

    for (int i = 0; i < m_SubExpressions.length; i++) {
      values[i] = m_SubExpressions[i].evaluate(evalContext, instance);
      // Each child starts with an empty range, which the temporal pass can fill in.
      relevance[i] = new Relevance();
    }

    TemporalEvaluation.backwardChainWithSlices(instance, expressionRelevance, values, getTemporalSliceMask(), this, relevance);

    for (int i = 0; i < m_SubExpressions.length; i++) {
      // Children whose range stayed empty are skipped unless ALL_WITH_RELEVANCE asks for every
      // child.
      if (relevance[i].hasRelevance() || reporter.getFlags() == BackwardChainFlags.ALL_WITH_RELEVANCE) {
        m_SubExpressions[i].backwardChain(evalContext, instance, reporter, relevance[i]);
      }
    }
  }

  public boolean[] getTemporalSliceMask() {
    // Null by default; subclasses may return a mask instead.
    return null;
  }

  public Expression[] getChildren() {
    // Returns the stored array itself, not a copy.
    return m_SubExpressions;
  }

  public abstract byte getValueType();

  public short getFeatures() {
    return 0;
  }

  public abstract Object evaluateSlice(EntityInstance instance, YearMonthDay start, YearMonthDay end, Object[] values, Relevance[] relevance);

  public void acceptChildren(ExpressionVisitor visitor, Object args) {
    for (int i = 0; i < m_SubExpressions.length; i++) {
      visitor.visitExpression(m_SubExpressions[i], args);
    }
  }

  protected final Expression[] m_SubExpressions;

  private static final long serialVersionUID = -2084792892958728693L;
}
