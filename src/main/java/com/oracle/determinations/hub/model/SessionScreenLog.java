/*
 * Records one screen visit of a statistics session. The guid, order, submit action and sequence
 * are fixed at construction, while the id, the entry, submit and exit dates, the transitions, and
 * the auth id and role can be filled in later through setters. Each optional field except the id
 * has a has method that tests for null, so a caller can tell an unset field from a set one.
 * SessionStatisticsLog sorts its existing screen logs by the sequence value, which ties this class
 * to the order of screens in a session.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * One screen visit in a session log. The four constructor fields are fixed. The id, date,
 * transition and auth fields stay null until set, and the has methods test for that.
 */
public class SessionScreenLog
{
    private final String                    guid;
    private final int                       order;
    private final SessionScreenActionType   action;
    /**
     * SessionStatisticsLog keeps existing screen logs in ascending sequence, so this value decides
     * where a visit lands and which visit counts as last there. Visits with equal sequence keep
     * the order in which they were added.
     */
    private final int                       sequence;
    
    /**
     * Null until setId is called, and there is no has method for it, so callers must test getId()
     * for null.
     */
    private Long                            id;
    private Date                            entryDate;
    private SessionScreenTransitionType     entryTransition;
    private Date                            submitDate;
    private Date                            exitDate;
    private SessionScreenTransitionType     exitTransition;
    private byte[]                          authId;
    private StatisticsAuthRole              authRole;
    
    
    /////////////////////////////////////////////////////////////////////////////
    //
    //  PUBLIC METHODS
    //
    /////////////////////////////////////////////////////////////////////////////

    public SessionScreenLog(String guid, int order, SessionScreenActionType action, int sequence)
    {
        this.guid     = guid;
        this.order    = order;
        this.action   = action;
        this.sequence = sequence;
    }

    /**
     * Runs the four-argument constructor first, so the fixed fields are set in the same way, then
     * stores the role and auth id. Passing null for either leaves that field unset, so its has
     * method returns false.
     */
    public SessionScreenLog(String guid, int order, SessionScreenActionType action, int sequence,
                            StatisticsAuthRole authRole, byte[] authId)
    {
        this(guid, order, action, sequence);
        this.authRole = authRole;
        this.authId   = authId;
    }

    
    //
    //  PROPERTY ACCESS
    //
    
    public String getGuid()
    {
        return guid;
    }
    
    public int getOrder()
    {
        return order;
    }
    
    public SessionScreenActionType getAction()
    {
        return action;
    }
    
    public int getSequence()
    {
        return sequence;
    }
    
    public void setId(Long id)
    {
        this.id = id;
    }
    
    public Long getId()
    {
        return id;
    }
    
    public void setEntryDate(Date entryDate)
    {
        this.entryDate = entryDate;
    }
    
    public Date getEntryDate()
    {
        return entryDate;
    }
    
    /**
     * Like every has method here, this only tests for null, so setting the field to null returns
     * it to the unset state.
     */
    public boolean hasEntryDate()
    {
        return entryDate != null;
    }
    
    /**
     * Null clears the transition, and hasEntryTransition then reads false; setExitTransition
     * behaves the same for the exit side.
     */
    public void setEntryTransition(SessionScreenTransitionType transitionType)
    {
        entryTransition = transitionType;
    }
    
    public SessionScreenTransitionType getEntryTransition()
    {
        return entryTransition;
    }
    
    public boolean hasEntryTransition()
    {
        return entryTransition != null;
    }
    
    public void setSubmitDate(Date submitDate)
    {
        this.submitDate = submitDate;
    }
    
    public Date getSubmitDate()
    {
        return submitDate;
    }

    public boolean hasSubmitDate()
    {
        return submitDate != null;
    }
    
    public void setExitDate(Date exitDate)
    {
        this.exitDate = exitDate;
    }
    
    public Date getExitDate()
    {
        return exitDate;
    }
    
    public boolean hasExitDate()
    {
        return exitDate != null;
    }
    
    public void setExitTransition(SessionScreenTransitionType transitionType)
    {
        exitTransition = transitionType;
    }
    
    public SessionScreenTransitionType getExitTransition()
    {
        return exitTransition;
    }
    
    public boolean hasExitTransition()
    {
        return exitTransition != null;
    }
    
    /**
     * The array is stored and returned as is, not copied, so the caller and this log share it.
     */
    public void setAuthId(byte[] authId)
    {
        this.authId = authId;
    }
    
    public byte[] getAuthId()
    {
        return authId;
    }
    
    public boolean hasAuthId()
    {
        return authId != null;
    }
    
    public void setAuthRole(StatisticsAuthRole authRole)
    {
        this.authRole = authRole;
    }
    
    public boolean hasAuthRole()
    {
        // Use this instead of getAuthRole to learn whether any role was set, because that getter
        // substitutes a default.
        return authRole != null;
    }
    
    /**
     * Never returns null: an unset role reads as ANONYMOUS, so this getter cannot tell an unset
     * role from one explicitly set to ANONYMOUS.
     */
    public StatisticsAuthRole getAuthRole()
    {
        return authRole != null ? authRole : StatisticsAuthRole.ANONYMOUS;
    }
    
}
