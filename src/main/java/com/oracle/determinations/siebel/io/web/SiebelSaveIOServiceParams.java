/*
 * Carries the user and mapping names that the save request writes into its body. The setters
 * return this so they can be chained. open runs validate before building a request, and equality
 * and hashing cover both names.
 */
package com.oracle.determinations.siebel.io.web;

/**
 * Parameters of the PolicyAutomationSaveIO service. Both strings start empty and their setters
 * ignore null, as in SiebelGetIOServiceParams.
 */
public final class SiebelSaveIOServiceParams implements SiebelServiceParameters
{
    private String m_UserName    = "";
    private String m_MappingName = "";

    public SiebelSaveIOServiceParams withUserName(String userName)
    {
        // Ignoring null keeps both fields non-null, which equals, hashCode and validate all rely
        // on.
        if(userName != null) m_UserName = userName;
        return this;
    }

    public SiebelSaveIOServiceParams withMappingName(String mappingName)
    {
        if(mappingName != null) m_MappingName = mappingName;
        return this;
    }

    protected String getUserName()
    {
        return m_UserName;
    }

    protected String getMappingName()
    {
        return m_MappingName;
    }

    /**
     * The service saves under a mapping, so an empty mapping name is refused.
     */
    public void validate() throws IllegalStateException
    {
        if(m_MappingName.length() == 0)
            throw new IllegalStateException("No mapping name given for the save service");
    }

    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        final SiebelSaveIOServiceParams that = (SiebelSaveIOServiceParams) o;
        // Both names must match exactly, case included.
        return m_UserName.equals(that.m_UserName) && m_MappingName.equals(that.m_MappingName);
    }

    public int hashCode()
    {
        // For example, user "a" and mapping "b" give 31 * 97 + 98 = 3105.
        return 31 * m_UserName.hashCode() + m_MappingName.hashCode();
    }

    public String toString()
    {
        return "SiebelSaveIOServiceParams {m_UserName = '" + m_UserName + "', m_MappingName = '" + m_MappingName + "'}";
    }
}
