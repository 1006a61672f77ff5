/*
 * Serialises a session's data as nested XML through an XMLWriter. writeSession opens the session
 * element with whichever optional attributes are present. It then writes every entity instance set
 * with its instances and attribute values. A second pass over the same sets writes their
 * non-inferred relationships, grouped by sorted relationship name. An attribute or relationship
 * instance is written when the filter accepts it, or when, on the server, a matching decision
 * report exists, which is then nested inside it as a recursive node tree. The formatter fields at
 * the end hold per-instance SimpleDateFormat and DecimalFormat objects, which are not thread-safe.
 */
package com.oracle.determinations.util.xds;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.util.xml.XMLUtilities;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Helper class for exporting data to XDS. 
 *
 */
final class XDSExporter
{
	private final SessionData m_SessionData;
	private final SessionIO m_SessionIO;
	
	/**
	 * writeAttributeInstance and writeRelationshipInstance call accept on this filter with no null
	 * check, so it must be non-null whenever an instance lacks a relevant decision report.
	 */
	private XDSExporterAttributeInstanceFilter m_InclusionFilterSessionData = null;
	
	/**
	 * Constructor.
	 * @param sessionData Session data. 
	 * @param sessionIO Session IO. 
	 * @param filter Filter for attribute and relationship instances. Instances with a relevant decision report
	 *  are written regardless of this filter. 
	 */
	public XDSExporter(SessionData sessionData, SessionIO sessionIO, XDSExporterAttributeInstanceFilter filter)
	{
		m_SessionData = sessionData;
		m_SessionIO = sessionIO;
		m_InclusionFilterSessionData = filter;
	}
	
	public void writeSession( XMLWriter writer ) throws IOException
	{
		String sessionId = m_SessionData.getSessionUuid();
		Date time = m_SessionData.getSessionCurrentTime();
		
		// Generate the session attributes for the given local session.
		List attributeNameList = new ArrayList();
		List attributeValueList = new ArrayList();
	
		// Default namespace.
		attributeNameList.add("xmlns");
		// Added first, so it is always the first attribute on the session element; every later
		// attribute is optional.
		attributeValueList.add("http://oracle.com/determinations/engine/relational/sessiondata/10.1");
		
		if (time != null)
		{
			attributeNameList.add("sessionDateTime");
			// Uses the yyyy-MM-dd'T'HH:mm:ss pattern in the JVM default time zone, so milliseconds
			// and zone offset are not written.
			attributeValueList.add(m_DateTimeFormatter.format(time));
		}
		
		if (sessionId != null)
		{
			// The id is written only on the server; elsewhere a non-null session id is still left
			// out.
			if (m_SessionIO.getIsOnServer() == true)
			{
				attributeNameList.add("id");
				attributeValueList.add(sessionId);
			}
		}
		

		// Add the locale if there is one. 
		String locale = m_SessionData.getLocale();
		if (locale != null)
		{
			attributeNameList.add( "locale" );
			attributeValueList.add( locale );
		}
		
		// Add the rulebase if there is one. 
		String rulebase = m_SessionData.getRulebase();
		if (rulebase != null)
		{
			attributeNameList.add( "rulebase" );
			attributeValueList.add( rulebase );
		}
		
		if (null != m_SessionData.getBuildTime())
		{
			attributeNameList.add( "rulebase-build" );
			attributeValueList.add( m_SessionData.getBuildTime() );
		}
		
		// Convert the name/value array lists to string arrays. 
		String[] attributeNames = (String[])attributeNameList.toArray(new String[attributeNameList.size()]);
		String[] attributeValues = (String[])attributeValueList.toArray(new String[attributeValueList.size()]);

		writer.openElement( "session", attributeNames, attributeValues );
		
		Iterator iterEntity;
		
		// All entity elements are written before any relation element. Relationship targets refer
		// to instance labels, and those labels have already appeared in instance elements.
		iterEntity = m_SessionData.getEntityInstanceSets().iterator();
		while (iterEntity.hasNext())
		{
			EntityInstanceSetData entInstSet = (EntityInstanceSetData)iterEntity.next();
			writeEntityInstanceSet(entInstSet, writer);
		}

		iterEntity = m_SessionData.getEntityInstanceSets().iterator();
		while (iterEntity.hasNext())
		{
			EntityInstanceSetData entInstSet = (EntityInstanceSetData)iterEntity.next();
			writeRelationships(entInstSet, writer);
		}
		
		writer.closeElement( "session" );
	}
	
