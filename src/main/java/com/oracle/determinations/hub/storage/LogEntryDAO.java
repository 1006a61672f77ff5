package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CustomerLogEntry;

import java.util.List;

/**
 * Data access contract for ampere log.
 */
public interface LogEntryDAO {

    /**
     * Adds a new entry to ampere log.
     *
     * @param timeMs time of the operation in milliseconds from the epoch
     * @param userId the user submitting the action to the ampere log
     * @param action description of the action for the ampere log
     * @param target target of the action for the ampere log
     * @param details details of the action for the ampere log
     * @throws HubStorageException any error preventing proper execution
     */
    public void addEntry(long timeMs, String userId, String action, String target, String details) throws HubStorageException;

    /**
     * Returns a complete list of log entries.
     *
     * @return a list of log entries
     * @throws HubStorageException any error preventing proper execution
     */
    public List<CustomerLogEntry> getAllLogEntries() throws HubStorageException;

    /**
     * Returns a number of all ampere log entries.
     *
     * @return a number of log entries
     * @throws HubStorageException any error preventing proper execution
     */
    public int getLogEntryCount() throws HubStorageException;

    /**
     * Trims log entries, so that there are only {@code entries} most recent events and their metadata in ampere log.
     *
     * @param entries a number of entries to keep in log
     * @throws HubStorageException any error preventing proper execution
     */
    public void trimLogEntries(int entries) throws HubStorageException;
}
