/*
 * Builds the SOAP body text for a load request, using namespace prefixes from the supplied map. It
 * opens the SOAP body and writes a load-request element with region, language and time zone
 * attributes. When an input mapping exists it also writes the global entity's table name as root.
 * It then adds any request context, and writes seedable tables only when that mapping is present
 * and non-empty.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_18;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.Map;

public class ActionWriter12218 {

	/** Writes interview load XML documents. */
	public static String writeLoadRequest(AdapterContext context, InterviewSession session, Map<String, String> nsMap) {
		XMLStringBufferWriter xw = new XMLStringBufferWriter(true);

		SoapUtilities.openSoapBody(context, nsMap, xw);
		// Saved so the prefix in effect before this method can be restored just before the SOAP
		// body is closed.
		String prefix = xw.getCurrentPrefix();
		xw.setCurrentPrefix("m");

		Rulebase rb = session.getRulebase().getRulebase();

		String[] attrs;
		String[] vals;
		AdapterMapping mappingContext = null;

		// Input mapping is not always required when writing the load request.
		if (context.getMapping() != null && context.getMapping().getInputMapping() != null) {
			mappingContext = context.getMapping().getInputMapping();
			// Attribute names and values are matched by position, so each attrs array and its vals
			// array must keep the same length and order.
			attrs = new String[] { 
					"root",
					"region",
					"language",
					"timezone"
			};

			vals = new String[] { 
					mappingContext.getGlobalEntityMapping().getTableName(), 
					rb.getRegion(),
					session.getLocale(),
					rb.getTimeZoneID()
			};
		} else {
			attrs = new String[] { 
					"region",
					"language",
					"timezone"
			};

			vals = new String[] { 
					rb.getRegion(),
					session.getLocale(),
					rb.getTimeZoneID()
			};
		}

		xw.openElement("load-request", attrs, vals);

		if (context.getRequestContext() != null) {
			ServiceXmlHandler12.writeRequestContext(xw, context);
		}

		// Write out the mapped tables if the mapping exists and is not empty.
		if (mappingContext != null && !mappingContext.isEmpty()) {
			xw.openElement("tables");
			// Table content is written under the r prefix, then m is restored so the tables
			// element closes under the prefix it opened with.
			xw.setCurrentPrefix("r");
			DataWriter1225.writeSeedableTables(xw, mappingContext.getEntities(), rb);
			xw.setCurrentPrefix("m");
			xw.closeElement("tables");
		}

		xw.closeElement("load-request");
		xw.setCurrentPrefix(prefix);
		SoapUtilities.closeSoapBody(xw);

		return xw.getContents();
	}
}
