package com.oracle.determinations.engine;

/**
 * The instances that an external entity handler returns for one parent instance: the identifying
 * attribute value of each instance, and whether the list is complete (Boolean.TRUE, null for
 * unknown, or Uncertain.INSTANCE).
 */
public class ExternalEntitySet
{
    private final Object m_Completeness;
    private final String[] m_IdentifyingAttrVals;

    public ExternalEntitySet(Object completeness, String[] identifyingAttrVals)
    {
        m_Completeness = completeness;
        m_IdentifyingAttrVals = identifyingAttrVals;
    }

    public Object getCompleteness()
    {
        return m_Completeness;
    }

    public String[] getIdentifyingAttrVals()
    {
        return m_IdentifyingAttrVals;
    }
}
