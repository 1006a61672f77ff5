/*
 * Wraps a relationship as an expression whose value is the list of the instance's targets. Two
 * further expressions, defaulting to FALSE_VALUE, decide per instance whether the relationship is
 * silent or invisible; backwardChain evaluates both and passes the results with the relevance
 * range to the relationship. The query methods first check that the instance belongs to the
 * relationship's source entity, then delegate.
 */
package com.oracle.determinations.engine.local.eval;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.local.BackwardChainReporter;
import com.oracle.determinations.engine.local.LocalEntityInstance;
import com.oracle.determinations.engine.local.LocalRelationship;

import java.io.Serializable;
import java.util.List;

public final class RelationshipRef implements Expression, Serializable {

  public RelationshipRef(LocalRelationship relationship) {
    // Only the relationship is required; silent and invisible default to false.
    if (relationship == null) {
      throw new NullPointerException("Local relationship reference cannot be null");
    }

    m_Relationship = relationship;
    m_SilentExpression = PremiseConstant.FALSE_VALUE;
    m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
  }

  public RelationshipRef(LocalRelationship relationship, Expression silent, Expression invisible) {
    if (relationship == null) {
      throw new NullPointerException("Local relationship reference cannot be null");
    }

    m_Relationship = relationship;

    // A null silent or invisible expression falls back to FALSE_VALUE, so these fields are never
    // null outside DUMMY.
    if (silent == null) {
      m_SilentExpression = PremiseConstant.FALSE_VALUE;
    } else {
      m_SilentExpression = silent;
    }

    if (invisible == null) {
      m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
    } else {
      m_InvisibleExpression = invisible;
    }
  }

  public Object evaluate(EvaluationContext evalContext, LocalEntityInstance instance) {
    // Unlike getTargets, does not check the instance's entity first.
    return m_Relationship.getAllTargets(instance);
  }

  public void backwardChain(EvaluationContext evalContext, LocalEntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance) {
    // Compared by reference, so only the Boolean.TRUE instance counts as true; any other result,
    // null included, means false.
    boolean silent = m_SilentExpression.evaluate(evalContext, instance) == Boolean.TRUE;
    boolean invisible = m_InvisibleExpression.evaluate(evalContext, instance) == Boolean.TRUE;

    m_Relationship.backwardChain(instance, reporter, silent, invisible, expressionRelevance);
  }

  public void acceptChildren(ExpressionVisitor visitor, Object arg) {
    // The referenced relationship is not a child expression, so nothing is visited
  }

  public byte getValueType() {
    return 32;
  }

  public short getFeatures() {
    return 16;
  }

  public LocalRelationship getRelationship() {
    return m_Relationship;
  }

  public boolean isKnown(LocalEntityInstance instance) {
    // Entities are compared by identity; an instance of any other entity raises
    // IllegalArgumentException.
    if (instance.getEntity() != m_Relationship.getSourceEntity()) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }

    return m_Relationship.isKnown(instance);
  }

  public boolean isUncertain(LocalEntityInstance instance) {
    if (instance.getEntity() != m_Relationship.getSourceEntity()) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }

    return m_Relationship.isUncertain(instance);
  }

  public List getTargets(LocalEntityInstance instance) {
    if (instance.getEntity() != m_Relationship.getSourceEntity()) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }

    // Same list as evaluate, but only after the entity check.
    return m_Relationship.getAllTargets(instance);
  }

  public List getKnownTargets(LocalEntityInstance instance) {
    if (instance.getEntity() != m_Relationship.getSourceEntity()) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }

    return m_Relationship.getKnownTargets(instance);
  }

  public List getKnownNotTargets(LocalEntityInstance instance) {
    if (instance.getEntity() != m_Relationship.getSourceEntity()) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }

    return m_Relationship.getKnownNotTargets(instance);
  }

  public Relationship getSymmetricRelationship() {
    // Delegates without an entity check, as no instance is involved.
    return m_Relationship.getSymmetricRelationship();
  }

  public boolean isSilent(EvaluationContext evalContext, LocalEntityInstance instance) {
    // Evaluated afresh on each call, with the same reference test as backwardChain.
    return m_SilentExpression.evaluate(evalContext, instance) == Boolean.TRUE;
  }

  public boolean isInvisible(EvaluationContext evalContext, LocalEntityInstance instance) {
    return m_InvisibleExpression.evaluate(evalContext, instance) == Boolean.TRUE;
  }

  public String toString() {
    return "Relationship {" + m_Relationship.toString() + '}';
  }

  private final LocalRelationship m_Relationship;
  private final Expression m_SilentExpression;
  private final Expression m_InvisibleExpression;

  // Need this constructor ONLY for the dummy expression!
  private RelationshipRef() {
    m_Relationship = null;
    m_SilentExpression = null;
    m_InvisibleExpression = null;
  }

  /**
   * All three fields are null, so calling any method that reaches them throws
   * NullPointerException.
   */
  public static final RelationshipRef DUMMY = new RelationshipRef();
  private static final long serialVersionUID = 3995969090911922657L;
}
