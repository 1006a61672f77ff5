package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.util.xds.DecisionReportTarget;
import com.oracle.determinations.util.xml.XMLEventUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/// sets up the document generation report - document set that reference document templates
public final class LocalDocumentSetXmlReader {


    public static final String XmlDocumentSetEl = "document-set";
    public static final String XmlDocumentEl = "document";
    public static final String XmlAttributesEl = "attributes";
    public static final String XmlIncludeDecisionEl = "include-decision-report-for";

    public static final String XmlInternalPropsEl = "internal-properties";
    public static final String XmlCustomPropsEl = "custom-properties";
    public static final String XmlPropEl = "property";

    public static final QName XmlQId = QName.valueOf("id");
    public static final QName XmlQAttr = QName.valueOf("attr");
    public static final QName XmlQName = QName.valueOf("name");
    public static final QName XmlQTemplate = QName.valueOf("template");
    public static final QName XmlEntity = QName.valueOf("entity");

    private static final String BIP_TEMPLATE_PATH = "templates/";
    private static final String BIP_TEMPLATE_EXT = ".rtf";

    static class ControlState {
        Attribute attr;
        boolean defaultState;

        ControlState(Attribute attr, boolean defaultState) {
            this.attr = attr;
            this.defaultState = defaultState;
        }
    }

    static class InternalPropertyType {
        public static InternalPropertyType STRING = new InternalPropertyType("string");
        public static InternalPropertyType INT = new InternalPropertyType("integer");
        public static InternalPropertyType BOOL = new InternalPropertyType("boolean");

        private String type;

        private InternalPropertyType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static InternalPropertyType valueOf(String type) {
            if (type.equals(STRING.type))
                return STRING;
            if (type.equals(INT.type))
                return INT;
            if (type.equals(BOOL.type))
                return BOOL;
            throw new IllegalArgumentException("unrecognised type: " + type);
        }
    }

    public static final DocumentRegistry parseDocumentSet(XMLEventReader xr, String locale, InterviewRulebase rb, FilesContainer rbContainer) {

        DocumentRegistry reg = new DocumentRegistry(rb, locale);

        try {
            
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);

            // "<document-set>"
            if (! XMLEventUtils.isStartEventForTag(event, XmlDocumentSetEl))
                throw new ScreenLoadingException("document set", "expected element 'document-set'");

            // go through any 'document's
            while (! XMLEventUtils.isEndEventForTag(event, XmlDocumentSetEl)) {

                event = XMLEventUtils.getNextSignificantEvent(xr, true);

                if (event.isStartElement()) {
                    DocumentTemplate document = parseDocument(rb, xr, locale, rbContainer);
                    if (document != null)
                        reg.addDocument(document);
                } else
                    // TODO: throw exception
                    event = XMLEventUtils.getNextSignificantEvent(xr);
            }

        } catch (XMLStreamException ex) {
            throw new ScreenLoadingException("document set", ex.getMessage(), ex);
        }

