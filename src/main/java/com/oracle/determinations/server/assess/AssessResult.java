/*
 * Holds the outcome of one assessment: the session, the sorted rule events, the request data and
 * the config. The constructor completes the data before anyone reads it. It walks the session's
 * entity instance tree from the global instance and gives each instance an outcome entry for every
 * outcome configured for its entity. Instances the data lacks are added under their parent. Only
 * then is populateResult called on each outcome in the data, so entries added by the walk are read
 * from data.getAllOutcomes() as well.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.server.assess.data.AssessOutcome;
import com.oracle.determinations.server.assess.data.AssessRuleEvent;
import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;
import com.oracle.determinations.server.assess.data.AttributeOutcome;
import com.oracle.determinations.server.assess.data.RelationshipOutcome;

import java.util.List;

public final class AssessResult {

	private final InterviewRulebase rb;
	private final Session session;
	private final List<AssessErrorRuleEvent> errorEvents;
	private final List<AssessWarningRuleEvent> warningEvents;
	private final List<AssessRuleEvent> events;
	private final AssessConfig config;
	private final AssessData data;

	AssessResult(AssessConfig config, AssessData data, InterviewRulebase rb, Session session, AssessInferencingListener listner) {
		
		this.rb = rb;
		this.session = session;
		this.errorEvents = listner.getErrorEvents();
		this.warningEvents = listner.getWarningEvents();
		this.events = listner.getEvents();
		this.data = data;
		this.config = config;

		addEntityOutcomes(session.getGlobalEntityInstance(), data.getGlobalEntityInstance(), config);
		for (Object obj : data.getAllOutcomes()) {
			((AssessOutcome)obj).populateResult(config, session);
		}
	}
	
	/**
	 * Recursive, one call per entity instance. An outcome id already present on the instance keeps
	 * its existing entry and styles; otherwise a copy with the configured styles is added. Any
	 * outcome that is not an AttributeOutcome is treated as a relationship outcome.
	 */
	private static void addEntityOutcomes(EntityInstance inst, AssessEntityInstance assessInst, AssessConfig config) {
		Entity ent = inst.getEntity();
		
		List outcomesForEnt = config.getOutcomesForEntity(ent.getName());
		if (outcomesForEnt != null) {
			for (Object obj : outcomesForEnt) {
				AssessOutcome outcome = (AssessOutcome)obj;
				if (outcome instanceof AttributeOutcome) {
					if (!assessInst.getAttributeOutcomes().containsKey(outcome.getId())) {
						assessInst.addOutcome(new AttributeOutcome(outcome.getId(), outcome.getKnownOutcomeStyle(), outcome.getUnknownOutcomeStyle()));
					}
				}
				else {
					if (!assessInst.getRelationOutcomes().containsKey(outcome.getId())) {
						assessInst.addOutcome(new RelationshipOutcome(outcome.getId(), outcome.getKnownOutcomeStyle(), outcome.getUnknownOutcomeStyle()));
					}
				}
			}
		}
				
		// Children are matched to request data by identifier. A child without a match is added
		// under the current instance, so outcomes can reach every child instance the session
		// holds.
		for (Object entObj : ent.getChildEntities()) {
			for (Object instObj : inst.getChildren((Entity)entObj)) {
				EntityInstance childInst = (EntityInstance)instObj;

				AssessData data = assessInst.getOwner();
				AssessEntityInstanceIdentifier childIdent = new AssessEntityInstanceIdentifier(childInst);
				AssessEntityInstance childAssessInst;
				if (data.hasInstance(childIdent)) {
					childAssessInst = data.getInstance(childIdent);
				}
				else {
					childAssessInst = data.addEntityInstance(assessInst.getIdentifier(),
															 new AssessEntityInstance(childIdent));
				}
				
				// Recursion depth follows the nesting of child entities.
				addEntityOutcomes(childInst, childAssessInst, config);
			}
		}
	}
	

	public Session getSession() {
		return session;
	}

	public List<AssessErrorRuleEvent> getErrorEvents() {
		return this.errorEvents;
	}

	public List<AssessWarningRuleEvent> getWarningEvents() {
		return this.warningEvents;
	}

	public List<AssessRuleEvent> getGenericEvents() {
		return this.events;
	}

	public AssessData getData() {
		return this.data;
	}

	public AssessConfig getConfig() {
		return this.config;
	}

	public InterviewRulebase getInterviewRulebase() {
		return this.rb;
	}
}
