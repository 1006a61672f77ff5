/*
 * Builds the SOAP request text for a load. It opens the SOAP body and writes a load-request
 * element whose attributes carry the rulebase region, the session locale and the time zone. When
 * an input mapping exists, it also carries the mapping's global table name. It then adds any
 * request context and the seedable tables of the input mapping. Request elements use the "m"
 * prefix and table content uses "r". The writer's earlier prefix is restored before the body
 * closes.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_17;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.Map;

/**
 * Writes load requests for the 12.2.17 service version.
 */
public class ActionWriter12217
{
  public static String writeLoadRequest(AdapterContext context,
                                        InterviewSession iSession,
                                        Map<String, String> namespaceMap)
  {
    XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
    SoapUtilities.openSoapBody(context, namespaceMap, xw);
    
    // Saved so that the caller's prefix is back in force when closeSoapBody runs.
    String prefix = xw.getCurrentPrefix();
    xw.setCurrentPrefix("m");
    Rulebase rb = iSession.getRulebase().getRulebase();
    AdapterMapping mappingContext;
    String[] attrs;
    String[] vals;
    // attrs and vals are parallel arrays and must keep the same length and order. For example,
    // without an input mapping, "root" is dropped from attrs and the table name is dropped from
    // vals, leaving three pairs.
    if (context.getMapping() != null && context.getMapping().getInputMapping() != null)
    {
      mappingContext = context.getMapping().getInputMapping();
      attrs = new String[] {"root", "region", "language", "timezone"};
      vals = new String[] {mappingContext.getGlobalEntityMapping().getTableName(),
                           rb.getRegion(), iSession.getLocale(),
                           rb.getTimeZoneID()};
    }
    else
    {
      mappingContext = null;
      attrs = new String[] {"region", "language", "timezone"};
      vals = new String[] {rb.getRegion(), iSession.getLocale(),
                           rb.getTimeZoneID()};
    }
    xw.openElement("load-request", attrs, vals);

    if (context.getRequestContext() != null)
      ServiceXmlHandler12.writeRequestContext(xw, context);

    // The tables element is written only when an input mapping exists and is not empty.
    if (mappingContext != null && !mappingContext.isEmpty())
    {
      xw.openElement("tables");
      // Table content goes under "r", and "m" is set again before tables closes so the closing tag
      // matches the opening one.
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
