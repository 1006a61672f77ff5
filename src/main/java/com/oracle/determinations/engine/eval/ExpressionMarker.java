package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

/** This is a special "marker" expression.
* It delegates evaluation completely to the expression it wraps,
* and records the module id and marker id of the step it surrounds.
*/
public final class ExpressionMarker implements Expression {
  
  /** The id of the module to which this module marker's sub expression corresponds. */
  private final String m_ModuleId;
  
  /** The id of the assertion name to which this module marker's sub expression corresponds. */
  private final String m_MarkerId;
  
  /** This marker's sub-expression */
  private final Expression m_Child;
  
  /** Flag indicating whether this marker is surrounding an assertion or a module call, which is true for an assertion. */
  private final boolean m_IsCondition;
  
  /**
  * Construct a marker expression surrounding the given expression.
  * @param child is the wrapped expression.
  * @param moduleId is the identifier of the module to which this marker expression corresponds.
  * @param markerId is the identifier of the marker to which this marker expression corresponds.
  * @param isCondition true for markers for a basic assertion, false for one for a submodule invocation.
  */
  public ExpressionMarker(Expression child, String moduleId, String markerId, boolean isCondition){
    // Nothing is null-checked here, so a null child fails with NullPointerException at first
    // evaluate or backwardChain.
    m_Child = child;
    m_ModuleId = moduleId;
    m_MarkerId = markerId;
    m_IsCondition = isCondition;
  }
  
  /**
  * Evaluate this marker expression's value by simply passing it through to the sub-expression.
  */
  public Object evaluate(EvaluationContext evalContext, EntityInstance instance){
    // The marker adds no value of its own, so it is transparent to evaluation.
    return m_Child.evaluate(evalContext, instance);
  }
  
  /**
  * Back-chain the call to the sub-expression, but only if the reporter accepts entering this expression.
  */
  public void backwardChain(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance) {
    // leaveExpression is called only when enterExpression returned true, which keeps enter and
    // leave calls paired. When entry is refused, the child is not back-chained at all.
    if(reporter.enterExpression(this, instance, evalContext, expressionRelevance)) {
      m_Child.backwardChain(evalContext, instance, reporter, expressionRelevance);
      reporter.leaveExpression();
    }
  }
  
  public void acceptChildren(ExpressionVisitor visitor, Object arg) {
    // Visitors see only the child, and the marker itself is not passed to visitExpression here.
    visitor.visitExpression(m_Child, arg);
  }
  
  /**
  * Return the value type of this marker expression's sub-expression.
  */
  public byte getValueType(){
    // The child's type and features are exposed unchanged, so wrapping an expression does not
    // change the type checks of whatever contains it.
    return m_Child.getValueType();
  }
  
  /**
  * Return the feature flags of this marker expression's sub-expression.
  */
  public short getFeatures(){
    return m_Child.getFeatures();
  }
  
  /**
  * @return the identifier of the module to which this marker expression corresponds.
  */
  public String getModuleId(){
    return m_ModuleId;
  }
  
  /**
  * @return the identifier of the assertion to which this marker expression corresponds.
  */
  public String getMarkerId(){
    return m_MarkerId;
  }
  
  /**
  * @return true for markers for a basic assertion, false for one for a submodule invocation.
  */
  public boolean isCondition(){
    return m_IsCondition;
  }
  
}
