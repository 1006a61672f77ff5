/*
 * Builds a decision report handler by scanning every field of every integration component in a
 * repository IO and registering one DecisionReportAttr for each field whose OPA outcome style is
 * decision report. Entity and attribute names are resolved through DataModelUtils, so its
 * trimming, output overrides and naming fallbacks apply here as well.
 */
package com.oracle.determinations.siebel.io.data;

import com.oracle.determinations.siebel.io.data.decision.DecisionReportAttr;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportHandler;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIC;
import com.oracle.determinations.siebel.io.metamodel.RepositoryICField;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;
import com.oracle.determinations.siebel.io.metamodel.RepositoryOutcomeStyle;

public final class DecisionReportBuilder {

	private DecisionReportBuilder() {
		/* prevent instance creation */
	}

	/**
	 * The mapping name is copied into every record unchanged; if no field is flagged, the handler
	 * is returned empty.
	 */
	public static DecisionReportHandler build(final RepositoryIO reposIO, final String mappingName) {
		final DecisionReportHandler handler = new DecisionReportHandler();

		for (final Object o : reposIO.getRepositoryComponents()) {
			final RepositoryIC reposIC = (RepositoryIC) o;
			// The identifying field is resolved once per component and shared by all of that
			// component's decision report fields.
			final RepositoryICField identifyingField = DataModelUtils.getIdentifyingAttribute(reposIC);

			for (final Object o2 : reposIC.getFields()) {
				final RepositoryICField icField = (RepositoryICField) o2;

				if (icField.getOPAOutcome() == RepositoryOutcomeStyle.DECISION_REPORT) {
					final String componentName = reposIC.getName();
					final String fieldName = icField.getName();
					final String attrName = DataModelUtils.getOutputAttributeName(reposIC, icField);
					final String entName = DataModelUtils.getEntityName(reposIC);
					// When the component has neither a primary key field nor an "Id" field, the
					// identifying attribute is passed as null; otherwise its output attribute name
					// is used.
					final String identifyingAttr = identifyingField != null ? DataModelUtils.getOutputAttributeName(reposIC, identifyingField) : null;
					final DecisionReportAttr dr = new DecisionReportAttr(mappingName, componentName, fieldName, entName, attrName, identifyingAttr);
					handler.addDecisionReport(dr);
				}
			}
		}

		return handler;
	}
}
