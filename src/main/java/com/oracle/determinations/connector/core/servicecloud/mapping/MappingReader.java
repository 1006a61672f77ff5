/*
 * Reads a connector mapping XML stream into a ConnectorMapping. importMapping walks the root
 * element in a set order: allowed users, optional connection property mappings, adapter mappings,
 * the hub data model, then optional audit mappings. Each parse method enters its child elements
 * and leaves each one before the next, so the walker stays at the expected depth. The rulebase
 * resolves relationship targets and audit attributes, and the API version rewrites the namespaces
 * of hub tables. getProjectApiVersion and getApiVersionToUse choose that version by scanning the
 * raw mapping text and ranking the versions they find with compareApiVersions.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping;

import static com.oracle.determinations.connector.core.mapping.XmlMappingConstants.*;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectionPropertyMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.FileAttachmentsConfig;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

/**
 * 
 * Class to read a mapping file and
 * return it as a data structure for
 * use during the connector operation.
 * 
 *
 */
public class MappingReader {

	/**
	 * Connect web services namespace prefixes that versionNamespace recognises. Each ends in a
	 * slash, so a version can be appended directly, e.g. RN_NS_OBJECTS + "v1_3".
	 */
	protected static final String RN_NS_MESSAGES = "urn:messages.ws.rightnow.com/";
	protected static final String RN_NS_GENERIC = "urn:generic.ws.rightnow.com/";
	protected static final String RN_NS_BASE = "urn:base.ws.rightnow.com/";
	protected static final String RN_NS_OBJECTS = "urn:objects.ws.rightnow.com/";


	/**
	 * Import a mapping document from an XML stream.
	 * NB. closes mappingFileStr on exit
	 * 
	 * @param mappingFileStr
	 * @param rb
	 * @param apiVersion
	 * @return the imported mapping
	 * @throws MappingException
	 */
	public static ConnectorMapping importMapping( InputStream mappingFileStr, Rulebase rb, String apiVersion ) throws MappingException {
		// Declared outside the try so the finally block can close the walker even when parsing
		// fails partway through.
		XMLWalker xr = null;
		try{
			String xmlMappingString = StreamUtils.toUTF8String(mappingFileStr);
			if( xmlMappingString.startsWith("\uFEFF") ){ // strip a leading byte order mark
				xmlMappingString = xmlMappingString.substring(1);
			}
			// the mapping is read as UTF-8 and handed to the xml parser as a string
			StringReader strReader = new StringReader(xmlMappingString);
			xr = new XMLWalker( strReader );

			// Only a connector mapping whose data source type equals RIGHTNOW_DATA_SOURCE_TYPE is
			// accepted; any other type raises InvalidMappingTypeException.
			xr.enterRequiredElement( OPA_CONNECTOR_MAPPING  );
			String dsType = xr.getAttribute( DATA_SOURCE_TYPE );
			if( !dsType.equals( RIGHTNOW_DATA_SOURCE_TYPE ) )
				throw new InvalidMappingTypeException( dsType );

			ConnectorMapping mapping = new ConnectorMapping();
			mapping.setDataSourceName( xr.getAttribute( DATA_SOURCE_NAME ) );

			// Each checkpoint flag is true only for the exact text "true". An absent attribute
			// defaults to "false", and "TRUE" also gives false, unlike the Boolean.valueOf tests
			// used further down.
			boolean supportsContactCheckpoints = xr.getAttribute( SUPPORTS_CONTACT_CHECKPOINTS , "false").equals( "true" );
			mapping.setSupportsContactCheckpoints( supportsContactCheckpoints );

			boolean supportsAgentCheckpoints = xr.getAttribute( SUPPORTS_AGENT_CHECKPOINTS, "false").equals( "true" );
			mapping.setSupportsAgentCheckpoints( supportsAgentCheckpoints );

			boolean deleteCheckpointAfterSubmit = xr.getAttribute( DELETE_CHECKPOINT_AFTER_SUBMIT, "false").equals( "true" );
			mapping.setDeleteCheckpointAfterSubmit( deleteCheckpointAfterSubmit );

			// Allowed users, adapter mappings and the hub data model are entered as required
			// sections. Connection property mappings and audit mappings are read only when
			// present.
			xr.enterRequiredElement( ALLOWED_USER_TYPES );
			parseAllowedUsers( xr, mapping );
			xr.leaveElement();

			if( xr.enterElement( CONNECTION_PROPERTY_MAPPINGS ) ){
				parseConnectionPropertyMappings( xr, mapping );
				xr.leaveElement();
			}

			xr.enterRequiredElement( ADAPTER_MAPPINGS );
			// Adapter mappings get the rulebase so that each relationship mapping can record the
			// name of its target entity.
			parseAdapterMappings( xr, mapping, rb );
			xr.leaveElement();

			xr.enterRequiredElement( OPA_HUB_DATA_MODEL );
			parseHubDataModel( xr, mapping, apiVersion );
			xr.leaveElement();

			// Audit mappings are read last. When they are present the rulebase must not be null,
			// because each audit attribute is looked up in it.
			parseAuditMappings( xr, mapping, rb );

			xr.leaveElement(); // end of mapping file

			return mapping;
		}
		catch( XMLStreamException e ){
			// XML errors become MappingException with the cause kept. A FactoryConfigurationError
			// is converted with its message only.
			throw new MappingException( e.getMessage(), e);
		}
		catch( FactoryConfigurationError e){
			throw new MappingException(e.getMessage());
		}
		finally{
			// Both the caller's stream and the walker are closed on every exit. Errors while
			// closing are swallowed so that they neither replace the returned mapping nor hide the
			// exception already thrown.
			try{
				if( mappingFileStr != null )
					mappingFileStr.close();
				if( xr != null )
					xr.close();
			}
			catch( Exception e){
				
			}
		}
	}

