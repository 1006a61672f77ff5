/*
 * Builds the XML data document that a template-driven document generator fills in, and sends
 * requests to a document generation server. generateXmlDocument opens a UTF-8 stream writer over
 * an in-memory buffer and hands it to generateXml, which walks the rule session's global entity
 * instance. writeEntityInstance writes each public attribute, then a relationships block, then
 * recurses through writeEntity into every child entity's instances. Attributes carry their current
 * value, temporal change points and any decision reports the template asks for, and
 * writeDecisionReportNode recurses through the report tree. toXmlString and getTypeString share
 * one set of byte type codes, and the static methods keep no state between calls apart from the
 * logger.
 */
package com.oracle.determinations.interview.engine.plugins.docgen;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.local.temporal.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationServerException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.screens.template.DocumentTemplate;
import com.oracle.determinations.interview.util.TypedInputStream;
import com.oracle.determinations.util.xds.DecisionReportTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Holds only static helpers; the private constructor stops anyone from creating an instance.
 */
public class BIPDocGenUtils {

    /**
     * Base path for template resource bundles.
     */
    public static final String TEMPLATE_RB_BASE_PATH = "templates/";
    
    //The logger
    private static Logger logger = Logger.getLogger(BIPDocGenUtils.class);
    
    // Constants

    private static final String KNOWN_STATE = "known";
    
    /**
     * The three state strings fill every "state" attribute, on attribute values, change points,
     * relationships and decision report nodes.
     */
    private static final String UNCERTAIN_STATE = "uncertain";
    
    private static final String UNKNOWN_STATE = "unknown";
        
    /**
     * Appended to an attribute name, so an attribute "income" gets a sibling element
     * "income_value" holding its locale-formatted current value.
     */
    private static final String ATTR_VAL_POSTFIX = "_value";
    
    /**
     * Appended to an attribute name, so "income" also gets "income_text" holding the attribute's
     * sentence in its current form.
     */
    private static final String ATTR_TEXT_POSTFIX = "_text";
    
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    
    private static final String XSI_NS_PREFIX = "xsi";
    
    /**
     * The three patterns below are not final but nothing here reassigns them; toXmlString builds a
     * new formatter from them on every call, so no formatter instance is shared between threads.
     */
    private static String DATE_FORMAT = "yyyy-MM-dd";

    private static String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    
    /**
     * One digit is always kept after the point and up to 24 more appear only when needed, with no
     * grouping separator: 5.0 gives "5.0", 0.25 gives "0.25" and 1234.5 gives "1234.5".
     */
    private static String DOUBLE_FORMAT = "0.0########################";

    /**
     * Element name for an attribute's current value inside its main element.
     */
    private static final String XmlValEl = "value";

    private BIPDocGenUtils() {
        // to prevent class instantiation.
    }

    /**
     * Gets the path to the RB file using the given locale and the template name.
     *
     * @param locale the locale of the RB to retrieve
     * @param templateName the template name of the RB
     */
    public static String getRbTemplatePath(String locale, String templateName) {
        // The base path already ends in "/", so only one separator is added: locale "en-US" and
        // template "letter.rtf" give "templates/en-US/letter.rtf".
        return TEMPLATE_RB_BASE_PATH + locale + "/" + templateName;
    }
    
    /**
     * Generates the XML data document for the given interview session and template.
     * 
     * @param iSession Interview session for which document is generated.
     * @param template DocumentTemplate is used to generate the data that will be filled in template
     * 
     * @return TypedInputStream of type "text/xml" containing the generated XML data
     */
    public static TypedInputStream generateXmlDocument(InterviewSession iSession, DocumentTemplate template) {
        // The whole document is built in memory and only handed back once complete, so a failure
        // part way through never returns a partial stream.
        XMLOutputFactory xof = XMLOutputFactory.newInstance();  
        ByteArrayOutputStream bos = new ByteArrayOutputStream();       
        // Create XMLStreamWriter for the byte array output stream
        XMLStreamWriter writer = null;
        try {
            writer = xof.createXMLStreamWriter(bos, "UTF-8");
            // Start and end document wrap generateXml, which writes only the root element and can
            // therefore also be used on a writer the caller opened.
            writer.writeStartDocument();
            generateXml(writer, iSession, template);
            writer.writeEndDocument();
            // Flushing before toByteArray is required; without it, bytes still buffered in the
            // writer would be missing from the returned stream.
            writer.flush();
            return new TypedInputStream("text/xml", new ByteArrayInputStream(bos.toByteArray()));
        } catch(Exception ex) {
            // InterviewEngineException subtypes pass through unchanged so their specific type
            // reaches the caller; anything else is wrapped with the template id.
            if(ex instanceof InterviewEngineException) {
                throw (InterviewEngineException) ex;
            } else {
                throw new DocumentGenerationException(template.getId(), ex);
            }            
        } finally {
            // Closing the writer does not close the byte array stream, which needs no closing; a
            // close failure is only logged at debug so it cannot hide the result or the original
            // exception.
            try {
                if(writer != null) {
                    writer.close();
                }
            } catch(Exception ex) {
                logger.debug(ex.getMessage(), ex);
            }
        }
    }