	private void writeEntityInstanceSet(EntityInstanceSetData entInstSet, XMLWriter writer) throws IOException
	{
		String[] args = {"name"};
		String[] values = {entInstSet.getEntityName()}; 
		writer.openElement("entity", args, values);

		// Iterate over all the entity instances and perform the following operations:
		// 1) Write the instance into the XML stream. 
		Iterator iterInstances = entInstSet.getEntityInstances().iterator();
		while (iterInstances.hasNext())
		{
			EntityInstanceData entInst = (EntityInstanceData)iterInstances.next();
			writeEntityInstance(entInst, writer);
		}

		writer.closeElement("entity");
	}
		
	private void writeEntityInstance(EntityInstanceData entInst, XMLWriter writer) throws IOException
	{
		// The label is the key that relationship source and target ref attributes, and
		// decision-report matching, use to identify this instance.
		writer.openElement("instance", new String[] {"label"}, new String[] {entInst.getInstanceLabel()});

		// Iterate over all the attribute instances adding them to the XML output. 
		Iterator iterAttributes = entInst.getAttributeInstances().iterator();
		while (iterAttributes.hasNext())
		{
			AttributeInstanceData attrInst = (AttributeInstanceData)iterAttributes.next();
			writeAttributeInstance(attrInst, writer);
		}

		writer.closeElement("instance");
	}
	
	private void writeAttributeInstance(AttributeInstanceData attrInst, XMLWriter writer) throws IOException
	{
		// Find a relevant decision report, if one exists. 
		DecisionReportData attributeDecisionReport = null;

		// Reports are searched only on the server, so off the server the inclusion filter alone
		// decides. Only the first matching report in list order is used.
		if (m_SessionIO.getIsOnServer() == true)
		{
			List decisionReports = m_SessionData.getDecisionReports();
			if (decisionReports != null)
			{
				Iterator iterReport = decisionReports.iterator();
				while (iterReport.hasNext())
				{
					DecisionReportData report = (DecisionReportData)iterReport.next();
					if (isReportRelevant(report, attrInst) == true)
					{
						attributeDecisionReport = report;
						break;
					}
				}
			}
		}
		
		// Filter attribute instances according to:
		// 1) the inclusion filter
		// 2) if there is a relevant decision report. 
		if (attributeDecisionReport == null)
		{
			// An instance with a relevant report skips the filter entirely, so a report can force
			// out an instance the filter would reject.
			if (m_InclusionFilterSessionData.accept(attrInst) == false)
				return;
		}
		
		Object value = attrInst.getValue();
		
		// Write the attribute to the output.
		if (m_SessionIO.getIsOnServer() == true)
		{
			// On the server the element also carries inferred, text and question-text for the
			// instance.
			writer.openElement("attribute", 
				new String[] {"id", "inferred", "text", "question-text"}, 
				new String[] {attrInst.getName(), Boolean.toString(attrInst.isInferred()), attrInst.getText(), attrInst.getQuestionText()});
		}
		else
		{
			writer.openElement("attribute", new String[]{"id"}, new String[]{attrInst.getName()});
		}
		// For a temporal value, the value at index 0 becomes the element's direct value, and the
		// later periods follow as change-point children.
		if (value instanceof TemporalValue)
		{
			TemporalValue tv = (TemporalValue)value;
			writeAttributeValue(tv.getValue(0), writer);
			writeChangePoints(tv, writer);
		}
		else
		{
			writeAttributeValue(value, writer);
		}
		
		if (attributeDecisionReport != null)
			writeDecisionReport(attributeDecisionReport, writer);

		writer.closeElement("attribute");
	}
	
	/**
	 * Matches on report type, attribute name and the owning entity instance's label; the entity
	 * name itself is not compared.
	 */
	private static boolean isReportRelevant(DecisionReportData report, AttributeInstanceData attributeInstance)
	{
		return (report.getDecisionReportType() == DecisionReportNodeType.Attribute
			&& attributeInstance.getName().equals(report.getAttributeName()) == true
			&& attributeInstance.getEntityInstance().getInstanceLabel().equals(report.getEntityInstance().getInstanceLabel()) == true);
	}
	
	/**
	 * Same scheme as the attribute overload, but it compares relationship name instead of
	 * attribute name.
	 */
	private static boolean isReportRelevant(DecisionReportData report, RelationshipInstanceData relationship)
	{
		return ((report.getDecisionReportType() == DecisionReportNodeType.Relationship) 
			&& (relationship.getEntityInstance().getInstanceLabel().equals(report.getEntityInstance().getInstanceLabel()) == true)
			&& (relationship.getRelationshipName().equals(report.getRelationshipName()) == true));
	}
	
