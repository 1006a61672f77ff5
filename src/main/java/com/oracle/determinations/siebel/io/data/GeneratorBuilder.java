package com.oracle.determinations.siebel.io.data;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebel;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelBool;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelDate;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelDateTime;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelInteger;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelNumber;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelText;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelTime;
import com.oracle.determinations.siebel.io.data.conversion.ToXML;
import com.oracle.determinations.siebel.io.data.conversion.ToXMLNull;
import com.oracle.determinations.siebel.io.data.exporter.DataModelExporter;
import com.oracle.determinations.siebel.io.data.exporter.DataModelExporter1;
import com.oracle.determinations.siebel.io.data.exporter.DataModelExporter2;
import com.oracle.determinations.siebel.io.data.exporter.FieldAttributeExporter;
import com.oracle.determinations.siebel.io.data.exporter.FieldElementExporter;
import com.oracle.determinations.siebel.io.data.exporter.FieldExporter;
import com.oracle.determinations.siebel.io.data.exporter.IdentityAttributeExporter;
import com.oracle.determinations.siebel.io.data.exporter.IdentityElementExporter;
import com.oracle.determinations.siebel.io.data.exporter.NullExporter;
import com.oracle.determinations.siebel.io.data.exporter.ObjectContainer;
import com.oracle.determinations.siebel.io.data.exporter.ObjectExporter;
import com.oracle.determinations.siebel.io.data.exporter.ObjectListExporter;
import com.oracle.determinations.siebel.io.data.exporter.ObjectReferenceExporter;
import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIC;
import com.oracle.determinations.siebel.io.metamodel.RepositoryICField;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;
import com.oracle.determinations.siebel.io.metamodel.RepositoryOutcomeStyle;
import com.oracle.determinations.siebel.io.metamodel.RepositoryParameterMode;
import com.oracle.determinations.siebel.io.metamodel.RepositoryXmlStyle;
import com.oracle.determinations.siebel.io.rulemodel.AttributeModel;
import com.oracle.determinations.siebel.io.rulemodel.EntityModel;
import com.oracle.determinations.siebel.io.rulemodel.RuleModel;
import com.oracle.determinations.siebel.io.rulemodel.rulebase.RBRuleModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility object for creating a generator tree.
 * 
 */
public final class GeneratorBuilder
{

    private static final int EXPORT_SUCCESS_RATIO = 10;
    
    private static final Logger log = Logger.getLogger(GeneratorBuilder.class);
    
    // XML format converter.
    private static final ToXML m_ToXML = ToXMLNull.INSTANCE;

    // List of available data converters.
    private static final List m_ConverterList = makeConverterList();

    /**
     * getConverter returns the first converter whose convertsTo accepts the data type, so this
     * order decides the winner if more than one matches.
     */
    private static List makeConverterList()
    {
        ArrayList converters = new ArrayList();

        converters.add(ToSiebelBool.INSTANCE);
        converters.add(ToSiebelInteger.INSTANCE);
        converters.add(ToSiebelDate.INSTANCE);
        converters.add(ToSiebelDateTime.INSTANCE);
        converters.add(ToSiebelTime.INSTANCE);
        converters.add(ToSiebelNumber.INSTANCE);
        converters.add(ToSiebelText.INSTANCE);

        converters.trimToSize();

        // The list is shared by every build call through a static field, so it is made read-only.
        return Collections.unmodifiableList(converters);
    }

    /**
     * Private, empty constructor.
     */
    private GeneratorBuilder()
    {
        // Only static methods are offered, so no instances are created.
        super();
    }

    /**
     * Creates a generator in context of the specified repository IO
     * and rulebase, and returns it. The IO information will be used
     * to build the generator structure.
     * 
     * @param reposIO The metadata for the export function.
     * 
     * @param rb The rulebase provides additional metadata about each entity and attribute.
     * 
     * @return The newly created tree of data exporters.
     */
    public static DataModelExporter build(RepositoryIO reposIO, Rulebase rb)
    {
        return build(reposIO, new RBRuleModel(rb));
    }
    
