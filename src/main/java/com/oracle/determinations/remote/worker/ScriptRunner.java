/*
 * Runs each case XML of a Script against one Rulebase and gathers per-case results and, on
 * request, coverage. run resets the shared m_Result, and m_CoverageByGoal when coverage is wanted,
 * then calls executeCase for each case in order. executeCase appends to both, so it only makes
 * sense inside run. Each case gets a fresh Session: the XML is loaded, the session thinks, values
 * are written back as XML, and coverage is tallied per entity-attribute goal, then merged into
 * totals that run folds into one CoverageSet.
 */
package com.oracle.determinations.remote.worker;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.analytics.Coverage;
import com.oracle.determinations.engine.analytics.CoverageSet;
import com.oracle.determinations.engine.analytics.EntityAttributeName;
import com.oracle.determinations.engine.analytics.SessionCoverage;
import com.oracle.determinations.remote.RuleEngineUpdater;
import com.oracle.determinations.remote.SessionDataUuidException;
import com.oracle.determinations.remote.SessionEngineXmlManager;
import com.oracle.determinations.remote.SessionSentenceText;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ScriptRunner {
	private final Rulebase m_Rulebase;
	/**
	 * Goal totals across cases, keyed by EntityAttributeName; this stays null unless the script
	 * wants coverage, and every use checks that same flag.
	 */
	private Hashtable m_CoverageByGoal;
	private ScriptResult m_Result;

	public ScriptRunner(Rulebase rb) {
		m_Rulebase = rb;
	}

	public ScriptResult run(Script script) {
		long startTime = System.currentTimeMillis();
		m_Result = new ScriptResult();
		if (script.outcomes.wantCoverage) {
			m_CoverageByGoal = new Hashtable();
		}

		for (int i = 0; i < script.cases.size(); i++) {
			String caseXML = (String) script.cases.get(i);

			executeCase(caseXML, script.outcomes);
		}
		
		// Each goal that had instances yields one Coverage entry. For example, two cases with
		// goals person.a and person.b give two entries, each fed two sessions.
		if (script.outcomes.wantCoverage) {
			m_Result.coverage = new CoverageSet();
			for (Object coverageObj : m_CoverageByGoal.values()) {
				m_Result.coverage.add((Coverage) coverageObj);
			}
		}
		
		return m_Result;
	}

	/**
	 * Appends at most one CaseResult. A load failure adds a failure; otherwise a success or write
	 * failure is added only when values are wanted, so with wantValues false a successful case
	 * adds nothing.
	 */
	private void executeCase(String caseXML, ScriptOutcomes outcomes) {
		// Create a session
		Session session = new Session(m_Rulebase);
		SessionEngineXmlManager mgr = new SessionEngineXmlManager(session, SessionSentenceText.EXCLUDE);

		// Read the case into the session
		String errorMessage = null;
		try {
			Reader reader = new StringReader(caseXML);
			mgr.setSessionUuid("case");
			XMLInputFactory xif = XMLInputFactory.newInstance();
			// Case XML is external input; do not resolve DTDs or external entities
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// An XMLStreamException or SessionDataUuidException here becomes the case's error
			// message, and the session is then never thought.
			mgr.applySessionUpdateXml(xif.createXMLStreamReader(reader), new RuleEngineUpdater(session));
		} catch (XMLStreamException ex) {
			errorMessage = ex.getMessage();
		} catch (SessionDataUuidException ex) {
			errorMessage = ex.getMessage();			
		}

		if (errorMessage != null) {
			m_Result.caseResults.add(CaseResult.failure(errorMessage));
		} else {
			// Execute the session
			session.think();

			// Write the result
			if (outcomes.wantValues) {
				StringWriter resultStringWriter = new StringWriter();
				try {
					XMLStreamWriter resultXMLWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(resultStringWriter);
					mgr.writeSessionUpdateXml(resultXMLWriter);
					m_Result.caseResults.add(CaseResult.success(resultStringWriter.toString()));
				} catch (XMLStreamException ex) {
					// a write error is reported as a failed case
					m_Result.caseResults.add(CaseResult.failure(ex.getMessage()));
				}
			}
			
			// Add to coverage set, if coverage is wanted
			Hashtable sessionCoverage = new Hashtable();
			// A goal is tallied only when its entity has instances in this session. If there are
			// none, that goal gets no SessionCoverage for this case.
			for (int i = 0; i < outcomes.entities.size(); i++) {
				ScriptOutcomeEntity entityOutcome = (ScriptOutcomeEntity) outcomes.entities.get(i);

				Entity entity = m_Rulebase.getEntity(entityOutcome.entityName);
				for (Iterator entityInstanceIter = entity.getEntityInstances(session).iterator(); entityInstanceIter.hasNext();) {
					EntityInstance entityInstance = (EntityInstance) entityInstanceIter.next();

					for (int j = 0; j < entityOutcome.attributes.size(); j++) {
						String attrName = (String) entityOutcome.attributes.get(j);
						Attribute attr = entity.getAttribute(attrName);
						if (outcomes.wantCoverage) {
							// Add it to the session coverage stats for this goal
							EntityAttributeName entAttr = new EntityAttributeName(entityOutcome.entityName, attrName);
							// There is one SessionCoverage per goal per case, shared by every
							// instance, so addGoal runs once per instance.
							SessionCoverage sessionGoalCoverage = (SessionCoverage) sessionCoverage.get(entAttr);
							if (sessionGoalCoverage == null) {
								sessionGoalCoverage = new SessionCoverage(session);
								sessionCoverage.put(entAttr, sessionGoalCoverage);
							}
							sessionGoalCoverage.addGoal(attr, entityInstance);
						}
					}
				}
			}
			if (outcomes.wantCoverage) {
				// Merging starts after the whole case is tallied; a goal seen for the first time
				// gets a new Coverage in the shared table.
				for (Iterator goalIter = sessionCoverage.keySet().iterator(); goalIter.hasNext();) {
					EntityAttributeName goal = (EntityAttributeName) goalIter.next();
					SessionCoverage sessionGoalCoverage = (SessionCoverage) sessionCoverage.get(goal);
					Coverage goalCoverage = (Coverage) m_CoverageByGoal.get(goal);
					if (goalCoverage == null) {
						goalCoverage = new Coverage();
						m_CoverageByGoal.put(goal, goalCoverage);
					}
					goalCoverage.addSession(sessionGoalCoverage);
				}
			}
		}
	}
}
