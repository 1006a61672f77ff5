package com.oracle.determinations.siebel.io.metamodel;

import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.StringReader;
import java.text.MessageFormat;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Parse Siebel repository metadata exported as XML into {@link RepositoryIO} and
 * related objects.<br/>
 * Note.  The parser works on the child <em>elements</em> of the document.
 * Elements that aren't needed to extract the model information (e.g. entity,
 * relationship and attribute names and associated metadata information) are
 * skipped and not validated.
 */
public final class MetadataModelParser {

	/**
	 * The XML stream reader
	 */
	private final XMLStreamReader reader;

	/**
	 * Repository IO model holder
	 */
	private final RepositoryIO reposIO;

	/**
	 * The metadata parser logger
	 */
	private static final Logger log = Logger.getLogger( MetadataModelParser.class );

	/**
	 * Instantiate a metadata parser
	 * @param xmlData The XML text data
	 * @param reposIO The repository IO data model holder (should be currently empty)
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	public MetadataModelParser( String xmlData, RepositoryIO reposIO )
		throws XMLStreamException
	{
		// Build underlying XML parser
		StringReader sr = new StringReader( xmlData );
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Disallow DTDs and external entities
		factory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
		factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
		// The reader is created only after both properties are set, because a reader keeps the
		// factory settings in force when it was created.
		reader = factory.createXMLStreamReader( sr );

		// Save data model location
		this.reposIO = reposIO;
	}

    /**
	 * Instantiate a new metadata parser
	 * @param reader XMLStreamReader positioned to parse the &#60;ListOfPolicyAutomationRepositoryIntegrationObjectIo&#62;
     *               element
	 * @param reposIO The repository IO data model (should be currently empty)
	 */
	public MetadataModelParser( XMLStreamReader reader, RepositoryIO reposIO )
	{
		// The reader is used as given, so its DTD and external entity settings are whatever the
		// caller configured. Parsing continues from the reader's current position.
		this.reader = reader;
		this.reposIO = reposIO;
	}

	/**
	 * Parse the &#60;ListOfPolicyAutomationRepositoryIntegrationObjectIo&#62;
	 * element.
	 * @return The parse results, or <code>null</code> if the element wasn't found
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	@SuppressWarnings("unused")
	public XmlDocument parseRepositoryIOList()
        throws XMLStreamException
    {
		// Loop until we find the ListOfPolicyAutomationRepositoryIntegrationObjectIo
		// element
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = XMLUtils.nextTagOrEOD(reader) ) {
			// Walks sibling start elements. Each non-matching one is skipped whole, so the next
			// call lands on the following sibling. The loop ends on any event other than
			// START_ELEMENT.
			String name = reader.getLocalName();
			if ( "ListOfPolicyAutomationRepositoryIntegrationObjectIo".equals(name) ) {
				// Returns on the first match, so anything after that element is left unread.
				return parseRepositoryIO();
			} else {
				// Skip any other elements
				XMLUtils.skipInnerXML( reader );
			}
		}
        // Reached when no sibling up to the end of the enclosing element or document has the list
        // name.
        return null;
	}

	/**
	 * Parse the &#60;RepositoryIntegrationObject&#62; elements.
	 * @return The parse results, including any parse errors and warnings
     * @throws XMLStreamException Unable to parse the XML document
	 */
	public XmlDocument parseRepositoryIO()
        throws XMLStreamException
    {
		// Loop over the RepositoryIntegrationObject elements
		int event = reader.nextTag();
        // Counts every RepositoryIntegrationObject, including those skipped below, so the error
        // reports the total. E.g. with three objects the first is parsed, two are skipped, and the
        // message says 3.
        int count = 0;

        XmlDocument parseResults = new XmlDocument();
        XmlElement root = parseResults.createElement("comparison-results");
        parseResults.appendChild(root);

		while ( event == START_ELEMENT ) {
			String name = reader.getLocalName();
			if ( "RepositoryIntegrationObject".equals(name) ) {
                // A metadata integration object has been found
                // Now parse the fields (if a repository io hasn't already been parsed and handled by this class)
                count++;
                // Fields are read only while reposIO reports empty. Otherwise the element is
                // skipped whole, so the reader still ends on its end tag.
                if (reposIO.isEmpty()) {
                    parseRepositoryIOFields(root);
                }
                else {
                    // Already parsed ignore
                    XMLUtils.skipInnerXML(reader);
                }
			}
			else {
				// Skip any other elements we don't need to know about
				XMLUtils.skipInnerXML( reader );
			}
            // Both branches leave the reader on the current element's end tag, which this call
            // needs in order to reach the next sibling.
            event = XMLUtils.nextTagOrEOD(reader);
		}

        // Log an error if this document contains more than 1 metadata IO
        if ( count > 1 ) {
            // count is passed through Integer.toString because MessageFormat would format a raw
            // number with locale grouping, e.g. 1000 as "1,000".
            String error = MessageFormat.format(
                "Expected one metadata integration object, but found {0}.",
                Integer.toString(count)
            );
            log.error( error );
            // The duplicate is recorded in the returned document as well as logged, and parsing is
            // not aborted.
            logXml(root, error, "error");
        }

        return parseResults;
	}

