/*
 * Builds a tree of importers from a repository integration object and a rule model, picking a
 * single-object or list root importer and then walking child components and fields recursively.
 * buildComponent creates one ObjectImporter per component and hands each child to buildChildList,
 * which adds a list or reference importer and recurses back into buildComponent. Only fields whose
 * attribute exists in the rule model get field importers, apart from the identifying field. When a
 * comparison document is supplied, the same walk appends matching and different entity and
 * attribute elements to it. Each level returns a matched percentage, and only the root's figure is
 * logged.
 */
package com.oracle.determinations.siebel.io.data;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.siebel.io.data.conversion.ConvertToOPA;
import com.oracle.determinations.siebel.io.data.conversion.ToOPA;
import com.oracle.determinations.siebel.io.data.conversion.ToOPABoolean;
import com.oracle.determinations.siebel.io.data.conversion.ToOPACurrency;
import com.oracle.determinations.siebel.io.data.conversion.ToOPADate;
import com.oracle.determinations.siebel.io.data.conversion.ToOPADateTime;
import com.oracle.determinations.siebel.io.data.conversion.ToOPANumber;
import com.oracle.determinations.siebel.io.data.conversion.ToOPAText;
import com.oracle.determinations.siebel.io.data.conversion.ToOPATime;
import com.oracle.determinations.siebel.io.data.conversion.ToXML;
import com.oracle.determinations.siebel.io.data.conversion.ToXMLNull;
import com.oracle.determinations.siebel.io.data.importer.DataModelImporter;
import com.oracle.determinations.siebel.io.data.importer.DataModelImporter1;
import com.oracle.determinations.siebel.io.data.importer.DataModelImporter2;
import com.oracle.determinations.siebel.io.data.importer.FieldAttributeImporter;
import com.oracle.determinations.siebel.io.data.importer.FieldElementImporter;
import com.oracle.determinations.siebel.io.data.importer.FieldImporter;
import com.oracle.determinations.siebel.io.data.importer.IdentityAttributeImporter;
import com.oracle.determinations.siebel.io.data.importer.IdentityElementImporter;
import com.oracle.determinations.siebel.io.data.importer.NullImporter;
import com.oracle.determinations.siebel.io.data.importer.ObjectContainer;
import com.oracle.determinations.siebel.io.data.importer.ObjectImporter;
import com.oracle.determinations.siebel.io.data.importer.ObjectListImporter;
import com.oracle.determinations.siebel.io.data.importer.ObjectReferenceImporter;
import com.oracle.determinations.siebel.io.exception.OPABooleanFormatException;
import com.oracle.determinations.siebel.io.exception.OPADataConversionException;
import com.oracle.determinations.siebel.io.exception.OPADateFormatException;
import com.oracle.determinations.siebel.io.metamodel.RepositoryEmptyRelationship;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIC;
import com.oracle.determinations.siebel.io.metamodel.RepositoryICField;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;
import com.oracle.determinations.siebel.io.metamodel.RepositoryParameterMode;
import com.oracle.determinations.siebel.io.metamodel.RepositoryXmlStyle;
import com.oracle.determinations.siebel.io.rulemodel.AttributeModel;
import com.oracle.determinations.siebel.io.rulemodel.EntityModel;
import com.oracle.determinations.siebel.io.rulemodel.RuleModel;
import com.oracle.determinations.siebel.io.rulemodel.rulebase.RBRuleModel;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A factory class for creating DataModelImporter objects given a repository metamodel.
 */
public final class ParserBuilder
{
	/**
	 *  The ratio of object to attribute importer generation at or above which a success message
	 *  will be logged at DEBUG level.  Below this ratio, a WARN level message will be issued.
	 */
	private static final int IMPORT_SUCCESS_RATIO = 10;
    
