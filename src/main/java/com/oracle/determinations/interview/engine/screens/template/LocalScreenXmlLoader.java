/*
 * Builds a ScreenTemplateRegistry from a screen-set XML stream read as StAX events, checking
 * entity, attribute and relationship names against the Rulebase and reporting problems as
 * ScreenLoadingException. Parsing is recursive descent: parseScreenSet hands each child element to
 * parseScreen, which dispatches on element name to one parser per control kind, and container
 * controls recurse back into the same dispatch. All parsers share one reader, so the dispatch
 * loops only look ahead at the next event, and the called parser reads that start tag itself and
 * consumes through its own end. Nested controls resolve names through their container's entity
 * context.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.util.StringUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Loads screen templates from a screen-set XML document.
 */
public final class LocalScreenXmlLoader {

	/**
	 * Element local names; the dispatch loops compare them with getLocalPart() of each start
	 * element, so a namespace prefix on these elements does not affect matching there.
	 */
	public final static String XmlScreenSetEl = "screen-set";
	public final static String XmlScreenEl = "screen";
	public final static String XmlControlEl = "control";

	/**
	 * Control element names, each handled by its own parser; parseScreen and parseContainerControl
	 * both accept these five plus the generic control element.
	 */
	public final static String XmlInputControlEl = "input-control";
	public final static String XmlContainerControlEl = "container-control";
	public final static String XmlRelationshipControlEl = "relationship-control";
	public final static String XmlGoalControlEl = "goal-control";
	public final static String XmlDocumentControlEl = "document-control";

	/**
	 * On goal and document controls the caption's type attribute selects which caption slot
	 * receives the text; other controls ignore it and use parseCaption.
	 */
	public final static String XmlCaptionEl = "caption";

	/**
	 * Internal properties carry a declared type and are converted by parseValue; custom properties
	 * are kept as raw strings.
	 */
	public final static String XmlInternalPropsEl = "internal-properties";
	public final static String XmlCustomPropsEl = "custom-properties";
	public final static String XmlPropEl = "property";

	/**
	 * State elements carry a default and an optional attr; visibility, mandatory and read-only go
	 * through parseControlState, while default is read by parseDefaultValue as a static value plus
	 * an optional source attribute.
	 */
	public final static String XmlVisibilityEl = "visibility";
	public final static String XmlMandatoryEl = "mandatory";
	public final static String XmlReadOnlyEl = "read-only";
	public final static String XmlDefaultEl = "default";

	/**
	 * A list holds only option children; item-filter appears only inside relationship controls.
	 */
	public final static String XmlListEl = "list";
	public final static String XmlOptionEl = "option";
	public final static String XmlItemFtrEl = "item-filter";

	/**
	 * Built from bare strings, so these names have no namespace URI and match unqualified XML
	 * attributes.
	 */
	public final static QName XmlQType = QName.valueOf("type");
	public final static QName XmlQId = QName.valueOf("id");
	public final static QName XmlQTitle = QName.valueOf("title");
	public final static QName XmlQEntity = QName.valueOf("entity");
	public final static QName XmlQAttr = QName.valueOf("attr");
	public final static QName XmlQName = QName.valueOf("name");
	public final static QName XmlQDefault = QName.valueOf("default");
	public final static QName XmlQVisibleAttr = QName.valueOf("visible-attr");
	public final static QName XmlQDefaultVisibility = QName.valueOf("default-visibility");

	public final static QName XmlQText = QName.valueOf("text");
	public final static QName XmlQInputType = QName.valueOf("input-type");
	public final static QName XmlQRel = QName.valueOf("rel");
	public final static QName XmlQflow = QName.valueOf("flow");
    /**
     * Attributes of the screen and document-control elements; each is read with a null fallback,
     * so all are optional.
     */
    public final static QName XmlQDocumentId = QName.valueOf("document-id");
    public final static QName XmlQGenerateXml = QName.valueOf("generate-xml");
    public final static QName XmlQAction = QName.valueOf("action");
    public final static QName XmlQShow = QName.valueOf("show");
    public final static QName XmlQLatitudeAttr = QName.valueOf("latitude-attr");
    public final static QName XmlQLongitudeAttr = QName.valueOf("longitude-attr");

	/**
	 * Exact, case-sensitive values of the screen's type attribute accepted by getScreenType.
	 */
	private final static String QUESTION_SCREEN_TYPE = "Question";
	private final static String SUMMARY_SCREEN_TYPE = "Summary";

	/**
	 * Values of a caption's type attribute on goal and document controls; an absent type is read
	 * as the empty string and sets the main caption.
	 */
	private final static String CAPTION_UNKNOWN = "unknown";
	private final static String CAPTION_UNCERTAIN = "uncertain";
	private final static String CAPTION_KNOWN = "known";
	private final static String CAPTION_TRUE = "true";
	private final static String CAPTION_FALSE = "false";

	/**
	 * Holds the visibility state constructs. i.e. we store it here before we create the specific controls
	 */
	static class ControlState {
		/**
		 * May be null
		 */
		final Attribute attr;
		/**
		 * The default state
		 */
		final boolean defaultState;

		/**
		 * Pairs an optional driving attribute with a default flag, carrying visibility, mandatory,
		 * read-only or list-option state from parsing to the matching template setters.
		 */
		ControlState(Attribute attr, boolean defaultState) {
			this.attr = attr;
			this.defaultState = defaultState;
		}
	}



	/**
	 * A value type class that we use for determining the type of values for internal property types.
	 */
	static class InternalPropertyType {
		/**
		 * The three accepted spellings of a property's type attribute; parseValue compares against
		 * these instances by identity, which works because valueOf returns them rather than new
		 * objects.
		 */
		public static InternalPropertyType STRING = new InternalPropertyType("string");
		public static InternalPropertyType INT = new InternalPropertyType("integer");
		public static InternalPropertyType BOOL = new InternalPropertyType("boolean");

		private final String type;

		/**
		 * Private, so the three constants above are the only instances.
		 */
		private InternalPropertyType(String t){
			this.type = t;
		}

		public String toString(){
			return type;
		}

