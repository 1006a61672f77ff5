/*
 * Wraps another backward-chain reporter and clears the silent and invisible flags of the kinds
 * chosen at construction before they reach it. Attribute and relationship mark, enter and leave
 * calls are forwarded with each flag ANDed against a stored mask. Chain start and end, expression
 * events, failures and the flags query go through untouched. Relationship item events are answered
 * locally and never reach the delegate. The three fields are set once in the constructor, so the
 * filter keeps no state between calls and the delegate sees calls in the caller's order.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.BackwardChainFlags;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;

/**
 * Passes every reporter call to the delegate but filters the silent and invisible flags. A flag
 * reaches the delegate as true only when the caller set it and this filter was built without
 * including that kind.
 */
final class SilentInvisibleReportFilter implements BackwardChainReporter
{
  /**
   * Receives every forwarded call. With a null delegate, any forwarding method throws
   * NullPointerException.
   */
  private final BackwardChainReporter m_Delegate;
  /**
   * True lets each invisible flag through as given. False forces every invisible flag to false.
   */
  private final boolean               m_DefaultInvisible;
  /**
   * True lets each silent flag through as given. For example, with includeSilent false this is
   * true, and a silent value of true stays true.
   */
  private final boolean               m_DefaultSilent;
  
  public SilentInvisibleReportFilter(BackwardChainReporter delegate, boolean includeSilent, boolean includeInvisible)
  {
    m_Delegate         = delegate;
    // Stored inverted so that each call needs only an AND. With includeSilent true, every silent
    // flag passed on becomes false.
    m_DefaultSilent    = !includeSilent;
    // Mirrors the silent mask. With includeInvisible true this is false, so invisible && false is
    // false on every call.
    m_DefaultInvisible = !includeInvisible;
  }
  
  /**
   * Chain boundaries carry no flags and are forwarded unchanged.
   */
  public void startBackwardChain(EntityInstance entInstance)
  {
    m_Delegate.startBackwardChain(entInstance);
  }
  
  public void endBackwardChain()
  {
    m_Delegate.endBackwardChain();
  }
  
  public void markRelationshipInstance(EntityInstance  theInstance,
                                       Relationship    relationship,
                                       Expression[]         subExpressions,
                                       boolean              invisible,
                                       Relevance            expressionRelevance)
  {
    // This call has no silent parameter, so only the invisible flag is filtered.
    m_Delegate.markRelationshipInstance(theInstance, relationship,
                                        subExpressions,
                                        invisible && m_DefaultInvisible,
                                        expressionRelevance);
  }

  /**
   * Example: built with includeSilent true and includeInvisible false, a call with silent true and
   * invisible true reaches the delegate as silent false and invisible true.
   */
  public boolean enterRelationshipInstance(EntityInstance  theInstance,
                                           Relationship   relationship,
                                           boolean             silent,
                                           boolean             invisible,
                                           Relevance           expressionRelevance)
  {
    // The delegate's answer is returned unchanged.
    return m_Delegate.enterRelationshipInstance(theInstance, relationship,
                                                silent && m_DefaultSilent,
                                                invisible && m_DefaultInvisible,
                                                expressionRelevance);
  }

  /**
   * Uses the same masks as the enter call. A leave whose arguments match its enter therefore
   * reaches the delegate with matching flags too.
   */
  public void leaveRelationshipInstance(EntityInstance  theInstance,
                                        Relationship    relationship,
                                        boolean              silent,
                                        boolean              invisible)
  {
    m_Delegate.leaveRelationshipInstance(theInstance, relationship,
                                         silent && m_DefaultSilent,
                                         invisible && m_DefaultInvisible);
  }

  /**
   * As with markRelationshipInstance, only the invisible flag exists here, so only it is masked.
   */
  public void markAttributeInstance(EntityInstance  entInstance,
                                    Attribute       attr,
                                    boolean              invisible,
                                    Relevance            relevance)
  {
    m_Delegate.markAttributeInstance(entInstance, attr,
                                     invisible && m_DefaultInvisible,
                                     relevance);
  }

  /**
   * Masks the flags the same way as enterRelationshipInstance and passes the delegate's boolean
   * straight back.
   */
  public boolean enterAttributeInstance(EntityInstance  entInstance,
                                        Attribute       attr,
                                        boolean              silent,
                                        boolean              invisible,
                                        Relevance            relevance)
  {
    return m_Delegate.enterAttributeInstance(entInstance, attr,
                                             silent && m_DefaultSilent,
                                             invisible && m_DefaultInvisible,
                                             relevance);
  }

  public void leaveAttributeInstance(EntityInstance  entInstance,
                                     Attribute       attr,
                                     boolean              silent,
                                     boolean              invisible)
  {
    m_Delegate.leaveAttributeInstance(entInstance, attr, silent && m_DefaultSilent, invisible && m_DefaultInvisible);
  }

  /**
   * Failure marking carries no flags and is forwarded as given.
   */
  public void markExpressionFailure(EntityInstance theInstance)
  {
    m_Delegate.markExpressionFailure(theInstance);
  }

  /**
   * The delegate's flags object is returned unaltered, even though individual calls have their
   * flags rewritten here.
   */
  public BackwardChainFlags getFlags()
  {
    return m_Delegate.getFlags();
  }

  public boolean enterRelationshipInstanceItem(EntityInstance  containingInstance,
                                               EntityInstance  instance,
                                               Relationship    relationship,
                                               boolean              silent,
                                               boolean              invisible,
                                               Relevance            relevance)
  {
    // Item-level relationship events are never passed to the delegate. Entering always reports
    // true.
    return true;
  }
  /**
   * The matching leave does nothing, so the delegate sees neither side of an item enter and leave
   * pair.
   */
  public void leaveRelationshipInstanceItem(EntityInstance containingInstance,
                                            EntityInstance theInstance,
                                            Relationship   rel,
                                            boolean             silent,
                                            boolean             invisible)
  {
  }
  
  /**
   * Expression events carry no flags and pass through as they are.
   */
  public boolean enterExpression(ExpressionMarker         expr,
                                 EntityInstance      theInstance,
                                 EvaluationContext        evalContext,
                                 Relevance                relevance)
  {
    return m_Delegate.enterExpression(expr, theInstance, evalContext, relevance);
  }

  /**
   * Both expression calls are forwarded, so the delegate gets balanced enter and leave events
   * whenever the caller balances them.
   */
  public void leaveExpression()
  {
    m_Delegate.leaveExpression();
  }
}
