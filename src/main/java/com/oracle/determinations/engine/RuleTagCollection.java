/*
 * Keeps a rule's tags in the order added, duplicates included, and hands them out only as a
 * read-only view.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reference tags of one rule, in the order they are given.
 */
public final class RuleTagCollection implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<RuleTag> m_Tags = new ArrayList<RuleTag>();

    public void addRuleTag(RuleTag tag)
    {
        m_Tags.add(tag);
    }

    public List<RuleTag> getRuleTags()
    {
        // The view is live, so tags added later show through it.
        return Collections.unmodifiableList(m_Tags);
    }

    public boolean isEmpty()
    {
        return m_Tags.isEmpty();
    }
}
