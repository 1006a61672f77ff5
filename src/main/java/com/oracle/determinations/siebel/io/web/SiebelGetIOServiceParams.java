/*
 * Collects the user name, mapping name, object id and metadata flag for a GetIO request through
 * chaining setters that each return the same instance. The service reads the values back through
 * the protected getters to fill its request template.
 */
package com.oracle.determinations.siebel.io.web;

public final class SiebelGetIOServiceParams implements SiebelServiceParameters
{
    /**
     * All three strings start empty and their setters skip null, so none is ever null and equals
     * and hashCode rely on that; for example, withUserName(null) leaves the user name empty.
     */
    private String m_UserName    = "";
    private String m_MappingName = "";
    private String m_ObjectId = "";

    /**
     * Defaults to false, in which case the service sends an empty GetIOMetaData element.
     */
    private boolean m_Metadata;

    public SiebelGetIOServiceParams withUserName(String userName)
    {
        if(userName != null) m_UserName = userName;
        return this;
    }

    public SiebelGetIOServiceParams withMappingName(String mappingName)
    {
        if(mappingName != null) m_MappingName = mappingName;
        return this;
    }

    public SiebelGetIOServiceParams withObjectId(String objectId)
    {
        if(objectId != null) m_ObjectId = objectId;
        return this;
    }

    public SiebelGetIOServiceParams withMetadata(boolean metadata)
    {
        m_Metadata = metadata;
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

    protected String getObjectId()
    {
        return m_ObjectId;
    }

    protected boolean getMetadata()
    {
        return m_Metadata;
    }

    public void validate() throws IllegalStateException
    {
        // Everything is optional for the service
    }

    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final SiebelGetIOServiceParams that = (SiebelGetIOServiceParams) o;

        if(m_Metadata != that.m_Metadata) return false;
        if(!m_MappingName.equals(that.m_MappingName)) return false;
        if(!m_ObjectId.equals(that.m_ObjectId)) return false;
        return m_UserName.equals(that.m_UserName);

    }

    public int hashCode()
    {
        // Fields are combined with the usual 31 multiplier, and the flag adds 1 when true, so two
        // params that differ only in the flag have hash codes one apart.
        int result = m_UserName.hashCode();
        result = 31 * result + m_MappingName.hashCode();
        result = 31 * result + m_ObjectId.hashCode();
        result = 31 * result + (m_Metadata ? 1 : 0);
        return result;
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("SiebelGetIOServiceParams");
        sb.append(" {m_UserName = '").append(m_UserName).append('\'');
        sb.append(", m_MappingName = '").append(m_MappingName).append('\'');
        sb.append(", m_ObjectId = '").append(m_ObjectId).append('\'');
        sb.append(", m_Metadata = ").append(m_Metadata);
        sb.append('}');
        return sb.toString();
    }
}
