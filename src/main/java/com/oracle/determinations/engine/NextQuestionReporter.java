/*
 * Records the first question a backward-chaining pass runs into: the engine reports attribute and
 * relationship instances through enter, leave and mark calls, and the first unknown attribute or
 * unresolved relationship that is marked becomes the question. Two parallel lists form a stack of
 * entered pairs, so a pair already in progress is refused and the walk cannot loop. Once a
 * question exists, every enter call returns false, which ends the walk. startBackwardChain clears
 * the question before each pass.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.ArrayList;

/**
 * Backward chain reporter that stops at the first relevant unknown attribute
 * or relationship and records it as the next question.
 */
final class NextQuestionReporter implements BackwardChainReporter {
  private LocalQuestion m_Question;
  /**
   * Parallel stacks: index i of both lists together names one entered pair, so every push and pop
   * touches both lists at once.
   */
  private final ArrayList m_EnterEIStack = new ArrayList();
  private final ArrayList m_EnterObjStack = new ArrayList();

  protected NextQuestionReporter() {
  }

  public void startBackwardChain(EntityInstance ei) {
    m_Question = null;
  }

  public void endBackwardChain() {
  }

  public BackwardChainFlags getFlags() {
    return BackwardChainFlags.RELEVANT;
  }

  public boolean enterRelationshipInstance(EntityInstance ei, Relationship relationship, boolean silent, boolean invisible, Relevance relevance) {
    if (m_Question != null) return false;

    // Linear identity scan: an (instance, relationship) pair already on the stack is being visited
    // further up, and refusing it stops endless recursion.
    for (int i=0; i<m_EnterEIStack.size(); i++) {
      if ((relationship == m_EnterObjStack.get(i)) && (ei == m_EnterEIStack.get(i))) {
        return false;
      }
    }

    m_EnterEIStack.add(ei);
    m_EnterObjStack.add(relationship);
    return true;
  }

  public void leaveRelationshipInstance(EntityInstance ei, Relationship relationship, boolean silent, boolean invisible) {
    // Pops the pair pushed by the matching enter call, so it relies on leave being called only
    // after an enter that returned true.
    m_EnterEIStack.remove(m_EnterEIStack.size()-1);
    m_EnterObjStack.remove(m_EnterObjStack.size()-1);
  }

  public boolean enterRelationshipInstanceItem(EntityInstance ei, EntityInstance item, Relationship relationship, boolean silent, boolean invisible, Relevance relevance) {
    return true;
  }

  public void leaveRelationshipInstanceItem(EntityInstance ei, EntityInstance item, Relationship relationship, boolean silent, boolean invisible) {
  }

  public boolean enterAttributeInstance(EntityInstance ei, Attribute attr, boolean silent, boolean invisible, Relevance relevance) {
    if (m_Question != null) return false;

    for (int i=0; i<m_EnterEIStack.size(); i++) {
      if ((attr == m_EnterObjStack.get(i)) && (ei == m_EnterEIStack.get(i))) {
        return false;
      }
    }

    // An attribute with an influencing heuristic rule is not descended into. It is offered
    // directly as the question, which markAttributeInstance accepts only when the attribute can be
    // unknown.
    if (attr.hasInfluencingHeuristicRule()) {
      markAttributeInstance(ei, attr, invisible, relevance);
      return false;
    }
    if (!attr.isEverUnknown(ei)) return false;

    m_EnterEIStack.add(ei);
    m_EnterObjStack.add(attr);
    return true;
  }

  public void leaveAttributeInstance(EntityInstance ei, Attribute attr, boolean silent, boolean invisible) {
    m_EnterEIStack.remove(m_EnterEIStack.size()-1);
    m_EnterObjStack.remove(m_EnterObjStack.size()-1);
  }

  public void markAttributeInstance(EntityInstance ei, Attribute attr, boolean invisible, Relevance relevance) {
    if ((m_Question == null) && (attr.isEverUnknown(ei))) {
      m_Question = new LocalQuestion(attr, ei);
    }
  }

  public void markRelationshipInstance(EntityInstance ei, Relationship relationship, Expression[] subExpressions, boolean invisible, Relevance relevance) {
    // A relationship qualifies only if it is not known, not inferred and not uncertain for this
    // instance, and only the first one to qualify is kept.
    if ((m_Question == null) && (!relationship.isKnown(ei)) && (!relationship.isInferred()) && (!relationship.isUncertain(ei))) {
      m_Question = new LocalQuestion(ei, relationship);
    }
  }

  public void markExpressionFailure(EntityInstance ei) {
  }

  public boolean enterExpression(ExpressionMarker expr, EntityInstance ei, EvaluationContext ctx, Relevance relevance) {
    return true;
  }

  public void leaveExpression() {
  }

  protected LocalQuestion getQuestion() { return m_Question; }

}