	private void writeDecisionReport(DecisionReportData report, XMLWriter writer) throws IOException
	{
		// Selects where the text attribute comes from: the named relationship or attribute
		// instance on the report's own entity instance.
		boolean isRelationship = (report.getDecisionReportType() == DecisionReportNodeType.Relationship);
		String[] attributes;
		String[] values;
		// The bounds are compared by reference to the EARLIEST and LATEST constants. Only a report
		// spanning exactly that full range omits relevance-start and relevance-end. show-hidden
		// and base-only are always written as false.
		if ((report.getRelevantStartDate() == YearMonthDay.EARLIEST) 
			&& (report.getRelevantEndDate() == YearMonthDay.LATEST))
		{
			attributes = new String[] {"show-hidden", "relevant-only", "base-only", "text"}; 
			values = new String[] {
				Boolean.toString(false), 
				Boolean.toString(report.getRelevantOnly()), 
				Boolean.toString(false),
				((isRelationship == true) 
					? report.getEntityInstance().getRelationshipInstance(report.getRelationshipName()).getText() 
					: report.getEntityInstance().getAttributeInstance(report.getAttributeName()).getText())};
					
		}
		else
		{
			attributes = new String[] {"show-hidden", "relevant-only", "base-only", "text", "relevance-start", "relevance-end"};
			values = new String[] {
				Boolean.toString(false), 
				Boolean.toString(report.getRelevantOnly()), 
				Boolean.toString(false),
				((isRelationship == true) 
					? report.getEntityInstance().getRelationshipInstance(report.getRelationshipName()).getText() 
					: report.getEntityInstance().getAttributeInstance(report.getAttributeName()).getText()),
				report.getRelevantStartDate().toString(),
				report.getRelevantEndDate().toString()};
		}

		writer.openElement("decision-report", attributes, values );

		// The root node is written recursively, so the whole tree ends up nested inside
		// decision-report.
		writeDecisionReportNode(report.getRootNode(), writer);

		writer.closeElement("decision-report");
	}

	/**
	 * Writes one node element and then recurses into its children in collection order, so the XML
	 * nesting mirrors the report tree. Nodes that are neither relationship nor attribute nodes use
	 * the instance label as their text.
	 */
	private void writeDecisionReportNode(DecisionReportNodeData node, XMLWriter writer) throws IOException
	{
		DecisionReportNodeType nodeType = node.getNodeType();
		
		ArrayList attributes = new ArrayList();
		ArrayList values = new ArrayList();
		attributes.add("instance");
		values.add(node.getEntityInstance().getInstanceLabel());
		attributes.add("entity");
		values.add(node.getEntityInstance().getEntityInstanceSet().getEntityName());
		if (nodeType == DecisionReportNodeType.Relationship)
		{
			attributes.add("relation");
			values.add(node.getRelationshipName());
			attributes.add("text");
			values.add(node.getRelationshipInstance().getText());
		} 
		else if (nodeType == DecisionReportNodeType.Attribute)
		{
			attributes.add("attribute");
			values.add(node.getAttributeName());
			attributes.add("text");
			values.add( node.getAttributeInstance().getText());
		} 
		else
		{
			attributes.add("text");
			values.add( node.getEntityInstance().getInstanceLabel());			
		}
		
		// The range is written when either bound differs from its extreme. For example, a start of
		// EARLIEST with a specific end date still writes both relevance-start and relevance-end.
		if ((node.getRelevanceStartDate() != YearMonthDay.EARLIEST)
			|| (node.getRelevanceEndDate() != YearMonthDay.LATEST))
		{
			attributes.add("relevance-start");
			values.add(node.getRelevanceStartDate().toString());
			attributes.add("relevance-end");
			values.add(node.getRelevanceEndDate().toString());
		} // else no date range 

		// The raw ArrayLists are copied into String arrays because openElement takes parallel
		// arrays; every value added above is a String.
		String[] attr = new String[attributes.size()];
		for( int i=0; i<attributes.size(); i++ )
		{
			attr[i] = (String)attributes.get(i);
		}

		String[] val = new String[values.size()];
		for( int i=0; i<values.size(); i++ )
		{
			val[i] = (String)values.get(i);
		}
		
		writer.openElement("node", attr, val );
		
		Collection children = node.getChildren();
		// Nodes may have no children
		if (children != null)
		{
			Iterator iterChildren = children.iterator();
			while (iterChildren.hasNext())
			{
				DecisionReportNodeData child = (DecisionReportNodeData)iterChildren.next();
				writeDecisionReportNode(child, writer);
			}
		} // else no children

		writer.closeElement("node");
	}
	
