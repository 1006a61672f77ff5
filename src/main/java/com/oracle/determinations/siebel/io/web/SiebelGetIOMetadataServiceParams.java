/*
 * Carries the mapping name for a metadata request, set by a chaining setter that returns the same
 * instance; equality, hash code and text form all use that single field.
 */
package com.oracle.determinations.siebel.io.web;

public final class SiebelGetIOMetadataServiceParams implements SiebelServiceParameters
{
    /**
     * Starts empty and the setter ignores null, so the field is never null and equals and hashCode
     * cannot fail on it.
     */
    private String m_MappingName = "";

    public SiebelGetIOMetadataServiceParams withMappingName(String mappingName)
    {
        if(mappingName != null) m_MappingName = mappingName;
        return this;
    }

    protected String getMappingName()
    {
        return m_MappingName;
    }

    /**
     * Nothing to check; any mapping name, including the empty default, is accepted.
     */
    public void validate() throws IllegalStateException
    {

    }

    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final SiebelGetIOMetadataServiceParams that = (SiebelGetIOMetadataServiceParams) o;

        return m_MappingName.equals(that.m_MappingName);
    }

    public int hashCode()
    {
        return m_MappingName.hashCode();
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("SiebelGetIOMetadataServiceParams ");
        sb.append("{m_MappingName = '").append(m_MappingName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