	/** The Connect web services version used when the mapping names none. */
	public static final String DEFAULT_API_VERSION = "v1_2";

	/**
	 * The Connect web services version that the mapping was made for: the latest version in the
	 * name spaces of its hub tables ("urn:objects.ws.rightnow.com/v1_3" gives "v1_3"), else
	 * DEFAULT_API_VERSION. Closes the stream.
	 */
	public static String getProjectApiVersion( InputStream mappingFileStr ) throws MappingException {
		// Starts at DEFAULT_API_VERSION, so a mapping with only older versioned namespaces, or
		// none, yields "v1_2".
		String version = DEFAULT_API_VERSION;
		try( InputStream in = mappingFileStr ){
			// Matches the namespace attribute with single or double quotes and optional spaces
			// around "=", for any urn of lower-case letters. The capture is "v" plus
			// underscore-separated numbers, e.g. namespace = 'urn:objects.ws.rightnow.com/v1_3'
			// captures "v1_3".
			Matcher m = Pattern
					.compile( NAMESPACE + "\\s*=\\s*[\"']urn:[a-z]+\\.ws\\.rightnow\\.com/(v\\d+(?:_\\d+)*)[\"']" )
					.matcher( StreamUtils.toUTF8String( in ) );
			// Keeps the highest version found. For v1_2, v1_10 and v1_3 the result is v1_10,
			// because the comparison is number by number rather than by text.
			while( m.find() ){
				if( compareApiVersions( m.group( 1 ), version ) > 0 )
					version = m.group( 1 );
			}
		}
		catch( IOException e ){
			// The try-with-resources closes the stream on every exit; a read failure becomes
			// MappingException.
			throw new MappingException( e.getMessage(), e );
		}
		return version;
	}

	/**
	 * The later of the given minimum version and the version the policy model's mapping was made
	 * for.
	 */
	public static String getApiVersionToUse( String minimumApiVersion, InterviewRulebase rulebase ) {
		// The stream returned by getMappingFile is consumed and closed here. For example, a
		// minimum of "v1_3" and a project version of "v1_2" give "v1_3"; a null minimum gives the
		// project version.
		String projectVersion = getProjectApiVersion( rulebase.getMappingFile() );
		// On a tie the minimum is returned. For example, "v1_2_0" against a minimum of "v1_2"
		// compares equal and yields "v1_2".
		return minimumApiVersion == null || compareApiVersions( projectVersion, minimumApiVersion ) > 0 ? projectVersion : minimumApiVersion;
	}

