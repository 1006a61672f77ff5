package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * A reference tag given to a rule in the policy model; decision reports list the tags of the
 * rules they name.
 */
public final class RuleTag implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_Tag;

    public RuleTag(String tag)
    {
        m_Tag = tag;
    }

    public String getTag()
    {
        return m_Tag;
    }

    public String toString()
    {
        return m_Tag;
    }
}
