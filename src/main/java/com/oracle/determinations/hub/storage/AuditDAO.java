package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.audit.AuditEntry;
import com.oracle.determinations.hub.audit.PagingInfo;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.query.QueryParameter;
import com.oracle.determinations.hub.service.ConfigPropertyService;

import java.util.ArrayList;

/**
 * Audit log storage. Single entries, pages and query results all come back as AuditEntry.
 */
public interface AuditDAO {

    /**
     * Adds an entry to the audit log
     * 
     * @param entry
     *            the entry to add
     * @throws HubStorageException
     *             in case of problems
     */
    int addEntry(AuditEntry entry) throws HubStorageException;

    /**
     * Retrieve a list of AuditEntries given a particular page
     *
     * @param info         paging info
     * @param configPropertyService configuration property service
     * @return ArrayList of Objects containing retrieved AuditLogEntries
     * @throws HubStorageException in case of problems
     */
    ArrayList<AuditEntry> getPageEntries(PagingInfo info, ConfigPropertyService configPropertyService) throws HubStorageException;

    /**
     * Query-based retrieval. It takes a QueryParameter and a sort flag in place of PagingInfo, and
     * returns a mutable ArrayList.
     */
    ArrayList<AuditEntry> getEntries(QueryParameter query, boolean sort, ConfigPropertyService configPropertyService) throws HubStorageException;

    /**
     * Retrieve a particular AuditEntry
     *
     * @param auditEntryId ID of AuditEntry to retrieve
     * @return AuditLogEntry
     * @throws HubStorageException in case of problems
     */
    AuditEntry getEntry(int auditEntryId) throws HubStorageException;

    /**
     * Takes no filter, so this is the count of all audit entries.
     */
    int getAuditEntriesCount() throws HubStorageException;

}
