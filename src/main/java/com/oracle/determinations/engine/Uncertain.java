package com.oracle.determinations.engine;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The "uncertain" value.
 *
 */
@SuppressWarnings({ "FinalClassIgnored", "FinalClass" })
public final class Uncertain implements Serializable
{
    /**
     * The sole instance of the Uncertain value (i.e. there can be only one!).
     */
    public static final Uncertain INSTANCE = new Uncertain();

    /**
     * The version unique identifier, for persistence.
     */
    private static final long serialVersionUID = 6831538286972428795L;

    /**
     * Constructor (it's private so no-one else can create one)!
     */
    private Uncertain()
    {
        // Intentionally empty
    }

    @Override
    public String toString()
    {
        return "uncertain";
    }

    /**
     * Ensure that a singleton is returned from serialization/deserialization.
     *
     * @return the singleton instance.
     *
     * @throws ObjectStreamException
     *      Criteria not met in the input stream.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        // Replaces each deserialized copy with the singleton, so identity checks such as ==
        // Uncertain.INSTANCE keep working after serialization.
        return INSTANCE;
    }
}
