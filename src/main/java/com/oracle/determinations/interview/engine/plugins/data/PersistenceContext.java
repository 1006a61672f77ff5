package com.oracle.determinations.interview.engine.plugins.data;

/**
 * Indicates the type of persistence operation, through which contexts may be distinguished.
 *
 */
public enum PersistenceContext
{
	/**
	 * Save checkpoint of state to allow subsequent resume of interview. 
	 */
	Checkpoint,
	/**
	 * Failover, e.g. saving minimal state to allow loading on another server.
	 */
	Failover,
	/**
	 * Saving state for use in a mobile session.
	 */
	Mobile
}
