/*
 * Builds the SOAP body of an execute-query request and reads back the matching response.
 * writeQueryRequest opens the SOAP body and writes the request element, with the root table,
 * region, language, time zone and optional result limit as attributes. It then calls writeQuery to
 * write the filter tree, and gatherMappings to collect the entity mappings whose tables are
 * written under "tables". The writer's current prefix is switched between "m" and "r" around each
 * part and put back to its starting value before the body is closed. parseQueryResponse walks
 * Envelope, the optional Header, Body and the response element, and hands the "tables" content to
 * DataParser.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_9;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAll;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionNull;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class contains static methods used to write/parse XDM requests/responses for query actions for the
 * Web Service Adapter.
 */
public class QueryAction1229 {

  /**
   * Writes an XML query request using the adapter's proprietary format.
   *
   * @param context Information describing the agent making the request
   * @param queryExpression A non-<code>null</code> QueryExpression describing the query to write
   * @param queryMapping A non-<code>null</code> EntityMapping describing the entity mapping for which the param values contain
   * @param paramValues A non-<code>null</code> array containing the parameter values used in the expression
   * @param session A non-<code>null</code> Session
   * @param nsMap Map of namespaces
   */
  public static String writeQueryRequest(AdapterContext context, QueryExpression queryExpression, EntityMapping queryMapping,
    Object[] paramValues, Session session, Map<String,String> nsMap) {
    final XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
    SoapUtilities.openSoapBody(context, nsMap, xw);

    // The prefix in force after the SOAP body is opened is saved here and restored just before the
    // body is closed.
    final String prefix = xw.getCurrentPrefix();
    xw.setCurrentPrefix("m");
    final String[] attrs = new String[]{"root", "region", "language", "timezone", "result-limit"};
    final Rulebase rb = session.getRulebase();
    // Each value lines up by position with attrs. A query limit of 0 or less gives null for
    // result-limit instead of a number, e.g. limit 0 gives null and limit 50 gives "50".
    final String[] vals = new String[]{queryMapping.getTableName(), rb.getRegion(), session.getLanguage(),
                                       rb.getTimeZoneID(), queryMapping.getQueryLimit() > 0 ?
                                       Integer.toString(queryMapping.getQueryLimit()) : null};
    xw.openElement("execute-query-request", attrs, vals);

    // The filter is written inside execute-query-request ahead of the tables element, and the
    // rulebase time zone is used to write any date or time parameter values.
    writeQuery(xw, queryExpression, paramValues, rb.getTimeZone());
    xw.openElement("tables");
    // Table data is written with the "r" prefix. The prefix is set back to "m" before the tables
    // and request elements are closed, because both were opened under "m".
    xw.setCurrentPrefix("r");

    final List<EntityMapping> mappings = new ArrayList<EntityMapping>();

    // The list starts with queryMapping itself, so the root table is written first.
    gatherMappings(queryMapping, mappings);

    DataWriter1225.writeSeedableTables(xw, mappings, rb);

    xw.setCurrentPrefix("m");
    xw.closeElement("tables");
    xw.closeElement("execute-query-request");
    xw.setCurrentPrefix(prefix);
    SoapUtilities.closeSoapBody(xw);
    return xw.getContents();
  }

  //Gather mappings that need to be written
  public static void gatherMappings(EntityMapping mapping, List<EntityMapping> allMapping) {
    allMapping.add(mapping);

    for (RelationshipMapping relMap : mapping.getRelationships()) {
      final EntityMapping targetMapping = relMap.getTargetEntityMapping();
      if (targetMapping.getTableQuery() == null)
        gatherMappings(relMap.getTargetEntityMapping(), allMapping);
    }
  }

