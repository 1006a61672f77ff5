/*
 * Outcome of the most recent liveness check for a connection, starting at INIT.
 */
package com.oracle.determinations.hub.runtime.livecache;

public enum EntryStatus { INIT, SUCCESS, NO_PASSWORD, FAILURE }
