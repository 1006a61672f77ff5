package com.oracle.determinations.interview.engine.data;

import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.event.RuleEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class will retrieve any errors and messages from processing
 * a transaction.  This includes transactions to set data, and auto compute attributes.
 * These messages can be informational in nature or errors due to invalid data.
 */

public final class TransactionResult {
	/**
	 * Raw lists. The single-item add methods take Error, Warning and RuleEvent, but the list
	 * overloads accept any element type.
	 */
	private final List<com.oracle.determinations.interview.engine.data.error.Error> errors = new ArrayList<com.oracle.determinations.interview.engine.data.error.Error>();
	private final List<Warning> warnings = new ArrayList<Warning>();
	private final List<RuleEvent> events = new ArrayList<RuleEvent>();

	/**
	 * Success depends only on the error list, so warnings and events never fail a result, and an
	 * empty result counts as success.
	 */
	public boolean isSuccess() {
		return errors.size() == 0;
	}
	
	/**
	 * Read-only views over the live lists, so a view returned earlier also shows entries added
	 * later.
	 */
	public List<com.oracle.determinations.interview.engine.data.error.Error> getErrors() {
		return Collections.unmodifiableList(errors);
	}
	
	public List<Warning> getWarnings() {
		return Collections.unmodifiableList(warnings);
	}
	
	public List<RuleEvent> getEvents() {
		return Collections.unmodifiableList(events);
	}
	
	public void setSuccess(boolean success) {
	}
	
	/**
	 * Appends every entry; a null list throws NullPointerException from addAll.
	 */
	public void addError(List<? extends com.oracle.determinations.interview.engine.data.error.Error> errors) {
		this.errors.addAll(errors);
	}
	
	public void addError(com.oracle.determinations.interview.engine.data.error.Error error) {
		this.errors.add(error);
	}
	
	public void addWarning(List<? extends Warning> warnings) {
		this.warnings.addAll(warnings);
	}
	
	public void addWarning(Warning warning) {
		this.warnings.add(warning);
	}
	
	public void addEvent(List<? extends RuleEvent> events) {
		this.events.addAll(events);
	}
	
	public void addEvent(RuleEvent event) {
		this.events.add(event);
	}

	/**
	 * Adds the errors, warnings and events of another result to this one.
	 */
	public void copyAllFrom(TransactionResult other) {
		this.errors.addAll(other.errors);
		this.warnings.addAll(other.warnings);
		this.events.addAll(other.events);
	}
}