    /**
     * Creates a generator in context of the specified repository IO
     * and rulebase, and returns it. The IO information will be used
     * to build the generator structure.
     * 
     * @param reposIO The metadata for the export function.
     * 
     * @param rm The rule model provides additional metadata about each entity and attribute.
     * 
     * @return The newly created tree of data exporters.
     */
    public static DataModelExporter build(RepositoryIO reposIO, RuleModel rm)
    {
        String rootEl, containerEl;
        int success = 0;

        rootEl = reposIO.getXmlTag();
        RepositoryIC rootComponent = reposIO.getRootComponent();
        containerEl = rootComponent.getXmlContainerElement();
        String entityName = DataModelUtils.getEntityName(rootComponent);
        EntityModel entity = rm.getEntityModel(entityName);

        DataModelExporter exporter;

        // A missing root entity yields the shared NullExporter, and no components are visited.
        if (entity == null)
        {
            log.warn(MessageFormat.format("Root entity {0} does not exist in the rulebase, returning a null exporter", entityName));
            NullExporter nullExporter = NullExporter.INSTANCE;
            exporter = nullExporter;
        }
        else if (containerEl == null || (containerEl != null && containerEl.length() <= 0))
        {
            DataModelExporter1 dataModelExporter1 = new DataModelExporter1();
            dataModelExporter1.setXmlName(m_ToXML.toXMLFormat(rootEl));
            dataModelExporter1.setXmlNamespace(reposIO.getXmlTagNamespace());
            dataModelExporter1.setObjectType(entityName);
            
            success = buildComponent(rootComponent, dataModelExporter1, entity);

            exporter = dataModelExporter1;
        }
        else
        {
            // Create a root list item.
            DataModelExporter2 dataModelExporter2 = new DataModelExporter2();
            dataModelExporter2.setXmlName(m_ToXML.toXMLFormat(rootEl));
            dataModelExporter2.setXmlNamespace(reposIO.getXmlTagNamespace());
            dataModelExporter2.setObjectType(entityName);

            success = buildRootList(rootComponent, dataModelExporter2, entity);

            exporter = dataModelExporter2;
        }

        // A ratio below 10 percent is logged as a warning and anything else only at debug level.
        // When the root entity is missing, success stays 0, so that case always warns.
        if(success < EXPORT_SUCCESS_RATIO)
        {
            log.warn(MessageFormat.format("Success ratio of exporter generation is {0}%.", Integer.toString(success)));
        }
        else
        {
            log.debug(MessageFormat.format("Success ratio of exporter generation is {0}%.", Integer.toString(success)));
        }
        
        return exporter;
    }

