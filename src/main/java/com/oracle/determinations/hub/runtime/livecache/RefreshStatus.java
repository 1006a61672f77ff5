/*
 * Scheduling state of a CachedStatus: idle, check pending, or deleted.
 */
package com.oracle.determinations.hub.runtime.livecache;

enum RefreshStatus { INIT, PENDING, DELETED }
