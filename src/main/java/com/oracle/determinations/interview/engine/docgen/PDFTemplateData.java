/*
 * Turns a rule session into an XML data document for a document template. generateData wraps
 * generateXml with a UTF-8 stream writer and returns the bytes. generateXml writes a
 * global-instance root and hands off to writeEntityInstance, which recurses through containment.
 * For each instance it writes public-named attributes, then a relationships element for reference
 * relationships, then one list element per public-named child entity holding an element per child
 * instance. Write errors surface as DocumentGenerationException naming the item being written.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.util.xds.DecisionReportTarget;
import com.oracle.determinations.util.io.ByteBufferOutputStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PDFTemplateData {

    private static Logger logger = LogManager.getLogger(PDFTemplateData.class);

    private static final String KNOWN_STATE = "known";
    private static final String UNCERTAIN_STATE = "uncertain";
    private static final String UNKNOWN_STATE = "unknown";

    /**
     * Each public attribute yields sibling elements named by its name plus these suffixes; an
     * attribute income gives income_value, income_unformatted_value, income_text and
     * income_question.
     */
    private static final String ATTR_VAL_POSTFIX = "_value";
    private static final String ATTR_UNFORMATTED_VAL_POSTFIX = "_unformatted_value";
    private static final String ATTR_TEXT_POSTFIX = "_text";
    private static final String ATTR_QUESTION_POSTFIX = "_question";
    private static final String ATTR_DECISION_REPORT_NODE = "_decision_report_node";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSI_NS_PREFIX = "xsi";

    /**
     * As generateData(InterviewSession, DocumentTemplate), from the given entity instance (null
     * for the global instance) and everything below it.
     */
    public static ByteBuffer generateData(InterviewSession iSession, DocumentTemplate template, EntityInstance entityInstance) {
        ByteBufferOutputStream dataOutStream = new ByteBufferOutputStream();
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(dataOutStream, "utf-8");
            generateXml(writer, iSession, template, entityInstance);
            // The writer is flushed but not closed; the flush pushes buffered output into the byte
            // stream before toByteBuffer reads it, and without it the returned data could be
            // truncated.
            writer.flush();
        } catch (XMLStreamException e) {
            // Only XMLStreamException from creating or flushing the writer is caught here; errors
            // inside generateXml already arrive as DocumentGenerationException.
            throw new DocumentGenerationException(template.getId(), e);
        }
        return dataOutStream.toByteBuffer();
    }

    /**
     * Same as the four-argument form with a null instance, so output starts at the session's
     * global instance.
     */
    public static ByteBuffer generateData(InterviewSession iSession, DocumentTemplate template) {
        ByteBufferOutputStream dataOutStream = new ByteBufferOutputStream();
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(dataOutStream, "utf-8");
            generateXml(writer,iSession,template);
            writer.flush();
        } catch (XMLStreamException e) {
            throw new DocumentGenerationException(template.getId(), e);
        }
        return dataOutStream.toByteBuffer();
    }

    public static void generateXml(XMLStreamWriter writer,InterviewSession iSession,
                                            DocumentTemplate template) {
        generateXml(writer, iSession, template, null);
    }

    /**
     * As generateXml(XMLStreamWriter, InterviewSession, DocumentTemplate), from the given entity
     * instance (null for the global instance); the root element keeps its name.
     */
    public static void generateXml(XMLStreamWriter writer,InterviewSession iSession,
                                            DocumentTemplate template, EntityInstance entityInstance) {

        // A null instance falls back to the global instance; a given instance becomes the root
        // content, so its ancestors and siblings are left out.
        EntityInstance globalEI = (entityInstance != null) ? entityInstance : iSession.getRuleSession().getGlobalEntityInstance();

        try {
            writer.writeStartElement("global-instance");
            writer.writeAttribute("xmlns:" + XSI_NS_PREFIX, XSI_NS);
            writeEntityInstance(writer, globalEI, template, iSession);
            writer.writeEndElement();
        } catch (Exception ex) {
            logger.error("Could not generate the XML data required for Document Generation from the current session: " +
                ex.getMessage(), ex);
            if (ex instanceof DocumentGenerationException) {
                throw (DocumentGenerationException) ex;
            } else {
                throw new DocumentGenerationException("Error generating XML data: " + ex.getMessage(), ex);
            }
        }

    }

    private static void writeEntityInstance(XMLStreamWriter writer,
                                            EntityInstance entityInstance,
                                            DocumentTemplate template,
                                            InterviewSession iSession) {

        Entity entity = entityInstance.getEntity();
        // Attributes without a public name are skipped, so none of their elements appear.
        for (Attribute attr : entity.getAttributes()) {
            if (attr.hasPublicName()) {
                writeAttribute(writer, entityInstance, attr, template);
            }
        }

        //Build a list of all non-containment relationships that are known or have a known target
        ArrayList<Relationship> refRels = new ArrayList<Relationship>();
        // A reference relationship qualifies when it is known on this instance or has at least one
        // known target, so unknown relationships with no targets produce nothing.
        for (Relationship rel : entity.getRelationships()) {
            if (!rel.isContainmentRelationship()) {
                if (rel.isKnown(entityInstance) ||
                    rel.getKnownTargets(entityInstance).size() > 0) {
                    refRels.add(rel);
                }
            }
        }

        try {
            // The wrapper is written only if some relationship qualified; the public-name filter
            // is applied per relationship inside it.
            if (refRels.size() > 0) {
                writer.writeStartElement("relationships");
                for (Relationship refRel : refRels) {
                    if (refRel.hasPublicName()) {
                        writeRel(writer, refRel, entityInstance);
                    }
                }
                writer.writeEndElement();
            }
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing references relationships for entity instance: " +
                entity.getName() + "[" + entityInstance.getName() + "]", ex);
        }

        //Write child entities (containment relationships)
        for (Entity childEntity : entity.getChildEntities()) {
            // Each public child entity gets a list element even when this instance has none of its
            // children, in which case the list is empty.
            if (childEntity.hasPublicName()) {
                writeEntity(writer,entityInstance, childEntity, template, iSession);
            }
        }

    }

    /**
     * Writes one element named by the relationship, with state and inferred as attributes and a
     * target element per known target; with no known targets the element carries only attributes.
     */
    private static void writeRel(XMLStreamWriter writer,
                                 Relationship rel,
                                 EntityInstance source) {

        try {
            writer.writeStartElement(rel.getName());
            writer.writeAttribute("state", getRelState(rel,source));
            writer.writeAttribute("inferred", (rel.isInferred(source)) ? "true" : "false");

            for (EntityInstance target : rel.getKnownTargets(source)) {
                writeRelTarget(writer, target);
            }

            writer.writeEndElement();

        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing relationship: " + rel.getName(), ex);
        }
    }

    private static String getRelState(Relationship rel, EntityInstance source) {

        // Uncertain is checked before known, so when both hold the state is uncertain; neither
        // gives unknown.
        if (rel.isUncertain(source)) {
            return UNCERTAIN_STATE;
        } else if (rel.isKnown(source)) {
            return KNOWN_STATE;
        } else {
            return UNKNOWN_STATE;
        }

    }

    private static void writeRelTarget(XMLStreamWriter writer,
                                       EntityInstance target) {
        try {
            Attribute idAttr = target.getEntity().getIdentifyingAttribute();
            writer.writeStartElement("target");
            writer.writeAttribute("instance-id", target.getName());
            // instance-id always carries the instance name; the formatted identifying value is
            // added as text only when the target's entity has an identifying attribute, otherwise
            // the element is empty.
            if (idAttr != null) {
                writer.writeCharacters(idAttr.getFormattedValue(target));
            }
            writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing relationship target: " +
                target.getEntity().getName() + "[" + target.getName() + "]", ex);
        }
    }

    private static void writeEntity(XMLStreamWriter writer,
                                    EntityInstance parentInstance,
                                    Entity childEntity,
                                    DocumentTemplate template,
                                    InterviewSession iSession) {

        try {
            // Instances are wrapped in list-<entity>, and each child element carries its instance
            // name in an id attribute before recursing, so XML nesting mirrors containment.
            writer.writeStartElement("list-" + childEntity.getName());
            for (EntityInstance childEntityInstance : parentInstance.getChildren(childEntity)) {
                writer.writeStartElement(childEntity.getName());
                writer.writeAttribute("id", childEntityInstance.getName());
                writeEntityInstance(writer, childEntityInstance, template, iSession);
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing entity: " + childEntity.getName(), ex);
        }


    }

    private static void writeAttribute(XMLStreamWriter writer,
                                       EntityInstance entityInstance,
                                       Attribute attr,
                                       DocumentTemplate template) {

        String name = attr.getName();

        try {
            // The element order is fixed: formatted value, unformatted value, current-form text,
            // question-form text, then any decision report.
            writer.writeStartElement(name + ATTR_VAL_POSTFIX);
            writeFormattedAttributeValue(writer, attr, entityInstance);
            writer.writeEndElement();

            writer.writeStartElement(name + ATTR_UNFORMATTED_VAL_POSTFIX);
            writeUnformattedAttributeValue(writer, attr, entityInstance);
            writer.writeEndElement();

            writer.writeStartElement(name + ATTR_TEXT_POSTFIX);
            // Both text elements come from the attribute's substituted sentence text for this
            // instance, in current and question form respectively.
            writer.writeCharacters(attr.getSubstitutedText(entityInstance, SentenceForm.CURRENT));
            writer.writeEndElement();

            writer.writeStartElement(name + ATTR_QUESTION_POSTFIX);
            writer.writeCharacters(attr.getSubstitutedText(entityInstance, SentenceForm.QUESTION));
            writer.writeEndElement();

            writeAttributeDecisionReport(writer, entityInstance, attr, template);

        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing attribute '" + name +
                "' in entity '" + entityInstance.getEntity().getName() + "'", ex);
        }

    }

    private static void writeAttributeDecisionReport(XMLStreamWriter writer,
                                                     EntityInstance entityInstance,
                                                     Attribute attr,
                                                     DocumentTemplate template) throws XMLStreamException {

        DecisionReportTarget[] targetItems;
        DecisionReportNode dr;
        String name = attr.getName();
        targetItems = template.getIncludedDecisionReports();
        // Every included entry whose attribute id equals this attribute's name adds a
        // decision-report element, so an attribute listed twice gets two and an unlisted one gets
        // none.
        for (int targetIdx = 0; targetIdx < targetItems.length; targetIdx++) {

            DecisionReportTarget target = targetItems[targetIdx];
            if(name.equals(target.getAttributeId())){
                dr = attr.getDecisionReport(entityInstance, DecisionReportOptions.RELEVANT);
                writer.writeStartElement("decision-report");
                // Only direct children of the report root are written, each as name plus
                // _decision_report_node; children with null text are skipped and deeper levels are
                // not visited.
                for (DecisionReportNode childDr : dr.getChildren()) {
                    String text = childDr.getCurrentText();
                    if(text != null){
                        writer.writeStartElement(name + ATTR_DECISION_REPORT_NODE);
                        writer.writeCharacters(text);
                        writer.writeEndElement();
                    }
                }
                writer.writeEndElement();
            }
        }
    }


    private static void writeUnformattedAttributeValue(XMLStreamWriter writer,
                                                       Attribute attr,
                                                       EntityInstance instance) {

        Object attrVal = attr.getValue(instance);
        // The rulebase's time zone is passed so dates and times are rendered in that zone rather
        // than the JVM default.
        TimeZone tz = attr.getEntity().getRulebase().getTimeZone();

        try {
            Object val = attrVal;
            // A temporal value is reduced to what getValue(0) returns before the null and
            // uncertain checks, which then apply to that single value.
            if (attrVal instanceof TemporalValue) {
                val = ((TemporalValue) attrVal).getValue(0);
            }
            // Unknown (null) and uncertain values both give an empty element, so the data does not
            // tell them apart.
            if (val == null || val == Uncertain.INSTANCE) {
                writer.writeCharacters("");
            } else {
                // Unlike the formatted value, this uses DocGenUtils.toXmlString with the value
                // type and zone, giving the value's XML form rather than display text.
                writer.writeCharacters(DocGenUtils.toXmlString(val, attr.getValueType(), tz));
            }
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing unformatted value for attribute: " + attr.getName(), ex);
        }

    }

    private static void writeFormattedAttributeValue(XMLStreamWriter writer,
                                                     Attribute attr,
                                                     EntityInstance instance) {

        // Formatting goes through the session's formatter, which receives the value type, the
        // value, the attribute and the instance.
        Formatter formatter  = instance.getSession().getFormatter();
        Object attrVal = attr.getValue(instance);

        try {
            Object val = attrVal;
            if (attrVal instanceof TemporalValue) {
                val = ((TemporalValue) attrVal).getValue(0);
            }
            // Same empty-element rule as the unformatted value, so both value elements are always
            // present for a public attribute.
            if (val == null || val == Uncertain.INSTANCE) {
                writer.writeCharacters("");
            } else {
                writer.writeCharacters(formatter.format(attr.getValueType(), val, attr, instance));
            }
        }
        catch (XMLStreamException ex) {
            throw new DocumentGenerationException("Error writing formatted value for attribute: " + attr.getName(), ex);
        }

    }

}