    public static void generateXml(XMLStreamWriter writer, InterviewSession iSession, DocumentTemplate template) {
        // The global entity instance is the single root, and everything else is reached from it
        // through child entities.
        EntityInstance globalEI = iSession.getRuleSession().getGlobalEntityInstance();
        try {
            writer.writeStartElement("global-instance");
            // The xsi namespace is declared on the root so the "xsi:nil" attributes written below,
            // which use a literal prefix, are bound in the output.
            writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            writeEntityInstance(writer, globalEI, template);
            writer.writeEndElement();
        }
        catch (Exception ex) {
            // This catch also picks up IllegalArgumentException from toXmlString and
            // getTypeString, since the inner methods only catch XMLStreamException.
            logger.error("Could not generate the XML data required for Document Generation from the current session: " + ex.getMessage(), ex);
            if (ex instanceof DocumentGenerationException) {
                throw (DocumentGenerationException)ex;
            }
            else {
                throw new DocumentGenerationException("Error generating XML data: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Writes the contents of an instance in a fixed order: attribute elements, then an optional
     * relationships element, then one list element per child entity; the caller owns the enclosing
     * element.
     */
    public static void writeEntityInstance(XMLStreamWriter writer, EntityInstance entityInstance, DocumentTemplate template) {
        Entity entity = entityInstance.getEntity();
        for (Object obj : entity.getAttributes()) {
            Attribute attr = (Attribute)obj;
            // Only include public attributes
            boolean hasPublicName = attr.getName().indexOf('@') == -1;
            if (hasPublicName) {
                writeAttribute(writer, entityInstance, attr, template);
            }
        }
        
        // All non-containment relationships go into a single 'relationships' object for an EntityInstance
        ArrayList refRels = new ArrayList();
        for (Object obj : entity.getRelationships()) {
            Relationship rel = (Relationship)obj;
            // Only look at reference relationships - ignore containment ones since these get
            // represented as entity children lists
            if (!rel.isContainmentRelationship()) {
                // A reference relationship is included when it is known or has at least one known
                // target, so a relationship that is unknown but partly populated still appears.
                if (rel.isKnown(entityInstance)  || rel.getKnownTargets(entityInstance).size() > 0) {
                    refRels.add(rel);
                }
            }
        }
        try {
            // The relationships wrapper is omitted entirely when no reference relationship
            // qualifies, rather than written empty.
            if (refRels.size() > 0) {
                writer.writeStartElement("relationships");        
                for (Object obj : refRels) {
                    writeRel(writer, (Relationship)obj, entityInstance);
                }
                writer.writeEndElement();
            }
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing references relationships for entity instance: " + entity.getName() + "[" + entityInstance.getName() + "]", ex);
        }
    
        // Recursion through writeEntity and back into writeEntityInstance makes the XML mirror the
        // containment tree, one nesting level per child entity.
        for (Object childEntity : entity.getChildEntities()) {
            writeEntity(writer, entityInstance,(Entity)childEntity, template);
        }
    }

    /**
     * Writes one element named after the relationship, with state and inferred attributes, then a
     * target element per known target; unknown targets are never listed.
     */
    private static void writeRel(XMLStreamWriter writer, Relationship rel, EntityInstance source) {
        try {
            writer.writeStartElement(rel.getName());
            // Uncertain is checked before known, so a relationship that reports both is written as
            // "uncertain"; getRelState applies the same order.
            if (rel.isUncertain(source)) {
                writer.writeAttribute("state", UNCERTAIN_STATE);
            }
            else if (rel.isKnown(source)) {
                writer.writeAttribute("state", KNOWN_STATE);
            }
            else {
                writer.writeAttribute("state", UNKNOWN_STATE);
            }
            // Write the 'inferred' attribute
            writer.writeAttribute("inferred", rel.isInferred(source)?"true":"false");
        
            for (Object obj : rel.getKnownTargets(source)) {
                writeRelTarget(writer, (EntityInstance)obj);
            }
            // End <rel> element
            writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing relationship: " + rel.getName(), ex);
        }
    }

    /**
     * Returns the relationship state with the same precedence as writeRel: uncertain first, then
     * known, otherwise unknown.
     */
    private static String getRelState(Relationship rel, EntityInstance source) {
        if (rel.isUncertain(source)) {
            return UNCERTAIN_STATE;
        }
        else if (rel.isKnown(source)) {
            return KNOWN_STATE;
        }
        else {
            return UNKNOWN_STATE;
        }
    }

    /**
     * Writes a target element carrying the instance name; its text is the formatted identifying
     * attribute value, and the element stays empty when the target entity has no identifying
     * attribute.
     */
    private static void writeRelTarget(XMLStreamWriter writer, EntityInstance target) {
        try {
            Attribute idAttr = target.getEntity().getIdentifyingAttribute();
            writer.writeStartElement("target");
            writer.writeAttribute("instance-id", target.getName());
            if (idAttr != null) {
                writer.writeCharacters(idAttr.getFormattedValue(target));
            }
            writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing relationship target: " + target.getEntity().getName() + "[" + target.getName() + "]", ex);
        }
    }

    /**
     * Writes a "list-<entity>" wrapper even when the parent has no instances of that child entity,
     * so the template always finds the list element; each instance becomes an element named after
     * the entity with an "id" attribute.
     */
    private static void writeEntity(XMLStreamWriter writer, EntityInstance parentInstance, Entity childEntity, DocumentTemplate template) {
        try {
            writer.writeStartElement("list-" + childEntity.getName());
            // Iterate through child entity instances
            for (Object childEntityInstance : parentInstance.getChildren(childEntity)) {
                writer.writeStartElement(childEntity.getName());
                // Write id attribute
                writer.writeAttribute("id", ((EntityInstance)childEntityInstance).getName());
                // Write entity instance details
                writeEntityInstance(writer, (EntityInstance)childEntityInstance, template);
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing entity: " + childEntity.getName(), ex);
        }
    }

    /**
     * Produces three sibling elements per attribute: "<name>_value" with the formatted value,
     * "<name>_text" with the current sentence, and "<name>" with inferred, question and type
     * attributes, a value child, change-point children and any decision reports.
     */
    private static void writeAttribute(XMLStreamWriter writer, EntityInstance entityInstance, Attribute attr, DocumentTemplate template) {
        String name = attr.getName();
        try {
            // Write attribute value
            writer.writeStartElement(name + ATTR_VAL_POSTFIX);
            // Passing false leaves out the unformatted value here, because the raw value is
            // written separately inside the main attribute element below.
            writeFormattedAttributeValue(writer, attr, entityInstance, false);
            writer.writeEndElement();
        
            // Write attribute text
            writer.writeStartElement(name + ATTR_TEXT_POSTFIX);
            writer.writeCharacters(attr.getSubstitutedText(entityInstance, SentenceForm.CURRENT));
            writer.writeEndElement();
    
            // Write the attribute itself
            writer.writeStartElement(name);
            writer.writeAttribute("inferred", attr.isInferred(entityInstance) ? "true" : "false");
            // Write the attribute question
            writer.writeAttribute("question", attr.getSubstitutedText(entityInstance, SentenceForm.QUESTION));
            // Write the type
            writer.writeAttribute("type", getTypeString(attr.getValueType()));

            // Now we write each of the attribute values (current and change points, if any)
            Object attrVal = attr.getValue(entityInstance);
            Object curVal = attrVal;
            // For a temporal value, index 0 is the current value and indexes from 1 are change
            // points, written after the current value element.
            if (attrVal instanceof TemporalValue) {
                // We just need the current value
                curVal = ((TemporalValue)attrVal).getValue(0);
            }

            // Write the current attribute value
            writer.writeStartElement(XmlValEl);
            // Set the "state" attribute based on whether value is known or unknown
            writer.writeAttribute("state", getAttrStateString(curVal));
            // Only write a value if we have one
            if (curVal != null && curVal != Uncertain.INSTANCE) {
                writer.writeCharacters(toXmlString(curVal, attr.getValueType()));
            }
            else {
                writer.writeAttribute(XSI_NS_PREFIX+":nil", "true");
            }
            writer.writeEndElement();

            if (attrVal instanceof TemporalValue) {
                TemporalValue tv = (TemporalValue)attrVal;
                // Iterate over the change points
                for (int i=1; i<tv.size(); i++) {
                    curVal = tv.getValue(i);
                    writer.writeStartElement("change-point");
                    // Attributes must be written before any characters on an element, which is why
                    // date and state come before the value text.
                    writer.writeAttribute("date", toXmlString(
                            tv.getDate(i).toEngineDate(), (byte) 16));
                    // Set the "state" attribute based on whether value is known or unknown
                    writer.writeAttribute("state", getAttrStateString(curVal));
                    // Only write a value if we have one
                    if (curVal != null && curVal != Uncertain.INSTANCE) {
                        writer.writeCharacters(toXmlString(curVal, attr.getValueType()));
                    }
                    else {
                        writer.writeAttribute(XSI_NS_PREFIX+":nil", "true");
                    }
                    writer.writeEndElement();
                }
            }
        
            // Output any decision reports for this attribute for each of the targets included for this template
            DecisionReportTarget[] targetItems = template.getIncludedDecisionReports();
            // Every included target whose attribute id matches this attribute name adds its own
            // decision-report element, so two matching targets produce the report twice; the
            // report is rebuilt for each match.
            for (int targetIdx=0; targetIdx<targetItems.length; targetIdx++) {
                DecisionReportTarget target = targetItems[targetIdx];
                if (name.equals(target.getAttributeId())) {
                    DecisionReportNode dr = attr.getDecisionReport(entityInstance, DecisionReportOptions.RELEVANT);
                    writer.writeStartElement("decision-report");
                    writeDecisionReportNode(writer, dr);
                    writer.writeEndElement();
                }
            }
            // Close the Attribute element
            writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing attribute '" + name + "' in entity '" + entityInstance.getEntity().getName() + "'", ex);
        }
    }

    /**
     * Maps a single value, never a TemporalValue, to its state string; any object other than null
     * or Uncertain.INSTANCE counts as known.
     */
    private static String getAttrStateString(Object val) {
        if (val == null) {
            return UNKNOWN_STATE;
        }
        else if (val == Uncertain.INSTANCE) {
            return UNCERTAIN_STATE;
        }
        else {
            return KNOWN_STATE;
        }
    }

    /**
     * Writes a value element with locale-formatted text from the session's formatter, followed by
     * formatted change points; with includeUnformattedVal set it also adds locale-independent
     * "unformatted-value" and "unformatted-date" attributes for parsing.
     */
    private static void writeFormattedAttributeValue(XMLStreamWriter writer,
                                                     Attribute        attr,
                                                     EntityInstance   instance, boolean includeUnformattedVal) {
        Formatter formatter = instance.getSession().getFormatter();
        Object attrVal = attr.getValue(instance);
        try {
            Object val = attrVal;
            if (attrVal instanceof TemporalValue) {
                // We just need the current value of the attribute
                val = ((TemporalValue)attrVal).getValue(0);
            }
            writer.writeStartElement("value");
            // Set the "state" attribute based on whether value is known or unknown
            writer.writeAttribute("state", getAttrStateString(val));
            // If state is known and the value is not text, write out the 'unformatted-value' if required
            if (includeUnformattedVal && attr.getValueType() != 2 && val != null && val != Uncertain.INSTANCE) {
                // Include the unformatted value as an attribute
                writer.writeAttribute("unformatted-value", toXmlString(val, attr.getValueType()));
            }

            // The formatter is called even for null or uncertain values, so its own text for those
            // states appears instead of an empty element.
            writer.writeCharacters(formatter.getFormattedValue(attr.getValueType(), val, attr));
            writer.writeEndElement();

            if (attrVal instanceof TemporalValue) {
                TemporalValue tv = ((TemporalValue)attrVal);
                for (int i=1; i<tv.size(); i++) { // Skip value at index 0 - this is current value.
                    writer.writeStartElement("change-point");
                    Date cpDate = tv.getDate(i).toEngineDate();
                    Object cpVal = tv.getValue(i);
                    // Write the change point value's state
                    writer.writeAttribute("state", getAttrStateString(tv.getValue(i)));
                    // Change point dates are formatted as type 16 (date) through the same
                    // formatter, so they follow the session's locale like the values do.
                    writer.writeAttribute("date", formatter.getFormattedValue((byte) 16, cpDate, attr));
                    if (includeUnformattedVal) {
                        // Write out the unformatted date
                        writer.writeAttribute("unformatted-date", toXmlString(cpDate, (byte) 16));
                        // If state known, then write out the unformatted value as well
                        if (attr.getValueType() != 2 && cpVal != null && cpVal != Uncertain.INSTANCE) {
                            writer.writeAttribute("unformatted-value", toXmlString(cpVal, attr.getValueType()));
                        }
                    }
                    writer.writeCharacters(formatter.getFormattedValue(attr.getValueType(), cpVal, attr));
                    writer.writeEndElement();
                }
            }
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing formatted value for attribute: " + attr.getName(), ex);
        }
    }    
    
    /**
     * Writes one report node and, nested inside it, all its children recursively, so the XML keeps
     * the report's tree shape.
     */
    private static void writeDecisionReportNode (XMLStreamWriter writer, DecisionReportNode decisionReportNode) {
        EntityInstance entityInstance = decisionReportNode.getEntityInstance();
        try {
            // A node with an attribute becomes "attribute-node"; any other node becomes
            // "relationship-node", and one with neither attribute nor relationship carries only
            // its children.
            writer.writeStartElement(decisionReportNode.getAttribute() != null ? "attribute-node" : "relationship-node");
            if (decisionReportNode.getAttribute() != null) {
                Attribute attr = decisionReportNode.getAttribute();
                writer.writeAttribute("id", decisionReportNode.getNodeId() + "");
                writer.writeAttribute("entity-id", entityInstance.getEntity().getName());
                writer.writeAttribute("instance-id", entityInstance.getName());
                writer.writeAttribute("attribute-id", attr.getName());
                writer.writeAttribute("type", getTypeString(attr.getValueType()));
                writer.writeAttribute("question", attr.getSubstitutedText(entityInstance, SentenceForm.QUESTION));
                writer.writeAttribute("text", attr.getSubstitutedText(entityInstance, SentenceForm.CURRENT));
                writer.writeAttribute("inferred", attr.isInferred(entityInstance) ? "true" : "false");
                // Only include the relevance if it's not the default
                if (decisionReportNode.getStartRelevance() != YearMonthDay.EARLIEST) {
                    writer.writeAttribute("start-relevance", toXmlString(decisionReportNode.getStartRelevance().toEngineDate(),
                                                                             (byte) 16));
                }
                if (decisionReportNode.getEndRelevance() != YearMonthDay.LATEST) {
                    writer.writeAttribute("end-relevance", toXmlString(decisionReportNode.getEndRelevance().toEngineDate(),
                                                                           (byte) 16));
                }
                // True here adds the unformatted value and dates, so a report node carries both
                // display text and parseable values.
                writeFormattedAttributeValue(writer, attr, entityInstance, true);
            }
            else if (decisionReportNode.getRelationship() != null) {
                Relationship rel = decisionReportNode.getRelationship();
                writer.writeAttribute("id", decisionReportNode.getNodeId() + "");
                writer.writeAttribute("relationship-id", rel.getName());
                writer.writeAttribute("source-entity-id", entityInstance.getEntity().getName());
                writer.writeAttribute("source-instance-id", entityInstance.getName());
                writer.writeAttribute("target-entity-id", rel.getTargetEntity().getName());
                writer.writeAttribute("state", getRelState(rel, entityInstance));
                writer.writeAttribute("inferred", rel.isInferred(entityInstance) ? "true" : "false");
                // Only include the relevance if it's not the default
                if (decisionReportNode.getStartRelevance() != YearMonthDay.EARLIEST) {
                    writer.writeAttribute("start-relevance", toXmlString(decisionReportNode.getStartRelevance().toEngineDate(),
                                                                             (byte) 16));
                }
                if (decisionReportNode.getEndRelevance() != YearMonthDay.LATEST) {
                    writer.writeAttribute("end-relevance", toXmlString(decisionReportNode.getEndRelevance().toEngineDate(),
                                                                           (byte) 16));
                }
                // Known targets are listed before the child nodes, and the element is closed only
                // after the children.
                for (Object childObject : rel.getKnownTargets(entityInstance)) {
                    writeRelTarget(writer, (EntityInstance)childObject);
                }
            }
            for (Object childObject : decisionReportNode.getChildren()) {
                DecisionReportNode childNode = (DecisionReportNode)childObject;
                writeDecisionReportNode(writer, childNode);
            }
            
            writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing decision report node: " + decisionReportNode.toString(), ex);
        }
    }

    /**
     * Converts a value to the locale-independent text used in the XML, keyed by the same type
     * codes as getTypeString. Codes 8, 4 and 12 (number or currency) all require a Double. Any
     * type mismatch throws IllegalArgumentException. Callers only catch XMLStreamException, so
     * this surfaces through generateXml's catch-all as a DocumentGenerationException.
     */
    public static String toXmlString(Object value, byte type) {
        switch (type) {
            case 1:
                if(!(value instanceof Boolean)) {
                    throw new IllegalArgumentException("expected Boolean value");
                }
                // Booleans become "true" or "false", independent of locale.
                return value == Boolean.TRUE ? "true" : "false";
            case 8:  
            case 4:
            case 12:{                
                if(!(value instanceof Double)) {
                    throw new IllegalArgumentException("expected Number value");
                }
                // A US symbol set fixes the decimal point as "." whatever the default locale, so
                // 1234.5 always becomes "1234.5" and never uses a comma.
                DecimalFormat numFormat = new DecimalFormat(DOUBLE_FORMAT, new DecimalFormatSymbols(Locale.US));
                return numFormat.format(value);
            }
            case 2:
                if(!(value instanceof String)) {
                    throw new IllegalArgumentException("expected String value");
                }
                return (String) value;
            case 16:
                if(!(value instanceof Date)) {
                    throw new IllegalArgumentException("expected Date value");
                }
                // Type 16 keeps the date only, in year-month-day order with zero-padded fields.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, new DateFormatSymbols(Locale.US));
                return dateFormat.format((Date) value);
            case 64:{
                if(!(value instanceof Date)) {
                    throw new IllegalArgumentException("expected Date value");
                }
                // Type 64 adds the time after a literal "T" on a 24-hour clock to the second, with
                // no time zone in the text.
                SimpleDateFormat dtFormat = new SimpleDateFormat(DATE_TIME_FORMAT, new DateFormatSymbols(Locale.US));
                return dtFormat.format((Date) value);
            }
            case -128:{
                if(!(value instanceof TimeOfDay)) {
                    throw new IllegalArgumentException("expected TimeOfDay value");
                }
                // Time of day text comes from the engine's own time formatting helper rather than
                // a pattern here.
                return HaleyDateFormat.formatTime((TimeOfDay) value);
            }
            default:
                // An unknown type code, or a value of the wrong class above, throws
                // IllegalArgumentException rather than writing any text.
                throw new IllegalArgumentException("unrecognised type: " + type);
        }
    }

    /**
     * Gives the readable name used in "type" attributes for each value type code; the same codes
     * drive toXmlString, and any other code throws.
     */
    private static String getTypeString(byte type) {
        switch (type) {
            case 2: return "text";
            case 1: return "boolean";
            case 4: return "number";
            case 8: return "currency";
            case 12: return "number or currency";
            case 16: return "date";
            case 64: return "datetime";
            case -128: return "timeofday";
            default:
                throw new IllegalArgumentException("invalid type: " + type);
        }
    }

    /**
     * Posts the content as UTF-8 text to the given URL with an "action" request header and returns
     * the response body stream, which the caller must read and close.
     */
    static InputStream sendRequest(String action, String content, String docGenServerURL) {
        InputStream xmlInputStream = null;
        try {
            URL url = new URL(docGenServerURL);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Caching is turned off so every call reaches the server instead of being answered
            // from a stored response.
            connection.setUseCaches(false);
            connection.setRequestProperty("content-type", "text/plain; charset=utf-8");
            connection.setRequestProperty("action", action);                
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());               
            try {
                outputStream.write(content.getBytes("UTF-8"));
                outputStream.flush();
            } finally {
                // The request stream is closed in finally so a failed write does not leave it
                // open; closing it finishes the request body before the response is read.
                outputStream.close();
            }
            // Reading the input stream is what waits for the server's response, so network and
            // server errors surface here as exceptions.
            xmlInputStream = connection.getInputStream();
        }  
        catch (Exception e) {
            // Any failure, from a malformed URL to an I/O error, is logged with its cause and
            // replaced by a DocumentGenerationServerException built from the URL alone.
            logger.fatal("Could not send request to server", e);
            throw new DocumentGenerationServerException(docGenServerURL);
        }
        return xmlInputStream;
    }
}
