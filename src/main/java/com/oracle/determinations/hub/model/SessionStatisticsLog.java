/*
 * Holds the statistics of one session: product and function identity, timing, the role the user
 * signed in with, and the screens visited. Screen logs sit in three lists: existing ones, kept
 * sorted by sequence on every add; updated ones; and new ones, appended in call order. The
 * combined views take the existing screens, then the new ones, and leave the updated list out. A
 * log comes either from the public constructor with a template object, or from the Builder, which
 * passes a null template and sets the stored ids directly. The id getters prefer those ids and
 * fall back to the template.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SessionStatisticsLog
{
    /**
     * Read by the id getters only when their own id field is null.
     */
    private final SessionStatisticsTemplate                 template;
    private final SessionProductType                        productType;
    private final String                                    productVersion;
    private final String                                    functionVersion;
    private final SessionFunctionType                       functionType;
    private final Date                                      createdDate;
    /**
     * Screens already stored for the session, in ascending sequence order, because each add
     * re-sorts the list.
     */
    private final List<SessionScreenLog>    existingSessionScreenLogs =
        new ArrayList<SessionScreenLog>();
    /**
     * Filled only through addUpdatedSessionScreenLog; neither the combined screen list nor the
     * screen counts read it.
     */
    private final List<SessionScreenLog>    updatedSessionScreenLogs =
        new ArrayList<SessionScreenLog>();
    /**
     * Screens added in this round, kept in insertion order; getSessionScreenLogs appends them
     * after the existing ones.
     */
    private final List<SessionScreenLog>    newSessionScreenLogs =
        new ArrayList<SessionScreenLog>();
    /**
     * Null until set, which hasId reports; the Builder leaves it null when withId is never called.
     */
    private Long                                            id;
    private Date                                            lastModifiedDate;
    /**
     * Boxed but never null: the constructor starts it at 0 and setDuration always stores a value,
     * so getDuration can unbox it.
     */
    private Long                                            duration;
    private byte[]                                          authId;
    /**
     * May be null; getAuthRole then answers ANONYMOUS, while hasAuthRole tells the two cases
     * apart.
     */
    private StatisticsAuthRole                              authRole;
    private boolean                                         completed;
    // Set by the Builder, which makes logs without a template object (from the stored ids).
    private String                                          sessionUid;
    /**
     * Null means the value comes from the template instead; see getTemplateId.
     */
    private Integer                                         templateId;
    private Integer                                         deploymentId;
    private Integer                                         deploymentVersionId;
    /**
     * The three data service fields are set only by the Builder's withDataService and stay null
     * for logs made by the constructor.
     */
    private Integer                                         dataServiceId;
    private DataServiceType                                 dataServiceType;
    private String                                          dataServiceVersion;
    
    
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
        // A fresh log counts as modified at creation, so the two dates start equal.
        lastModifiedDate        = createdDate;
        duration                = Long.valueOf(0);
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
        // A log whose role was never set reports ANONYMOUS here, so isAgentSession is false for
        // it.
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
        // Sorting after each add keeps the list in ascending getSequence order whatever order
        // screens arrive in, and getLastExistingSessionScreenLog relies on that; adding sequences
        // 3, 1, 2 leaves 1, 2, 3.
        Collections.sort(existingSessionScreenLogs, new SessionScreenLogSequenceComparator());
    }
    
    public List<SessionScreenLog> getExistingSessionScreenLogs()
    {
        // Returns the live list rather than a copy; entries added through it are not re-sorted.
        return existingSessionScreenLogs;
    }
    
    public int getExistingSessionScreenLogCount()
    {
        return existingSessionScreenLogs.size();
    }
    
    public SessionScreenLog getLastExistingSessionScreenLog()
    {
        SessionScreenLog result = null;
        // Null when no existing screen was added; otherwise the screen with the highest sequence,
        // since the list is sorted.
        if (existingSessionScreenLogs.size() > 0)
        {
            result = existingSessionScreenLogs.get(existingSessionScreenLogs.size() - 1);
        }
        return result;
    }
    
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

    
    public String getSessionUid()
    {
        return sessionUid;
    }

    public int getTemplateId()
    {
        // The template is read only when no templateId was set. A log from Builder.build has a
        // null template, so it needs forTemplateId before this is called; the same holds for the
        // two getters below and their ids.
        return templateId != null ? templateId : template.getId();
    }

    public int getDeploymentId()
    {
        return deploymentId != null ? deploymentId : template.getDeploymentId();
    }

    public int getDeploymentVersionId()
    {
        return deploymentVersionId != null ? deploymentVersionId : template.getDeploymentVersionId();
    }

    public String getReleaseVersion()
    {
        // The release version is the product version: the Builder's releaseVersion is passed into
        // the constructor's productVersion.
        return productVersion;
    }

    public boolean hasAuthRole()
    {
        // Unlike getAuthRole, this shows whether a role was actually set.
        return authRole != null;
    }

    public boolean isAgentSession()
    {
        return getAuthRole() == StatisticsAuthRole.AGENT;
    }

    public Integer getDataServiceId()
    {
        return dataServiceId;
    }

    public DataServiceType getDataServiceType()
    {
        return dataServiceType;
    }

    public String getDataServiceVersion()
    {
        return dataServiceVersion;
    }

    /**
     * Every screen of the session: the existing ones in sequence order, then the new ones.
     */
    public List<SessionScreenLog> getSessionScreenLogs()
    {
        // Copies into a new list, so callers can change the result without touching the log's own
        // lists; updated screens are not included.
        List<SessionScreenLog> all = new ArrayList<SessionScreenLog>(existingSessionScreenLogs);
        all.addAll(newSessionScreenLogs);
        return all;
    }

    public int getSessionScreenLogCount()
    {
        // Counts existing plus new screens only, matching the size of getSessionScreenLogs.
        return existingSessionScreenLogs.size() + newSessionScreenLogs.size();
    }

    /**
     * The screen logged last (new before existing), or null when the session has none.
     */
    public SessionScreenLog getLastSessionScreenLog()
    {
        // New screens are kept in call order, not sorted, so the last one added wins. With no new
        // screens it falls back to the existing screen with the highest sequence.
        return newSessionScreenLogs.isEmpty() ? getLastExistingSessionScreenLog()
                                              : newSessionScreenLogs.get(newSessionScreenLogs.size() - 1);
    }

    public int getDistinctScreenCount()
    {
        // Screens sharing a GUID count once: screens with GUIDs A, B, A give 2, and no screens
        // give 0.
        Set<String> guids = new HashSet<String>();
        for (SessionScreenLog screen : getSessionScreenLogs())
        {
            guids.add(screen.getGuid());
        }
        return guids.size();
    }

    /**
     * Makes a log from its parts, as the session statistics transaction and storage know them.
     */
    public static class Builder
    {
        /**
         * Boxed so an unset id stays null and hasId on the built log reports false.
         */
        private Long id;
        private String sessionUid;
        /**
         * The built log has no template to fall back on, so its id getters need these ids set
         * through the for* methods.
         */
        private Integer templateId;
        private Integer deploymentId;
        private Integer deploymentVersionId;
        private SessionProductType productType;
        private String releaseVersion;
        private SessionFunctionType functionType;
        private String functionVersion;
        private Date createdDate;
        private Date lastModifiedDate;
        /**
         * Defaults to 0, the same start value the constructor gives.
         */
        private long duration;
        private byte[] authId;
        private StatisticsAuthRole authRole;
        private boolean completed;
        private Integer dataServiceId;
        private DataServiceType dataServiceType;
        private String dataServiceVersion;

        public Builder withId(long id) { this.id = id; return this; }
        public Builder forSessionUid(String sessionUid) { this.sessionUid = sessionUid; return this; }
        public Builder forTemplateId(int templateId) { this.templateId = templateId; return this; }
        public Builder forDeploymentId(int deploymentId) { this.deploymentId = deploymentId; return this; }
        public Builder forDeploymentVersionId(int deploymentVersionId) { this.deploymentVersionId = deploymentVersionId; return this; }
        public Builder forProduct(SessionProductType productType, String releaseVersion) { this.productType = productType; this.releaseVersion = releaseVersion; return this; }
        public Builder forFunction(SessionFunctionType functionType, String functionVersion) { this.functionType = functionType; this.functionVersion = functionVersion; return this; }
        public Builder createdOn(Date createdDate) { this.createdDate = createdDate; return this; }
        public Builder lastModifiedOn(Date lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; return this; }
        public Builder forDuration(long duration) { this.duration = duration; return this; }
        public Builder withAuthId(byte[] authId) { this.authId = authId; return this; }
        public Builder withAuthRole(StatisticsAuthRole authRole) { this.authRole = authRole; return this; }
        public Builder asCompleted(boolean completed) { this.completed = completed; return this; }

        public Builder withDataService(Integer dataServiceId, DataServiceType dataServiceType, String dataServiceVersion)
        {
            this.dataServiceId = dataServiceId;
            this.dataServiceType = dataServiceType;
            this.dataServiceVersion = dataServiceVersion;
            return this;
        }

        /**
         * The last modified date defaults to the creation date, as for the constructor.
         */
        public SessionStatisticsLog build()
        {
            // The constructor also sets lastModifiedDate to createdDate and the duration to 0; the
            // lines below then overwrite fields directly, since a nested class may assign the
            // outer class's private fields.
            SessionStatisticsLog log = new SessionStatisticsLog(null, productType, releaseVersion, functionType,
                                                                functionVersion, authRole, createdDate);
            log.id = id;
            log.sessionUid = sessionUid;
            log.templateId = templateId;
            log.deploymentId = deploymentId;
            log.deploymentVersionId = deploymentVersionId;
            if (lastModifiedDate != null)
            {
                log.lastModifiedDate = lastModifiedDate;
            }
            log.setDuration(duration);
            log.authId = authId;
            log.completed = completed;
            log.dataServiceId = dataServiceId;
            log.dataServiceType = dataServiceType;
            log.dataServiceVersion = dataServiceVersion;
            return log;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  INNER CLASSES
    //
    /////////////////////////////////////////////////////////////////////////////

    private final class SessionScreenLogSequenceComparator implements Comparator<SessionScreenLog>
    {
        @Override
        public int compare(SessionScreenLog o1, SessionScreenLog o2)
        {
            // Orders by ascending sequence; a negative result puts o1 first.
            return o1.getSequence() - o2.getSequence();
        }
        
    }

    
}
