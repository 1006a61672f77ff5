package com.oracle.determinations.server.services.assess.v10_0.xsd;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.server.exceptions.WSDLException;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 	Generates XSD Type definitions based on which entities,
 *  attributes and relationships exist in a given Rulebase.
 */
public class SpecificRulebaseXsdTypesWriter10 {
	
	static public final String XSD_UNBOUNDED = "unbounded";

	static public final String XSD_PREFIX = "xsd";
	static public final String XSD_NAME_ATTRIBUTE = "name";
	static public final String XSD_TYPE_ATTRIBUTE = "type";
	static public final String XSD_MAX_OCCURS_ATTRIBUTE = "maxOccurs";
	static public final String XSD_MIN_OCCURS_ATTRIBUTE = "minOccurs";
	
	static public final String XSD_COMPLEX_TYPE_ELEMENT = "complexType";
	public static final String XSD_SEQUENCE_ELEMENT = "sequence";
	public static final String XSD_ALL_ELEMENT = "all";
	public static final String XSD_ELEMENT_ELEMENT = "element";
	public static final String[] ATTRIBUTE_ELEMENT_ATTRIBUTE_NAMES = 
		new String[]{XSD_NAME_ATTRIBUTE, XSD_TYPE_ATTRIBUTE, XSD_MIN_OCCURS_ATTRIBUTE, XSD_MAX_OCCURS_ATTRIBUTE};

	public static final String XSD_ATTRIBUTE_ELEMENT = "attribute";

	static public final String[] ID_ATTRIBUTE_NAMES =	
		new String[]{XSD_NAME_ATTRIBUTE, XSD_TYPE_ATTRIBUTE, "use"};
	static public final String[] ID_ATTRIBUTE_VALUES = 
		new String[]{"id", "xsd:ID", "required"};
	
	// XSD Types
	static public final String SESSION_ATTR_BOOLEAN_TYPE = "AttributeBoolean";
	static public final String SESSION_ATTR_CURRENCY_TYPE = "AttributeCurrency";
	static public final String SESSION_ATTR_DATE_TYPE = "AttributeDate";
	static public final String SESSION_ATTR_DATETIME_TYPE = "AttributeDateTime";
	static public final String SESSION_ATTR_TIME_OF_DAY_TYPE = "AttributeTime";
	static public final String SESSION_ATTR_NUMBER_TYPE = "AttributeNumber";
	static public final String SESSION_ATTR_TEXT_TYPE = "AttributeText";
	static public final String SESSION_REL_INST_TYPE = "RelationshipInstance";
	static public final String SESSION_REL_INST_TO_ONE_TYPE = "RelationshipInstanceToOne";
	static public final String[] XSD_ELEMENT_REL_INST_NAMES = 
		new String[]{XSD_NAME_ATTRIBUTE, XSD_TYPE_ATTRIBUTE, XSD_MIN_OCCURS_ATTRIBUTE, XSD_MAX_OCCURS_ATTRIBUTE};
	
	// existence of elements/attributes for a list on an entity in the session data
	static public final String[] PROPERTIES_ATTR_NAMES = 
		new String[]{XSD_NAME_ATTRIBUTE, XSD_TYPE_ATTRIBUTE, XSD_MIN_OCCURS_ATTRIBUTE};
	static public final String[] PROPERTIES_ATTR_VALUES = 
		new String[]{"properties", "ListCustomProperties", "0"};

	static private final Logger log = Logger.getLogger(SpecificRulebaseXsdTypesWriter10.class);
	/**
	 *  Generates the list of Relationships for an Entity and presents them in an
	 *  {@code <xsd:element/>} inside an {@code <xsd:all/>} for inclusion
	 *  in an {@code <xsd:complexType/>} of Entity type.
	 * 
	 */
	
	/**
	 * Writes the {@code <xsd:element name="relationships"/>} and its
	 * {@code <xsd:complexType/> <xsd:all/>} definition.
	 * 
	 * The {@link XMLWriter} instance passed in should be positioned inside the definition
	 * of an {@code <xsd:complexType}.
	 */

