/*
 * Reads a document-set XML stream with StAX into a DocumentRegistry bound to the given rulebase
 * and locale. parseDocumentSet requires the root document-set element, then gives each child start
 * element to parseDocument. parseDocument reads a document element's four identifying attributes
 * and requires an attributes element next. After that it acts only on include-decision-report-for
 * and custom-properties sections and steps over other events. All helpers share one XMLEventReader
 * and consume its events in order, so each one must leave the reader where its caller expects to
 * continue. Stream errors are rethrown as ScreenLoadingException, labelled with the section being
 * read.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.util.StringUtils;
import com.oracle.determinations.util.xds.DecisionReportTarget;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class LocalDocumentSetXmlReader {

  /**
   * Local names of elements in the document-set XML, compared with the local part of start and end
   * event names.
   */
  public static final String XmlDocumentSetEl = "document-set";
  public static final String XmlScreenEl = "screen";
  public static final String XmlControlEl = "control";
  public static final String XmlInputControlEl = "input-control";
  public static final String XmlContainerControlEl = "container-control";
  public static final String XmlRelationshipControlEl = "relationship-control";
  public static final String XmlGoalControlEl = "goal-control";
  public static final String XmlDocumentControlEl = "document-control";
  public static final String XmlDocumentEl = "document";
  public static final String XmlAttributesEl = "attributes";
  public static final String XmlIncludeDecisionEl = "include-decision-report-for";
  public static final String XmlCaptionEl = "caption";
  public static final String XmlInternalPropsEl = "internal-properties";
  public static final String XmlCustomPropsEl = "custom-properties";
  public static final String XmlPropEl = "property";
  public static final String XmlVisibilityEl = "visibility";
  public static final String XmlMandatoryEl = "mandatory";
  public static final String XmlReadOnlyEl = "read-only";
  public static final String XmlDefaultEl = "default";
  public static final String XmlListEl = "list";
  public static final String XmlOptionEl = "option";

  // Note: these are supposed to be in the attribute's default
  // namespace, which is null.
  public static final QName XmlQType = QName.valueOf("type");
  /**
   * Attribute names on those elements, built with QName.valueOf and no namespace, so they match
   * only unprefixed XML attributes.
   */
  public static final QName XmlQId = QName.valueOf("id");
  public static final QName XmlQTitle = QName.valueOf("title");
  public static final QName XmlQEntity = QName.valueOf("entity");
  public static final QName XmlQAttr = QName.valueOf("attr");
  public static final QName XmlQName = QName.valueOf("name");
  public static final QName XmlQTemplate = QName.valueOf("template");
  public static final QName XmlQDefault = QName.valueOf("default");
  public static final QName XmlQVisibleAttr = QName.valueOf("visible-attr");
  public static final QName XmlQDefaultVisibility = QName.valueOf("default-visibility");
  public static final QName XmlQText = QName.valueOf("text");
  public static final QName XmlQSelectStyle = QName.valueOf("select-style");
  public static final QName XmlQRel = QName.valueOf("rel");
  public static final QName XmlQflow = QName.valueOf("flow");
  public static final QName XmlQDocumentId = QName.valueOf("document-id");
  public static final QName XmlQDocumentType = QName.valueOf("document-type");
  public static final QName XmlQIncludeUserSet = QName.valueOf("include-user-set");
  public static final QName XmlQIncludeGoal = QName.valueOf("include-goal");
  public static final QName XmlQIncludeIntermediate = QName.valueOf("include-intermediate");

  private static final String QUESTION_SCREEN_TYPE = "Question";
  private static final String SUMMARY_SCREEN_TYPE = "Summary";
  private static final String CAPTION_UNKNOWN = "unknown";
  private static final String CAPTION_UNCERTAIN = "uncertain";
  private static final String CAPTION_KNOWN = "known";
  private static final String CAPTION_TRUE = "true";
  private static final String CAPTION_FALSE = "false";

  static class ControlState {
    Attribute attr;
    boolean defaultState;
    ControlState(Attribute attr, boolean defaultState) {
      this.attr = attr;
      this.defaultState = defaultState;
    }
  }


  public static final DocumentRegistry parseDocumentSet(
      XMLEventReader xr, String locale, InterviewRulebase rb) {
    // The registry is created before any parsing, so documents are added to it one by one as they
    // are read.
    DocumentRegistry reg = new DocumentRegistry(rb, locale);

    try {
      XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);

      // document set
      if (!XMLUtilities.isStartEventForTag(event, XmlDocumentSetEl)) {
        throw new ScreenLoadingException("document set", "expected element '" + XmlDocumentSetEl + "'");
      }

      // documents
      event = XMLUtilities.getNextSignificantEvent(xr, true);

      // Loops until the closing document-set tag. Each start element met at this level is handed
      // to parseDocument, which expects the next event it reads to be a document start element.
      while (!XMLUtilities.isEndEventForTag(event, XmlDocumentSetEl)) {
        if (event.isStartElement()) {
          DocumentTemplate document = parseDocument(xr);
          reg.addDocument(document);
        } else {
          // skip over all the internal tags, we don't care
          //   about them right now
          event = XMLUtilities.getNextSignificantEvent(xr);
        }

        event = XMLUtilities.getNextSignificantEvent(xr, true);
      }

      return reg;
    } catch (XMLStreamException ex) {
      throw new ScreenLoadingException("document set", ex.getMessage(), ex);
    }
  }

  private static DocumentTemplate parseDocument(XMLEventReader xr) {
    try {
      StartElement docEl = getStartElement(xr, XmlDocumentEl);
      // All four attributes must be present. getAttributeByName returns null for an absent
      // attribute, and calling getValue on that throws before any document is built.
      String id = docEl.getAttributeByName(XmlQDocumentId).getValue();
      String name = docEl.getAttributeByName(XmlQName).getValue();
      String template = docEl.getAttributeByName(XmlQTemplate).getValue();
      String type = docEl.getAttributeByName(XmlQDocumentType).getValue();
      
      // Now we read through the parts of the document, but
      // only care about included decision reports and custom props.


      // ok to read through until we get to the end of the attributes:
      getStartElement(xr, XmlAttributesEl);
      DocumentTemplate doc = new DocumentTemplate(id, name, template, type);
     
      XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
      String eventName;

      // Reads on until the closing document tag. Only the two known sections are parsed; each
      // other event is consumed and ignored.
      while (!XMLUtilities.isEndEventForTag(event, XmlDocumentEl)) {
        if (event.isStartElement()) {
          eventName = event.asStartElement().getName().getLocalPart();
          if (eventName.equals(XmlIncludeDecisionEl)) {
            // The section parser reads its own start element again through getStartElement, so it
            // continues from the reader's current position.
            parseIncludedDecisionReports(xr, doc);
          } else if (eventName.equals(XmlCustomPropsEl)) {
            parseCustomProps(xr, doc);
          } else {
            event = XMLUtilities.getNextSignificantEvent(xr);
          }
        } else {
          event = XMLUtilities.getNextSignificantEvent(xr);
        }
        event = XMLUtilities.getNextSignificantEvent(xr, true);
      }

      event = XMLUtilities.getNextSignificantEvent(xr);

      // and return
      return doc;

    } catch (XMLStreamException ex) {
      throw new ScreenLoadingException("document", ex.getMessage(), ex);
    }
  }

  private static void parseIncludedDecisionReports(XMLEventReader xr,
      DocumentTemplate doc) {
    try {
      // getStartElement requires the next event to open include-decision-report-for, otherwise
      // loading fails.
      XMLEvent event = getStartElement(xr, XmlIncludeDecisionEl);
      ArrayList includedDecisionReports = new ArrayList(); 

      // need to treat this differently than other tags.  This tag has an end tag
      // but if there are no attributes, it immediately goes to the end tag.
      // If there are attributes within it, the pattern is start - end - start-for-attr
      while (!XMLUtilities.isEndEventForTag(event, XmlAttributesEl)) 
      {
        if (event.isStartElement()) {
          StartElement propEl = event.asStartElement();
          DecisionReportTarget decisionReportTarget = new DecisionReportTarget(
            propEl.getAttributeByName(XmlQAttr).getValue(), "attribute");
          includedDecisionReports.add(decisionReportTarget);
        }
        event = XMLUtilities.getNextSignificantEvent(xr, false);
      }

      // Copies the list into an array of the same size by index. A section with no children gives
      // an empty array, not null.
      DecisionReportTarget[] includedDecisionReportArray = new DecisionReportTarget[includedDecisionReports.size()];
      for (int idx=0;idx<includedDecisionReports.size();idx++) {
        includedDecisionReportArray[idx] = (DecisionReportTarget)includedDecisionReports.get(idx);
      }
      doc.setIncludedDecisionReports(includedDecisionReportArray);

    } catch (Exception ex) {
      throw new ScreenLoadingException("included decision reports", ex.getMessage(), ex);
    }
  }

  private static void parseCustomProps(XMLEventReader xr, Object template) {
    try {
      StartElement propEl;
      XMLEvent event = getStartElement(xr, XmlCustomPropsEl);
      String key;
      String val;
      HashMap props = new HashMap();
      // Reads one event per pass until the closing custom-properties tag. An empty section ends at
      // once and stores an empty map.
      while (!XMLUtilities.isEndEventForTag(event, XmlCustomPropsEl)) {
        event = XMLUtilities.getNextSignificantEvent(xr);
        if (event.isStartElement()) {
          propEl = event.asStartElement();
          // Only property children are allowed; any other element name stops loading with
          // "unexpected element".
          if (!(propEl.getName().getLocalPart().equals(XmlPropEl))) {
            throw new ScreenLoadingException(
                "custom properties", "unexpected element: " +
                propEl.getName().getLocalPart());
          }
          key = propEl.getAttributeByName(XmlQName).getValue();
          // The property's text content becomes the value, keyed by its name attribute. A repeated
          // name overwrites the earlier value, so two properties named a with text x then y leave
          // {a=y}.
          val = XMLUtilities.getAllCharacters(xr);
          
          props.put(key, val);
        }
      }

      ((DocumentTemplate)template).setCustomProperties(props);
    } catch (XMLStreamException ex) {
      throw new ScreenLoadingException("custom properties", ex.getMessage(), ex);
    }
  }

  private static Object parseValue(InternalPropertyType type, String val) {
    try {
      if (type == InternalPropertyType.BOOL) {
        return StringUtils.parse(AttributeType.BOOLEAN, val, null);
      } else if (type == InternalPropertyType.INT) {
        return new Integer(Integer.parseInt(val));
      } else if (type == InternalPropertyType.STRING) {
        return val;
      } else {
        throw new ScreenLoadingException(
            "control", "unhandled property type '" + type.toString() + "'");
      }
    } catch (Exception ex) {
      throw new ScreenLoadingException(
          "control", "invalid value '" + val +
          "' for type '" + type.toString() + "'");
    }
  }

  /**
   * Reads exactly one significant event and requires it to open elName. elName is also used as the
   * error label, so failures name the element that was expected.
   */
  private static StartElement getStartElement(XMLEventReader xr, String elName) {
    try {
      XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);

      if (!XMLUtilities.isStartEventForTag(event, elName)) {
        throw new ScreenLoadingException(elName, "expected element '" + elName + "'");
      }

      return event.asStartElement();
    } catch (XMLStreamException ex) {
      throw new ScreenLoadingException(elName, ex.getMessage(), ex);
    }
  }

  static class InternalPropertyType {
    public static InternalPropertyType STRING = new InternalPropertyType("string");
    public static InternalPropertyType INT = new InternalPropertyType("integer");
    public static InternalPropertyType BOOL = new InternalPropertyType("boolean");

    private String type = null;

    private InternalPropertyType(String type) { this.type = type; }
    public String toString() { return this.type; }

    public static InternalPropertyType valueOf(String type) {
      if (type.equals(STRING.type)) { return STRING; }
      if (type.equals(INT.type)) { return INT; }
      if (type.equals(BOOL.type)) { return BOOL; }
      throw new IllegalArgumentException("unrecognised type: " + type);
    }
  }
}
