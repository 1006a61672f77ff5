/*
 * Adds setters that tell a field exporter which field to read, how to convert its value, whether
 * to fall back to the identifier, and where a migrated field lives.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.conversion.ToSiebel;

/**
 * Exports a object instance attribute to a XML document.
 *
 */
public interface FieldExporter extends Exporter {
	public void setAttributeName(String attributeName);

	public void setDecisionReport(boolean decisionReport);

	public void setConverter(ToSiebel converter);

	public void setIdentity(boolean identity);
	
	void setMergeToOPAParentEntityName(String opaMergeToEntityName);
}