	/** Compares versions such as "v1_2" and "v1_10" number by number. */
	static int compareApiVersions( String v1, String v2 ) {
		// Drops the first character and splits the rest on underscores. A missing part counts as
		// 0, so "v1" equals "v1_0", and a non-numeric part throws NumberFormatException. Example:
		// "v1_2" against "v1_10" gives parts 1,2 and 1,10; the second parts give 2 < 10, so the
		// result is -1.
		String[] p1 = v1.substring( 1 ).split( "_" );
		String[] p2 = v2.substring( 1 ).split( "_" );
		for( int i = 0; i < Math.max( p1.length, p2.length ); i++ ){
			int n1 = i < p1.length ? Integer.parseInt( p1[i] ) : 0;
			int n2 = i < p2.length ? Integer.parseInt( p2[i] ) : 0;
			if( n1 != n2 )
				return n1 < n2 ? -1 : 1;
		}
		return 0;
	}

	private static void parseAllowedUsers( XMLWalker xr, ConnectorMapping mapping ){

		// Each flag starts false and is set only by an allowed-user element of that type.
		// Repeating a type has no further effect.
		boolean allowAnonymous = false;
		boolean allowContact = false;
		boolean allowAccount = false;
		boolean allowMobile = false;

		while( xr.enterElement( ALLOWED_USER ) ){
			String type = xr.getAttribute(TYPE);
			// unknown user types are ignored
			if( type.equals(ALLOWED_USER_ANONYMOUS) )
				allowAnonymous = true;
			else if( type.equals( ALLOWED_USER_CONTACT ))
				allowContact = true;
			else if( type.equals( ALLOWED_USER_ACCOUNT ))
				allowAccount = true;
			else if( type.equals(ALLOWED_USER_MOBILE) )
					allowMobile = true;
			
			xr.leaveElement();
		}

		mapping.setAllowedUsers( allowAnonymous, allowContact, allowAccount, allowMobile );

	}

	private static void parseConnectionPropertyMappings( XMLWalker xr, ConnectorMapping mapping ){
		// Each property mapping names a connection property and lists zero or more attribute ids
		// that supply it.
		while( xr.enterElement( PROPERTY_MAPPINGS ) ){
			String propertyName = xr.getAttribute( PROPERTY_NAME );
			ConnectionPropertyMapping propMapping = new ConnectionPropertyMapping( propertyName );
			while( xr.enterElement( OPM_ID ) ){
				String attrId = xr.getString();
				propMapping.addAttributeMapping(attrId);
				xr.leaveElement();
			}
			mapping.addConnectionPropertyMapping(propMapping);
			xr.leaveElement();
		}
	}

	private static void parseAdapterMappings( XMLWalker xr, ConnectorMapping connectorMapping, Rulebase rb ) throws XMLStreamException {

		while( xr.enterElement(  ADAPTER_MAPPING ) ){

			// Boolean.valueOf ignores case here, so "True" makes the adapter mapping optional.
			boolean optional = Boolean.valueOf( xr.getAttribute( OPTIONAL, "false" ) );
			

			xr.enterRequiredElement( MAPPING_CONTEXT );
			String dirStr = xr.getString();
			xr.leaveElement();
			// The mapping-context text must exactly match a MappingType text such as "Input" or
			// "Output". Otherwise fromString throws IllegalArgumentException, which the catch
			// blocks of importMapping do not convert.
			AdapterMapping adapterMapping = new AdapterMapping( MappingType.fromString( dirStr ) );
			adapterMapping.setOptional( optional );

			xr.enterRequiredElement( CONTEXT_TABLE_TGT );
			String targetStr = xr.getString();
			xr.leaveElement();
			adapterMapping.setHubTableId( targetStr );

			if( xr.enterElement( ENTITY_MAPPINGS
			) ){
				// entityMapping is optional in the schema
				parseEntities( xr, adapterMapping, rb );
				xr.leaveElement();
			}

			// relationship to identity is optional. If its not there then there's nothing to do
			if(xr.enterElement( RELATIONSHIP_TO_IDENTITY )){
				adapterMapping.setRelToIdentity(xr.getString());
				xr.leaveElement();
			}

			// The adapter-mapping element is left only after its optional children are read, so
			// the next loop pass starts at the next sibling.
			xr.leaveElement();

			connectorMapping.addAdapterMappping( adapterMapping );
		}
	}