  /**
   * Writes an expression tree recursively. AND/OR nodes become wrapper elements holding their
   * children in order, comparator and string nodes become comparison-expr, null checks become
   * null-expr or not-null-expr, and ExpressionAll becomes an empty all-expr. An expression of any
   * other type writes nothing.
   */
  public static void writeQuery(XMLStringBufferWriter xw, QueryExpression expr, Object[] params, TimeZone tz)
  {
    if (expr instanceof ExpressionAndOr)
    {
      // Any operator other than AND is written as or-expr.
      final String elName = ((ExpressionAndOr)expr).getOp() == ExpressionAndOr.AND ? "and-expr" : "or-expr";
      xw.openElement(elName);
      for (QueryExpression childExpr : ((ExpressionAndOr)expr).getChildExprs())
        writeQuery(xw, childExpr, params, tz);
      xw.closeElement(elName);
    }
    else if (expr instanceof ExpressionComparator || expr instanceof ExpressionString)
    {
      final String op;
      final Object val;
      final String fieldName;

      if (expr instanceof ExpressionComparator)
      {
        // An operator outside the six known ones throws IllegalArgumentException, so no partial
        // comparison element is written for it.
        switch (((ExpressionComparator)expr).getOp())
        {
          case ExpressionComparator.EQUALS:
            op = "Equals";
            break;
          case ExpressionComparator.NOT_EQUALS:
            op = "NotEquals";
            break;
          case ExpressionComparator.GREATER_THAN:
            op = "GreaterThan";
            break;
          case ExpressionComparator.LESS_THAN:
            op = "LessThan";
            break;
          case ExpressionComparator.GREATER_THAN_EQUALS:
            op = "GreaterThanEquals";
            break;
          case ExpressionComparator.LESS_THAN_EQUALS:
            op = "LessThanEquals";
            break;
          default:
            throw new IllegalArgumentException("Unknown operator: " + ((ExpressionComparator)expr).getOp());
        }

        fieldName = ((ExpressionComparator)expr).getFieldName();
        // The expression holds an index into params, not the value itself: index 1 with params
        // {"a","b"} writes "b". An index past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        val = params[((ExpressionComparator)expr).getParamIndex()];
      }
      else
      {
        // CONTAINS and STARTS_WITH are matched explicitly, and any other string operator is
        // written as EndsWith.
        op = ((ExpressionString)expr).getOp() == ExpressionString.CONTAINS ? "Contains" :
             (((ExpressionString)expr).getOp() == ExpressionString.STARTS_WITH ? "StartsWith" : "EndsWith");
        fieldName = ((ExpressionString)expr).getFieldName();
        val = params[((ExpressionString)expr).getParamIndex()];
      }

      xw.openElement("comparison-expr");
      xw.writeElement("field", fieldName);
      xw.writeElement("operator", op);

      xw.openElement("value");
      // The value body is written under the data prefix "r" by AttributeValueXmlUtils, using the
      // time zone for dates. The prefix then goes back to "m" so that value and comparison-expr
      // close under the prefix they were opened with.
      xw.setCurrentPrefix("r");
      AttributeValueXmlUtils.writeAttributeValue(val, xw, tz);
      xw.setCurrentPrefix("m");
      xw.closeElement("value");

      xw.closeElement("comparison-expr");
    }
    else if (expr instanceof ExpressionNull)
    {
      // Any operator other than IS_NULL is written as not-null-expr.
      final String elName = ((ExpressionNull)expr).getOp() == ExpressionNull.IS_NULL ? "null-expr" : "not-null-expr";
      xw.openElement(elName);
      xw.writeElement("field", ((ExpressionNull)expr).getFieldName());
      xw.closeElement(elName);
    }
    else if (expr instanceof ExpressionAll)
    {
      xw.writeElement("all-expr");
    }
  }

  /**
   * Parses the query response, to interpret the results.
   *
   * @param response An InputStream containing the complete contents of the XML response
   * @param rulebase The Rulebase for which the service was sent a request; may not be null
   * @return An InputData containing the data elements in the response; may not be null
   */
  public static InputData parseQueryResponse(InputStream response, Rulebase rulebase, String rulebaseId) {
    // The try-with-resources closes the walker whether parsing succeeds or throws.
    try (XMLWalker xr = new XMLWalker(response)) {
      xr.enterRequiredElement("Envelope");
      // Header is optional, and its contents are skipped unread.
      if (xr.enterElement("Header")) {
        xr.skip();
        xr.leaveElement();
      }
      xr.enterRequiredElement("Body");
      xr.enterRequiredElement("execute-query-response");
      final InputData data = DataParser.parseTables(xr, "tables", rulebase.getTimeZone());

      // The three leave calls exit execute-query-response, Body and Envelope, in reverse order of
      // entry.
      xr.leaveElement();
      xr.leaveElement();
      xr.leaveElement();
      return data;
    }
    catch(Exception ex) {
      // Every exception, including a missing required element, is replaced by DataAdapterError
      // code OPA-DATA-120 tagged with the rulebase id, and the cause is not attached.
      throw new DataAdapterError("OPA-DATA-120", "Can not parse the execute query response", rulebaseId);
    }
  }
}
