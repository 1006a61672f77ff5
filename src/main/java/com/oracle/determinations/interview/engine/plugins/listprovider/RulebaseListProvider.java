package com.oracle.determinations.interview.engine.plugins.listprovider;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.LocalAbstractInterviewControl;
import com.oracle.determinations.interview.util.StringUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * 
 * Default implementation of {@link ListProviderPlugin list provider plugin}, reads
 * list definition files packaged in the rulebase at
 * "lists/<locale identifier>/<list file name>" to generate lists.
 * 
 * The list file name is taken from the __list-name control property.
 * 
 */
public class RulebaseListProvider implements ListProviderPlugin {
	/** the name of the control property for determining the list to load */
	private static String LIST_PROPERTY_NAME = "__list-name";

	/** the name of the rulebase folder for list definition files */
	private static String LISTS_FOLDER = "lists";

	/** the name of the xml tag in list files marking the list element */
	private static String LIST_XML_ELEMENT = "list";
	/** the name of the xml tag in list file nested within the list element specifying an option */
	private static String LIST_OPTION_XML_ELEMENT = "option";

	/** the name of the xml attribute used to contain the text/label for a list option */
	private static String OPTION_TEXT_XML_ATTRIBUTE = "text";

	/** the name of the xml attribute used to contain the value for a list option */
	private static String OPTION_VALUE_XML_ATTRIBUTE = "value";

	/** the name for the text xml attribute as a QName */
	private static final QName TEXT_XML_ATTR = QName.valueOf(OPTION_TEXT_XML_ATTRIBUTE);
	/** the name for the value xml attribute as a QName */
	private static final QName VALUE_XML_ATTR = QName.valueOf(OPTION_VALUE_XML_ATTRIBUTE);

	/**
	 * One factory is shared by every instance and built once, with external entity resolution
	 * turned off for list files.
	 */
	private static final XMLInputFactory xmlFactory = createXmlFactory();

	/**
	 * Creates the factory used to read list files, with external entity resolution disabled.
	 */
	private static XMLInputFactory createXmlFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.plugins.listprovider.ListProviderPlugin#getListOptions(com.oracle.determinations.interview.engine.screens.InputInterviewControl, com.oracle.determinations.interview.engine.InterviewSession)
	 */
	@Override
	public List getListOptions(
			InputInterviewControl controlInstance,
			InterviewSession session) {
		InterviewRulebase iRulebase = session.getRulebase();
		Attribute controlAttribute = controlInstance.getAttribute();
		// The control must be a LocalAbstractInterviewControl for this cast. An absent property
		// yields "", which means the control has no list.
		String listProviderFile = (String)((LocalAbstractInterviewControl)controlInstance).getControlTemplate().getControlProperty(LIST_PROPERTY_NAME, "");

		if (!listProviderFile.equals("")) {
			// For example, locale "en-US" and property "states.xml" give "lists/en-US/states.xml".
			String providerFilePath = LISTS_FOLDER + "/" + session.getLocale() + "/" + listProviderFile;
			if (iRulebase.hasDeployedFile(providerFilePath)) {
				InputStream listDefinitionFile = null;
				XMLEventReader listDefReader = null;

				try {
					// retrieve the entity/user-instance related to the control for which
					// values are desired.
					InterviewControlContainer parent = controlInstance.getParent();
					InterviewInstanceIdentifier context;
					// A control inside an entity instance of a containment relationship takes its
					// context from the relationship control; any other control uses its direct
					// parent. The instance found is used to substitute references in option text.
					if (parent instanceof  EntityInstanceInterviewControl && ((EntityInstanceInterviewControl)parent).getParent() instanceof ContainmentRelationshipInterviewControl)
						context = ((EntityInstanceInterviewControl)parent).getParent().getContext();
					else
						context = controlInstance.getParent().getContext();
					EntityInstance subContext = context.findEntityInstance(session); 

					listDefinitionFile = iRulebase.getDeployedFile(providerFilePath);
					if (listDefinitionFile != null) {
						listDefReader = xmlFactory.createXMLEventReader(listDefinitionFile);

						// move to the first list element, skipping any file structure check.
						XMLEvent currentEvent = XMLUtilities.getNextSignificantEvent(listDefReader);
						// Skips everything before the first "list" start tag.
						while (!XMLUtilities.isStartEventForTag(currentEvent, LIST_XML_ELEMENT)) {
							currentEvent = XMLUtilities.getNextSignificantEvent(listDefReader);
						}

						// current event should be the list element, now for each nested option element,
						// construct a corresponding ListOption instance added to an ArrayList which is
						// then returned to the caller as a list.
						ArrayList listOptions = new ArrayList();
						// Every start element before the closing "list" tag must be "option"; any
						// other element raises an InterviewEngineException.
						while(!XMLUtilities.isEndEventForTag(currentEvent, LIST_XML_ELEMENT)) {
							currentEvent = XMLUtilities.getNextSignificantEvent(listDefReader);
							if (currentEvent.isStartElement()) {
								StartElement optionEl = currentEvent.asStartElement();
								// every element here should be an option element, if it is not
								// throw an error.
								if (!optionEl.getName().getLocalPart().equals(LIST_OPTION_XML_ELEMENT)) {
									throw new InterviewEngineException("unepected element in list '" + providerFilePath + "': " + optionEl.getName().getLocalPart());
								}

								// Get the text-attribute and perform localisable reference substitution
								// before constructing the ListOption object and then adding to the list.
								String text = SubstitutionUtils.getSubstitutedText(optionEl.getAttributeByName(TEXT_XML_ATTR).getValue(), subContext);
								String sVal = optionEl.getAttributeByName(VALUE_XML_ATTR).getValue();
								// Each option value is parsed to the value type of the control's
								// attribute.
								Object val = getValueObject(controlAttribute.getValueType(), sVal);
								listOptions.add(new ListOption(val, text));
							}
						}

						// Options keep file order; an empty list element gives an empty list, not
						// null.
						return listOptions;
					}

				} catch (Exception e) {
					throw new InterviewEngineException(e);
				} finally {
					// A failure to close the reader is ignored, so it never replaces the result or
					// an earlier exception.
					if (listDefReader != null) {
						try {
							listDefReader.close();
						} catch (XMLStreamException e) {
							listDefReader = null;
						}
					}
					if (listDefinitionFile != null) {
						try {
							listDefinitionFile.close();
						} catch (IOException e) {
							listDefinitionFile = null;
						}
					}
				}
			}
		}
		// Null means no list: no list property, no file at the locale path, or no stream for it.
		return null;
	}

	/**
	 * Parses the passed in equivalent string representation and returns the parsed value as
	 * an appropriate object type.
	 *
	 * @param valueType byte value encoding the type of object located at the value identifier to resolve to.
	 * @param valueString a possibly null String containing the value to be parsed.
	 * @return an {@link Object} of a type associated with the given value type; for value type 2,
	 *         the raw string when it could not be parsed.
	 */
	private static Object getValueObject(byte valueType, String valueString) {
		Object parsedObject = StringUtils.parse(valueType, valueString);
		// For value type 2, a string that parses to null or uncertain is returned unchanged.
		if (parsedObject == null || parsedObject.equals(Uncertain.INSTANCE)) {
			if (valueType == 2) return valueString;
		} 
		return parsedObject;
	}
	
	@Override
	public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args) {
		// Each session gets its own instance.
		return new RulebaseListProvider();
	}

}
