/*
 * Writes customer-visible log entries through LogEntryDAO and serves them back to callers who hold
 * the list or count permission. Before storage, messages are scrubbed of internal class names,
 * stack frames and jar references. The enabled flag turns _addEntry into a no-op, and _trimData
 * asks the DAO to keep at most 1000 entries.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.CustomerLoggingService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.LogEntryDAO;

import java.util.List;

public class CustomerLoggingServiceImpl implements CustomerLoggingService {

	/**
	 * The limit handed to trimLogEntries by _trimData.
	 */
	private static final int MAX_LOG_ENTRIES = 1000;

	private LogEntryDAO loggingDAO;
	private PermissionService permissionService;
	/**
	 * The initial true is always replaced by the constructor argument; _setEnabled can change it
	 * later.
	 */
	private boolean enabled = true;

	public CustomerLoggingServiceImpl(LogEntryDAO loggingDAO, PermissionService permissionService, boolean enabled) {
		this.loggingDAO = loggingDAO;
		this.permissionService = permissionService;
		this.enabled = enabled;
	}

	/**
	 * When disabled, this returns without any validation, even for a null message. The null check
	 * comes before scrubbing because scrubMessage calls split. The scrubbed message is validated
	 * again because scrubbing can leave it empty, for example when the first line is only a
	 * qualified class name followed by a colon.
	 */
	@Override
	public void _addEntry(final long timestamp, String entryType, String code, String message, String origin)
	        throws HubRuntimeException {
		if (enabled) {
			if (message == null) {
				throw new IllegalArgumentException("Message should not be null");
			}
			message = scrubMessage(message);
			if (entryType == null || entryType.trim().length() < 1) {
				throw new IllegalArgumentException("entryType should not be null or an empty string");
			}
			if (code == null || code.trim().length() < 1) {
				throw new IllegalArgumentException("code should not be null or an empty string");
			}
			if (message == null || message.trim().length() < 1) {
				throw new IllegalArgumentException("Scrubbed message should not be null or an empty string");
			}
			loggingDAO.addEntry(timestamp, entryType, code, message, origin);
		}
	}

	@Override
	public List<CustomerLogEntry> getAllLogEntries(PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
	    permissionService.assertPermission(ctx, SecuredOperation.LIST_ALL_LOG_ENTRIES);
	    final List<CustomerLogEntry> allLogEntries = loggingDAO.getAllLogEntries();
	    return allLogEntries;
	}

	@Override
	public int getLogEntryCount(PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.GET_LOG_ENTRY_COUNT);
		return loggingDAO.getLogEntryCount();
	}

	@Override
	public void _setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void _trimData() throws HubRuntimeException {
		loggingDAO.trimLogEntries(MAX_LOG_ENTRIES);
	}

	/**
	 * If any line mentions the internal package prefix or ".java:", only the first line is kept,
	 * and qualified names and frames are stripped from it. Example:
	 * "java.lang.IllegalStateException: bad state\n\tat
	 * com.oracle.determinations.X.run(X.java:42)" fails on line two, keeps line one, and the first
	 * pattern removes "java.lang.IllegalStateException: ", leaving "bad state".
	 */
	private String scrubMessage(String message) {
		// while scrubbing remove any reference to internal class and package names
		boolean clean = true;
		final String[] lines = message.split("\n");
		for (final String line : lines) {
			clean = clean && !line.contains("com.oracle.determinations");
			clean = clean && !line.contains(".java:");
			// Stops at the first line that fails; the remaining lines are not needed, since only
			// line one survives.
			if (!clean) {
				break;
			}
		}
		message = clean ? message : lines[0];
		if (!clean) {
			message = message.replaceAll("[$A-z0-9_]+\\.[$A-z0-9_.]+: *", "");
			// Removes stack-frame text such as "at a.b.C.m(C.java:12)".
			message = message.replaceAll("(at )?[$A-z0-9_]+\\.[$A-z0-9_.]+\\(([^ ]+\\.java:)?[0-9]+\\)", "");
			// Removes jar location suffixes of the form "~[name.jar:...]".
			message = message.replaceAll("\\~\\[.*\\.jar:.*\\]", "");
			message = message.trim();
		}
		return message;
	}
}