	/**
	 * Every XML name set on a generated importer passes through this one converter, so changing it
	 * changes the names of all importers.
	 */
	private static final Logger log = Logger.getLogger(ParserBuilder.class);
	private static final ToXML m_ToXML = ToXMLNull.INSTANCE;
	/**
	 * Read only after class initialisation, so all builds share it; getConverter depends on its
	 * order.
	 */
	private static final List m_ConverterList = makeConverterList();
	/**
	 * Converters are added in priority order because getConverter returns the first one that
	 * accepts a type.
	 */
	private static List makeConverterList()
	{
		ArrayList converters = new ArrayList();
		converters.add(ToOPABoolean.INSTANCE);
		converters.add(ToOPADate.INSTANCE);
		converters.add(ToOPADateTime.INSTANCE);
		converters.add(ToOPATime.INSTANCE);
		converters.add(ToOPACurrency.INSTANCE);
		converters.add(ToOPANumber.INSTANCE);
		// the ToOPAText converter is lower priority than all the others.
		converters.add(ToOPAText.INSTANCE);    
		// The list is wrapped unmodifiable so that no caller can reorder or extend the shared
		// priority list.
		converters.trimToSize();
		return Collections.unmodifiableList(converters);
	}

	/**
	 * Only static builders are offered, so no instances are created.
	 */
	private ParserBuilder() {}
    
	/**
	 * Create a DataModelImporter from a rulebase.
	 */
	public static DataModelImporter build( RepositoryIO       reposIO
			                             , Rulebase           rb )
	{
		// Wraps the rulebase in an RBRuleModel and skips comparison reporting; the four-argument
		// overload does all the work.
		return build(reposIO, new RBRuleModel(rb), null);
	}
    
	/**
	 * Create a DataModelImporter from a rulebase with comparison reporting 
	 * to aid in data validation.
	 */
	public static DataModelImporter build( RepositoryIO       reposIO
			                             , Rulebase           rb
			                             , XmlDocument        comparisonResults )
	{
		return build(reposIO, new RBRuleModel(rb), comparisonResults);
	}
    
	/**
	 * Create a DataModelImporter from a rules model.
	 */
	public static DataModelImporter build( RepositoryIO       reposIO
			                             , RuleModel          rm )
	{
		return build(reposIO, rm, null);
	}
    
	/**
	 * Create a DataModelImporter from a rules model with comparison
	 * reporting to aid in data validation.
	 */
	public static DataModelImporter build( RepositoryIO       reposIO
			                             , RuleModel          rm
			                             , XmlDocument        comparisonResults )
	{
		// The root component decides both the entity looked up in the rule model and which root
		// importer shape is built below.
		String rootEl = reposIO.getXmlTag();
		RepositoryIC rootComponent = reposIO.getRootComponent();
		RepositoryEmptyRelationship emptyRel = rootComponent.getOPAEmptyRelationship();
		String entityName = DataModelUtils.getEntityName(rootComponent);
		EntityModel entity = rm.getEntityModel(entityName);
		String containerEl = rootComponent.getXmlContainerElement();
		// Stays 0 when the root entity is missing, so that case always logs the warning below.
		int success = 0;
		XmlElement comparisonRoot = null;
		if (comparisonResults != null) {
			comparisonRoot = comparisonResults.getDocumentElement();
		}
		
		DataModelImporter importer;
		// A missing root entity yields NullImporter.INSTANCE with no field importers, plus one
		// error element when comparison is requested.
		if (entity == null)
		{
			log.warn(MessageFormat.format("Root entity {0} does not exist in the rulebase, returning a null importer", entityName));
			NullImporter nullImporter = NullImporter.INSTANCE;
			importer = nullImporter;
			if (comparisonRoot != null) {
				XmlElement diffEnt = createCompareElement("different-entity", comparisonRoot, rootComponent.getName(), entityName);
				diffEnt.setAttribute("occurs", "Siebel");
				diffEnt.setAttribute("status", "error");
				diffEnt.setAttribute("detail", "Expected OPA entity (\"" + entityName + "\")");
			}
		}
		else if (containerEl != null && containerEl.length() > 0)
		{
			DataModelImporter2 dataModelImporter2 = new DataModelImporter2();
			dataModelImporter2.setXmlName(m_ToXML.toXMLFormat(rootEl));
			dataModelImporter2.setObjectType(entityName);
			success = buildRootList(rootComponent, dataModelImporter2, entity, comparisonRoot);
			importer = dataModelImporter2;
		}
		else
		{
			DataModelImporter1 dataModelImporter1 = new DataModelImporter1();
			dataModelImporter1.setXmlName(m_ToXML.toXMLFormat(rootEl));
			dataModelImporter1.setObjectType(entityName);
			// Any empty-relationship setting except UNKNOWN makes the importer complete on empty
			// input.
			dataModelImporter1.setCompleteOnEmpty(emptyRel != RepositoryEmptyRelationship.UNKNOWN);
			success = buildComponent(rootComponent, dataModelImporter1, entity, comparisonRoot);
			importer = dataModelImporter1;
		}

		// success is a percentage from buildComponent, compared directly with 10; for example, 1
		// matched item out of 12 candidates gives 8 and a warning.
		if (success < IMPORT_SUCCESS_RATIO)
		{
			log.warn(MessageFormat.format("Success ratio of importer generation is {0}%.", Integer.toString(success)));
		}
		else
		{
			log.debug(MessageFormat.format("Success ratio of importer generation is {0}%.", Integer.toString(success)));
		}
		
		return importer;
	}

