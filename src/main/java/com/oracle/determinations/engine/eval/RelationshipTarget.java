/*
 * Immutable pair of an instance and its target state, which must be Boolean.TRUE, Boolean.FALSE,
 * Uncertain.INSTANCE or null for unknown. States are checked by identity, so a separately created
 * Boolean equal to true is rejected.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import com.oracle.determinations.engine.Uncertain;

import java.io.Serializable;

public final class RelationshipTarget implements Serializable
{
    private static final long serialVersionUID = 3089347250916729840L;

    public final EntityInstance instance;
    public final Object              isTarget;

    public RelationshipTarget( EntityInstance instance, Object isTarget )
    {
        if (isTarget != null &&
            isTarget != Boolean.TRUE &&
            isTarget != com.oracle.determinations.engine.Uncertain.INSTANCE &&
            isTarget != Boolean.FALSE)
            throw new IllegalArgumentException( "Relationship targets can only be true, false, unknown, or uncertain" );

        this.instance = instance;
        this.isTarget = isTarget;
    }
}
