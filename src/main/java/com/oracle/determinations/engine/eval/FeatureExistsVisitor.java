package com.oracle.determinations.engine.eval;

/**
 * An ExpressionVisitor which is used to check for the existance
 * of a particular expression type or feature within an overall
 * expression hierarchy.
 */
public final class FeatureExistsVisitor
    extends ExpressionVisitor
{
  /**
   * The OR'ed flags which indicate each possible type of expression which
   * can exist which we support.
   */
  private final short m_Feature;
  /**
   * True if the expression parameter type is found.
   */
  private boolean m_Found;

  /**
   * Create a new FeatureExistsVisitor.
   *
   * @param feature the feature to look for
   */
  public FeatureExistsVisitor(short feature)
  {
    m_Feature = feature;
  }

  /**
   * Implement the check for the existence of the particular operator we are
   * looking for.
   */
  public void visitExpression(Expression expr, Object param)
  {
    // Once a match is found the rest of the tree is skipped, and m_Found stays true until reset.
    if (m_Found)
    {
      // Minor optimisation...
      return;
    }
    short features = expr.getFeatures();
    // All requested bits must be on one expression. Flags split across different expressions do
    // not match, and a feature of 0 matches the first expression visited.
    if ((m_Feature & features) == m_Feature)
    {
      // We have found one.
      m_Found = true;
    }
    else
    {
      // Drill down the hierarchy
      expr.acceptChildren(this, param);
    }
  }

  /**
   * Provides whether the feature was found as a result of the visit.
   *
   * @return the found result
   */
  public boolean isFound()
  {
    return m_Found;
  }

  /**
   * Re-cast this FeatureExistsVisitor to inspect another expression.
   */
  public void reset()
  {
    // This must be called before reusing the visitor, since nothing else clears m_Found.
    m_Found = false;
  }
}
