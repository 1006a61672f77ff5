package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.AssessConfig;

/**
 * This encapsulates a desired outcome of an assess operation.
 * It may return a base attribute, an entity attribute, a decision report or applicable rules and entity instances
 * for a base attribute or entity attribute.
 */
public abstract class AssessOutcome {
	protected final String							id;
	protected final byte							knownOutcomeStyle;
	protected final byte							unknownOutcomeStyle;
	/**
	 * The parent is set only through the package-private setParent and stays null until then.
	 */
	protected AssessEntityInstance 					parent;
	/**
	 * This stays null until populateResult runs, so getResult returns null before that.
	 */
	protected AssessDecisionReport					dr = null;

	
	
	
	/**
	 * Creates an assess outcome encapsulate information about what is important about the entity instance.
	 * @param id
	 * @param outcomeStyle
	 */
	AssessOutcome(String id, byte outcomeStyle) {
		// The one style is used for both known and unknown entity instances.
		this(id, outcomeStyle, outcomeStyle);
	}

	
	
	AssessOutcome(String id, byte knownOutcomeStyle, byte unknownOutcomeStyle) {
		this.id = id;
		this.knownOutcomeStyle = knownOutcomeStyle;
		this.unknownOutcomeStyle = unknownOutcomeStyle;
	}
		

	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}


	/**
	 * Returns the style of the outcome for a known entity.
	 * @return
	 */
	public byte getKnownOutcomeStyle() {
		return knownOutcomeStyle;
	}

	
	/**
	 * Returns the style of the outcome for an unknown entity.
	 * @return
	 */
	public byte getUnknownOutcomeStyle() {
		return unknownOutcomeStyle;
	}

	
	/**
	 * @return the parent
	 */
	public AssessEntityInstance getParent() {
		return parent;
	}

	
	/**
	 * @return the result
	 */
	public AssessDecisionReport getResult() {
		return dr;
	}

	
	/**
	 * Populates the decision report according to the style requested.
	 *
	 */
	public void populateResult(AssessConfig config, Session session) {
		// Each call replaces any earlier report.
		dr = AssessDecisionReport.generate(this, config, session);
	}

	/**
	 * @param parent
	 */
	void setParent(AssessEntityInstance parent) {
		this.parent = parent;
	}
}