        return reg;

    }

    private static DocumentTemplate parseDocument(InterviewRulebase rulebase, XMLEventReader xr, String locale, FilesContainer rbContainer) {
        // assumes that reader starts at <document>
        try {

            StartElement docEl = getStartElement(xr, XmlDocumentEl);

            // get attributes
            String id = docEl.getAttributeByName(XmlQId).getValue();
            String name = docEl.getAttributeByName(XmlQName).getValue();
            String templateName = docEl.getAttributeByName(XmlQTemplate).getValue();
            Entity entity;
            if (docEl.getAttributeByName(XmlEntity) != null)
                entity = rulebase.getRulebase().getEntity(docEl.getAttributeByName(XmlEntity).getValue());
            else
                entity = rulebase.getRulebase().getEntity("global");
            // TODO: if any attribute is missing, throw exception

            // read to <attributes>
            getStartElement(xr, XmlAttributesEl);

            // next is the included decision report
            // <include-decision-report-for attr="id" />
            String templatePath = BIP_TEMPLATE_PATH + locale + "/" + templateName;

            InputStream templateData = rbContainer.getFileStream(templatePath);
            DocumentTemplate doc = null;

            if (templateData != null) {
                // create the document template object
                doc = new DocumentTemplate(id, name, templateName, templateData, entity);
            }

            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (! XMLEventUtils.isEndEventForTag(event, XmlDocumentEl)) {

                if (event.isStartElement()) {
                    String eventName = event.asStartElement().getName().getLocalPart();
                    // <include-decision-report-for>
                    if (eventName.equals(XmlIncludeDecisionEl))
                        parseIncludedDecisionReports(xr, doc);
                    // <custom-properties>
                    else if (eventName.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, doc);
                    // other child elements are read past
                    else
                        event = XMLEventUtils.getNextSignificantEvent(xr);
                } else
                    event = XMLEventUtils.getNextSignificantEvent(xr);

                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }

            event = XMLEventUtils.getNextSignificantEvent(xr); // to move past the end tag, </document>
            return doc;

        } catch (XMLStreamException ex) {
            throw new ScreenLoadingException("document", ex.getMessage(), ex);
        }
    }

    private static void parseIncludedDecisionReports(XMLEventReader xr, DocumentTemplate doc) {
        try {
            // parse <include-decision-report-for> until it hits its end tag (</attributes>)
            // add each to the template's included decisions
            XMLEvent event = getStartElement(xr, XmlIncludeDecisionEl);
            ArrayList<DecisionReportTarget> includedDecisionReports = new ArrayList<DecisionReportTarget>();
            while (! XMLEventUtils.isEndEventForTag(event, XmlAttributesEl)) { // </attributes>
                if (event.isStartElement()) {
                    StartElement propEl = event.asStartElement();
                    DecisionReportTarget decisionReportTarget = new DecisionReportTarget(propEl.getAttributeByName(XmlQAttr).getValue(), "attribute");
                    includedDecisionReports.add(decisionReportTarget);
                }
                event = XMLEventUtils.getNextSignificantEvent(xr, false);
            }
            DecisionReportTarget[] includedDecisionReportArray = new DecisionReportTarget[includedDecisionReports.size()];
            for (int idx = 0; idx < includedDecisionReports.size(); idx++)
                includedDecisionReportArray[idx] = includedDecisionReports.get(idx);
            if (doc != null)
                doc.setIncludedDecisionReports(includedDecisionReportArray);

        } catch (Exception ex) {
            throw new ScreenLoadingException("included decision reports", ex.getMessage(), ex);
        }
    }

    private static void parseCustomProps(XMLEventReader xr, Object template) {
        try {
            // parse <custom-property> until it hits its end tag (</custom-properties>)
            // add each to the template's props (name, value)
            XMLEvent event = getStartElement(xr, XmlCustomPropsEl);
            HashMap<String, String> props = new HashMap<String, String>();

            while (! XMLEventUtils.isEndEventForTag(event, XmlCustomPropsEl)) {
                event = XMLEventUtils.getNextSignificantEvent(xr);
                if (event.isStartElement()) {
                    StartElement propEl = event.asStartElement();
                    if (! propEl.getName().getLocalPart().equals(XmlPropEl))
                        throw new ScreenLoadingException("custom properties", "unexpected element: " + propEl.getName().getLocalPart());
                    String key = propEl.getAttributeByName(XmlQName).getValue();
                    String val = XMLEventUtils.getAllCharacters(xr);
                    props.put(key, val); // note that this does not filter duplicates
                }

            }

            if (template != null)
                ((DocumentTemplate)template).setCustomProperties(props);

        } catch (XMLStreamException ex) {
            throw new ScreenLoadingException("custom properties", ex.getMessage(), ex);
        }
    }

    // to eliminate boilerplate
    private static StartElement getStartElement(XMLEventReader xr, String elName) {
        try {
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
            if (! XMLEventUtils.isStartEventForTag(event, elName))
                throw new ScreenLoadingException(elName, "expected element \'" + elName + "\'");
            return event.asStartElement();
        } catch (XMLStreamException ex) {
            throw new ScreenLoadingException(elName, ex.getMessage(), ex);
        }
    }


}