	private static void parseEntities( XMLWalker xr, AdapterMapping adapterMapping, Rulebase rb ){

		while( xr.enterElement( ENTITY_MAPPING ) ){
			xr.enterRequiredElement( OPM_ID );
			String opaId = xr.getString();
			xr.leaveElement();

			xr.enterRequiredElement( HUB_ID );
			String hubId = xr.getString();
			xr.leaveElement();

			// The entity mapping is created before its child lists are read, so the attributes and
			// relationships below are added to it.
			EntityMapping entMapping = adapterMapping.addEntity( hubId, opaId );

			String el = null;
			// The remaining children may come in any order, and the loop ends when enterElement
			// returns null. An element name not handled here throws MappingException.
			while( ( el = xr.enterElement() ) != null ){
				if( el.equals( LIST_ATTRIBUTE_MAPPINGS ) ){
					parseAttributes( xr, entMapping );
				}
				else if( el.equals( LIST_RELATIONSHIP_MAPPINGS ) ){
					parseRelationships( xr, entMapping, rb );
				}
				else if( el.equals( ELEM_FILE_ATTACHMENT ) ){
					// The file-attachment settings come from the attributes of the element itself;
					// it has no child elements to read.
					FileAttachmentsConfig config = new FileAttachmentsConfig();
					config.setName(xr.getAttribute( NAME ) );
					config.setTypeName(xr.getAttribute( "typeName" ));
					entMapping.setFileAttachmentsConfig(config);
				}
				else{
					throw new MappingException( "Unexpected element in entity: " + el );
				}
				xr.leaveElement();
			}

			xr.leaveElement();
		}
	}

	private static void parseAttributes( XMLWalker xr, EntityMapping entity  ){

		// get the attribute mappings
		while( xr.enterElement( ATTRIBUTE_MAPPING ) ){

			// The populate-after-submit element is optional and, when present, comes before the
			// OPM id. Its text is compared to "true" ignoring case.
			boolean popAfterSubmit = false;
			if( xr.enterElement( POPULATE_AFTER_SUBMIT ) ){
				popAfterSubmit = xr.getString().equalsIgnoreCase( "true");
				xr.leaveElement();
			}


			xr.enterRequiredElement( OPM_ID );
			String opaId = xr.getString();
			xr.leaveElement();

			xr.enterRequiredElement( HUB_ID );
			String hubId = xr.getString();
			xr.leaveElement();

			entity.addAttr( hubId, opaId, popAfterSubmit );

			xr.leaveElement();

		}
	}

	private static void parseRelationships( XMLWalker xr, EntityMapping sourceEntity, Rulebase rb  ){

		while( xr.enterElement( ELEM_RELATIONSHIP_MAPPING ) ){
			xr.enterRequiredElement( OPM_ID );

			String opaId = xr.getString();
			xr.leaveElement();

			xr.enterRequiredElement( HUB_ID );
			String hubId = xr.getString();
			xr.leaveElement();

			// The mapping names no target: it is the entity that the relationship reaches, whose
			// table is known once its own entity mapping is read.
			Relationship rel = rb != null ? sourceEntity.getEntityForMapping( rb ).getRelationship( opaId ) : null;
			// No target table is recorded. The target OPA id is the name of the relationship's
			// target entity when a rulebase is given and the entity has that relationship;
			// otherwise it is null. getTargetTableName then falls back to the table of the target
			// entity mapping.
			sourceEntity.addRel( hubId, opaId, null, rel != null ? rel.getTargetEntity().getName() : null );

			xr.leaveElement();
		}
	}

	private static void parseAuditMappings( XMLWalker xr, ConnectorMapping mapping, Rulebase rb ){

		if( xr.enterElement(AUDIT_MAPPINGS) ){
			String attrId;
			String entId;
			Attribute attr;

			while( xr.enterElement( ATTR ) ){
				attrId = xr.getAttribute( ID );
				entId = xr.getAttribute( ENT );
				// The attribute is found by its id and entity id together. An unknown pair aborts
				// the import with MappingException.
				attr = rb.getAttribute(attrId, entId);
				if( attr == null )
					throw new MappingException("Audit mapping attribute '" + attrId + "' does not exist in entity '" + entId + "'.");
				mapping.addAuditAttr( attr );

				xr.leaveElement();
			}
			xr.leaveElement();
		}
		
	}


