package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;

import java.util.List;

/**
 * Methods whose names start with an underscore are internal and take no PermissionContext. The
 * other methods check the caller's access and throw HubPermissionException when it is denied.
 * _trimData is called by the periodic maintenance task every 5 minutes, but only while auto data
 * maintenance is enabled in the hub feature set. getAllLogEntries returns the most recent entry
 * first. The first argument of _addEntry is a start time in milliseconds.
 */
public interface CustomerLoggingService
{
  /**
   * Method that returns all log entries sorted with most recent first.
   * @param permissionContext - the permission context against which to determine access control.
   * @return all log entries.
   * @throws HubPermissionException if permission denied, user not the super user
   * @throws HubRuntimeException if the read fails
   */
  List<CustomerLogEntry> getAllLogEntries(PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;

  /**
   * Returns count of all log entries
   * @param permissionContext - the permission context against which to determine access control.
   * @return count of log entries
   * @throws HubPermissionException if permission denied, user not the super user
   * @throws HubRuntimeException if read fails
   */
  int getLogEntryCount(PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;


  /**
   * Adds a log entry.
   *
   * This is an internal method - no permission checking is performed.
   *
   * @param startTimeMillis
   * @param category
   * @param sourceIP
   * @param batchFlag
   * @param data
   * @throws HubRuntimeException if the write fails
   */
  void _addEntry(long startTimeMillis,
                 String category,
                 String sourceIP,
                 String batchFlag,
                 String data)
    throws HubRuntimeException;


  /**
   * This method will set whether or not the logging is enabled.
   * 
   * This is an internal method - no permission checking is performed.
   * 
   * @param logEnabled
   */
  void _setEnabled(boolean logEnabled);


  /**
   * Trims the stored log entry data.
   *
   * @throws HubRuntimeException on error
   */
  void _trimData()
    throws HubRuntimeException;
}