	/**
	 * The checks run in order: null means unknown, and the Uncertain singleton is matched by
	 * reference. Any type not listed, such as Integer, reaches the final branch and throws
	 * IllegalArgumentException.
	 */
	private void writeAttributeValue(Object value, XMLWriter writer) throws IOException
	{
		if (value == null)
			writer.writeElement("unknown-val", null);
		else if (value == Uncertain.INSTANCE)
			writer.writeElement("uncertain-val", null);
		else if (value instanceof String)
		{
			String strValue = (String)value;
			// Strings that XMLUtilities flags are written as a CDATA section; all others are
			// written as plain element text.
			if (XMLUtilities.needsCDATA(strValue) == true)
			{
				writer.openElement("text-val");
				writer.writeCData(strValue);
				writer.closeElement("text-val");
			}
			else
			{
				writer.writeElement("text-val", (String)value);
			}
		}
		else if (value instanceof Boolean)
			writer.writeElement( "boolean-val", ((Boolean)value).booleanValue() ? "true" : "false");
		else if (value instanceof Date)
		{
			String formattedDate = m_DateTimeFormatter.format((Date)value);
			// A Date whose local time formats as 00:00:00 is treated as a pure date and written as
			// date-val in yyyy-MM-dd form. Any other time of day is written as datetime-val.
			if (formattedDate.endsWith("00:00:00") == true)
			{
				formattedDate = m_DateFormatter.format((Date)value);
				writer.writeElement("date-val", formattedDate);
			}
			else
			{
				writer.writeElement("datetime-val", formattedDate);
			}
		}
		else if (value instanceof TimeOfDay)
			writer.writeElement("time-val", HaleyDateFormat.formatTime((TimeOfDay)value));
		else if (value instanceof Double)
			writer.writeElement("number-val", m_DoubleFormatter.format((Double)value));
		else
			throw new IllegalArgumentException("Unable to write XML for type " + value.getClass().toString());
	}
	
	/**
	 * Starts at index 1 because the caller already wrote index 0 as the element value. A value
	 * with size 1 yields no change-point elements.
	 */
	private void writeChangePoints(TemporalValue tv, XMLWriter writer) throws IOException
	{
		for (int idx = 1; idx < tv.size(); idx++)
		{
			Object v = tv.getValue(idx);
			writer.openElement("change-point", new String[]{ "date"}, new String[]{ tv.getDate(idx).toString()});
			writeAttributeValue(v, writer);
			writer.closeElement("change-point");
		}
	}

	private void writeRelationships(EntityInstanceSetData entInstSet, XMLWriter writer) throws IOException
	{
		// A HashSet removes duplicate names when several instances hold the same relationship.
		HashSet relationNames = new HashSet();

		// First compute the relationship set using all base relationships.
		Iterator iterInstances = entInstSet.getEntityInstances().iterator();
		while (iterInstances.hasNext())
		{
			EntityInstanceData entInst = (EntityInstanceData)iterInstances.next();
			
			// Add all entity relationship names to the set to write out.
			Iterator iterRealationships = entInst.getRelationshipInstances().iterator();
			while (iterRealationships.hasNext())
			{
				RelationshipInstanceData relInst = (RelationshipInstanceData)iterRealationships.next();
				
				// Filter relationships by whether they are inferred
				if (relInst.isInferred() == false)
					relationNames.add(relInst.getRelationshipName());
			}
		}
		
		// Sort the relation names.
		List orderedRelationshipNames = Arrays.asList(relationNames.toArray());
		Collections.sort(orderedRelationshipNames);
		
		// Now write all relationships
		Iterator iterRelationNames = orderedRelationshipNames.iterator();
		while (iterRelationNames.hasNext())
		{
			String relationshipName = (String)iterRelationNames.next();
			writeRelationshipSet(entInstSet, relationshipName, writer);
		}
	}
	
