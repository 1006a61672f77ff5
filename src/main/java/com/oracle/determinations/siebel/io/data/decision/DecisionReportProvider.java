package com.oracle.determinations.siebel.io.data.decision;

import java.util.List;

/**
 * The provider interface for the decision report handler where we are responsible
 * for creating the data structure that will be used to generate the decision
 * report XML.
 *
 */
public interface DecisionReportProvider
{
	/**
	 * Populates the decision report session based on the provided list of
	 * decision report attributes.
	 *
	 * @param decisionReport the list of decision report object to provide data
	 * for.
	 * @return the decision report session where it is populated.
	 */
	public DecisionReportContainer populate(final List decisionReport);
}
