package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that holds the result of restoring an enablement session
 */
public final class RestoredSession {
	/**
	 * The restored enablement session or null if the restore failed
	 */
	private final InterviewSession session;
	
	/**
	 * The current goal or null if the restore failed
	 */
	private final InterviewGoal goal;
	
	/**
	 * The restored application data or null if the restore failed
	 */
	private final JSONObject appData;
	
	
	/**
	 * The list of warnings during the resume process
	 */
	private final List<Warning> warnings;
	
	/**
	 * The list of errors while trying to restore the session, empty if the restore succeeded
	 */
	private final List<Error> errors;

	/**
	 * Constructs the result object
	 * @param session The restored session
	 * @param goal The current goal or null if the restore failed
	 * @param appData The restored application data or null if the restore failed
	 */
	public RestoredSession(InterviewSession session, InterviewGoal goal, List<Warning> warnings, JSONObject appData) {
		// Success result: errors is always an empty, non-null list, so callers can test success
		// with getErrors().isEmpty().
		super();
		this.session = session;
		this.goal = goal;
		this.appData = appData;
		this.warnings = warnings;
		// The warnings list is stored as given, not copied.
		this.errors = new ArrayList<Error>(0);
	}

	/**
	 * Constructs the result object
	 * @param errors The list of errors while trying to restore the session
	 * @param warnings The list of warnings while trying to restore the session
	 */
	public RestoredSession(List<Error> errors, List<Warning> warnings) {
		// Failure result: session, goal and application data are always null. Callers must check
		// the error list before using them.
		this.warnings = warnings;
		this.errors = errors;
		this.session = null;
		this.goal = null;
		this.appData = null;
	}
	
	/**
	 * @return the session
	 */
	public InterviewSession getSession() {
		return session;
	}

	/**
	 * @return the goal
	 */
	public InterviewGoal getGoal() {
		return goal;
	}

	/**
	 * @return the current screen or null if the restore failed
	 */
	public InterviewScreen getScreen() {
		// Null-safe so a failed restore yields a null screen rather than an exception.
		return this.goal == null ? null : this.goal.getScreen();
	}
	/**
	 * @return the appData
	 */
	public JSONObject getAppData() {
		return appData;
	}

	/**
	 * @return the warnings
	 */
	public List<Warning> getWarnings() {
		return warnings;
	}

	/**
	 * @return the errors
	 */
	public List<Error> getErrors() {
		return errors;
	}
}