	private void writeRelationshipSet(EntityInstanceSetData entInstSet, String relationshipName, XMLWriter writer) throws IOException
	{
		// One relation element per name per entity set; it holds one candidate relationship
		// element per entity instance.
		writer.openElement("relation", new String[] {"name", "entity"}, new String[] {relationshipName, entInstSet.getEntityName()});
		
		// Write all the relationship instances related to this data instance set. 
		Iterator iterInstances = entInstSet.getEntityInstances().iterator();
		while (iterInstances.hasNext())
		{
			EntityInstanceData entInst = (EntityInstanceData)iterInstances.next();
			// Every instance is visited, including those whose own instance of this relationship
			// is inferred. Whether each one is written is decided in writeRelationshipInstance.
			RelationshipInstanceData relInst = entInst.getRelationshipInstance(relationshipName);
			writeRelationshipInstance(relInst, writer);
		}

		writer.closeElement("relation");
	}
	
	private void writeRelationshipInstance(RelationshipInstanceData relInst, XMLWriter writer) throws IOException
	{
		// Find a relevant decision report, if one exists. 
		DecisionReportData relationshipDecisionReport = null;
		// Uses the same first-match, server-only report lookup as writeAttributeInstance, through
		// the relationship overload of isReportRelevant.
		if (m_SessionIO.getIsOnServer() == true)
		{
			List decisionReports = m_SessionData.getDecisionReports();
			if (decisionReports != null)
			{
				Iterator iterReport = decisionReports.iterator();
				while (iterReport.hasNext())
				{
					DecisionReportData report = (DecisionReportData)iterReport.next();
					if (isReportRelevant(report, relInst) == true)
					{
						relationshipDecisionReport = report;
						break;
					}
				}
			}
		}
		
		// Filter relationship instances according to:
		// 1) the inclusion filter
		// 2) if there is a relevant decision report. 
		if (relationshipDecisionReport == null)
		{
			if (m_InclusionFilterSessionData.accept(relInst) == false)
				return;
		}

		// Emit the relationship state.
		String relState;
		// Unknown is tested before uncertain, so an instance flagged as both is reported as
		// unknown.
		if (relInst.isUnknown() == true)
			relState = "unknown";
		else if (relInst.isUncertain() == true)
			relState = "uncertain";
		else
			relState = "known";
		
		if (m_SessionIO.getIsOnServer() == true)
		{
			writer.openElement("relationship", 
				new String[] { "source", "inferred", "user-set", "state"}, 
				new String[] {relInst.getEntityInstance().getInstanceLabel(), Boolean.toString(relInst.isInferred()), Boolean.toString(relInst.isUserSet()), relState});
		}
		else
		{
			writer.openElement("relationship", new String[] {"source", "state"}, new String[] {relInst.getEntityInstance().getInstanceLabel(), relState});
		}

		// Emit the relationship targets.
		// Emit the known targets and known non-targets when the instance is unknown and we are on the server.
		if ((relInst.isUnknown() == true) && (m_SessionIO.getIsOnServer() == true))
		{
			writer.openElement("known-targets");
			Iterator itr = relInst.getKnownTargets().iterator();
			while (itr.hasNext())
			{
				writeRelationshipTarget(writer, (EntityInstanceData)itr.next());
			}
			writer.closeElement("known-targets");
			
			writer.openElement("known-not-targets");
			itr = relInst.getKnownNotTargets().iterator();
			while (itr.hasNext())
			{
				writeRelationshipTarget(writer, (EntityInstanceData)itr.next());
			}
			writer.closeElement("known-not-targets");
		}
		else if (relInst.isUncertain() == false)
		{
			List targets = relInst.getTargets();
			Iterator iterTargets = targets.iterator();
			while (iterTargets.hasNext())
				writeRelationshipTarget(writer, (EntityInstanceData)iterTargets.next());
		}
		if (relationshipDecisionReport != null)
			writeDecisionReport(relationshipDecisionReport, writer);

		writer.closeElement("relationship");
	}

	private void writeRelationshipTarget(XMLWriter writer, EntityInstanceData target) throws IOException
	{
		// The null content yields an empty target element that carries only the ref label.
		writer.writeElement("target", new String[] {"ref"}, new String[] {target.getInstanceLabel()}, null);
	}
		
	/**
	 * These formatters are created per exporter. No time zone is set on them, so they use the JVM
	 * default.
	 */
	private SimpleDateFormat m_DateFormatter = new SimpleDateFormat( "yyyy-MM-dd", new DateFormatSymbols(Locale.US));
	private SimpleDateFormat m_DateTimeFormatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", new DateFormatSymbols(Locale.US));
	private DecimalFormat m_DoubleFormatter = new DecimalFormat("0.0########################", new DecimalFormatSymbols(Locale.US));
}