	static public void writeRelationships(Entity entity, XMLWriter writer) {
		log.debug("Relationships: " + entity.getRelationshipCount());
		// An entity with no relationships gets no "relationships" element at all, rather than an
		// empty xsd:all.
		if(entity.getRelationshipCount() == 0)
			return;
		
		List relationships = SortingUtils.getSortedRelationships(entity.getRelationships());
	
		// minOccurs 0 and maxOccurs 1: the wrapper is optional and appears at most once per
		// entity.
		String[] attNames = new String[]{XSD_NAME_ATTRIBUTE, "minOccurs", "maxOccurs"};
		String[] attValues = new String[]{"relationships", "0", "1"};

		try{
			writer.openElement(XSD_ELEMENT_ELEMENT, attNames, attValues);
			writer.openElement(XSD_COMPLEX_TYPE_ELEMENT);
			writer.openElement(XSD_ALL_ELEMENT);
			Iterator relationshipIterator = relationships.iterator();
			while(relationshipIterator.hasNext()){
				Relationship relationship = (Relationship)relationshipIterator.next();
				writeRelationship(relationship, writer);
			}
			// Closed in reverse order of opening, so the writer ends back inside the entity's
			// xsd:all.
			writer.closeElement(XSD_ALL_ELEMENT);
			writer.closeElement(XSD_COMPLEX_TYPE_ELEMENT);
			writer.closeElement(XSD_ELEMENT_ELEMENT);
		}catch(IOException ex){
			   throw new WSDLException(ex.getMessage(), ex);
		}
	}	
	   
	/**
	 * Writes an &lt;xsd:element/&gt; for the specified {@link Relationship}
	 */

	static public void writeRelationship(Relationship relationship, XMLWriter writer){
		writer.setCurrentPrefix(XSD_PREFIX);
		log.debug("writing relationship " + relationship.getName());

		String xsdType = SESSION_REL_INST_TYPE;
		// Single-target relationships get the to-one instance type; all others use the general
		// instance type.
		if(relationship.getRelationshipType().isSingleTarget()) {
			xsdType = SESSION_REL_INST_TO_ONE_TYPE;
		} 
		
		String name = relationship.getName();
		// Each child of xsd:all may occur at most once, so maxOccurs stays 1.
		String minOccurs = "0";
		String maxOccurs = "1";
		String[] attValues = new String[]{name, xsdType, minOccurs, maxOccurs};
		try {
			writer.writeElement(XSD_ELEMENT_ELEMENT, XSD_ELEMENT_REL_INST_NAMES, attValues, null);
		} catch (IOException ex) {
		   throw new WSDLException(ex.getMessage(), ex);
		}
	}
	

	/**
	* <p>Writes a {@code <xsd:complexType/>} for the specified {@link Entity}.</p>
	* 
	* <p>Here's an example:<br/>
	* <pre>
	* &lt;xsd:complexType name="Customer"&gt;
	*		&lt;xsd:all&gt;
	*			&lt;xsd:element name="relationships" minOccurs="0" maxOccurs="1"&gt;
	*				&lt;xsd:complexType&gt;
	*					&lt;xsd:all&gt;
	*						&lt;xsd:element name="LotPersonInstance" type="RelationshipInstance" minOccurs="0" maxOccurs="1" /&gt;
	** 						<...more Relationships here .../>
	*					&lt;/xsd:all&gt;
	*				&lt;/xsd:complexType&gt;
	*			&lt;/xsd:element&gt;
	**			<...more attributes here .../>
	*			</xsd:all/>
	*			<xsd:attribute name="id" type="xsd:ID" use="required"/>
	*	&lt;/xsd:complexType&gt;
	*	</pre></p>
	 */

	static public void writeEntityType(Entity entity, XMLWriter writer) {
		log.debug("writing entity " +  entity.getName());
		writer.setCurrentPrefix(XSD_PREFIX);
		String[] attNames = new String[]{XSD_NAME_ATTRIBUTE};
		String[] attValues = new String[]{entity.getName()};
		try {
			// Both stay open until the end of this method, so attributes, relationships and
			// properties are all written inside them.
			writer.openElement(XSD_COMPLEX_TYPE_ELEMENT, attNames, attValues);
			writer.openElement(XSD_ALL_ELEMENT);
		} catch (IOException ex) {
		   throw new WSDLException(ex.getMessage(), ex);
		}
		// Attributes come first, in sorted order. writeAttribute may skip some, so there can be
		// fewer elements than attributes.
		List attributes = SortingUtils.getSortedAttributes(entity.getAttributes());
		Iterator attributeItr = attributes.iterator();
		while(attributeItr.hasNext()) {
			Attribute att = (Attribute)attributeItr.next();
			writeAttribute(att, writer);
		}
		// Writes nothing when the entity has no relationships.
		writeRelationships(entity, writer);
		
		try {
			// The optional properties element (minOccurs 0) is always the last child of xsd:all.
			writer.writeElement(XSD_ELEMENT_ELEMENT, PROPERTIES_ATTR_NAMES, PROPERTIES_ATTR_VALUES, null);
			writer.closeElement(XSD_ALL_ELEMENT);

			// The required id attribute is written after xsd:all is closed, because XML Schema
			// places attribute declarations after the content model.
			writer.writeElement(XSD_ATTRIBUTE_ELEMENT, ID_ATTRIBUTE_NAMES, ID_ATTRIBUTE_VALUES, null);
			writer.closeElement(XSD_COMPLEX_TYPE_ELEMENT);
		}
		catch(IOException e){
			throw new WSDLException(e.getMessage(), e);
		}
	}

