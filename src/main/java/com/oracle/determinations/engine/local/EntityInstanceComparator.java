/*
 * Orders entity instances first by entity name, then by identifier within one entity. A null
 * argument acts as a probe carrying the identifier given to the constructor, which allows
 * searching by identifier alone.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A comparator which orders instances by entity name, then by identifier.
 * A null argument stands for the target identifier.
 *
 */
final class EntityInstanceComparator implements Comparator, Serializable
{
    private static final long serialVersionUID = -3311880019583091497L;
    private final int             m_Target;
    
    
    public EntityInstanceComparator (int identifier)
    {
        m_Target = identifier;
    }
    
    
    @Override
    public int compare (Object o1, Object o2)
    {
        // For a null probe only identifiers are compared and the entity is ignored. With target 5
        // and o2 identifier 3 the result is 2, so the probe sorts after o2.
        if (o1 == null)
        {
            EntityInstance e2 = (EntityInstance) o2;
            return m_Target - e2.getIdentifier ();
        }
        else if (o2 == null)
        {
            EntityInstance e1 = (EntityInstance) o1;
            return e1.getIdentifier () - m_Target;
        }
        else if (o1 == o2)
            return 0;
        else
        {
            EntityInstance e1, e2;
            
            e2 = (EntityInstance) o2;
            e1 = (EntityInstance) o1;
            
            Entity n1 = e1.getEntity ();
            Entity n2 = e2.getEntity ();
            
            // Distinct entity objects are ordered by name, so two different entities with equal
            // names compare as 0.
            if (n1 != n2)
                return n1.getName ().compareTo (n2.getName ());
            else
                return e1.getIdentifier () - e2.getIdentifier ();
        }
    }
}