	/**
	 * Parse the stream for the mapping to the hub data model.
	 * 
	 * @param xr
	 * @param connectorMapping
	 * @param apiVersion
	 * @throws XMLStreamException
	 * @throws MappingException
	 */
	private static void parseHubDataModel( XMLWalker xr, ConnectorMapping connectorMapping, String apiVersion ) throws XMLStreamException, MappingException {

		// create any enumeration map objects
		xr.enterRequiredElement("enumeration-maps");  // mandatory
		// Each enum map holds pairs of a value and a datasource id under one map id. Hub fields
		// refer to a map by its id.
		while( xr.enterElement( "enum-map" ) ){
			EnumMapping em = new EnumMapping( xr.getAttribute(ID ) );
			while( xr.enterElement( "val-map" ) ){
				em.add( xr.getAttribute( VALUE ), xr.getAttribute( "datasource-id" ) );
				xr.leaveElement();
			}
			connectorMapping.addEnumMapping(em);
			xr.leaveElement();
		}
		xr.leaveElement();

		// create the hub tables
		xr.enterRequiredElement( "hub-tables" ); // Mandatory
		while( xr.enterElement( "hub-table" ) ){
				// The table keeps a reference to the connector mapping it is added to at the end
				// of this loop pass.
				HubTable table = new HubTable( connectorMapping);

				table.setName( xr.getAttribute( NAME ) );
				// Boolean.valueOf gives false for null or for any text other than "true" in any
				// case, so absent flags read as false.
				table.setVirtual( Boolean.valueOf( xr.getAttribute( IS_VIRTUAL ) ) );
			    table.setCustom( Boolean.valueOf( xr.getAttribute( IS_CUSTOM) ) );
				table.setCanBeInput( Boolean.valueOf( xr.getAttribute( CAN_BE_INPUT ) ) );
				table.setCanBeOutput( Boolean.valueOf( xr.getAttribute( CAN_BE_OUTPUT ) ) );
				table.setTypeName( xr.getAttribute( TYPENAME ) );
				String namespace = xr.getAttribute(NAMESPACE);
				// Example: "urn:objects.ws.rightnow.com/v1_2" with apiVersion "v1_3" becomes
				// ".../v1_3". Namespaces outside the four known prefixes are kept as written.
				table.setNamespace( versionNamespace( namespace, apiVersion ) );

				String el = null;
				while( ( el = xr.enterElement() ) != null ){

					// The sections may come in any order. Primary keys, list fields and plain
					// fields share one parser and differ only in which collection of the table
					// receives each field.
					if( el.equals( HUB_PRIMARY_KEYS ) ){
						parseHubFields( xr, table, XmlMappingFieldType.PrimaryKey );
					}
					else if( el.equals( HUB_LIST_FIELDS ) ){
						parseHubFields( xr, table, XmlMappingFieldType.List );
					}
					else if( el.equals( HUB_FIELDS ) ){
						parseHubFields( xr, table, XmlMappingFieldType.Field);
					}
					else if( el.equals( HUB_RELATIONSHIPS ) ){
						parseHubRelationships( xr, table );
					}
					else if( el.equals( HUB_ATTACHMENTS_LINKS ) ){
						// hub attachment links are skipped
						xr.skip();
					}
					else if( el.equals( "hub-objects" ) ){
						// hub objects are skipped
						xr.skip();
					}
					else{
						throw new MappingException( "Unexpected element in entity: " + el );
					}

					xr.leaveElement();
			}

			connectorMapping.addHubTable(table);
			xr.leaveElement();
		}
		xr.leaveElement();
	}