	/**
	 * Writes an `{@code <xsd:element/>}` for the specified {@link Attribute} having a type corresponding
	 * to an XSD type representation of an Attribute (e.g., <code>AttributeNumber</code>).
	 */

	public static void writeAttribute(Attribute att, XMLWriter writer) {
		  
		// inferred attributes whose names are not valid NCNames are skipped
		if(att.hasInfluencingRule()){
			// Only inferred attributes are checked here; a non-inferred attribute is written under
			// its name as it is.
			if(!XmlUtils.isValidNCName(att.getName())){
				return;
			}
		}
		String attributeType = null;
		// Each value-type code maps to exactly one session attribute type. Any other code throws
		// WSDLException and ends the whole generation.
		if(att.getValueType() == AttributeType.BOOLEAN){	
			attributeType = SESSION_ATTR_BOOLEAN_TYPE;
		}else if (att.getValueType() == AttributeType.CURRENCY){
			attributeType = SESSION_ATTR_CURRENCY_TYPE;
		}else if (att.getValueType() == AttributeType.DATE){
			attributeType = SESSION_ATTR_DATE_TYPE;
		}else if (att.getValueType() == AttributeType.DATETIME){
			attributeType = SESSION_ATTR_DATETIME_TYPE;
		}else if (att.getValueType() == AttributeType.TIME_OF_DAY){
			attributeType = SESSION_ATTR_TIME_OF_DAY_TYPE;
		}else if (att.getValueType() == AttributeType.NUMBER){
			attributeType = SESSION_ATTR_NUMBER_TYPE;
		}else if (att.getValueType() == AttributeType.TEXT){
			attributeType = SESSION_ATTR_TEXT_TYPE;
		}else{
			throw new WSDLException("Unknown type " + att.getValueType());
		}
		String name = att.getName();
		// Every attribute is optional and single-valued within xsd:all.
		String minOccurs = "0";
		String maxOccurs = "1";
		String[] attvalues = new String[]{name, attributeType, minOccurs, maxOccurs};
		try{
			writer.writeElement(XSD_ELEMENT_ELEMENT, ATTRIBUTE_ELEMENT_ATTRIBUTE_NAMES, attvalues, null);
		}
		catch(IOException e){
			throw new WSDLException(e.getMessage(), e);
		}    	 
	}

	/**
	 * Returns a {@link String} serialization of XSD Type definitions for the
	 * specified {@link Rulebase} as XML Schema type definitions.
	 * 
	 * Currently, the definitions are for {@link Entity}s only.
	 */
	 
	static public String writeEntityTypes(Rulebase rulebase) {

		StringBuffer entitTypesXML = new StringBuffer();
		XMLWriter writer = new XMLStringBufferWriter(entitTypesXML);
		writer.setCurrentPrefix(XSD_PREFIX);

		// Both passes walk the same sorted list, so list types and entity types come out in the
		// same name order.
		List entities = SortingUtils.getSortedEntities(rulebase.getEntities());

		Iterator entityIterator = entities.iterator();
		while(entityIterator.hasNext()) {
			Entity entity = (Entity) entityIterator.next();
			
			// declare a list type for each non-global entity
			if(!entity.isGlobal()){
				writeEntityListType(entity, writer);
			}
		}
		
		// Second pass: a complexType for every entity, the global one included, after all list
		// types.
		entityIterator = entities.iterator();
		while(entityIterator.hasNext()) {
			Entity entity = (Entity)entityIterator.next();
				writeEntityType(entity, writer);
		}
		return entitTypesXML.toString();
	}

