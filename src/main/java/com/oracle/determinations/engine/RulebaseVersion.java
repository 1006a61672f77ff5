package com.oracle.determinations.engine;

import java.util.Date;
import java.util.Objects;

/**
 * Defines a versioning class for Rulebases.  Includes four pieces
 * of metadata:
 * <ul>
 *   <li>Build Number</li>
 *   <li>OPM Version</li>
 *   <li>Build Time</li>
 *   <li>ID</li>
 * </ul>
 */
public final class RulebaseVersion
{
    /** Identification of the Build Number of the rulebase */
    private String m_BuildNumber;
    /** Identification of the OPM Version */
    private String m_OPMVersion;
    /** Identification of the Build Time -- when the rulebase was built */
    private Date m_BuildTime;
    /** A custom identification of the version. */
    private String m_ID;

    /** Package visibility constructor */
    RulebaseVersion()
    {
    }

    /** Gets `m_BuildNumber` */
    public String getBuildNumber()
    {
        return m_BuildNumber;
    }

    /** Gets `m_OPMVersion` */
    public String getOPMVersion()
    {
        return m_OPMVersion;
    }

    /** Gets `m_BuildTime` */
    public Date getBuildTime()
    {
        // A copy is returned, so changing the returned Date does not change this version.
        return(m_BuildTime == null ? null : (Date)m_BuildTime.clone());
    }

    /** Gets `m_ID` */
    public String getID()
    {
        return m_ID;
    }

    /** Sets `BuildNumber` */
    void setBuildNumber(String m_BuildNumber)
    {
        this.m_BuildNumber = m_BuildNumber;
    }

    /** Sets `OPMVersion` */
    void setOPMVersion(String m_OPMVersion)
    {
        this.m_OPMVersion = m_OPMVersion;
    }

    /** Sets `BuildTime` */
    void setBuildTime(Date m_BuildTime)
    {
        this.m_BuildTime = m_BuildTime;
    }

    /** Sets `ID` */
    void setID(String m_ID)
    {
        this.m_ID = m_ID;
    }

    @Override
    public String toString()
    {
        return "RulebaseVersion { m_BuildNumber = '" + m_BuildNumber + "', m_OPMVersion = '" + m_OPMVersion +
                "', m_BuildTime = " + m_BuildTime + ", m_ID = '" + m_ID + " '}";
    }

    @Override
    public boolean equals(Object o)
    {
        // Requires the exact same class and all four fields equal; two null fields count as equal.
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        RulebaseVersion that = (RulebaseVersion)o;

        return Objects.equals(m_BuildNumber, that.m_BuildNumber) &&
               Objects.equals(m_OPMVersion,that.m_OPMVersion) &&
               Objects.equals(m_BuildTime,that.m_BuildTime) &&
               Objects.equals(m_ID, that.m_ID);
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, so equal versions always have the same hash.
        int result = Objects.hashCode(m_BuildNumber);
        result = 31 * result + Objects.hashCode(m_OPMVersion);
        result = 31 * result + Objects.hashCode(m_BuildTime);
        result = 31 * result + Objects.hashCode(m_ID);
        return result;
    }
}