    /**
     * Builds a component.
     * 
     * @param component
     * @param exporter
     * @param entity
     * @return Returns an integer representing the successful building of between 0 to 100%.
     */
    private static int buildComponent(RepositoryIC component, ObjectContainer exporter, EntityModel entity)
    {
        // Add the object itself.
        ObjectExporter objectExporter = new ObjectExporter();
        // The object itself counts as one candidate and one success, so a component with no usable
        // fields or children still reports 100.
        int success = 1;
        int candidates = 1;

        objectExporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlTag()));
        exporter.setObjectType(entity.getName());
        exporter.setObjectExporter(objectExporter);

        RepositoryICField identifyingField = DataModelUtils.getIdentifyingAttribute(component);

        // Iterate over the fields.
        Iterator fieldIter = component.getFields().iterator();
        while (fieldIter.hasNext())
        {
            RepositoryICField field = (RepositoryICField) fieldIter.next();

            RepositoryParameterMode parameterMode = field.getOPAParameterMode();
            // Fields with mode NONE or IN produce no output and are not counted as candidates, so
            // they do not affect the success ratio.
            if (parameterMode == RepositoryParameterMode.NONE || parameterMode == RepositoryParameterMode.IN)
            {
                continue; // from field iterator.
            }

            String attributeName = DataModelUtils.getOutputAttributeName(component, field);

            AttributeModel attribute = entity.getAttributeModel(attributeName);
            // Check attribute could be in the parent
            if (attribute == null)
            {
            	// The parent entity is searched only when the field names an entity to merge into.
            	// Otherwise, an attribute missing from this entity is simply missing.
            	if (field.getOPAMergeToEntityName() != null)
            	{
            		// Check in the parent
            		EntityModel parentEntityModel = entity.getParentEntityModel();
            		attribute = parentEntityModel != null ? parentEntityModel.getAttributeModel(attributeName) : null;
            	}
            }
            
            // This is a reference comparison against the object returned by
            // getIdentifyingAttribute, not a name comparison.
            boolean isIdentifyingField = (field == identifyingField);
            candidates++;
            
            if (attribute != null)
            {
            	success++;
                // Only the ATTRIBUTE style yields an XML attribute. Every other style, including
                // null, becomes a child element.
                if (field.getXmlStyle() == RepositoryXmlStyle.ATTRIBUTE)
                {
                    FieldAttributeExporter fieldExporter = new FieldAttributeExporter();
                    populateFieldExporter(fieldExporter, field, attributeName, isIdentifyingField);
                    objectExporter.addAttributeExporter(fieldExporter);
                }
                else
                {
                    FieldElementExporter fieldExporter = new FieldElementExporter();
                    populateFieldExporter(fieldExporter, field, attributeName, isIdentifyingField);
                    objectExporter.addElementExporter(fieldExporter);
                }
            }
            else if (isIdentifyingField)
            {
                // Normally identifying attributes aren't produced by rules, so they don't appear in
                // the rulebase's attribute dictionary. However we can generate an exporter for them
                // because they always contain the instance Id.
            	success++;
                if (field.getXmlStyle() == RepositoryXmlStyle.ATTRIBUTE)
                {
                    IdentityAttributeExporter identityExporter = new IdentityAttributeExporter();
                    identityExporter.setXmlName(m_ToXML.toXMLFormat(field.getXmlTag()));
                    objectExporter.addAttributeExporter(identityExporter);
                }
                else
                {
                    IdentityElementExporter identityExporter = new IdentityElementExporter();
                    identityExporter.setXmlName(m_ToXML.toXMLFormat(field.getXmlTag()));
                    objectExporter.addElementExporter(identityExporter);
                }
            }
            else
            {
                // An unresolved non-identifying field still counts as a candidate, which lowers
                // the ratio.
                log.info(MessageFormat.format("Attribute {0} of entity {1} does not exist in the rulebase, skipping exporter", attributeName, entity.getName()));
            }
        }

        // Iterate over the children.
        Iterator childIter = component.getChildComponents().iterator();
        while (childIter.hasNext())
        {
            candidates++;
            // A child counts as one full success whenever its entity resolves. The percentage that
            // buildComponent computes for the child's own subtree is discarded in buildChildList,
            // so failures deeper down do not lower this ratio.
            boolean childBuilt = buildChildList((RepositoryIC) childIter.next(), objectExporter, entity);
            if(childBuilt)
            {
                success++;
            }
        }
        
        // Integer percentage of candidates that got an exporter, truncated toward zero. For
        // example, an object with three output fields where two resolve and one child list builds
        // counts 4 successes out of 5 candidates, giving 80. The denominator is never zero because
        // the object itself is always counted.
        return success * 100 / candidates;
    }

    /**
     * Copies the field metadata shared by attribute and element exporters. The identity flag marks
     * the component's identifying field.
     */
    private static void populateFieldExporter(FieldExporter fieldExporter, RepositoryICField field, String attributeName, boolean identity)
    {
        fieldExporter.setAttributeName(attributeName);
        fieldExporter.setDecisionReport(field.getOPAOutcome() == RepositoryOutcomeStyle.DECISION_REPORT);
        fieldExporter.setXmlName(m_ToXML.toXMLFormat(field.getXmlTag()));
        fieldExporter.setConverter(getConverter(field));
        fieldExporter.setIdentity(identity);
        fieldExporter.setMergeToOPAParentEntityName(field.getOPAMergeToEntityName());
    }

    /**
     * @param component
     * @param exporter
     * @param parentEntity
     * @return true if the child has been built with its list
     */
    private static boolean buildChildList(RepositoryIC component, ObjectExporter exporter, EntityModel parentEntity)
    {
        String entityName;
        EntityModel childEntity;
        entityName = DataModelUtils.getEntityName(component);

        // When a child component resolves to the same entity name as its parent component, its XML
        // tag is used as the entity name instead.
        if (DataModelUtils.getEntityName(component).equals(DataModelUtils.getEntityName(component.getParentComponent())))
        {
            // Recursive component merged onto parent entity.
            entityName = component.getXmlTag();
        }

        childEntity = parentEntity.getRuleModel().getEntityModel(entityName);

        String referenceRelName = component.getOPARelationship();
        String reparentEntityName = component.getOPAParent();

        if (childEntity == null)
        {
            log.info(MessageFormat.format("Child entity {0} of entity {1} does not exist in the rulebase, skipping exporter", entityName, parentEntity.getName()));
            return false;
        }
        else if (reparentEntityName != null && referenceRelName != null)
        {
            // Add the child as a reference object.
            ObjectReferenceExporter refExporter = new ObjectReferenceExporter();

            refExporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlContainerElement()));
            refExporter.setRelationship(referenceRelName);
            exporter.addElementExporter(refExporter);

            // The ratio returned for the referenced child's subtree is ignored here. The caller
            // only counts this child as built.
            buildComponent(component, refExporter, childEntity);
        }
        else
        {
            // Add the child as a list.
            ObjectListExporter listExporter = new ObjectListExporter();

            listExporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlContainerElement()));
            exporter.addElementExporter(listExporter);

            buildComponent(component, listExporter, childEntity);
        }
        return true;
    }

    /**
     * @param component
     * @param exporter
     * @param entity
     * @return An integer between 0 and 100 on the successful building of the root list exporter.
     */
    private static int buildRootList(RepositoryIC component, DataModelExporter2 exporter, EntityModel entity)
    {
        // Add the list that appears under the container.
        ObjectListExporter listExporter = new ObjectListExporter();

        // The list exporter is named after the container element, while the objects inside it take
        // the component's own XML tag in buildComponent.
        listExporter.setXmlName(m_ToXML.toXMLFormat(component.getXmlContainerElement()));
        exporter.setObjectListExporter(listExporter);
        
        return buildComponent(component, listExporter, entity);
    }

    /**
     * Picks the Siebel converter for the field's external data type by scanning the converter list
     * in order.
     */
    private static ToSiebel getConverter(RepositoryICField field)
    {
        RepositoryDataType dataType = field.getExternalDataType();

        Iterator converterIter = m_ConverterList.iterator();
        while (converterIter.hasNext())
        {
            ToSiebel s = (ToSiebel) converterIter.next();

            if (s.convertsTo(dataType))
            {
                return s;
            }
        }

        // No converter matched the field's external data type. The null is stored on the field
        // exporter unchanged.
        return null;
    }

}
