/*
 * Converts assess data to and from the XML element names of this service version. Type and
 * inferencing-type lookups supply element names and attribute labels. writeAttributeValue and
 * parseAttributeValue/getVal form a write/read pair for values, including temporal values with
 * change points. The decision report writers walk the node tree recursively, and writeEvent and
 * writeErrorEventFault build event and SOAP fault output on top of them, all writing into a
 * caller-supplied XmlStringWriter.
 */
package com.oracle.determinations.server.services.assess.v10_0.xml;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.server.assess.data.AssessAttributeDecisionNode;
import com.oracle.determinations.server.assess.data.AssessDecisionNode;
import com.oracle.determinations.server.assess.data.AssessDecisionReport;
import com.oracle.determinations.server.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.server.assess.data.AssessReferenceDecisionNode;
import com.oracle.determinations.server.assess.data.AssessRelationshipDecisionNode;
import com.oracle.determinations.server.assess.data.AssessRuleEvent;
import com.oracle.determinations.server.assess.data.AssessWarningRuleEvent;
import com.oracle.determinations.server.assess.data.OutcomeStyle;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.server.util.format.DateFormattingUtils;
import com.oracle.determinations.server.util.soap.SoapUtils;
import com.oracle.determinations.server.util.xml.XmlAttributes;
import com.oracle.determinations.server.util.xml.XmlConstants;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public final class AssessXmlUtils10
{
	AssessXmlUtils10(){}
	
	/**
	 * Gives the element that holds a known value. NUMBER and CURRENCY share number-val, and
	 * getHaleyTypeForVal maps number-val back only to NUMBER, so a currency value read back comes
	 * in as NUMBER. NUMBER_OR_CURRENCY, and any other type, throws.
	 */
	public static String getTypeXmlElement(byte valueType)
	{
		String type;
		switch(valueType)
		{
			case AttributeType.BOOLEAN:
				type = "boolean-val";
				break;
			case AttributeType.NUMBER:
				type = "number-val";
				break;
			case AttributeType.CURRENCY:
				type = "number-val";
				break;
			case AttributeType.DATE:
				type = "date-val";
				break;
			case AttributeType.DATETIME:
				type = "datetime-val";
				break;	
			case AttributeType.TIME_OF_DAY:
				type = "time-val";
				break;	
			case AttributeType.TEXT:
				type = "text-val";
				break;
			default:
				throw new IllegalArgumentException("invalid type: " + valueType);
		}
		
		return type;
	}

	/**
	 * Covers exactly four inferencing types; any other, including null, throws
	 * IllegalArgumentException.
	 */
	public static String getInferencingTypeString(InferencingType infType)
	{
		if (infType == InferencingType.INTERMEDIATE_ATTR)
		{
			return "intermediate";
		}
		else if (infType == InferencingType.BASE_LEVEL_ATTR)
		{
			return "base-level";
		}
		else if (infType == InferencingType.STANDALONE_ATTR)
		{
			return "stand-alone";
		}
		else if (infType == InferencingType.GOAL_ATTR)
		{
			return "goal";
		}
		throw new IllegalArgumentException("invalid inferencing type");
	}


	/**
	 * Gives the label for the "type" attribute of attribute decision nodes. Unlike
	 * getTypeXmlElement, it accepts NUMBER_OR_CURRENCY.
	 */
	public static String getTypeString(byte type)
	{
		switch(type)
		{
			case AttributeType.BOOLEAN:
				return "boolean";
			case AttributeType.CURRENCY:
				return "currency";
			case AttributeType.DATE:
				return "date";
			case AttributeType.DATETIME:
				return "datetime";	
			case AttributeType.TIME_OF_DAY:
				return "timeofday";	
			case AttributeType.NUMBER:
				return "number";
			case AttributeType.NUMBER_OR_CURRENCY:
				return "number or currency";
			case AttributeType.TEXT:
				return "text";
			default:
				throw new IllegalArgumentException("invalid type: " + type);
		}
	}

	/**
	 * Accepts the six typed value elements plus unknown-val and uncertain-val; getVal relies on
	 * this to reject anything that is not a value.
	 */
	public static boolean isAttributeValueStart(XMLEvent event)
	{
		if(!event.isStartElement())
		{
			return false;
		}
		else
		{
			String name = event.asStartElement().getName().getLocalPart();
			return name.equals("uncertain-val") ||
					name.equals("unknown-val") ||
					name.equals("boolean-val") ||
					name.equals("number-val") ||
					name.equals("date-val") ||
					name.equals("datetime-val") ||
					name.equals("time-val") ||
					name.equals("text-val");
		}
	}

	/**
	 * Handles only the six typed elements; getVal deals with unknown-val and uncertain-val before
	 * calling this.
	 */
	public static byte getHaleyTypeForVal(String valElement)
	{
		if(valElement.equals("boolean-val"))
		{
			return AttributeType.BOOLEAN;
		}
		else if(valElement.equals("number-val"))
		{
			return AttributeType.NUMBER;
		}
		else if(valElement.equals("date-val"))
		{
			return AttributeType.DATE;
		}
		else if(valElement.equals("datetime-val"))
		{
			return AttributeType.DATETIME;
		}
		else if(valElement.equals("time-val"))
		{
			return AttributeType.TIME_OF_DAY;
		}
		else if(valElement.equals("text-val"))
		{
			return AttributeType.TEXT;
		}
		else
		{
			throw new IllegalArgumentException("can not find haley type for value element: " + valElement);
		}
	}

	/**
	 * null is written as unknown-val and Uncertain.INSTANCE as uncertain-val, which getVal reads
	 * back as null and Uncertain.INSTANCE.
	 */
	public static void writeAttributeValue(Object value, byte type, XmlStringWriter xw)
	{
		if(value == null)
		{
			xw.writeElement("unknown-val", null);
		}
		else if(value == Uncertain.INSTANCE)
		{
			xw.writeElement("uncertain-val", null);
		}
		else if(value instanceof TemporalValue)
		{
			TemporalValue tv = (TemporalValue)value;

			// Index 0 is written bare as the first value, and each later index goes inside a
			// change-point element dated from that entry. For example, three entries give value0,
			// then change-point(date1) value1, then change-point(date2) value2.
			// parseAttributeValue reads this exact shape back.
			writeAttributeValue(tv.getValue(0), type, xw);

			for (int i = 1; i < tv.size(); i++)
			{					
				String dateStr =
					AttributeValueFormatUtils.toXmlString(tv.getDate(i).toLocalDate(),AttributeType.DATE);
				xw.openElement("change-point", new String[]{"date"},new String[]{dateStr});
				writeAttributeValue(tv.getValue(i), type, xw);
				xw.closeElement("change-point");
			}
		}
		else
		{
			xw.writeElement(getTypeXmlElement(type), AttributeValueFormatUtils.toXmlString(value, type));
		}
	}

	/**
	 * A VALUE_ONLY report writes nothing at all, not even an empty decision-report element.
	 */
	public static void writeDecisionReport(AssessDecisionReport dr, XmlStringWriter xw, boolean writeProps)
	{
		if (dr.getStyle() != OutcomeStyle.VALUE_ONLY)
		{
			xw.openElement("decision-report",new String[]{"report-style"},new String[]{OutcomeStyle.toString(dr.getStyle())});

			for (Object obj : dr.getChildren())
			{
				AssessDecisionNode child = (AssessDecisionNode)obj;
				writeDecisionNode(child, xw, writeProps);
			}

			xw.closeElement("decision-report");	
		}
	}

	public static void writeDecisionNode(AssessDecisionNode node, XmlStringWriter xw, boolean writeProps)
	{
		// A reference node writes only the referenced node's start tag and an already-proven
		// element, with no value or children, so a subtree proven elsewhere is not written again.
		if(node instanceof AssessReferenceDecisionNode)
		{
			writeRefDecisionNode((AssessReferenceDecisionNode)node, xw);
		}
		else
		{
			String nodeName;
			if (node instanceof AssessAttributeDecisionNode)
			{
				AssessAttributeDecisionNode attrNode = (AssessAttributeDecisionNode)node;
				nodeName = writeStartAttrDecisionNode(attrNode, xw);
				writeAttributeValue(attrNode.getVal(), attrNode.getValueType(), xw);
			}
			else
			{
				AssessRelationshipDecisionNode relNode = (AssessRelationshipDecisionNode)node;
				nodeName = writeStartRelDecisionNode(relNode, xw);
			}

			if (writeProps)
			{
				// Decision nodes of the 12.2 engine carry rule tags in place of properties, so there
				// are none to write.
				writeProperties(null, xw);
			}

			for(Object obj : node.getChildren())
			{
				AssessDecisionNode child = (AssessDecisionNode)obj;
				writeDecisionNode(child, xw, writeProps);
			}

			// Closes the element named by whichever start writer ran, so the open and close tags
			// always match.
			xw.closeElement(nodeName);	
		}
	}

	private static String writeStartAttrDecisionNode(AssessAttributeDecisionNode node, XmlStringWriter xw)
	{
		XmlAttributes attrs = new XmlAttributes(9);
		attrs.add("id", node.getId());
		attrs.add("entity-type",node.getInstance().getEntityId());

		// Hypothetical instances have no entity-id attribute; relationship nodes omit source under
		// the same condition.
		if (!node.isHypotheticalInstance())
		{
			attrs.add("entity-id",node.getInstance().getInstanceName());	
		}
		
		attrs.add("attribute-id",node.getAttributeId());
		attrs.add("type",AssessXmlUtils10.getTypeString(node.getValueType()));
		attrs.add("text",node.getText());
		
		
		// Open-ended relevance bounds (EARLIEST and LATEST) are left out; only real dates are
		// written, formatted as DATE.
		if(!node.getRelevanceStart().equals(YearMonthDay.EARLIEST))
		{
			attrs.add("start-relevance",
					AttributeValueFormatUtils.toXmlString(node.getRelevanceStart().toLocalDate(),AttributeType.DATE));
		}
		
		if(!node.getRelevanceEnd().equals(YearMonthDay.LATEST))
		{
			attrs.add("end-relevance",
					AttributeValueFormatUtils.toXmlString(node.getRelevanceEnd().toLocalDate(),AttributeType.DATE));
		}
		attrs.add("inferencing-type",node.getInferencingType());
		xw.openElement("attribute-decision-node",attrs);
		return "attribute-decision-node";
	}

	private static String writeStartRelDecisionNode(AssessRelationshipDecisionNode node, XmlStringWriter xw)
	{
		XmlAttributes attrs = new XmlAttributes(5);
		attrs.add("relationship-name",node.getRelationshipId());
		if (!node.isHypotheticalInstance())
		{
			attrs.add("source",node.getInstance().getInstanceName());
		}
		attrs.add("target",node.getTargetEntityId());
		attrs.add("id",node.getId());
		attrs.add("state",node.getState());
		
		xw.openElement("relationship-decision-node", attrs);
		return "relationship-decision-node";
	}

	public static void writeProperties(Map properties, XmlStringWriter xw)
	{
		// A null or empty map writes nothing. Keys and values are cast to String, so a map holding
		// other types fails with ClassCastException.
		if (properties != null && properties.size() > 0)
		{
			xw.openElement("properties");

			for (Object key : properties.keySet())
			{
				xw.writeElement("property", new String[]{"key"}, new String[]{(String)key}, (String)properties.get(key));
			}

			xw.closeElement("properties");
		}
	}
	
	/**
	 * The referenced node decides the element: a relationship node gives
	 * relationship-decision-node, and anything else is cast to an attribute node.
	 */
	private static void writeRefDecisionNode(AssessReferenceDecisionNode node, XmlStringWriter xw)
	{
		String elName;
		if (node.getReferencedNode() instanceof AssessRelationshipDecisionNode)
		{
			elName = writeStartRelDecisionNode(
					(AssessRelationshipDecisionNode)node.getReferencedNode(), xw);
		}
		else
		{
			elName = writeStartAttrDecisionNode(
					(AssessAttributeDecisionNode)node.getReferencedNode(), xw);
		}
		xw.writeElement("already-proven", node.getText());
		xw.closeElement(elName);
	}

	/**
	 * Reverses writeAttributeValue: the first value, then any sibling change-point elements. For
	 * example, <number-val>5</number-val><change-point
	 * date=D><number-val>7</number-val></change-point> gives TemporalValue(5, [ChangePoint(D,
	 * 7)]). With no change points the plain value is returned.
	 */
	public static Object parseAttributeValue(XMLEventReader xr)
	{
		try
		{
			Object val;

			val = getVal(xr);
			
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
			ArrayList cp = new ArrayList();
			while(event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("change-point"))
			{
				XMLUtilities.getNextSignificantEvent(xr);   // move past the change-point start element
				String dateStr = XMLUtilities.getAttributeValue(event.asStartElement(), XmlConstants.QDateAttr, null);
				// Change points without a date attribute are rejected. The date is truncated by
				// DateFormattingUtils before building the YearMonthDay, and any failure is
				// reported with the original string.
				if(dateStr == null)
				{
					throw new IllegalArgumentException("change points must specify a date");
				}

				YearMonthDay d;
				try
				{
					d = new YearMonthDay(DateFormattingUtils.truncateDate(dateStr));
				}
				catch(Exception ex)
				{
					throw new IllegalArgumentException("invalid changepoint date: " + dateStr);
				}

				Object cpVal = getVal(xr);
				cp.add(new ChangePoint(d, cpVal));

				// event still holds the change-point start element, so this reads forward until
				// the matching change-point end tag before the next sibling is examined.
				while(!XMLUtilities.isEndEventForTag(event, "change-point"))
				{
					event = XMLUtilities.getNextSignificantEvent(xr);
				}

				event = XMLUtilities.getNextSignificantEvent(xr, true);
			}

			if(cp.size() > 0)
			{
				val = new TemporalValue(val, cp);
			}

			return val;
		}
		catch (XMLStreamException ex)
		{
			// Stream errors are turned into IllegalArgumentException, the same type used for
			// malformed content.
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Reads one value element: uncertain-val gives Uncertain.INSTANCE, unknown-val gives null, and
	 * typed elements are parsed from their text in the JVM default time zone.
	 */
	static Object getVal(XMLEventReader xr)
	{
		try
		{
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);

			if(!isAttributeValueStart(event))
			{
				throw new IllegalArgumentException("expected the start of an attribute value element");
			}

			String name = event.asStartElement().getName().getLocalPart();
			Object val = null;
			if(name.equals("uncertain-val"))
			{
				val = Uncertain.INSTANCE;
			}
			else if (!name.equals("unknown-val"))
			{
				val = AttributeValueFormatUtils.fromXmlString(getHaleyTypeForVal(name), XMLUtilities.getAllCharacters(xr), TimeZone.getDefault());

			}

			// Reads forward to the end tag of the value element, so the reader is positioned after
			// it for the change-point check in parseAttributeValue.
			while (!XMLUtilities.isEndEventForTag(event, name))
			{
				event = XMLUtilities.getNextSignificantEvent(xr);
			}

			return val;
		}
		catch (XMLStreamException ex)
		{
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
	
	public static void writeEvent(AssessRuleEvent event, XmlStringWriter xw, boolean writeProps)
	{
		xw.openElement("event", new String[]{"entity-id", "name"}, 
				new String[]{event.getEntityInstanceIdentifier().getInstanceName(), event.getName()});

		String msg;
		// Error and warning events supply their own message; any other event uses its raw
		// parameters string as the message text.
		if (event instanceof AssessErrorRuleEvent)
		{
			msg = ((AssessErrorRuleEvent)event).getMessage();
		}
		else if (event instanceof AssessWarningRuleEvent)
		{
			msg = ((AssessWarningRuleEvent)event).getMessage();
		}
		else
		{
			msg = event.getParameters();
		}
		xw.writeElement("message", msg);

		xw.openElement("parameters");
		for (String param : event.getParsedParameters())
		{
			xw.writeElement("value", param);
		}
		xw.closeElement("parameters");

		// The decision report follows the parameters and may add nothing when its style is
		// VALUE_ONLY.
		writeDecisionReport(event.getDecisionReport(), xw, writeProps);

		xw.closeElement("event");
	}
	
	/**
	 * Joins all error messages with "; ". For example, two events "A" and "B" give "A; B", and an
	 * empty list gives an empty message. Each element must be an AssessErrorRuleEvent. The
	 * error-response body is wrapped in a SOAP fault with code "Client".
	 */
	static XmlStringWriter writeErrorEventFault(ServiceAction action, List errorEvents)
	{
		XmlStringWriter xw = new XmlStringWriter();
		xw.setCurrentPrefix(action.getParentService().getNamespacePrefix());
		xw.openElement("error-response");
		xw.writeElement("code", "assess.request.event.error");
		
		String eventMsgs = "";
		for (Object obj : errorEvents)
		{
			if (eventMsgs.length() > 0)
			{
				eventMsgs += "; ";
			}
			eventMsgs += ((AssessErrorRuleEvent)obj).getMessage();
		}
		xw.writeElement("message", eventMsgs);
		xw.closeElement("error-response");
		
		return SoapUtils.writeSoapFault("Client", "The rulebase generated the following error events", xw);
	}
}