	/**
	 * Serializes into XML schema form definitions for
	 * {@link Entity} instances in the provided
	 * {@link Rulebase}.  Unlike {@link writeEntityTypes}, this method refers
	 * only to the Entity itself as an element and not its cached complex type
	 * definition.  Thus, 
	 * 
	 * <br/>
	 * <code>&lt;xsd:element name="Applicant" type="Applicant" minOccurs="0" maxOccurs="1"/&gt;</code>
	 * 
	 * is output instead of 
	 * 
	 * <br/>
	 * <code>&lt;xsd:element name="Applicant" minOccurs="0" maxOccurs="1"/&gt;
	 * &nbsp;&nbsp;&lt;xsd:complexType/&gt;</code>.
	 */
	static public String writeEntities(Rulebase rulebase) {

		StringBuffer entitiesXML = new StringBuffer();
		XMLWriter writer = new XMLStringBufferWriter(entitiesXML);

		writer.setCurrentPrefix(XSD_PREFIX);

		// separate the singleton (global) entities from the list entities
		List allEntities = SortingUtils.getSortedEntities(rulebase.getEntities());
		// Sorted order is kept within each group, since the split only appends in iteration order.
		List singletonEntities = new ArrayList();
		List nonSingletons = new ArrayList();
		
		Iterator allEntityIterator = allEntities.iterator();
		while(allEntityIterator.hasNext()){
			Entity entity = (Entity)allEntityIterator.next();
			if(entity.isGlobal()){
				singletonEntities.add(entity);
			}
			else{
				nonSingletons.add(entity);
			}
		}
		
		// Singletons come first, each as a direct element of its own type with maxOccurs 1.
		Iterator singletonEntityIterator = singletonEntities.iterator();
		while(singletonEntityIterator.hasNext()) {
			Entity entity = (Entity)singletonEntityIterator.next();
			writeEntity(entity, writer);
		}
		
		try{
			// list entity elements are written together after the singletons
			Iterator nonSingletonsIterator = nonSingletons.iterator();
			while(nonSingletonsIterator.hasNext()) {
				Entity entity = (Entity)nonSingletonsIterator.next();
				String name = "list-" + entity.getName();

				// the element name and its type are both the list type name
				String[] attNames = new String[]{XSD_NAME_ATTRIBUTE, XSD_TYPE_ATTRIBUTE, XSD_MIN_OCCURS_ATTRIBUTE, XSD_MAX_OCCURS_ATTRIBUTE};
				// For an entity named Address this gives name="list-Address" type="list-Address",
				// matching the complexType from writeEntityListType. One list element holds every
				// instance, hence maxOccurs 1.
				String[] attValues = new String[]{name, name, "0", "1"};
				writer.openElement(XSD_ELEMENT_ELEMENT, attNames, attValues);
				writer.closeElement(XSD_ELEMENT_ELEMENT);
			}
		}
		catch(IOException e){
			throw new WSDLException(e.getMessage(), e);				
		}
		return entitiesXML.toString();
	}

	/**
	 * <code>
	 * &lt;xsd:complexType name="list-MyEntity"&gt;<br/>
	 * 		&lt;xsd:sequence&gt;<br/>
	 * 			&lt;xsd:element name="MyEntity" type="MyEntity" minOccurs="0" maxOccurs="unbounded"/&gt;<br/>
	 * 		&lt;/xsd:sequence&gt;<br/>
	 * 		&lt;xsd:attribute name="collected" type="xsd:boolean" /&gt;<br/>
	 * 	&lt;/xsd:complexType&gt;
	 * </code>
	 */

	static public void writeEntityListType(Entity entity, XMLWriter writer){
		
		// Must match the "list-" name built in writeEntities, or that element's type reference
		// will not resolve.
		String name = "list-" + entity.getName();
		
		String[] attNames = new String[]{XSD_NAME_ATTRIBUTE};
		String[] attValues = new String[]{name};

		try{
			writer.openElement(XSD_COMPLEX_TYPE_ELEMENT, attNames, attValues);
			writer.openElement(XSD_SEQUENCE_ELEMENT);
			// A non-global entity is written with maxOccurs unbounded, so the sequence holds any
			// number of instances.
			writeEntity(entity, writer);
			writer.closeElement(XSD_SEQUENCE_ELEMENT);
			attNames = new String[]{"name", "type"};
			attValues = new String[]{"collected", "xsd:boolean"};
			// Declared after the sequence and without "use", so the collected attribute is
			// optional.
			writer.writeElement("attribute", attNames, attValues, null);
			writer.closeElement(XSD_COMPLEX_TYPE_ELEMENT);
		}
		catch(IOException e){
			throw new WSDLException(e.getMessage(), e);				
		}
	}
	
	/**
	 * Serializes the provided entity as a reference to its complex type
	 * definition.  Returns the entity wrapped as an <code>xsd:element</code>
	 * definition.
	 * 
	 * Example:
	 * 
	 * <br/>
	 * <code>&lt;xsd:element name="Address" type="Address" minOccurs="0" maxOccurs="unbounded"/&gt;</code>
	 */
	
	static public void writeEntity(Entity entity, XMLWriter writer) {
		
		String maxOccurs = XSD_UNBOUNDED;
		
		// Only global entities are limited to one occurrence; every other entity may repeat
		// without bound.
		if(entity.isGlobal())
			maxOccurs = "1";
			
		String name = entity.getName();
		String[] attNames = new String[]{XSD_NAME_ATTRIBUTE, XSD_TYPE_ATTRIBUTE, XSD_MIN_OCCURS_ATTRIBUTE, XSD_MAX_OCCURS_ATTRIBUTE};
		String[] attValues = new String[]{name, name, "0", maxOccurs};
		try {
			writer.writeElement(XSD_ELEMENT_ELEMENT, attNames, attValues, null);
		}
		catch (IOException ex) {
		   throw new WSDLException(ex.getMessage(), ex);
		}
	}
}