		/**
		 * Exact, case-sensitive match: "int" or "Boolean" throw IllegalArgumentException, which
		 * parseInternalProperties does not catch, so it reaches the caller as is rather than as a
		 * ScreenLoadingException.
		 */
		public static InternalPropertyType valueOf(String  t){
			if (t.equals(STRING.type))
				return STRING;
			if (t.equals(INT.type))
				return INT;
			if (t.equals(BOOL.type))
				return BOOL;
			throw new IllegalArgumentException("unrecognised type: " +t);
		}
	}

	/**
	 * Parses a screen set.
	 */
	public static ScreenTemplateRegistry parseScreenSet(XMLEventReader xr, String locale, Rulebase rb) {
		// Created first so each screen can be registered as soon as it has been parsed.
		ScreenTemplateRegistry reg = new ScreenTemplateRegistry(rb, locale);
		try {
			// The first significant event must open screen-set; anything else fails before any
			// screen is read.
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
			if (!XMLUtilities.isStartEventForTag(event, LocalScreenXmlLoader.XmlScreenSetEl)) {
				throw new ScreenLoadingException("screen set", "expected element '" + LocalScreenXmlLoader.XmlScreenSetEl + "'");
			}
			// Look-ahead only: parseScreen reads this same start element again through
			// getStartElement, which requires it to be a screen.
			event = XMLUtilities.getNextSignificantEvent(xr,true);
			while (!XMLUtilities.isEndEventForTag(event, LocalScreenXmlLoader.XmlScreenSetEl)) {
				// Any child start element is treated as a screen; a differently named element
				// fails inside parseScreen with an "expected element" error.
				if (event.isStartElement()) {
					ScreenTemplate s = parseScreen(xr, rb);
					reg.addScreen(s);
					if (s.getScreenType() == InterviewScreenType.SUMMARY){
					}
				} else {
					//Consume any text
					XMLUtilities.getNextSignificantEvent(xr);
				}
				event = XMLUtilities.getNextSignificantEvent(xr,true);
			}
			return reg;
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("screen set", ex.getMessage(), ex);
		}
	}