	/**
	 * Convert the namespace within the mapping to be a namespace that has the right version number
	 * 
	 * @param ns
	 * @param apiVersion
	 * @return the versioned namespace, or ns unchanged if it is not a RightNow namespace
	 */
	private static String versionNamespace( String ns, String apiVersion ) {
		// Whatever follows the matched prefix is replaced by apiVersion, whether or not it was a
		// version.
		if (ns.startsWith(RN_NS_BASE)) {
			return RN_NS_BASE + apiVersion;
		}

		if (ns.startsWith(RN_NS_GENERIC)) {
			return RN_NS_GENERIC + apiVersion;
		}

		if (ns.startsWith(RN_NS_MESSAGES)) {
			return RN_NS_MESSAGES + apiVersion;
		}

		if (ns.startsWith(RN_NS_OBJECTS)) {
			return RN_NS_OBJECTS + apiVersion;
		}

		return ns;
	}

	private static void parseHubFields( XMLWalker xr, HubTable table,  XmlMappingFieldType fieldType ) throws XMLStreamException, MappingException {

		while( xr.enterElement( HUB_FIELD ) ){
			HubField field = new HubField( table );
			field.setName( xr.getAttribute( NAME ) );

			String typeStr = xr.getAttribute( TYPE );
			// Example: "ENUM:colour" gives the field type "string" and the enum mapping id
			// "colour". Any other type text is used as the field type unchanged.
			if( typeStr.startsWith( "ENUM:" ) ){
				// is an enumeration
				String enumMappingId = typeStr.substring( "ENUM:".length() );
				field.setRnFieldType( "string"  );
				field.setEnumMappingId( enumMappingId );
			}
			else{
				field.setRnFieldType( typeStr );
			}

			field.setRequired( Boolean.valueOf( xr.getAttribute( IS_REQUIRED ) ) );
			field.setCanBeInput( Boolean.valueOf( xr.getAttribute( CAN_BE_INPUT )));
			field.setCanBeOutput( Boolean.valueOf( xr.getAttribute( CAN_BE_OUTPUT) ) );
			field.setOnCreateOnly( Boolean.valueOf( xr.getAttribute( ON_CREATE_ONLY ) ) );
			field.setPrimaryKey( Boolean.valueOf( xr.getAttribute( IS_PRIMARY_KEY ) ) );
			field.setFlattened( Boolean.valueOf( xr.getAttribute( IS_FLATTENED, "false" ) ) );
			field.setTypeName( xr.getAttribute( TYPENAME ) );
			// finaliseField runs once the attributes above are set. The details of the flattened
			// element are set afterwards, on a field that is already in the table.
			field.finaliseField();

			switch( fieldType ){
			case PrimaryKey: table.addPrimaryKey( field ); break;
			case List: table.addListField(field); break;
			case Field: table.addField(field); break;
			}

			String el = null;
			// Only the flattened child is read; other children are entered and left without being
			// read.
			while( ( el = xr.enterElement() ) != null ){
				if( el.equals( FLATTENED ) ) {
					field.setFlattenedObj(xr.getAttribute( FLATTENED_OBJ ));
					field.setFlattenedReln(xr.getAttribute( FLATTENED_RELN ));
					field.setFlattenedType(xr.getAttribute( FLATTENED_TYPE ));
					field.setFlattenedValueField(xr.getAttribute( FLATTENED_VALUE_FIELD ));
					field.setFlattenedValue(xr.getAttribute( FLATTENED_VALUE ));
				}
				xr.leaveElement();
			}

			xr.leaveElement();
		}
	}

	private static void parseHubRelationships( XMLWalker xr, HubTable table  ) throws XMLStreamException{
		// Each hub relationship names its source and target tables and the key fields that join
		// them, plus whether the link is direct.
		while( xr.enterElement(  HUB_RELATIONSHIP ) ){
			HubRelationship reln = new HubRelationship( table );
			reln.setName( xr.getAttribute( NAME ) );
			reln.setSourceTable( xr.getAttribute( SOURCE ) );
			reln.setTargetTable( xr.getAttribute( TARGET ) );
			reln.setPrimaryKeyField( xr.getAttribute( SOURCE_KEY ) );
			reln.setForeignKeyField( xr.getAttribute( TARGET_KEY ) );
			reln.setDirect( Boolean.valueOf( xr.getAttribute(IS_DIRECT ) ) );
			table.addRel( reln );
			xr.leaveElement();
		}
	}

	/**
	 * Selects which collection of HubTable a parsed hub field is added to.
	 */
	private enum XmlMappingFieldType {
		PrimaryKey,
		List,
		Field
	}
}
