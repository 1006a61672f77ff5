package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

import java.io.Serializable;

/**
 * The dependencies of an expression on a given entity instance.
 */
public final class ExpressionInstance implements Serializable
{
  private final Expression m_Expression;
  private final EntityInstance m_EntityInstance;

  private static final long serialVersionUID = -6276468954183114548L;

  /**
   * Construct an expression instance to provide information about the dependencies of an expression on a given entity instance.
   * 
   * @param expression
   *          expression
   * @param entityInstance
   *          Entity instance
   */
  public ExpressionInstance( Expression expression, EntityInstance entityInstance )
  {
    // Neither argument is checked for null. equals and hashCode dereference both, so both must be
    // non-null.
    this.m_Expression = expression;
    this.m_EntityInstance = entityInstance;
  }

  /**
   * @return the expression
   */
  public Expression getExpression()
  {
    return m_Expression;
  }

  /**
   * @return the entityInstance
   */
  public EntityInstance getEntityInstance()
  {
    return m_EntityInstance;
  }

  /**
   * @param evalContext the evaluation context
   * @return the value of the expression for this context and entity instance
   */
  public Object evaluate( EvaluationContext evalContext )
  {
    return m_Expression.evaluate( evalContext, m_EntityInstance );
  }

  @Override
  public boolean equals( Object o )
  {
    if (this == o)
      return true;

    if (o == null || getClass() != o.getClass())
      return false;

    final ExpressionInstance that = (ExpressionInstance)o;
    // Equal only when both the entity instance and the expression are equal. hashCode uses the
    // same two fields, which keeps the two methods consistent.
    if (!m_EntityInstance.equals( that.m_EntityInstance ))
      return false;

    if (!m_Expression.equals( that.m_Expression ))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // For example, an expression hash of 7 and an instance hash of 3 give 31 * 7 + 3 = 220.
    int result = m_Expression.hashCode();
    result = 31 * result + m_EntityInstance.hashCode();

    return result;
  }

  @Override
  public String toString()
  {
    return "ExpressionInstance { expression = " + m_Expression + "; entity instance = '" + m_EntityInstance + " }";
  }

}
