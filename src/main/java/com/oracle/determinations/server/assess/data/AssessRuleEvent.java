package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.server.assess.AssessConfig;

/**
 * This class represents a rule event that can be thrown by the rules.
 *
 */
public class AssessRuleEvent {
	
	protected String 								name;
	/**
	 * This holds the raw parameter text. The warning and error subclasses strip its surrounding
	 * quotes.
	 */
	protected String 								params;
	protected String[]								parsedParams;
	protected AssessDecisionReport 					decisionReport;
	protected AssessEntityInstanceIdentifier		ident;

	/**
	 * Creates a ruleEvent based on a given RuleEvent.
	 * 
	 * @param event
	 */
	public AssessRuleEvent(InferencingEvent event, AssessConfig config) {
		name = event.getName();
		parsedParams = event.getParsedParameters();
		params = event.getParameters();
		// Silent and invisible nodes are included or left out as the config says.
		DecisionReportOptions opts = DecisionReportOptions.create().withSilentInvisible(config.showSilent(), config.showInvisible());
		// The report is always built in BASE_ATTRIBUTES style, whatever the config's outcome
		// styles.
		decisionReport = new AssessDecisionReport(event.getDecisionReport(opts), OutcomeStyle.BASE_ATTRIBUTES);
		// The identifier is built from names, so a global instance gets the global entity's own
		// name rather than "global".
		ident = new AssessEntityInstanceIdentifier(event.getEntityInstance().getEntity().getName(), event.getEntityInstance().getName());
	}
	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 * get the parameters of the event, as is
	 * @return the params
	 */
	public String getParameters() {
		return params;
	}
	
	
	/**
	 * get a parsed version of the parameters, if they represent multiple parameters separated by comma, <br>
	 * and each parameter is surrounded by brackets
	 * @return the parsedParams
	 */
	public String[] getParsedParameters() {
		return parsedParams;
	}
	
	
	
	/**
	 * @return the decisionReport
	 */
	public AssessDecisionReport getDecisionReport() {
		return decisionReport;
	}


	/**
	 * Return an identifier to the entity instance that was current when this event was thrown.
	 * @return
	 */
	public AssessEntityInstanceIdentifier getEntityInstanceIdentifier() {
		return ident;
	}
}
