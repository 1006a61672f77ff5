package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Statistics for one session plus its screen logs, held in three separate lists: existing, updated
 * and new. Nothing here moves an entry from one list to another; the caller decides which list a
 * screen goes in.
 */
public class SessionStatisticsLog
{
    private final SessionStatisticsTemplate                 template;
    private final SessionProductType                        productType;
    private final String                                    productVersion;
    private final String                                    functionVersion;
    private final SessionFunctionType                       functionType;
    private final Date                                      createdDate;
    private final List<SessionScreenLog>    existingSessionScreenLogs =
        new ArrayList<SessionScreenLog>();
    private final List<SessionScreenLog>    updatedSessionScreenLogs =
        new ArrayList<SessionScreenLog>();
    private final List<SessionScreenLog>    newSessionScreenLogs =
        new ArrayList<SessionScreenLog>();
    private Long                                            id;
    private Date                                            lastModifiedDate;
    private Long                                            duration;
    private byte[]                                          authId;
    private StatisticsAuthRole                              authRole;
    private boolean                                         completed;
    
    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  PUBLIC METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    public SessionStatisticsLog(SessionStatisticsTemplate template, SessionProductType productType, String productVersion,
                                SessionFunctionType functionType, String functionVersion, StatisticsAuthRole authRole,
                                Date createdDate)
    {
        this.template           = template;
        this.productType        = productType;
        this.productVersion     = productVersion;
        this.functionType       = functionType;
        this.functionVersion    = functionVersion;
        this.createdDate        = createdDate;
        // Until set otherwise, the last modified date equals the creation date. Duration starts at
        // zero rather than null, so getDuration can always unbox it.
        lastModifiedDate        = createdDate;
        duration                = Long.valueOf(0);
        // There is no auth id at creation; hasAuthId is false until setAuthId is called.
        authId                  = null;
        this.authRole           = authRole;
        completed               = false;
    }

    
    //
    //  PROPERTY ACCESS
    //

    public SessionStatisticsTemplate getTemplate()
    {
        return template;
    }

    public SessionProductType getProductType()
    {
        return productType;
    }
    
    public String getProductVersion()
    {
        return productVersion;
    }
    
    public SessionFunctionType getFunctionType()
    {
        return functionType;
    }
    
    public String getFunctionVersion()
    {
        return functionVersion;
    }
    
    public Date getCreatedDate()
    {
        return createdDate;
    }
    
    public void setId(Long id)
    {
        this.id = id;
    }
    
    public Long getId()
    {
        return id;
    }
    
    public boolean hasId()
    {
        return id != null;
    }
    
    public void setLastModifiedDate(Date lastModifiedDate)
    {
        this.lastModifiedDate = lastModifiedDate;
    }
    
    public Date getLastModifiedDate()
    {
        return lastModifiedDate;
    }
    
    public void setDuration(long duration)
    {
        this.duration = Long.valueOf(duration);
    }
    
    public long getDuration()
    {
        return duration;
    }
    
    public boolean hasAuthId()
    {
        return authId != null;
    }
    
    public void setAuthId(byte[] authId)
    {
        this.authId = authId;
    }
    
    public byte[] getAuthId()
    {
        return authId;
    }
    
    public void setAuthRole(StatisticsAuthRole authRole)
    {
        this.authRole = authRole;
    }
    
    public StatisticsAuthRole getAuthRole()
    {
        // Never returns null: a null role, from the constructor or the setter, reads as ANONYMOUS.
        return authRole != null ? authRole : StatisticsAuthRole.ANONYMOUS;
    }
    
    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }
    
    public boolean isCompleted()
    {
        return completed;
    }
    
    public void addExistingSessionScreenLog(SessionScreenLog sessionScreen)
    {
        existingSessionScreenLogs.add(sessionScreen);
        // Re-sorted on every add, so the list is always in ascending sequence order whatever order
        // screens arrive in; getLastExistingSessionScreenLog relies on this. The sort is stable,
        // so screens with equal sequence keep their insertion order.
        Collections.sort(existingSessionScreenLogs, new SessionScreenLogSequenceComparator());
    }
    
    /**
     * Returns the live list, so changes made through it skip the sorting done in
     * addExistingSessionScreenLog.
     */
    public List<SessionScreenLog> getExistingSessionScreenLogs()
    {
        return existingSessionScreenLogs;
    }
    
    public int getExistingSessionScreenLogCount()
    {
        return existingSessionScreenLogs.size();
    }
    
    /**
     * The screen with the highest sequence, or null when no existing screens were added.
     */
    public SessionScreenLog getLastExistingSessionScreenLog()
    {
        SessionScreenLog result = null;
        if (existingSessionScreenLogs.size() > 0)
        {
            result = existingSessionScreenLogs.get(existingSessionScreenLogs.size() - 1);
        }
        return result;
    }
    
    /**
     * Unlike existing logs, updated and new logs keep insertion order and are never sorted.
     */
    public void addUpdatedSessionScreenLog(SessionScreenLog sessionScreen)
    {
        updatedSessionScreenLogs.add(sessionScreen);
    }
    
    public List<SessionScreenLog> getUpdatedSessionScreenLogs()
    {
        return updatedSessionScreenLogs;
    }
    
    public void addNewSessionScreenLog(SessionScreenLog sessionScreen)
    {
        newSessionScreenLogs.add(sessionScreen);
    }
    
    public List<SessionScreenLog> getNewSessionScreenLogs()
    {
        return newSessionScreenLogs;
    }

    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  INNER CLASSES
    //
    /////////////////////////////////////////////////////////////////////////////

    private final class SessionScreenLogSequenceComparator implements Comparator<SessionScreenLog>
    {
        /**
         * Orders screens by ascending sequence.
         */
        @Override
        public int compare(SessionScreenLog o1, SessionScreenLog o2)
        {
            return o1.getSequence() - o2.getSequence();
        }
        
    }

    
}
