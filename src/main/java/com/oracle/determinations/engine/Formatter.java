package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * Formats attribute values for display and parses display text back into values, for one session
 * language. Each session has one (Session.getFormatter); DefaultFormatter builds it from the policy
 * model's formatter configuration.
 */
public interface Formatter extends Serializable
{
    /**
     * Returns the display text of a value of the given type. The attribute and instance, where
     * given, supply the enumeration and text substitution context.
     */
    String format(byte type, Object value, Attribute attr, EntityInstance instance);

    /**
     * Parses display text into a value of the given type.
     */
    Object parse(byte type, String value, Attribute attr);
}