	/**
	 * Parses a screen from the current element.  On Exit the current element is the first node after the defining
	 * element of this function
	 */
	public static ScreenTemplate parseScreen(XMLEventReader xr, Rulebase rb) {
		try {
			// Type, id, title and entity are read with getAttributeByName(...).getValue(), so a
			// missing one surfaces as a NullPointerException, not a ScreenLoadingException.
			StartElement screenEl = getStartElement(xr, XmlScreenEl);
			// Only "Question" or "Summary" are accepted; the resulting type later decides whether
			// inferred target entities are allowed on relationship and entity controls.
			InterviewScreenType type = getScreenType(screenEl.getAttributeByName(XmlQType).getValue());
			String id = screenEl.getAttributeByName(LocalScreenXmlLoader.XmlQId).getValue();
			String title = screenEl.getAttributeByName(LocalScreenXmlLoader.XmlQTitle).getValue();
			String entId = screenEl.getAttributeByName(LocalScreenXmlLoader.XmlQEntity).getValue();
			// The screen's entity becomes the lookup context for its top-level controls.
			Entity ent = rb.getEntity(entId);
			if (ent == null){
				throw new ScreenLoadingException("screen:"+id,"entity '"+entId+"' does not exist");
			}
			com.oracle.determinations.interview.engine.screens.template.ScreenTemplate screen = new com.oracle.determinations.interview.engine.screens.template.ScreenTemplate(ent, type, id);
			screen.setTitle(title);
			// Optional: what leaving the screen does, when a screen order shows it, and the
			// attributes that receive the device location (global attributes or the screen's entity).
			screen.setScreenAction(ScreenAction.fromName(XMLUtilities.getAttributeValue(screenEl, XmlQAction, null)));
			screen.setShowScreenState(ShowScreenState.fromName(XMLUtilities.getAttributeValue(screenEl, XmlQShow, null)));
			screen.setLatitudeAttribute(findLocationAttribute(rb, ent, XMLUtilities.getAttributeValue(screenEl, XmlQLatitudeAttr, null), id));
			screen.setLongitudeAttribute(findLocationAttribute(rb, ent, XMLUtilities.getAttributeValue(screenEl, XmlQLongitudeAttr, null), id));
			// Unlike the location attributes, the screen attribute must belong to the screen's own
			// entity, with no fallback to the global entity.
			String attrId = XMLUtilities.getAttributeValue(screenEl, XmlQAttr,null);
			if (attrId != null){
				Attribute attr = ent.getAttribute(attrId);
				if (attr == null){
					throw new  ScreenLoadingException("screen: "+id,"screen attribute '"+attrId+"' does not exist in entity '"+entId+"'");
				}
				screen.setScreenAttribute(attr);
			}
			//Check screen or control element
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr,true);
			while (!XMLUtilities.isEndEventForTag(event, XmlScreenEl)) {
				if (event.isStartElement()) {
					String name = event.asStartElement().getName().getLocalPart();
					// The screen is passed both as owning screen and as container, so top-level
					// controls resolve names against the screen entity.
					if (name.equals(XmlCustomPropsEl)) {
						parseCustomProps(xr, screen);
					} else  if (name.equals(XmlInputControlEl)){ 
						parseInputControl(xr, screen, screen);
					} else if (name.equals(XmlControlEl)){
						parseControl(xr, screen, screen);
					} else if (name.equals(XmlContainerControlEl)){
						parseContainerControl(xr, rb, screen, screen);
					} else if (name.equals(XmlRelationshipControlEl)){
						parseRelationshipControl(xr, screen, screen);
					} else if (name.equals(XmlGoalControlEl)){
						parseGoalControl(xr, screen, screen);
					} else if (name.equals(XmlDocumentControlEl)){
						parseDocumentControl(xr, screen, screen);
					} else {
						// Unknown child elements abort loading rather than being skipped.
						throw new ScreenLoadingException("screen", "unexpected element '" + name + "'");
					}
				} else {
					XMLUtilities.getNextSignificantEvent(xr);
				}
                event = XMLUtilities.getNextSignificantEvent(xr,true);
			}
            // Consumes the screen end tag seen by the look-ahead, leaving the reader on the next
            // node as the method's contract states.
            XMLUtilities.getNextSignificantEvent(xr);
			return screen;
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("screen", ex.getMessage(), ex);
		}
	}

    /**
     * Returns null when the attribute was not given; otherwise searches the screen's entity, then
     * the global entity if the rulebase has one. Example: latitude-attr="lat" on a screen whose
     * entity has no lat resolves to a global lat, or throws when neither entity holds it.
     */
    private static Attribute findLocationAttribute(Rulebase rb, Entity ent, String attrId, String screenId) {
        if (attrId == null) {
            return null;
        }
        Attribute attr = ent.getAttribute(attrId);
        if (attr == null && rb.getGlobalEntity() != null) {
            attr = rb.getGlobalEntity().getAttribute(attrId);
        }
        if (attr == null) {
            throw new ScreenLoadingException("screen: " + screenId, "location attribute '" + attrId + "' does not exist");
        }
        return attr;
    }

    /**
     * Generic control with no bound attribute: ControlType.valueOf maps the required type
     * attribute, and the control is added to its container before its children are read.
     */
    private static void parseControl(final XMLEventReader xr, final ScreenTemplate screen, final ControlTemplateContainer container) {
        try {
            //current event is the next node in the screen
            StartElement ctrlEl = getStartElement(xr, XmlControlEl);
            ControlType type = ControlType.valueOf(ctrlEl.getAttributeByName(XmlQType).getValue());
            final ControlTemplate ctrl = new ControlTemplate(screen, type);
            addToContainer(ctrl, container);
            // Accepts caption, custom properties, internal properties and visibility children
            // only; anything else aborts loading.
            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
            while (!XMLUtilities.isEndEventForTag(event, XmlControlEl)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals(XmlCaptionEl)) {
                        parseCaption(xr, ctrl);
                    } else if (name.equals(XmlCustomPropsEl)) {
                        parseCustomProps(xr, ctrl);
                    } else if (name.equals(XmlInternalPropsEl)) {
                        parseInternalProperties(xr, ctrl);
                    } else if (name.equals(XmlVisibilityEl)) {
                        parseVisibility(xr, ctrl);
                    } else {
                        throw new ScreenLoadingException("control", "unexpected element '" + name + "'");
                    }
                } else {
                    XMLUtilities.getNextSignificantEvent(xr);
                }
                // Advance the look-ahead after each child so the loop ends on the control's own
                // end tag, which the next statement consumes.
                event = XMLUtilities.getNextSignificantEvent(xr, true);
            }
            //the end
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (XMLStreamException ex) {
            throw new ScreenLoadingException("control", ex.getMessage(), ex);
        }
    }

    /**
     * Document control: document-id may be null, and Boolean.valueOf gives true only for "true" in
     * any letter case, so an absent or other generate-xml value gives false.
     */
    private static void parseDocumentControl(final XMLEventReader xr, final ScreenTemplate screen, final ControlTemplateContainer container) {

		try {
			StartElement el = getStartElement(xr, XmlDocumentControlEl);

			DocumentControlTemplate ctrl = new DocumentControlTemplate(screen);
			addToContainer(ctrl, container);
            String documentId = XMLUtilities.getAttributeValue(el, XmlQDocumentId, null);
            ctrl.setDocumentId(documentId);
            String generateXml = XMLUtilities.getAttributeValue(el, XmlQGenerateXml, null);
            ctrl.setGenerateXml(Boolean.valueOf(generateXml));
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
			while (!XMLUtilities.isEndEventForTag(event, XmlDocumentControlEl)) {
				if (event.isStartElement()) {
					String name = event.asStartElement().getName().getLocalPart();
					if (name.equals(XmlCaptionEl)) {
                        // Captions are read inline rather than by parseCaption because the type
                        // attribute picks one of six slots: empty for the main caption, or false,
                        // known, true, uncertain, unknown; any other type aborts loading.
                        StartElement captionEl = getStartElement(xr, XmlCaptionEl);
                        String capType = XMLUtilities.getAttributeValue(captionEl, XmlQType, "");
                        String caption = XMLUtilities.getAllCharacters(xr);
                        if (capType.equals("")){
                            ctrl.setCaption(caption);
                        } else if (capType.equals(CAPTION_FALSE)) {
                            ctrl.setFalseCaption(caption);
                        } else if (capType.equals(CAPTION_KNOWN)) {
                            ctrl.setKnownCaption(caption);
                        } else if (capType.equals(CAPTION_TRUE)) {
                            ctrl.setTrueCaption(caption);
                        } else if (capType.equals(CAPTION_UNCERTAIN)) {
                            ctrl.setUncertainCaption(caption);
                        } else if (capType.equals(CAPTION_UNKNOWN)) {
                            ctrl.setUnknownCaption(caption);
                        } else {
                            throw  new ScreenLoadingException("document control", "unknown caption type: "+ capType);
                        }
                        XMLUtilities.getNextSignificantEvent(xr);//Consume end element
					} else if (name.equals(XmlVisibilityEl)) {
                        // Visibility is read inline because default is a three-way word here, not
                        // a boolean: "hidden" gives hidden and disabled, "enabled" gives visible
                        // and enabled, and any other value such as "visible" gives visible but
                        // disabled.
                        StartElement visEl = getStartElement(xr, XmlVisibilityEl);
                        String attrId = XMLUtilities.getAttributeValue(visEl, XmlQAttr, null);
                        if (attrId != null) {
                            // The lookup uses the document control's container, so the attribute
                            // is searched in the container's context, then its parent's, then the
                            // global entity.
                            Attribute attr = findStateAttribute(attrId,container);
                            ctrl.setVisibilityAttr(attr);
                        }
                        // The default attribute is required; getAttributeByName returns null when
                        // it is absent.
                        String defaultState = visEl.getAttributeByName(XmlQDefault).getValue();
                        ctrl.setVisibleByDefault(!defaultState.equals("hidden"));
                        ctrl.setEnabledByDefault(defaultState.equals("enabled"));
                        XMLUtilities.getNextSignificantEvent(xr);//Consume end element
					} else if (name.equals(XmlInternalPropsEl)) {
						parseInternalProperties(xr, ctrl);
					} else if (name.equals(XmlCustomPropsEl)) {
						parseCustomProps(xr, ctrl);
					} else {
						throw new ScreenLoadingException("document control", "unexpected element: " + name);
					}
				} else {
					XMLUtilities.getNextSignificantEvent(xr);
				}
				event = XMLUtilities.getNextSignificantEvent(xr, true);
			}
			XMLUtilities.getNextSignificantEvent(xr); //last node
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("document control", ex.getMessage(), ex);
		}
	}

	/**
	 * Goal control: attr wins when both attr and flow are present, so the flow is then ignored;
	 * with neither the load fails.
	 */
	private static void parseGoalControl(final XMLEventReader xr, final ScreenTemplate screen, final ControlTemplateContainer container) {
		try {
			StartElement el = getStartElement(xr, XmlGoalControlEl);

			GoalControlTemplate ctrl = new GoalControlTemplate(screen);
			addToContainer(ctrl, container);
			String attrId =  XMLUtilities.getAttributeValue(el, XmlQAttr, null);
			String flowId =  XMLUtilities.getAttributeValue(el, XmlQflow, null);

			if (attrId != null){
				// The goal attribute must belong to the container's context entity; there is no
				// global fallback here.
				Attribute attr = container.getContext().getAttribute(attrId);
				if (attr == null){
					throw new ScreenLoadingException("goal control", "can not find goal attribute '"+
						attrId+"' in entity '"+container.getContext().getName()+"'");
				}
				ctrl.setAttr(attr);
			} else if (flowId != null){
				ctrl.setFlowId(flowId);
			} else {
				throw new ScreenLoadingException("goal control", "goal controls must specify either an attribute or a flow");
			}

			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
			while (!XMLUtilities.isEndEventForTag(event, XmlGoalControlEl)) {
				if (event.isStartElement()) {
					String name = event.asStartElement().getName().getLocalPart();
					if (name.equals(XmlCaptionEl)) {
                        StartElement captionEl = getStartElement(xr, XmlCaptionEl);
                        // Same six caption slots as the document control, keyed by the caption's
                        // type attribute.
                        String capType = XMLUtilities.getAttributeValue(captionEl, XmlQType,"");
                        String caption = XMLUtilities.getAllCharacters(xr);
                        if (capType.equals("")){
                            ctrl.setCaption(caption);
                        } else if (capType.equals(CAPTION_FALSE)) {
                            ctrl.setFalseCaption(caption);
                        } else if (capType.equals(CAPTION_KNOWN)) {
                            ctrl.setKnownCaption(caption);
                        } else if (capType.equals(CAPTION_TRUE)) {
                            ctrl.setTrueCaption(caption);
                        } else if (capType.equals(CAPTION_UNCERTAIN)) {
                            ctrl.setUncertainCaption(caption);
                        } else if (capType.equals(CAPTION_UNKNOWN)) {
                            ctrl.setUnknownCaption(caption);
                        } else {
                            throw  new ScreenLoadingException("goal control", "unknown caption type: "+ capType);
                        }
                        XMLUtilities.getNextSignificantEvent(xr);//Consume end element
					} else if (name.equals(XmlVisibilityEl)) {
						StartElement visEl = getStartElement(xr, XmlVisibilityEl);
						// Reuses attrId for the visibility attribute; the goal attribute was
						// already set on the control above, so overwriting the variable does not
						// change it.
						attrId = XMLUtilities.getAttributeValue(visEl, XmlQAttr, null);
						if (attrId != null) {
							Attribute attr = findStateAttribute(attrId, container);
							ctrl.setVisibilityAttr(attr);
						}
						// Same three-way reading of default as for document controls: hidden,
						// enabled, or visible but disabled.
						String defaultState = visEl.getAttributeByName(XmlQDefault).getValue();
						ctrl.setVisibleByDefault(!defaultState.equals("hidden"));
						ctrl.setEnabledByDefault(defaultState.equals("enabled"));
						XMLUtilities.getNextSignificantEvent(xr);//Consume end element
					} else if (name.equals(XmlInternalPropsEl)) {
						parseInternalProperties(xr, ctrl);
					} else if (name.equals(XmlCustomPropsEl)) {
						parseCustomProps(xr, ctrl);
					} else {
						throw new ScreenLoadingException("goal control", "unexpected element: " + name);
					}
				} else {
					XMLUtilities.getNextSignificantEvent(xr);
				}
				event = XMLUtilities.getNextSignificantEvent(xr, true);
			}
			// Consumes the goal-control end tag reached by the look-ahead.
			XMLUtilities.getNextSignificantEvent(xr); //last node
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("goal control", ex.getMessage(), ex);
		}
	}

	/**
	 * Relationship control: ControlType.valueOf maps the required type, and the select style
	 * defaults to the empty string when input-type is absent.
	 */
	private static void parseRelationshipControl(final XMLEventReader xr, final ScreenTemplate screen, final ControlTemplateContainer container) {
		try {
			StartElement el = getStartElement(xr, XmlRelationshipControlEl);
			ControlType type = ControlType.valueOf(el.getAttributeByName(XmlQType).getValue());
			RelationshipControlTemplate ctrl = new RelationshipControlTemplate(screen, type);
			ctrl.setSelectStyle(XMLUtilities.getAttributeValue(el,XmlQInputType,""));
			addToContainer(ctrl, container);
			//Get the relationship
			String relId = el.getAttributeByName(XmlQRel).getValue();
			Relationship rel = container.getContext().getRelationship(relId);

			if (rel == null) {
				throw new ScreenLoadingException("relationship control", "the specified relationship '" + relId + "' does not exist in entity '" + container.getContext().getName() + "'");
			}

			// On question screens the relationship may not target an inferred entity; summary
			// screens allow it.
			if (rel.getTargetEntity().isInferred() && screen.getScreenType() == InterviewScreenType.QUESTION) {
				throw new ScreenLoadingException("relationship control", "the specified relationship '" + relId + "' should not target an inferred entity '" + rel.getTargetEntity().getName() + "'");
			}
			ctrl.setRelationship(rel);

			//Get the identifying attribute (if it exists)
			String attrId = XMLUtilities.getAttributeValue(el, XmlQAttr, null);
			if (attrId != null) {
				Attribute attr = rel.getTargetEntity().getAttribute(attrId);
				if (attr == null) {
					throw new ScreenLoadingException("relationship control", "the specified identifying attribute '" + attrId + "' does not exist in entity" + rel.getTargetEntity().getName() + "'");
				}
				ctrl.setIdentifyingAttribute(attr);
			}
			//Parse general control content
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr, true);
			while (!XMLUtilities.isEndEventForTag(event, XmlRelationshipControlEl)) {
				if (event.isStartElement()) {
					String name = event.asStartElement().getName().getLocalPart();
					if (name.equals(XmlCaptionEl)) {
						parseCaption(xr, ctrl);
					} else if (name.equals(XmlCustomPropsEl)) {
						parseCustomProps(xr, ctrl);
					} else if (name.equals(XmlVisibilityEl)) {
						parseVisibility(xr, ctrl);
					} else if (name.equals(XmlItemFtrEl)) {
						parseRelItemFilter(xr, ctrl);
					} else if (name.equals(XmlInternalPropsEl)) {
						parseInternalProperties(xr, ctrl);
					} else {
						throw new ScreenLoadingException("relationship control", "unexpected element '" + name + "'");
					}
				} else {
					XMLUtilities.getNextSignificantEvent(xr);
				}
				event = XMLUtilities.getNextSignificantEvent(xr, true);
			}
			//the end
			XMLUtilities.getAllCharacters(xr);
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("relationship control", ex.toString(), ex);
		}
	}

	/**
	 * An item filter names an attribute or a relationship, never both; with neither, nothing is
	 * set. Default is true only when the attribute is absent or exactly "true", so "TRUE" or
	 * "false" give false. The filter's end tag is left unread, and the caller's loop consumes it
	 * as a non-start event.
	 */
	private static void parseRelItemFilter(final XMLEventReader xr, final RelationshipControlTemplate relCtrl) {
		//Current event is the start element
		StartElement el = getStartElement(xr, XmlItemFtrEl);
		String attrId = XMLUtilities.getAttributeValue(el, XmlQAttr, null);
		String relId = XMLUtilities.getAttributeValue(el, XmlQRel, null);
		boolean defaultVis = XMLUtilities.getAttributeValue(el, XmlQDefault, "true").equals("true");
		if (attrId != null && relId != null) {
			throw new ScreenLoadingException("relationship control", "control for relationship '" +
					relCtrl.getRelationship().getName() + "' contains both an attribute and relationship item filter.");
		} else if (attrId != null) {
			// The filter attribute is looked up on the relationship's target entity, then on the
			// global entity.
			Attribute attrFilter = relCtrl.getRelationship().getTargetEntity().getAttribute(attrId);
			//Fall back to the global entity
			if (attrFilter == null) {
				attrFilter = relCtrl.getRelationship().getTargetEntity().getRulebase().getGlobalEntity().getAttribute(attrId);
			}
			if (attrFilter == null) {
				throw new ScreenLoadingException("relationship control", "filter attribute '" + attrId + "' does not exist in entity '" + relCtrl.getRelationship().getTargetEntity().getName());
			}
			relCtrl.setFilterAttribute(attrFilter);
			relCtrl.setAttributeFilterDefault(defaultVis);
		} else if (relId != null) {
			// The filter relationship is looked up in the container's context and must have the
			// same source and target entity objects as the control's relationship, compared by
			// identity.
			Relationship relFilter = relCtrl.getContainer().getContext().getRelationship(relId);
			if (relFilter == null) {
				throw new ScreenLoadingException("relationship control", "the specified filter relationship '" + relId + "' does not exist in entity '" + relCtrl.getContainer().getContext().getName() + "'");
			}
			//Ensure the filter relationship has the same source and target
			if (relFilter.getSourceEntity() != relCtrl.getRelationship().getSourceEntity() ||
					relFilter.getTargetEntity() != relCtrl.getRelationship().getTargetEntity()) {
				throw new ScreenLoadingException("relationship control", "the specified filter relationship '" + relId + "' does not have the same source and/or target as the relationship '" +
						relCtrl.getRelationship().getName() + "'");
			}
			relCtrl.setFilterRelationship(relFilter);
			relCtrl.setRelFilterDefault(defaultVis);
		}
	}

	/**
	 * Input control: type, attr and input-type are all required here, read with
	 * getAttributeByName(...).getValue(), so a missing one surfaces as a NullPointerException.
	 */
	private static void parseInputControl(final XMLEventReader xr, final ScreenTemplate screen, final ControlTemplateContainer container) {
		try {
			StartElement ctrlEl = getStartElement(xr, XmlInputControlEl);
			ControlType type = ControlType.valueOf(ctrlEl.getAttributeByName(XmlQType).getValue());
			String attrId = ctrlEl.getAttributeByName(XmlQAttr).getValue();

			// The bound attribute must belong to the container's context entity; there is no
			// global fallback.
			Attribute attr = container.getContext().getAttribute(attrId);
			if (attr == null){
				throw new ScreenLoadingException("input control on screen:"+screen.getId(),"attribute '"+
						attrId+"' does not exist in entity '"+container.getContext().getName()+"'");
			}
			// Input controls are refused on any inferred context entity, whatever the screen type,
			// unlike the relationship and entity checks, which apply only to question screens.
			if (container.getContext().isInferred()){
				throw new ScreenLoadingException("input control on screen:"+screen.getId(),
						"input control attribute '"+attrId+"' collected on an inferred entity instance");
			}
			// The control is created and attached only after its attribute has passed both checks.
			AttributeControlTemplate ctrl = new AttributeControlTemplate(screen, type, attr);
			addToContainer(ctrl, container);
			ctrl.setSelectStyle(ctrlEl.getAttributeByName(XmlQInputType).getValue());
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr,true);
			while (!XMLUtilities.isEndEventForTag(event, XmlInputControlEl)) {
				if (event.isStartElement()) {
					String name = event.asStartElement().getName().getLocalPart();
					if(name.equals(XmlCaptionEl)) {
						parseCaption(xr, ctrl);
					} else if(name.equals(XmlCustomPropsEl)) {
						parseCustomProps(xr, ctrl);
					} else if (name.equals(XmlInternalPropsEl)){
						parseInternalProperties(xr, ctrl);
					}else if (name.equals(XmlVisibilityEl)){
						parseVisibility(xr, ctrl);
					} else if (name.equals(XmlDefaultEl)){
						parseDefaultValue(xr,ctrl);
					} else if (name.equals(XmlMandatoryEl)){
						parseMandatory(xr,ctrl);
					} else if (name.equals(XmlReadOnlyEl)){
						parseReadOnly(xr, ctrl);
					} else if (name.equals(XmlListEl)){
						parseList(xr,ctrl);
					} else {
						throw new ScreenLoadingException("control","unexpected element '"+name+"'");
					}
				} else {
                    //Ignore other element types
					XMLUtilities.getNextSignificantEvent(xr);
				}
				event = XMLUtilities.getNextSignificantEvent(xr,true);
			}
            //The end
            XMLUtilities.getNextSignificantEvent(xr);
        } catch (XMLStreamException ex) {
			throw new ScreenLoadingException("control", ex.getMessage(), ex);
		}
	}

	/**
	 * Container control: its entity is resolved from the whole rulebase by name, not through the
	 * parent container.
	 */
	private static void parseContainerControl(final XMLEventReader xr, final Rulebase rb, final ScreenTemplate screen, final ControlTemplateContainer container) {
		try {
			StartElement ctrlEl = getStartElement(xr, XmlContainerControlEl);
			ControlType type = ControlType.valueOf(ctrlEl.getAttributeByName(XmlQType).getValue());
			String entId = ctrlEl.getAttributeByName(XmlQEntity).getValue();
			Entity ent = rb.getEntity(entId);
			if (ent == null){
				throw new ScreenLoadingException("container control","entity '"+entId+"' does not exist.");
			}
			ContainerControlTemplate ctrl = new ContainerControlTemplate(screen, type, ent);
			addToContainer(ctrl, container);
			//Need to find the relationship. It is required for entity controls
			String relId = XMLUtilities.getAttributeValue(ctrlEl, XmlQRel,null);
			if (relId != null){
				Relationship rel = container.getContext().getRelationship(relId);
				if (rel == null){
					throw new ScreenLoadingException("container control","relationship '"+relId+"' does not exist in entity '"+container.getContext().getName()+"' ");
				}
				if (rel.getTargetEntity() != ent){
					throw new ScreenLoadingException("container control","entity mismatch. Expected '"+ent.getName()+"' but relationship targets '"+rel.getTargetEntity().getName()+"'");
				}
				ctrl.setRelationship(rel);
			}
			// An ENTITY container needs a relationship that is a containment relationship in its
			// primary direction, and on question screens its target must not be inferred.
			if (type == ControlType.ENTITY){
				//Relationship must not be null
				if (ctrl.getRelationship() == null){
					throw  new ScreenLoadingException("entity container control", "entity collect must specify a relationship");
				}
				//Relationship must be a containment relationship
				if(!ctrl.getRelationship().isContainmentRelationship() || !ctrl.getRelationship().isPrimaryDirection()){
					throw  new ScreenLoadingException("entity container control", "the specified relationship '"+ctrl.getRelationship().getName()+"' is not a containment relationship");
				}
                //Must not target an inferred entity
                if (ctrl.getRelationship().getTargetEntity().isInferred() && screen.getScreenType() == InterviewScreenType.QUESTION){
                    throw  new ScreenLoadingException("entity container control", "entity collect must not target an inferred entity");
                }
			}

			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr,true);
			while (!XMLUtilities.isEndEventForTag(event, XmlContainerControlEl)) {
				if (event.isStartElement()) {
					String name = event.asStartElement().getName().getLocalPart();
					// The new control is passed as the container for nested children, so nested
					// controls look names up through its context and recurse to any depth.
					if (name.equals(XmlCustomPropsEl)) {
						parseCustomProps(xr, ctrl);
					} else if (name.equals(XmlInternalPropsEl)){
						parseInternalProperties(xr, ctrl);
					} else if(name.equals(XmlCaptionEl)){
						parseCaption(xr, ctrl);
					} else if (name.equals(XmlVisibilityEl)){
						// Visibility is resolved with this control itself as the lookup container,
						// so its own context is searched first, then its parent's, then the global
						// entity; parseVisibility would start from the parent instead.
						ControlState state = parseControlState(xr, ctrl);
						ctrl.setVisibilityAttr(state.attr);
						ctrl.setVisibleByDefault(state.defaultState);
					} else if (name.equals(XmlControlEl)){
						parseControl(xr,screen,ctrl);
					} else if (name.equals(XmlInputControlEl)){
						parseInputControl(xr,screen,ctrl);
					} else if (name.equals(XmlContainerControlEl)){
						parseContainerControl(xr,rb,screen,ctrl);
					} else if (name.equals(XmlRelationshipControlEl)){
						parseRelationshipControl(xr,screen,ctrl);
					} else if (name.equals(XmlGoalControlEl)){
						parseGoalControl(xr,screen,ctrl);
					} else if (name.equals(XmlDocumentControlEl)){
						parseDocumentControl(xr,screen,ctrl);
					} else {
						throw new ScreenLoadingException("control","unexpected element '"+ name +"'");
					}
				} else {
					//Ignore other event types
					XMLUtilities.getNextSignificantEvent(xr);
				}
				event = XMLUtilities.getNextSignificantEvent(xr, true);
			}
			//The end
			XMLUtilities.getNextSignificantEvent(xr);
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("control",ex.getMessage(),ex);
		}
	}

	/**
	 * Reads option children until the list end tag; unlike the dispatch loops this one reads
	 * events directly, and each option's text content becomes its value.
	 */
	private static void parseList(final XMLEventReader xr, final AttributeControlTemplate ctrl) {
		//Current is the start element
		try {
			getStartElement(xr, XmlListEl);
			// Reads the event after the list start tag, so the loop starts on the first option or
			// the list end.
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
			ArrayList<ListOptionTemplate> opts = new ArrayList<ListOptionTemplate>();
            //Keep track of duplicate entries
            HashMap<String,String> valsMap = new HashMap<String, String>();
			while (!XMLUtilities.isEndEventForTag(event, XmlListEl)) {
				if (event.isStartElement()) {
					StartElement optEl = event.asStartElement();
					if (!optEl.getName().getLocalPart().equals(XmlOptionEl)) {
						throw new ScreenLoadingException("list items", "unexpected element '" +
								optEl.getName().getLocalPart());
					}
					// Text is required; visible-attr and default-visibility are optional.
					String text = optEl.getAttributeByName(XmlQText).getValue();
					String visAttrId = XMLUtilities.getAttributeValue(optEl, XmlQVisibleAttr, null);
					String defaultVis = XMLUtilities.getAttributeValue(optEl, XmlQDefaultVisibility, null);
					//Characters
					String valStr = XMLUtilities.getAllCharacters(xr);
                    // Duplicates are detected on the raw text before any type conversion; the map
                    // is used only as a set of values seen.
                    if (valsMap.containsKey(valStr)){
                        throw new ScreenLoadingException("attribute list","duplicate list option detected for value '"+valStr+"'");
                    }
                    valsMap.put(valStr, valStr);

					Object val = null;
					// Empty text means Uncertain for any non-text attribute; for a text attribute
					// the empty string is parsed like any other value.
					if (valStr.equals("") && ctrl.getAttribute().getValueType() != AttributeType.TEXT) {
						val = Uncertain.INSTANCE;
					} else {
						// Non-empty text is converted to the bound attribute's value type using
						// the rulebase time zone.
						val = StringUtils.parse(ctrl.getAttribute().getValueType(), valStr, ctrl.getAttribute().getEntity().getRulebase().getTimeZone());
					}
					ListOptionTemplate opt = new ListOptionTemplate(text, val);
					// Option visibility resolves its attribute through the control's container,
					// using the same three-step lookup as other states.
					ControlState ctrlState = getControlState(visAttrId, defaultVis, ctrl.getContainer());
					opt.setVisibilityAttr(ctrlState.attr);
					opt.setVisibleByDefault(ctrlState.defaultState);
					opts.add(opt);
				}
				// Non-start events, such as option end tags, are skipped here.
				event = XMLUtilities.getNextSignificantEvent(xr);
			}
			//Create it
			ctrl.setListItems(opts);
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("attribute list", ex.getMessage(), ex);
		}
	}

	/**
	 * Starts on the start tag so the loop body runs at least once, then reads until the closing
	 * tag. Each property's text is converted by its declared type, and a later property with the
	 * same name overwrites an earlier one.
	 */
	private static void parseInternalProperties(final XMLEventReader xr, final ControlTemplate ctrl) {
		try {
			XMLEvent event = getStartElement(xr, XmlInternalPropsEl);
			HashMap<String, Object> props = new HashMap<String, Object>();
			while (!XMLUtilities.isEndEventForTag(event, XmlInternalPropsEl)) {
				event = XMLUtilities.getNextSignificantEvent(xr);
				if (event.isStartElement()) {
					if (!XMLUtilities.isStartEventForTag(event, XmlPropEl)) {
						throw new ScreenLoadingException("internal properties", "unexpected element '" +
								event.asStartElement().getName().getLocalPart() + "'");
					}
					StartElement propEl = event.asStartElement();
					String name = propEl.getAttributeByName(XmlQName).getValue();
					InternalPropertyType type = InternalPropertyType.valueOf(propEl.getAttributeByName(XmlQType).getValue());
					// Example: type="integer" with text "42" stores Integer 42, while "4.2" makes
					// parseValue throw a ScreenLoadingException.
					Object val = parseValue(type, XMLUtilities.getAllCharacters(xr));
					props.put(name, val);
				}
			}
			ctrl.setControlProperties(props);
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("internal properties", ex.getMessage(), ex);
		}

	}

	/**
	 * Resolves the state attribute through the control's container, starting from the container's
	 * context.
	 */
	private static void parseVisibility(final XMLEventReader xr, final ControlTemplate ctrl) {
		//Current is the start element
		ControlState state = parseControlState(xr, ctrl.getContainer());
		ctrl.setVisibilityAttr(state.attr);
		ctrl.setVisibleByDefault(state.defaultState);
	}

	/**
	 * Same shape as visibility, storing the state as the control's mandatory attribute and
	 * default.
	 */
	private static void parseMandatory(final XMLEventReader xr, final AttributeControlTemplate ctrl){
		ControlState state = parseControlState(xr, ctrl.getContainer());
		ctrl.setMandatoryAttr(state.attr);
		ctrl.setMandatoryByDefault(state.defaultState);
	}

	/**
	 * Same shape again, storing the state as the control's read-only attribute and default.
	 */
	private static void parseReadOnly(final XMLEventReader xr, final AttributeControlTemplate ctrl){
		ControlState state = parseControlState(xr, ctrl.getContainer());
		ctrl.setReadOnlyAttr(state.attr);
		ctrl.setReadOnlyByDefault(state.defaultState);
	}

	/**
	 * Reads the state element's start tag itself, takes the required default and optional attr,
	 * then reads one more event as its end tag, so the element is expected to have no content.
	 */
	private static ControlState parseControlState(final XMLEventReader xr, final ControlTemplateContainer container) {
		try {
			//Current event is the start element
			XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);
			if (!event.isStartElement()) {
				throw new ScreenLoadingException("control state", "expected start element");
			}
			StartElement exprEl = event.asStartElement();
			String defaultState = exprEl.getAttributeByName(XmlQDefault).getValue();
			String attrId = XMLUtilities.getAttributeValue(exprEl, XmlQAttr, null);
			//Consume the end element
			event = XMLUtilities.getNextSignificantEvent(xr);
			return getControlState(attrId, defaultState, container);
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("control state", ex.getMessage(), ex);
		}
	}

	/**
	 * The default text is parsed as a boolean property, so default="true" gives a true default;
	 * text the boolean parser rejects raises "invalid value".
	 */
	private static ControlState getControlState(String attrId, String defaultState, ControlTemplateContainer container) {
		Attribute attr = null;
		if (attrId != null) {
			attr = findStateAttribute(attrId, container);
		}
		Boolean defaultVal = (Boolean) parseValue(InternalPropertyType.BOOL, defaultState);
		return new ControlState(attr, defaultVal);
	}

	/**
	 * Three-step lookup: the container's context, then, when the container is itself a control,
	 * that control's own container's context, then the global entity. Example: inside a container
	 * control over a child entity, a name is found on the child first, then on the enclosing
	 * entity, then globally.
	 */
	private static Attribute findStateAttribute(final String attrId, final ControlTemplateContainer container){
		Entity context = container.getContext();
		Entity parentContext = null;
		if (container instanceof ControlTemplate){
			parentContext = ((ControlTemplate) container).getContainer().getContext();
		}
		Attribute attr = context.getAttribute(attrId);
		if (attr == null && parentContext != null){
			attr = parentContext.getAttribute(attrId);
		}
		//Final fall back is global
		if (attr == null){
			attr =  context.getRulebase().getGlobalEntity().getAttribute(attrId);
		}
		//Error here
		if (attr == null) {
			throw new ScreenLoadingException("control state", "could not find attribute '" + attrId+"'");
		}
		return attr;
	}

	/**
	 * Two independent defaults: attr names an attribute whose value type must equal the control
	 * attribute's type exactly, and default gives a static value parsed against that type; both
	 * may be set on one element.
	 */
	private static void parseDefaultValue(final XMLEventReader xr, final AttributeControlTemplate ctrl) {
		//Current event is the startelement
		StartElement el = getStartElement(xr, XmlDefaultEl);
		String attrId = XMLUtilities.getAttributeValue(el, XmlQAttr, null);
		if ( attrId != null) {
			Attribute attr = findStateAttribute(attrId,ctrl.getContainer());
			//Need to ensure the same type
			if(attr.getValueType() != ctrl.getAttribute().getValueType()){
				throw new ScreenLoadingException("default","the specified default attribute must be of type '"+
					AttributeType.toString(ctrl.getAttribute().getValueType())+"'");
			}
			ctrl.setDefaultAttr(attr);
		}

		String sDefaultVal = XMLUtilities.getAttributeValue(el,XmlQDefault,null);
		if (sDefaultVal != null){
			try {
				// Any parse failure is replaced by a ScreenLoadingException naming the value and
				// the control's attribute.
				Object val = StringUtils.parse(ctrl.getAttribute().getValueType(), sDefaultVal, ctrl.getAttribute().getEntity().getRulebase().getTimeZone());
				ctrl.setStaticDefaultVal(val);
			} catch (Exception ex){
				throw new ScreenLoadingException("default value", "value '"+
					sDefaultVal+"' is not valid for attribute '"+ctrl.getAttribute().getName()+"'");
			}
		}
		try {
			// The default element is expected to be empty, so the next event read is its end tag.
			XMLUtilities.getNextSignificantEvent(xr); //consume end element
		} catch (XMLStreamException ex){
			throw new ScreenLoadingException("default value",ex.getMessage(),ex);
		}
	}

	/**
	 * Values are stored as raw strings, and a later property with the same name overwrites an
	 * earlier one; the target must be a ScreenTemplate or a ControlTemplate, since anything else
	 * fails the cast below.
	 */
	private static void parseCustomProps(final XMLEventReader xr, final Object template) {

		try {
			XMLEvent event = getStartElement(xr, XmlCustomPropsEl);
			HashMap<String, String> props = new HashMap<String, String>();
			while (!XMLUtilities.isEndEventForTag(event, XmlCustomPropsEl)) {
				//get the next start element
				event = XMLUtilities.getNextSignificantEvent(xr);
				if (event.isStartElement()) {
					StartElement propEl = event.asStartElement();
					if (!propEl.getName().getLocalPart().equals(XmlPropEl)) {
						throw new ScreenLoadingException("custom properties", "unexpected element: " + propEl.getName().getLocalPart());
					}
					String key = propEl.getAttributeByName(XmlQName).getValue();
					String val = XMLUtilities.getAllCharacters(xr); //Consumes the end element
					props.put(key, val);
				}
			}
			//Put the properties in the template
			if (template instanceof ScreenTemplate) {
				((ScreenTemplate) template).setCustomProperties(props);
			} else { //Must be control template
				((ControlTemplate) template).setCustomProperties(props);
			}
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("custom properties", ex.getMessage(), ex);
		}

	}

	/**
	 * Boolean text goes through StringUtils.parse with no time zone, integer text through
	 * Integer.parseInt, so "07" gives 7 and "7.0" fails, and strings are returned unchanged. Every
	 * exception inside, including the unhandled-type one below, is caught and reported as an
	 * invalid value.
	 */
	private static Object parseValue(InternalPropertyType type, String val) {
		try {
			if (type == InternalPropertyType.BOOL) {
				return StringUtils.parse(AttributeType.BOOLEAN, val, null);
			} else if (type == InternalPropertyType.INT) {
				return new Integer(Integer.parseInt(val));
			}
			//Handle string
			else if (type == InternalPropertyType.STRING) {
				return val;
			}
			throw new ScreenLoadingException("control", "unhandled property type '" + type.toString() + "'");
		} catch (Exception ex) {
			throw new ScreenLoadingException("control", "invalid value '" + val + "' for type '" + type.toString() + "'");
		}
	}

	/**
	 * Looks ahead after the start tag: an immediate end tag, as in an empty caption element, gives
	 * the empty caption, otherwise the character content is used. Any stream error is reported as
	 * a missing caption element whatever its cause.
	 */
	private static void parseCaption(final XMLEventReader xr, final ControlTemplate ctrl) {
		try {
			getStartElement(xr, XmlCaptionEl);
			//Will move onto character or end event
			if (!XMLUtilities.getNextSignificantEvent(xr, true).isEndElement()) {
				ctrl.setCaption(XMLUtilities.getAllCharacters(xr));
			} else {
				ctrl.setCaption("");
			}
            //consume end
            XMLUtilities.getNextSignificantEvent(xr);
		} catch (XMLStreamException ex) {
			throw new ScreenLoadingException("caption", "expected element 'caption'");
		}
	}


	/**
	 * Anything that is not a ContainerControlTemplate is cast to ScreenTemplate; these are the two
	 * container kinds this loader passes in.
	 */
	private static void addToContainer(ControlTemplate ctrl, ControlTemplateContainer container) {
		if (container instanceof ContainerControlTemplate) {
			((ContainerControlTemplate) container).addControl(ctrl);
		} else {
			((ScreenTemplate) container).addControl(ctrl);
		}
	}

	/**
	 * Exact, case-sensitive match; any other value, such as "question", aborts loading.
	 */
	private static InterviewScreenType getScreenType(String s) {
		if (s.equals(QUESTION_SCREEN_TYPE)) {
			return InterviewScreenType.QUESTION;
		} else if (s.equals(SUMMARY_SCREEN_TYPE)) {
			return InterviewScreenType.SUMMARY;
		}
		throw new ScreenLoadingException("screen", "Invalid screen type '" + s + "'");
	}

	/**
	 * Reads and consumes the next significant event and requires it to open elName; the element
	 * parsers use it to take the start tag that the caller's loop only looked at.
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
}