	/**
	 * Create an ObjectImporter.
	 * 
	 * @param component - the repository component defining the object
	 * @param importer - the container that receives the new object importer
	 * @param entity - the entity model derived from the component definition and rulebase
	 * @param comparison - the element receiving comparison results, or null
	 * @return the percentage of candidate children and fields that could be matched
	 */
	private static int buildComponent( RepositoryIC        component
			                         , ObjectContainer     importer
			                         , EntityModel         entity
			                         , XmlElement          comparison )
	{
		// The new ObjectImporter is attached to the container before its children and fields are
		// added, and the returned percentage covers only this component's direct children and
		// fields.
		ObjectImporter objectImporter = new ObjectImporter();
		objectImporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlTag()));
		// Track count of candidate fields and success.
		int candidates = 1;
		int success    = 1;
		importer.setObjectImporter(objectImporter);		
		// Build Child RepositoryIC components
		log.info("Build Child RepositoryIC components for RepositoryIC [" + objectImporter.getXmlName() + "]");
		// Each child is one candidate; buildChildList returns false only for inferred entities, so
		// a child whose entity is missing still counts as a success.
		for (Object o : component.getChildComponents()) {
			RepositoryIC child = (RepositoryIC)o;
			candidates++;
			if (buildChildList(child, objectImporter, entity, comparison)) {
				success++;
			}
		}

		// Child entity elements were already appended to the same parent element, so entity
		// elements end up as siblings rather than nested; field elements go under this one.
		XmlElement entityComparison = null;
		if (comparison != null) {
			entityComparison = createCompareElement("matching-entity", comparison, component.getName(), entity.getName());
		}
		// Build fields
		log.info("Build fields for RepositoryIC [" + objectImporter.getXmlName() + "]");
		// If the parent component maps to the same entity, mark each field of this
		// component to be merged into the parent's entity.
		
		if (component.getParentComponent() != null) {
			RepositoryIC parentComponent = component.getParentComponent();
			String parentComponentEntityName = "";
			parentComponentEntityName = DataModelUtils.getEntityName(parentComponent);
			if (parentComponentEntityName.equalsIgnoreCase(DataModelUtils.getEntityName(component))) {
				for (Object o : component.getFields()) {
					RepositoryICField field = (RepositoryICField)o;
					field.setOPAMergeToEntityName(DataModelUtils.getEntityName(parentComponent));
				}
			}
		}
		
		// Matched by reference below, so it must be the same field object that getFields returns.
		RepositoryICField identifyingField = DataModelUtils.getIdentifyingAttribute(component);
		for (Object o : component.getFields()) {
			XmlElement attributeComparisonOut = null;
			RepositoryICField field = (RepositoryICField)o;
			RepositoryParameterMode parameterMode = field.getOPAParameterMode();
			// NONE and OUT fields are skipped before counting, so they affect neither the
			// percentage nor the comparison output.
			if (parameterMode == RepositoryParameterMode.NONE || parameterMode == RepositoryParameterMode.OUT)
			{
				continue;
			}
			// The export check is independent of the import match below; its element is kept to
			// decide later whether the import element gets a direction.
			if (entityComparison != null) {
				String outAttribName = field.getOPAAttributeOut();
				if (outAttribName != null) { outAttribName = outAttribName.trim(); }
				if (outAttribName != null && outAttribName.length() > 0) {
					AttributeModel outAttrib = entity.getAttributeModel(outAttribName);
					if (outAttrib == null) {
						attributeComparisonOut = createCompareElement("different-attribute", entityComparison, field.getName(), outAttribName);
						attributeComparisonOut.setAttribute("status", "error");
						attributeComparisonOut.setAttribute("occurs", "Siebel");
						attributeComparisonOut.setAttribute("detail", "Expected OPA attribute (\"" + outAttribName + "\") for export");
					}
					else {
						attributeComparisonOut = createCompareElement("matching-attribute", entityComparison, field.getName(), outAttribName);
						attributeComparisonOut.setAttribute("status", "match");
						attributeComparisonOut.setAttribute("direction", "export-to-Siebel");
					}
				}
			}
			String attributeName = DataModelUtils.getAttributeName(component, field);
			AttributeModel attribute = entity.getAttributeModel(attributeName);
			// If the attribute was not found on the entity, check the parent entity
			// in case the field is merged into it.
			if (attribute == null && field.getOPAMergeToEntityName() != null)
			{
				EntityModel parentEntityModel = entity.getParentEntityModel();
				attribute = parentEntityModel != null ? parentEntityModel.getAttributeModel(attributeName) : null;
				log.debug("Found an attribute that belongs to the parent component.");
			}
			
			// Every IN or DEFAULT field is one candidate, whether or not it matches.
			candidates++;
			if (attribute != null)
			{
				boolean isInferred = attribute.isInferred();
				success++;
				// A DEFAULT field bound to an inferred attribute counts as a success and is
				// reported, but gets no importer.
				if (parameterMode != RepositoryParameterMode.DEFAULT || !isInferred)
				{
					// The field's XML style selects an attribute importer or an element importer;
					// in both cases the identifying field becomes the primary key.
					if (field.getXmlStyle() == RepositoryXmlStyle.ATTRIBUTE) {
						FieldAttributeImporter fieldImporter = new FieldAttributeImporter();
						populateFieldImporter(fieldImporter, field, attributeName, isInferred);
						objectImporter.addAttributeImporter(fieldImporter);
						if (identifyingField == field) {
							fieldImporter.setPrimaryKey(true);
						}
					}
					else {
						FieldElementImporter fieldImporter = new FieldElementImporter();
						populateFieldImporter(fieldImporter, field, attributeName, isInferred);
						objectImporter.addElementImporter(fieldImporter);
						if (identifyingField == field) {
							fieldImporter.setPrimaryKey(true);
						}
					}
				}
				if (entityComparison != null) {
					XmlElement attributeComparisonIn = createCompareElement("matching-attribute", entityComparison, field.getName(), attributeName);
					attributeComparisonIn.setAttribute("status", "match");
					// Without an export element, an inferred attribute is export-only and any
					// other is both ways; with one, only a non-inferred attribute is marked
					// import, and an inferred one gets no direction.
					if (attributeComparisonOut == null) {
						if (attribute.isInferred()) {
							attributeComparisonIn.setAttribute("direction", "export-to-Siebel");
						}
						else {
							attributeComparisonIn.setAttribute("direction", "both");
						}
					}
					else {
						if (!attribute.isInferred())
						{
							attributeComparisonIn.setAttribute("direction", "import-from-Siebel");
						}
					}
				}
				continue;
			}
			// An identifying field with no rule attribute still counts as a success and gets an
			// identity importer that carries no attribute name.
			if (field == identifyingField) {
				success++;
				if (field.getXmlStyle() == RepositoryXmlStyle.ATTRIBUTE) {
					IdentityAttributeImporter identityImporter = new IdentityAttributeImporter();
					identityImporter.setXmlName(m_ToXML.toXMLFormat(field.getXmlTag()));
					objectImporter.addAttributeImporter(identityImporter);
				}
				else {
					IdentityElementImporter identityImporter = new IdentityElementImporter();
					identityImporter.setXmlName(m_ToXML.toXMLFormat(field.getXmlTag()));
					objectImporter.addElementImporter(identityImporter);
				}
				continue;
			}
			// An explicitly configured OPA attribute that is absent is an error; a name only
			// implied by the field is a warning flagged implicit.
			if (entityComparison != null) {
				XmlElement attributeComparisonIn = createCompareElement("different-attribute", entityComparison, field.getName(), attributeName);
				attributeComparisonIn.setAttribute("occurs", "Siebel");
				if (field.getOPAAttribute() != null && field.getOPAAttribute().length() != 0) {
					attributeComparisonIn.setAttribute("status", "error");
					attributeComparisonIn.setAttribute("detail", "Expected OPA attribute (\"" + attributeName + "\")");
				}
				else {
					attributeComparisonIn.setAttribute("implicit", "true");
					attributeComparisonIn.setAttribute("status", "warning");
					attributeComparisonIn.setAttribute("detail", "No implicit match (\"" + attributeName + "\")");
				}
			}
			log.info(MessageFormat.format("Attribute {0} of entity {1} does not exist in the rulebase, skipping importer", attributeName, entity.getName()));
		}
		// Integer division truncates: 2 successes out of 3 candidates gives 66.
		return (success * 100) / candidates;
	}

	/**
	 * Appends a child element carrying both identifiers; callers add status, occurs, detail or
	 * direction afterwards.
	 */
	private static XmlElement createCompareElement(String elName, XmlElement parentElement, String siebelID, String opaID) {
		XmlElement attributeComparison = parentElement.createChildElement(elName);
		attributeComparison.setAttribute("siebelID", siebelID);
		attributeComparison.setAttribute("opaID", opaID);
		return attributeComparison;
	}

	/**
	 * Write the plumbing which is common to FieldAttributeImporter and FieldElementImporter.
	 */
	private static void populateFieldImporter( FieldImporter         fieldImporter
			                                 , RepositoryICField     field  
			                                 , String                attributeName
			                                 , boolean               inferred )
	{
		// The blank value's text is used only in the error messages below.
		String defaultValue = null;
		// The text of the field's blank value, used when reporting conversion errors.
		if(field.getOPABlank() != null)
		{
			defaultValue = field.getOPABlank().getText();
		}
		fieldImporter.setAttributeName(attributeName);
		fieldImporter.setXmlName(m_ToXML.toXMLFormat(field.getXmlTag()));
		try
		{
			// The three conversion failures are each rethrown as OPADataConversionException with
			// no cause attached, so the original exception is lost.
			fieldImporter.setDefaultValue(ConvertToOPA.toDefaultValue(field.getExternalDataType(), field.getOPABlank(), inferred));
		}
		catch (NumberFormatException nfe)
		{
			throw new OPADataConversionException("Error converting the default value [" + defaultValue +"] of field [" + field.getName() + "] for repository data type [" + field.getExternalDataType().getText() + "].", null);
		}
		catch (OPADateFormatException odfe)
		{
			throw new OPADataConversionException("Error converting the default value [" + defaultValue +"] of field [" + field.getName() + "] for repository data type [" + field.getExternalDataType().getText() + "].", null);
		}
		catch (OPABooleanFormatException obfe)
		{
			throw new OPADataConversionException("Error converting the default value [" + defaultValue +"] of field [" + field.getName() + "] for repository data type [" + field.getExternalDataType().getText() + "].", null);
		}
		// The merge name read here is the one buildComponent may have set just before the field
		// loop.
		fieldImporter.setConverter(getConverter(field));
		fieldImporter.setMergeToOPAParentEntityName(field.getOPAMergeToEntityName());
	}

	/**
	 * Returns true when the child importer is built and also when the child entity is missing and
	 * skipped; returns false only for an inferred entity.
	 */
	private static boolean buildChildList( RepositoryIC        component
			                             , ObjectImporter      importer
			                             , EntityModel         parentEntity
			                             , XmlElement          comparison )
	{
		String entityName = DataModelUtils.getEntityName(component);
		// The child entity is looked up through the parent's rule model, so the whole tree
		// resolves against one model.
		EntityModel childEntity = parentEntity.getRuleModel().getEntityModel(entityName);
		RepositoryEmptyRelationship emptyRel = component.getOPAEmptyRelationship();
		if (childEntity == null)
		{
			log.info(MessageFormat.format("Child entity {0} of entity {1} does not exist in the rulebase, skipping importer", entityName, parentEntity.getName()));
			if (comparison != null) {
				XmlElement diffEnt = createCompareElement("different-entity", comparison, component.getName(), entityName);
				diffEnt.setAttribute("occurs", "Siebel");
				if (component.getOPAEntity() != null && component.getOPAEntity().length() != 0) {
					diffEnt.setAttribute("status", "error");
					diffEnt.setAttribute("detail", "Expected OPA entity (\"" + entityName + "\")");
				}
				else {
					diffEnt.setAttribute("implicit", "true");
					diffEnt.setAttribute("status", "warning");
					diffEnt.setAttribute("detail", "No implicit match (\"" + component.getName() + "\")");
				}
			}
			return true;
		}
		if (childEntity.isInferred())
		{
			log.debug(MessageFormat.format("entity {0} is inferred and will not be imported ", entityName));
			return false;
		}
		
		String reparentEntityName = component.getOPAParent();
		String referenceRelName = component.getOPARelationship();
		// Build either an ObjectReferenceImporter or an ObjectListImporter
		if (reparentEntityName != null && referenceRelName != null) {
			ObjectReferenceImporter refImporter = new ObjectReferenceImporter();
			refImporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlContainerElement()));
			refImporter.setObjectType(entityName);
			refImporter.setParentType(reparentEntityName);
			refImporter.setRelationship(referenceRelName);
			importer.addElementImporter(refImporter);
			// The nested percentage is discarded here, so child components never affect the logged
			// ratio.
			buildComponent(component, refImporter, childEntity, comparison);
		}
		else {
			ObjectListImporter listImporter = new ObjectListImporter();
			listImporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlContainerElement()));
			// When the child maps to the same entity as its parent, the list's object type becomes
			// the component's XML tag rather than the shared entity name.
			if (entityName.equalsIgnoreCase(DataModelUtils.getEntityName(component.getParentComponent()))){
				log.debug("Found an entity that was marked for parent object type");
				entityName = component.getXmlTag();
			}
			listImporter.setObjectType(entityName);
			listImporter.setCompleteOnEmpty(emptyRel != RepositoryEmptyRelationship.UNKNOWN);
			importer.addElementImporter(listImporter);
			buildComponent(component, listImporter, childEntity, comparison);	
		}
		return true;
	}

	/**
	 * Used for a root with a container element; it returns the root component's percentage
	 * unchanged.
	 */
	private static int buildRootList( RepositoryIC        component
			                        , DataModelImporter2  importer
			                        , EntityModel         entity 
			                        , XmlElement          comparison )
	{
		ObjectListImporter listImporter = new ObjectListImporter();
		RepositoryEmptyRelationship emptyRel = component.getOPAEmptyRelationship();
		listImporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlContainerElement()));
		listImporter.setObjectType(DataModelUtils.getEntityName(component));				
		listImporter.setCompleteOnEmpty(emptyRel != RepositoryEmptyRelationship.UNKNOWN);
		importer.setObjectListImporter(listImporter);
		return buildComponent(component, listImporter, entity, comparison);
	}

	private static ToOPA getConverter(RepositoryICField field)
	{
		// The repository type is mapped to a rule-engine type code, and the first converter in
		// priority order that accepts it wins; null is returned when none does.
		byte haleyType = ConvertToOPA.toHaleyType(field.getExternalDataType());
		for (Object o : m_ConverterList) {
			ToOPA s = (ToOPA)o;
			if (s.convertsTo(haleyType)) {
				return s;
			}
		}
		return null;
	}
}
