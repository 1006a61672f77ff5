package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Relationship;

/**
 * Support for the visitor pattern.
 */
public abstract class ExpressionVisitor
{
  /**
   * Called when an expression is visited.  Note that the default
   * implementation proceeds <b>no deeper</b> into the containing classes
   * than within the top-most sub-expressions of the given expression.  If
   * you wish to visit deeper expressions, entities, attributes, those
   * who derive from this and override this method should call the
   * acceptChildren method within.
   *
   * @param expr the expression which we wish to visit
   * @param arg optional argument
   */
  public void visitExpression(Expression expr,
                              Object     arg)
  {
    // Only the direct children are visited from here. An override that skips acceptChildren stops
    // the walk at expr.
    expr.acceptChildren(this, arg);
  }

  /**
   * Called when a particular relationship is about to be entered.
   */
  public boolean enterRelationship(Relationship relationship,
                                   boolean      reaches,
                                   Object       arg)
  {
    // By default every relationship is accepted, and reaches and arg are ignored.
    return true;
  }

  /**
   * Called when a particular relationship has just been left.
   */
  public void leaveRelationship(Relationship relationship,
                                Object       arg)
  {
  }

  /**
   * Called when a scoped expression (exists-in-scope) is entered; by default nothing happens.
   */
  public void enterScope(Object arg)
  {
  }

  /**
   * Called when a scoped expression is left.
   */
  public void leaveScope(Object arg)
  {
  }
}
