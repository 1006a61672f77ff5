/*
 * Orders entity instances by entity name, then by identifier; a null argument is compared as if it
 * held the identifier given to the constructor.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Comparator;

final class EntityInstanceComparator implements Comparator<EntityInstance>, Serializable
{
  private static final long serialVersionUID = -3311880019583091497L;
  private final int m_Target;

  public EntityInstanceComparator(int identifier)
  {
    m_Target = identifier;
  }

  @Override
  public int compare(EntityInstance e1, EntityInstance e2)
  {
    // A null side skips the entity-name check; with target 5 and identifier 3, compare(null, e2)
    // returns 2.
    if (e1 == null)
      return m_Target - e2.getIdentifier();
    else if (e2 == null)
      return e1.getIdentifier() - m_Target;
    else if (e1 == e2)
      return 0;

    Entity n1 = e1.getEntity();
    Entity n2 = e2.getEntity();
    if (n1 != n2)
      return n1.getName().compareTo(n2.getName());

    return e1.getIdentifier() - e2.getIdentifier();
  }
}
