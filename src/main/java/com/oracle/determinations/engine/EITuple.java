/*
 * Pairs a left and a right EntityInstance as a fixed, serializable key. compareTo orders tuples by
 * left entity name, then right entity name, then left and right identifiers. equals and hashCode
 * instead rely on the instances' own equals and hashCode, and they accept null sides.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;

final class EITuple implements Serializable, Comparable
{
  private final EntityInstance m_Left, m_Right;
  private static final long serialVersionUID = -2311195161064380673L;

  EITuple (EntityInstance p_lei_left, EntityInstance p_lei_right)
  {
    m_Left = p_lei_left;
    m_Right = p_lei_right;
  }

  EntityInstance getLeft()
  {
    return m_Left;
  }

  EntityInstance getRight()
  {
    return m_Right;
  }

  public int compareTo (Object p_Obj)
  {
    final EITuple eit = (EITuple)p_Obj;
    // first check entity-level
    if (m_Left.getEntity() != eit.m_Left.getEntity()) // pointer comparison is enough
      return m_Left.getEntity().getName().compareTo(eit.m_Left.getEntity().getName());
    if (m_Right.getEntity() != eit.m_Right.getEntity())
      return m_Right.getEntity().getName().compareTo(eit.m_Right.getEntity().getName());
    // next check the instance identifiers
    int diff = m_Left.getIdentifier() - eit.m_Left.getIdentifier();
    // Identifiers are subtracted, so left ids 3 and 7 give -4. Only the sign of the result sets
    // the order.
    if (diff != 0)
      return diff;
    return m_Right.getIdentifier() - eit.m_Right.getIdentifier();
  }

  public boolean equals(Object o)
  {
    if (this==o) return true;
    if (!(o instanceof EITuple)) return false;

    final EITuple eiTuple = (EITuple)o;

    if (m_Left != null ? !m_Left.equals(eiTuple.m_Left) : eiTuple.m_Left != null) return false;
    if (m_Right != null ? !m_Right.equals(eiTuple.m_Right) : eiTuple.m_Right != null) return false;

    return true;
  }

  public int hashCode()
  {
    int result;
    result = (m_Left != null ? m_Left.hashCode() : 0);
    // The multiplier 29 weights the left hash, so swapping left and right usually changes the
    // result. This suits equals, which also depends on which side each instance is on.
    result = 29 * result + (m_Right != null ? m_Right.hashCode() : 0);
    return result;
  }

  public String toString()
  {
    return "EITuple { left = " + m_Left + " ; right = " + m_Right + " }";
  }
}