    /**
     * Appends one parse-error child to the given element. This class passes "error" or "warning"
     * as the status.
     */
    private void logXml(XmlElement parseResults, String errorDesc, String errorStatus) {
        XmlElement err = parseResults.createChildElement("parse-error");
        err.setAttribute("status", errorStatus);
        err.setAttribute("desc", errorDesc);
    }

	/**
	 * Parse the fields of the &#60;RepositoryIntegrationObject&#62; element.  Assumes the
	 * &#60;RepositoryIntegrationObject&#62; start tag has already been processed.
     * @param parseResults The element to which parse errors and warnings are added
     * @throws XMLStreamException Unable to parse the XML document
	 */
	void parseRepositoryIOFields(XmlElement parseResults)
        throws XMLStreamException
    {
		// Loop until the integration object end tag for the main fields
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			// nextTag returns END_ELEMENT at the integration object's end tag, which ends the
			// loop. Each branch must leave the reader on its own element's end tag.
			String name = reader.getLocalName();
			if ( "ListOfRepositoryIntegrationComponent".equals(name) ) {
				// Sorting and reparenting run only once the whole component list is read, so both
				// steps see every component.
				parseRepositoryICList( parseResults );
                // Finished parsing, need to sort the components and reparent them
                reposIO.sortComponents();
                reposIO.reparentComponents();
			}
			else if ( "ListOfRepositoryIntegrationObjectUserProp".equals(name) ) {
				parseRepositoryIOUserPropList( parseResults );
			}
			else if ( "Name".equals(name) ) {
				// A repeated Name or _XMLTag element overwrites the earlier value.
				String ioName = XMLUtils.getInnerText( reader );
				reposIO.setName( ioName );
			}
			else if ( "_XMLTag".equals(name) ) {
				String xmlTag = XMLUtils.getInnerText( reader );
				reposIO.setXmlTag( xmlTag );
			}
			else {
				// Skip any other elements
				XMLUtils.skipInnerXML( reader );
			}
		}
	}

	/**
	 * Parse the &#60;ListOfRepositoryIntegrationObjectUserProp&#62; element.
	 * Assumes this element has just been opened.  Note. Only the
	 * XMLTagNamespace user property will be processed.  Other user
	 * properties starting with OPA are logged as warnings; the rest are ignored.
     * @param parseResults The element to which parse errors and warnings are added
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	void parseRepositoryIOUserPropList(XmlElement parseResults)
        throws XMLStreamException
    {
		// Loop until the end of the RepositoryIO user properties
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			String name = reader.getLocalName();
			if ( "RepositoryIntegrationObjectUserProp".equals(name) ) {
				// Inactive or incomplete properties come back null and are dropped without a
				// warning.
				RepositoryUserProperty prop = parseUserProperty();
				if ( prop != null ) {
					// Only process user properties that aren't deleted (i.e. they're active)
					String key = (String) prop.getKey();
					// Only XMLTagNamespace is used. Other keys starting with "OPA"
					// (case-sensitive) become warnings, and all remaining keys are ignored.
					if ( "XMLTagNamespace".equals(key) ) {
						reposIO.setXmlTagNamespace( (String) prop.getValue() );
					}
					else if (key.startsWith("OPA")) {
						// Log a warning for unexpected user properties
						String warning = MessageFormat.format(
							"Unexpected user property found ''{0}'' in 'RepositoryIntegrationObjectUserProp' element in repository metadata.",
							key
                        );
                        // The warning goes into the results document as well as the log.
                        logXml(parseResults, warning, "warning");
						log.warn( warning );
					}
				}
			}
			else {
				XMLUtils.skipInnerXML( reader );
			}
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Parse Methods">

	/**
	 * Parse an individual user property into a {@link RepositoryUserProperty}.
	 * Assumes the &#60;RepositoryIntegrationObjectUserProp&#62; or
	 * &#60;RepositoryIntegrationComponentUserProp&#62; element has already
	 * been opened.  If the user property is marked as inactive, or has no
	 * name or value, then <code>null</code> will be returned.
	 * @return A <code>RepositoryUserProperty</code> object
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	RepositoryUserProperty parseUserProperty()
		throws XMLStreamException
	{
		// Name and value stay null when their elements are absent, which makes the returned
		// property null.
		String name = null;
		String value = null;
		// Assume user properties are active
		boolean inactive = false;

		// Loop until we complete opened user property as expected
		int event = reader.nextTag();
		while ( event == START_ELEMENT ) {
			String localName = reader.getLocalName();
			if ( "Inactive".equals(localName) ) {
				// Only "Y" in any case marks the property inactive. Any other text, including
				// empty text, leaves it active, and a later Inactive element overrides an earlier
				// one.
				String val = XMLUtils.getInnerText( reader );
				// The user property is inactive when the value is Y
				inactive = val.equalsIgnoreCase( "Y" );
			}
			else if ( "Name".equals(localName) ) {
				name = XMLUtils.getInnerText( reader );
			}
			else if ( "Value".equals(localName) ) {
				value = XMLUtils.getInnerText( reader );
			}
			else {
				// Ignore any other elements
				XMLUtils.skipToEndElement( reader );
			}
			// Each branch leaves the reader on the child's end tag, so nextTag moves to the next
			// child or to the property's own end tag.
			event = reader.nextTag();
		}

		// Only return an object for this user property
		// if it's active - not inactive (i.e. deleted) and
		// has a non-null name and value
		RepositoryUserProperty prop = null;
		// Only null is checked: an element with empty text gives "" for name or value, which is
		// why callers reject empty values for keys that need one.
		if ( !inactive && (name != null) && (value != null) ) {
			prop = new RepositoryUserProperty( name, value );
		}

		return prop;
	}

	// /// Component Objects ///

	/**
	 * Parse the &#60;ListOfRepositoryIntegrationComponent&#62;
	 * Assumes this element has just been opened
     * @param parseResults The element to which parse errors and warnings are added
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	void parseRepositoryICList(XmlElement parseResults)
        throws XMLStreamException
    {
		// Loop until the end of the component list
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			String name = reader.getLocalName();
			if ( "RepositoryIntegrationComponent".equals(name) ) {
				// Each component is fully parsed, including its field list, before sortFields runs
				// and it is added to reposIO.
				RepositoryIC component = parseRepositoryIC( parseResults );
				// Sort the fields of each component (according to xml sequence)
				component.sortFields();
				reposIO.addRepositoryComponent( component );
			}
			else {
				// Skip any other elements
				XMLUtils.skipInnerXML( reader );
			}
		}
	}

	/**
	 * Parse an individual repository integration object component.  This
	 * method assumes that the &#60;RepositoryIntegrationComponent&#62; is opened.
     * @param parseResults The element to which parse errors and warnings are added
	 * @return The {@link com.oracle.determinations.siebel.io.metamodel.RepositoryIC}
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	RepositoryIC parseRepositoryIC(XmlElement parseResults)
		throws XMLStreamException
	{
		RepositoryIC component = new RepositoryIC();

		// Loop until the end of the RepositoryIntegrationComponent including the fields/user props
		// etc.
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			String name = reader.getLocalName();
			if ( "Name".equals(name) ) {
				String componentName = XMLUtils.getInnerText( reader );
				component.setName( componentName );
			}
			else if ( "ParentIntegrationComponent".equals(name) ) {
				String parent = XMLUtils.getInnerText( reader );
				// An empty ParentIntegrationComponent leaves the parent name unset rather than
				// storing "".
				if ( parent.length() > 0 ) {
					component.setParentComponentName( parent );
				}
			}
			else if ( "_XMLContainerElement".equals(name) ) {
				String xmlContainer = XMLUtils.getInnerText( reader );
				component.setXmlContainerElement( xmlContainer );
			}
			else if ( "_XMLSequence".equals(name) ) {
				String xmlSequenceText = XMLUtils.getInnerText( reader );
				// Unlike a field's _XMLSequence, empty or non-numeric text is not defaulted here.
				// parseInt throws NumberFormatException out of the parser.
				int seq = Integer.parseInt( xmlSequenceText );
				component.setXmlSequence( seq );
			}
			else if ( "_XMLTag".equals(name) ) {
				String xmlTag = XMLUtils.getInnerText( reader );
				component.setXmlTag( xmlTag );
			}
			else if ( "ListOfRepositoryIntegrationComponentField".equals(name) ) {
				parseRepositoryICFieldList( component, parseResults );
			}
			else if ( "ListOfRepositoryIntegrationComponentUserProp".equals(name) ) {
				parserRepositoryICUserPropList( component, parseResults );
			}
			else if ( "Cardinality".equals(name) ) {
				String sCard = XMLUtils.getInnerText( reader );
				// Empty text gives BLANK. Any other unlisted text throws IllegalMetadataException.
				RepositoryCardinality cardinality = RepositoryCardinality.fromString( sCard );
				component.setCardinality( cardinality );
			}
			else {
				// Ignore any other elements
				XMLUtils.skipInnerXML( reader );
			}
		}

		return component;
	}

	/**
	 * Parse the user properties for an individual component
     * @param component The component the user properties are applied to
     * @param parseResults The element to which parse errors and warnings are added
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	void parserRepositoryICUserPropList(RepositoryIC component, XmlElement parseResults)
		throws XMLStreamException
    {
		// Loop until the end of the user property list
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			String name = reader.getLocalName();
			if ( "RepositoryIntegrationComponentUserProp".equals(name) ) {
				RepositoryUserProperty prop = parseUserProperty();
				if ( prop != null ) {
					String key = (String) prop.getKey();
					String val = (String) prop.getValue();
					if ( "OPAEntity".equals(key) ) {
						// If the OPAEntity user parameter has a blank value.
						// Throw an exception
						if ( "".equals(val) ) {
							// An empty OPAEntity, OPARelationship or OPAParent value aborts the
							// whole parse with an exception instead of adding a warning to
							// parseResults.
							throw new IllegalMetadataException( MessageFormat.format(
								"''{0}'' user property contains an empty value.",
								key
							) );
						}
						component.setOPAEntity( val );
					}
					else if ( "OPARelationship".equals(key) ) {
						// If the OPARelationship user parameter has a blank value.
						// Throw an exception
						if ( "".equals(val) ) {
							throw new IllegalMetadataException( MessageFormat.format(
								"''{0}'' user property contains an empty value.",
								key
							) );
						}
						component.setOPARelationship( val );
					}
					else if ( "OPAParent".equals(key) ) {
						// If the OPAParent user parameter has a blank value.
						// Throw an exception
						if ( "".equals(val) ) {
							throw new IllegalMetadataException( MessageFormat.format(
								"''{0}'' user property contains an empty value.",
								key
							) );
						}
						component.setOPAParent( val );
					}
					else if ( "OPAEmptyRelationship".equals(key) ) {
						// The value is passed on as is, empty or not.
						RepositoryEmptyRelationship emptyRel = RepositoryEmptyRelationship.fromString( val );
						component.setOPAEmptyRelationship( emptyRel );
					}
					else if (key.startsWith("OPA")) {
						// Log a warning for an unexpected OPA user property
						String message = MessageFormat.format(
							"Unexpected user property ''{0}'' found for component ''{1}'' in repository metadata. Expected one of the following (OPAEntity, OPARelationship, OPAParent, OPAEmptyRelationship)",
							key, component.getName()
                        );
						// getName() reflects only a Name element already read for this component.
						// If Name follows the user property list in the document, the message
						// shows the name as it was before that.
						log.warn( message );
                        logXml(parseResults, message, "warning");
					}
				}
			}
			else {
				XMLUtils.skipInnerXML( reader );
			}
		}
	}

	// /// Field Objects ///

	/**
	 * Parse the &#60;ListOfRepositoryIntegrationComponentField&#62; section
     * @param component The component the fields are added to
     * @param parseResults The element to which parse errors and warnings are added
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	void parseRepositoryICFieldList( RepositoryIC component, XmlElement parseResults )
			throws XMLStreamException
	{
		// Loop until the end of the field list
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			String name = reader.getLocalName();
			if ( "RepositoryIntegrationComponentField".equals(name) ) {
				RepositoryICField field = parseRepositoryICField( parseResults );
				component.addField( field );
			}
			else {
				// Ignore any other elements
				XMLUtils.skipInnerXML( reader );
			}
		}

	}

	/**
	 * Parse an individual field section (with reference to
	 * &#60;RepositoryIntegrationComponentField&#62;).  This method only
	 * retrieves the necessary information required for metadata comparison.
     * @param parseResults The element to which parse errors and warnings are added
	 * @return the RepositoryICField instance
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	RepositoryICField parseRepositoryICField(XmlElement parseResults)
			throws XMLStreamException
	{
		RepositoryICField field = new RepositoryICField();

		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			String name = reader.getLocalName();
			if ( "ListOfRepositoryIntegrationComponentFieldUserProp".equals(name) ) {
				parseRepositoryICFieldUserPropList( field, parseResults );
			}
			else if ( "ExternalDataType".equals(name) ) {
				String dType = XMLUtils.getInnerText( reader );
				// Empty text gives NONE, and the DTYPE_ prefix is optional.
				RepositoryDataType dataType =  RepositoryDataType.fromString( dType );
				field.setExternalDataType( dataType );
			}
			else if ( "Name".equals(name) ) {
				String fieldName = XMLUtils.getInnerText( reader );
				field.setName( fieldName );
			}
			else if ( "Required".equals(name) ) {
				String reqdText = XMLUtils.getInnerText( reader );
				// Only "Y" in any case makes the field required; any other text gives false.
				boolean reqd = "Y".equalsIgnoreCase( reqdText );
				field.setRequired( reqd );
			}
			else if ( "_XMLSequence".equals(name) ) {
				String sequenceText = XMLUtils.getInnerText( reader );
				// Null or empty text gives 0, but non-numeric text still throws
				// NumberFormatException.
				int seq = 0;
				if ( (sequenceText != null) && (sequenceText.length() > 0) ) {
					seq = Integer.parseInt( sequenceText );
				}
				field.setXmlSequence( seq );
			}
			else if ( "_XMLStyle".equals(name) ) {
				String xmlStyle = XMLUtils.getInnerText( reader );
				RepositoryXmlStyle style = RepositoryXmlStyle.fromString( xmlStyle );
				field.setXmlStyle( style );
			}
			else if ( "_XMLTag".equals(name) ) {
				String xmlTag = XMLUtils.getInnerText( reader );
				field.setXmlTag( xmlTag );
			}
			else {
				// Ignore any other elements
				XMLUtils.skipInnerXML( reader );
			}
		}

		return field;
	}

	/**
	 * Parse the &#60;ListOfRepositoryIntegrationComponentFieldUserProp&#62;
	 * section
     * @param field The field the user properties are applied to
     * @param parseResults The element to which parse errors and warnings are added
	 * @throws XMLStreamException Unable to parse the XML document
	 */
	void parseRepositoryICFieldUserPropList(RepositoryICField field, XmlElement parseResults)
			throws XMLStreamException
	{
		// Loop until the end of the user prop list (&#60;ListOfRepositoryIntegrationComponentFieldUserProp&#62;)
		for ( int event = reader.nextTag(); event == START_ELEMENT; event = reader.nextTag() ) {
			String name = reader.getLocalName();
			if ( "RepositoryIntegrationComponentFieldUserProp".equals(name) ) {
				// Process the user property
				RepositoryUserProperty prop = parseUserProperty();
				if ( prop != null ) {
					String key = (String) prop.getKey();
					String val = (String) prop.getValue();
					if ( "OPAAttribute".equals(key) ) {
						// If the OPAAttribute user parameter has a blank value.
						// Throw an exception
						if ( "".equals(val) ) {
							throw new IllegalMetadataException( MessageFormat.format(
								"''{0}'' user property contains an empty value.",
								key
							) );
						}
						field.setOPAAttribute( val );
					}
					else if ( "OPAAttributeOut".equals(key) ) {
						// If the OPAAttributeOut user parameter has a blank value.
						// Throw an exception
						if ( "".equals(val) ) {
							throw new IllegalMetadataException( MessageFormat.format(
								"''{0}'' user property contains an empty value.",
								key
							) );
						}
						field.setOPAAttributeOut( val );
					}
					else if ( "OPAOutcome".equals(key) ) {
						RepositoryOutcomeStyle style = RepositoryOutcomeStyle.fromString( val );
						field.setOPAOutcome( style );
					}
					else if ( "OPABlank".equals(key) ) {
						// "unknown" and "uncertain" map to shared constants. Any other non-empty
						// text becomes a default value, and empty text throws.
						RepositoryBlankFormat format = RepositoryBlankFormat.fromString( val );
						field.setOPABlank( format );
					}
					else if ( "OPAParameterMode".equals(key) ) {
						RepositoryParameterMode rpm = RepositoryParameterMode.fromString( val );
						field.setOPAParameterMode( rpm );
					}
					else if ( "OPAPrimaryKey".equals(key) ) {
						// It is invalid for primary key to contain an empty value.
						// If it does throw an exception
						if ( "".equals(val) ) {
							String message = MessageFormat.format(
								"''{0}'' user property contains an empty value. ",
								key
							);
							message += "Expected 'Y' for primary key or a non-empty value for a non-primary key.";
							throw new IllegalMetadataException( message );
						}
						// Only an exact, case-sensitive "Y" marks the primary key. Any other
						// non-empty text, such as "y" or "N", gives false, unlike Required, which
						// accepts "y".
						field.setOPAPrimaryKey( "Y".equals(val) );
					}
					else if (key.startsWith("OPA")) {
						// Log a warning for an unexpected OPA user property
						String message = MessageFormat.format(
							"Unexpected user property ''{0}'' found on IC Field name ''{1}'' in repository metadata. Expected one of the following (OPAAttribute, OPAAttributeOut, OPAOutcome, OPABlank, OPAParameterMode or OPAPrimaryKey)",
							key, field.getName()
						);
						// As for components, getName() reflects only a Name element read before
						// this list.
						log.warn( message );
                        logXml(parseResults, message, "warning");
					}
				}
			}
			else {
				// Ignore any other elements
				XMLUtils.skipInnerXML( reader );
			}
		}
	}
	// </editor-fold>
}
