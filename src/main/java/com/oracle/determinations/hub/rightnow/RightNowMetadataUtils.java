package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.hub.model.DataServiceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class for methods that populate a metadata model based on RightNow specific rules.
 */
final class RightNowMetadataUtils
{
	/**
	 * Map of the Checkpoint custom object attribute names (and ids) to their
	 * type. We need this to check if the object is created properly, or not.
	 */
	private final static Map<String,String> CHECKPOINT_ATTR_TYPE_MAP = buildCheckpointAttributeNameTypeMap();

	private final static String OPA_CUSTOM_OBJECT_NAMESPACE = "OPA";
	
	private final static String CHECKPOINTS_TABLE_NAME = "ContactCheckpoint";
	/**
	 * Full names are compared with relationship.getOtherClassName() in addDataLinks.
	 */
	private final static String CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + "." + CHECKPOINTS_TABLE_NAME;
	private final static String AGENT_CHECKPOINTS_TABLE_NAME = "AgentCheckpoint";
	private final static String AGENT_CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + "." + AGENT_CHECKPOINTS_TABLE_NAME;
	
	private final static String MOBILE_ASSESSMENTS_TABLE_NAME = "MobileAssessment";
	private final static String MOBILE_ASSESSMENTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + "." + MOBILE_ASSESSMENTS_TABLE_NAME;
	
	private final static String CP_FIELD_ID = "ID";
	private final static String CP_FIELD_LOOKUPNAME = "LookupName";
	private final static String CP_FIELD_CREATED_TIME = "CreatedTime";
	private final static String CP_FIELD_UPDATEDTIME = "UpdatedTime";

	private final static String CP_FIELD_POLICY_MODEL = "PolicyModel";
	private final static String CP_FIELD_INIT_ID = "InitID";

	private final static String CP_FIELD_CONTACT = "Contact";
	private final static String CP_FIELD_ACCOUNT = "Account";
	private final static String CP_OBJECT_FILEATTACHMENTS = "FileAttachments";
	private final static String CP_OBJECT_FILEATTACHMENT_TYPENAME = "FileAttachment";

	private final static String USER_ROLE_ANONYMOUS = "Anonymous";
	private final static String USER_ROLE_CONTACT = "Contact";
	private final static String USER_ROLE_ACCOUNT = "Account";
	
	private final static HashSet<String> agentTablesSet = new HashSet<String>(7);
	static {
		// This Set contains the "form" tables. These are tables that are
		// supported by agent-checkpoints even when they are not custom.
		agentTablesSet.add("Account");
		agentTablesSet.add("Incident");
		agentTablesSet.add("Contact");
		agentTablesSet.add("Opportunity");
		agentTablesSet.add("Organization");
		agentTablesSet.add("Task");
		agentTablesSet.add("Quote");
	}

	private RightNowMetadataUtils()
	{
	}
	
	/**
	 * Populates the metadata model with known enumerations
	 * @param endPoint a metadata endpoint
	 */
	static void addUserTypeEnumList(MetaDataEndPoint endPoint)
	{
		MetaDataEnumeration userTypeEnum = new MetaDataEnumeration("ServiceCloudUserType", "ServiceCloudUserType", MetaDataFieldType.STRING);
		userTypeEnum.addValue(USER_ROLE_ANONYMOUS);
		// These match USER_ROLE_CONTACT and USER_ROLE_ACCOUNT by spelling.
		userTypeEnum.addValue("Contact");
		userTypeEnum.addValue("Account");
		endPoint.addEnumeration(userTypeEnum);
	}
	
	/**
	 * Performs post processing steps needed to finish populating the model
	 * @param endPoint a metadata endpoint
	 */
	static void postProcessRNEndPoint(MetaDataEndPoint endPoint)
	{
		HashMap<String, MetaDataTable> tablesMap = endPoint.getTables();
		// A Contact table is expected in the endpoint.
		MetaDataTable customerMainTable = tablesMap.get("Contact"); //Contact table
		addSpecialFlattenedFields(customerMainTable, tablesMap);
	}
	
	/**
	 * Looks for links between a tables and its child elements relevant to Service Cloud.
	 * If there are any, additional fields are added to the table to represent the attributes
	 * on the underlying Service Cloud data model elements. The "AddressType" and "PhoneType"
	 * nodes on the Service Cloud data model contain enumerations that let us know what
	 * attributes exist under the parent.
	 * 
	 * @param currentDataTable the data table to add special flattened fields
	 * @param tablesMap the collection of tables
	 */
	private static void addSpecialFlattenedFields(MetaDataTable currentDataTable, HashMap<String,MetaDataTable> tablesMap)
	{
		for(MetaDataLink link: currentDataTable.getLinks())
		{
			if(link.getName().equals("Emails.EmailList") || link.getName().equals("Phones.PhoneList"))
			{
				MetaDataTable targetTable = tablesMap.get(link.getTarget());
				//Create a new value for each of the AddressType values
				addFlattenedField(currentDataTable, targetTable, link.getName(), "AddressType", "Address");
				// Both types are tried on each link. A call adds nothing when the target table has
				// no field of that name.
				addFlattenedField(currentDataTable, targetTable, link.getName(), "PhoneType", "Number");
			}
		}
	}
	
	/**
	 * Adds special fields to a data table for all items in the enumeration list named "typeName". This allows
	 * mapping to each of the values in the enumeration list.
	 * 
	 * @param currentDataTable the data table that will contain the new fields
	 * @param targetTable a data table that contains the typeName enumeration list
	 * @param relnName the name of relationship of currentDataTable
	 * @param typeName the name of the enumeration that will be explored for this table
	 * @param valueFieldName the name of the field that will be mapped as part of the enumeration
	 */
	private static void addFlattenedField(MetaDataTable currentDataTable, MetaDataTable targetTable, String relnName, String typeName, String valueFieldName)
	{
		MetaDataField addressType = targetTable.getFieldsMap().get(typeName);
		if(addressType != null)
		{
			for(MetaDataEnumValue typeEnum: addressType.getFieldEnum().getEnumVals())
			{
				String origName = (String) typeEnum.getValue();
				//Skip the 'Alternate Phone X' entries, but include anything else
				if(!origName.contains("Alternate Phone"))
				{
					// The field name is the enum value with spaces removed, so "Home Phone"
					// becomes "HomePhone".
					MetaDataField newField = new MetaDataField(origName.replace(" ", ""), MetaDataFieldType.STRING);
					newField.setCanBeInput(true);
					newField.setCanBeOutput(true);
					newField.setDataTypeName("STRING");
					newField.setOPACompatibiltyTypes(MetaDataXmlUtilities.getCompatibleOPAFieldTypes(MetaDataFieldType.STRING));
	
					newField.setFlattened(true);
					newField.setFlattenedRelnName(relnName);
					newField.setFlattenedObjectName(targetTable.getName());
					newField.setFlattenedTypeName(typeName);
					newField.setFlattenedValueFieldName(valueFieldName);
					// The enum id, not its text, is kept as the value selecting the matching child
					// record.
					newField.setFlattenedValue(typeEnum.getId());
					//this field can't be queried directly
					newField.setCanQuery(false);
					
					// This is added through addField directly, not addTableField, so canQuery
					// stays false.
					currentDataTable.addField(newField);
				}
			}
		}
	}
	
	/**
	 * Transforms a RightNow model into a Hub model.
	 *
	 * @param metadataClassResponse		The RightNow model.
	 * @param endPointName				The end point name.
	 * @param callingOpmReleaseVersion	The calling OPM release version.
	 * @param apiVersion				The apiVersion of this model
	 */
	static MetaDataEndPoint transformRNModelIntoHubModel(MetaDataClassMapper metadataClassResponse, String endPointName, String callingOpmReleaseVersion, APIVersion apiVersion)
	{
		MetaDataEndPoint endPoint = new MetaDataEndPoint(endPointName, DataServiceType.RIGHT_NOW, callingOpmReleaseVersion, true, apiVersion.getVersion());
		Map<String, MetaDataClass> metaDataClassesMap = metadataClassResponse.getMetaDataClassesMap();
		// Filter out tables that cannot be used as root input and/or output customer.
		final Set<String> inputTables = new HashSet<String>();
		final Set<String> outputTables = new HashSet<String>();
		
		String metadataNs = "metadata.ws.rightnow.com/" + apiVersion.getVersion();
		String genericNs = "generic.ws.rightnow.com/" + apiVersion.getVersion();
		boolean hasCheckpointAccountRelationship = false;
		boolean hasValidAgentCheckpointTable = false;
		boolean hasMobileAssessmentTable = false;
		
		// build the MetaDataTables from the classes:
		for (MetaDataClass classDef : metaDataClassesMap.values())
		{
			/*
			 * if the table is in the metadata or generic namespace, we should skip it:
			 */
			if (classDef.getNameSpace().contains(metadataNs) || classDef.getNameSpace().contains(genericNs))
				continue;
			
			// do some checks on specific checkpoint tables currently set up on 
			// cloud instances
			if (classDef.getNameSpace().equals(OPA_CUSTOM_OBJECT_NAMESPACE))
			{
				// Checkpoint and mobile assessment classes only set endpoint flags. Each continue
				// skips the rest of the loop body, so none of them becomes a table. Any other
				// class in the OPA namespace falls through and is built as an ordinary table.
				switch (classDef.getName())
				{
					case CHECKPOINTS_TABLE_NAME:
						endPoint.setSupportsCheckpoints(isValidCheckpointsTable(classDef));
						// The Account relationship is read from the contact checkpoint class, and
						// below it also gates agent checkpoint support.
						hasCheckpointAccountRelationship = hasCheckpointAccountRelationhip(classDef);
						continue;
					case AGENT_CHECKPOINTS_TABLE_NAME:
						hasValidAgentCheckpointTable = isValidCheckpointsTable(classDef);
						continue;
					case MOBILE_ASSESSMENTS_TABLE_NAME:
						hasMobileAssessmentTable = true;
						continue;
				}
			}

			MetaDataTable currentDataTable = createHubTable(classDef, metaDataClassesMap);
			endPoint.addTable(currentDataTable);
			/*
			 * check if table is user customer candidate.
			 */
			boolean canBeInput  = classDef.getCanGet();
			// output tables are custom objects, or standard objects other than "Account".
			boolean canBeOutput = classDef.getCanCreate() && classDef.getCanDestroy() && classDef.getCanUpdate()
							   && (currentDataTable.getIsCustom() || !currentDataTable.getName().equals("Account"));
			// The sets hold type names, which is what link targets are compared against later.
			if (canBeInput) inputTables.add(currentDataTable.getTypeName());
			if (canBeOutput) outputTables.add(currentDataTable.getTypeName());
			// you can query a table if it can be input and it has primary keys.
			currentDataTable.setCanQuery(canBeInput && (currentDataTable.getPrimaryKeys().size() > 0));
		}
		// Agent checkpoints need both the checkpoint Account relationship and a valid agent checkpoint table
		endPoint.setSupportsAgentCheckpoints(hasCheckpointAccountRelationship && hasValidAgentCheckpointTable);
		endPoint.setSupportsMobile(hasMobileAssessmentTable);
		// Links are validated and their output flags set first. Root input and output values are
		// then assigned to every table.
		completeMetaDataTables(endPoint, outputTables);
		setRootMappingRestrictions(endPoint, inputTables, outputTables);
		return endPoint;
	}

	/**
	 * @return a Map of the Checkpoint custom object's attribute names and their
	 * data type.
	 */
	private static Map<String, String> buildCheckpointAttributeNameTypeMap()
	{
		// The CP_ names are compile-time constants, so they already hold their values when this
		// runs during static initialization, ahead of their declarations.
		Map<String, String> checkpointAttrTypeMap = new HashMap<String, String>();
		checkpointAttrTypeMap.put(CP_FIELD_ID, "ID");
		checkpointAttrTypeMap.put(CP_FIELD_LOOKUPNAME, "STRING");
		checkpointAttrTypeMap.put(CP_FIELD_CREATED_TIME, "DATETIME");
		checkpointAttrTypeMap.put(CP_FIELD_UPDATEDTIME, "DATETIME");
		checkpointAttrTypeMap.put(CP_OBJECT_FILEATTACHMENTS, "OBJECT_LIST");
		checkpointAttrTypeMap.put(CP_FIELD_POLICY_MODEL, "STRING");
		checkpointAttrTypeMap.put(CP_FIELD_INIT_ID, "INTEGER");
		checkpointAttrTypeMap.put(CP_FIELD_CONTACT, "NAMED_ID");
		checkpointAttrTypeMap.put(CP_FIELD_ACCOUNT, "NAMED_ID");
		return (Collections.unmodifiableMap(checkpointAttrTypeMap));
	}

	/**
	 * @return true if the Checkpoints table exists on the instance, and the
	 * table is properly constructed and configured. We will use this to know if
	 * the checkpoints-customer is supported or not and also if the user can
	 * currently created that object or not.
	 */
	private static boolean isValidCheckpointsTable(MetaDataClass classDef)
	{
		// We'll check that we can create, destroy, get, and update.
		if (!classDef.getCanCreate() || !classDef.getCanDestroy() || !classDef.getCanGet() || !classDef.getCanUpdate())
			return false;

		// Every attribute must appear in the map with the same data type, and one unknown or
		// mistyped attribute fails the check. Attributes listed in the map but absent from the
		// class are not required. A class with no attributes passes once the four permissions
		// hold.
		List<MetaDataAttribute> attrs = classDef.getAttributes();
		for (MetaDataAttribute attr : attrs)
		{
			String type;
			
			// we will first check if the attribute name is known as well as
			// its data type.
			if ((type = CHECKPOINT_ATTR_TYPE_MAP.get(attr.getName())) == null || !attr.getDataType().equals(type))
				return false;
		}
		return true;
	}

	/**
	 * @return true if the Checkpoints table has an Account relationship
	 */
	private static boolean hasCheckpointAccountRelationhip(MetaDataClass classDef)
	{
		List<MetaDataAttribute> attrs = classDef.getAttributes();
		for (MetaDataAttribute attr : attrs)
		{
			// Only the first attribute named Account decides, and it must have type NAMED_ID.
			if (attr.getName().equals(CP_FIELD_ACCOUNT))
			{
				return (CHECKPOINT_ATTR_TYPE_MAP.get(attr.getName()) != null && attr.getDataType().equals(CHECKPOINT_ATTR_TYPE_MAP.get(attr.getName())));
			}
		}
		return false;
	}

	/************************************************************************************************************/
	/* transforming RightNow Base, Custome object or Enumeration class into Hub table. */
	/************************************************************************************************************/
	private static MetaDataTable createHubTable(MetaDataClass classDef, Map<String, MetaDataClass> metaDataClassesMap)
	{
		// The attribute count only sizes the table and does not limit it.
		MetaDataTable newDataTable = new MetaDataTable(classDef.getName(), classDef.getAttributes().size());
		newDataTable.setContext(classDef);
		newDataTable.setTypeName(classDef.getMetaDataLink());
		newDataTable.setIsCustom(classDef.getIsCustom());
		newDataTable.setNameSpace(classDef.getNameSpace());

		// read classDef.getAttributes() into MetaDataTable.fields and objects
		for (MetaDataAttribute attrDef : classDef.getAttributes())
		{
			MetaDataField field = createHubField(metaDataClassesMap, newDataTable, attrDef, null, null);
			/*
			 * add the attr into field.
			 */
			if (field != null)
			{
				/*
				 * set the data type Name.
				 */
				if (field.getType() == MetaDataFieldType.OBJECT_LIST) field.setDataTypeName(attrDef.getDataTypeName());
				else field.setDataTypeName(attrDef.getDataType());

				/*
				 * compute the customer limitation.
				 */
				computeOutputLimitation(field);

				/*
				 * add field into field collection.
				 */
				addTableField(field, newDataTable);
			}
		}
		
		// populate the links.
		addDataLinks(newDataTable);
		return newDataTable;
	}

	/**
	 * check if newDataTable is a menu, and update the new table's can be input and output flag if it is. A table is menu
	 * if it has "LookupName" field, and "DisplayOrder" field, and if all other fields, except "Name" and "DisplayOrder"
	 * are not output.
	 */
	private static void checkTableIsntMenu(MetaDataTable newDataTable)
	{
		if (newDataTable.getField("DisplayOrder") == null || newDataTable.getField("LookupName") == null)
		{
			return;
		}

		/*
		 * check newDataTable's fields, except "DisplayOrder" and "Name".
		 */
		for (MetaDataField field : newDataTable.getFields())
		{
			if (!field.getCanBeOutput()) continue;
			/*
			 * Name and DisplayOrder may be output in a menu.
			 */
			if (field.getName().equals("Name") || field.getName().equals("DisplayOrder")) continue;

			/*
			 * another field can be output, so newDataTable isn't a menu.
			 */
			return;
		}
		newDataTable.setRootInputUser(MetaDataTable.ROOT_USER_NONE);
		newDataTable.setRootOutputUser(MetaDataTable.ROOT_USER_NONE);
	}

	private static MetaDataField createHubField(
		Map<String, MetaDataClass> metaDataClassesMap,
		MetaDataTable dataTable,
		MetaDataAttribute attrDef,
		String typeName,
		String accessor)
	{
		/*
		 * first, determine field's type.
		 */
		String dataType = attrDef.getDataType();
		boolean isRequired = attrDef.getIsRequired();
		MetaDataFieldType fieldType = MetaDataFieldType.NONE;
		boolean canBeInput = attrDef.getCanGet();
		// Output means create, destroy and update are all allowed. An attribute that can only be
		// created is marked populate-on-create instead.
		boolean canBeOutput = attrDef.getCanCreate() && attrDef.getCanDestroy() && attrDef.getCanUpdate();
		boolean populateOnCreateOnly = !canBeOutput && attrDef.getCanCreate();
		boolean isPrimary = false;
		boolean isList = false;
		// An attribute that can be neither read nor written yields no field.
		if ((canBeInput == false) && (canBeOutput == false))
		{
			fieldType = MetaDataFieldType.NONE;
		}
		else
		{
			// Data types not listed here leave the type NONE, and no field is returned.
			switch (dataType)
			{
				case "STRING":
					fieldType = MetaDataFieldType.STRING;
					break;
				case "DATETIME":
					fieldType = MetaDataFieldType.DATETIME;
					break;
				case "INTEGER":
					fieldType = MetaDataFieldType.INTEGER;
					break;
				case "BOOLEAN":
					fieldType = MetaDataFieldType.BOOLEAN;
					break;
				case "DATE":
					fieldType = MetaDataFieldType.DATE;
					break;
				case "DECIMAL":
					fieldType = MetaDataFieldType.DECIMAL;
					break;
				case "LONG":
					fieldType = MetaDataFieldType.LONG;
					break;
				// ID is the only type marked primary. NAMED_ID and NAMED_ID_HIERARCHY map to LONG
				// without it.
				case "ID":
					fieldType = MetaDataFieldType.LONG;
					isPrimary = true;
					break;
				case "NAMED_ID":
					fieldType = MetaDataFieldType.LONG;
					break;
				case "NAMED_ID_HIERARCHY":
					fieldType = MetaDataFieldType.LONG;
					break;
				case "OBJECT":
					/*
					 * if it is ActionEnum, we should ignore it.
					 */
					if (attrDef.getDataTypeName().equals("ActionEnum"))
					{
						break;
					}

					fieldType = MetaDataFieldType.OBJECT;
					/*
					 * Named ID deltalist should be treated as a value list rather than object accessor.
					 * so we will not add objectAccesor into table.
					 */
					if (!attrDef.getDataTypeName().equals("NamedIDDeltaList"))
					{
						/*
						 * we need add the new Object element.
						 */
						dataTable.addObject(new MetaDataObject(attrDef.getName(), attrDef.getDataTypeName(), attrDef.getIsRequired()));
						/*
						 * process the object field, set accordingly information
						 */
						processObjectFields(
							metaDataClassesMap,
							dataTable,
							attrDef,
							formName(typeName, attrDef.getDataTypeName()),
							formName(accessor, attrDef.getName()));
					}
					break;
				case "OBJECT_LIST":
					fieldType = MetaDataFieldType.OBJECT_LIST;
					isList = true;
					break;
			}
		}

		// An OBJECT attribute never becomes a field itself. Its members were already added above
		// under dotted names, and a NamedIDDeltaList adds nothing.
		if (fieldType == MetaDataFieldType.NONE || fieldType == MetaDataFieldType.OBJECT)
		{
			return null;
		}

		/*
		 * now creating the new Field.
		 */
		MetaDataField field = new MetaDataField(attrDef.getName(), fieldType);
		field.setTable(dataTable);

		field.setIsRequired(isRequired);
		field.setCanBeInput(canBeInput);
		field.setCanBeOutput(canBeOutput);
		field.setPopulateOnCreateOnly(populateOnCreateOnly);
		field.setIsPrimaryKey(isPrimary);
		field.setIsList(isList);
		
		field.setOPACompatibiltyTypes(MetaDataXmlUtilities.getCompatibleOPAFieldTypes(fieldType));
		return field;
	}

	/**
	 * compute a field's output limitation.
	 */
	private static void computeOutputLimitation(MetaDataField field)
	{
		// The type name is split on dots. A member of a MonetaryValue object gets
		// "MonetaryValue.DECIMAL", which matches, so it loses output. Fields that are not output,
		// or that have no type name, are left alone.
		String typeName = field.getDataTypeName();
		if (!field.getCanBeOutput() || typeName == null)
		{
			return;
		}

		/*
		 * if there is "MonetaryValue" in the type name, make it not output.
		 */
		String[] tokens = typeName.split("\\.");
		for (int i = 0; i < tokens.length; ++i)
		{
			if (tokens[i].equals("MonetaryValue"))
			{
				field.setCanBeOutput(false);
				return;
			}
		}
	}

	/**
	 * Expands an object-typed attribute into fields of the same table named accessor.member. For
	 * example, accessor "Name" and member "First" give "Name.First". Objects inside objects
	 * recurse through createHubField and extend the accessor, as in "A.B.C". A class missing from
	 * the map adds nothing.
	 */
	private static void processObjectFields(Map<String, MetaDataClass> metaDataClassesMap, MetaDataTable dataTable, MetaDataAttribute attrDef, String typeName, String accessor)
	{
		MetaDataClass classDef = metaDataClassesMap.get(attrDef.getDataTypeName());
		if (classDef == null)
		{
			/*
			 * if can't find the classDef, return, just skip creating field;
			 */
			return;
		}

		List<MetaDataAttribute> attrDefs = classDef.getAttributes();
		for (int i = 0; i < attrDefs.size(); ++i)
		{
			/*
			 * first, we process the field itself.
			 */
			MetaDataAttribute memberAttrDef = attrDefs.get(i);
			// The field comes back under its bare member name. It is renamed to the dotted form
			// before addTableField, whose primary-key check relies on the dot.
			MetaDataField field = createHubField(metaDataClassesMap, dataTable, memberAttrDef, typeName, accessor);
			if (field == null) continue;

			/*
			 * set the data type Name.
			 */
			if (field.getType() == MetaDataFieldType.OBJECT_LIST)
			{
				/*
				 * lists inside nested objects are skipped.
				 */
				if (accessor.contains(".")) continue;

				// The accessor has no dot here, so lists directly under a top-level object are
				// kept.
				field.setDataTypeName(formName(typeName, memberAttrDef.getDataTypeName()));
			}
			else field.setDataTypeName(formName(typeName, memberAttrDef.getDataType()));

			/*
			 * need changing its name to "object.member".
			 */
			field.setName(formName(accessor, field.getName()));

			/*
			 * compute the customer limitation.
			 */
			computeOutputLimitation(field);

			/*
			 * add field into field collection
			 */
			addTableField(field, dataTable);
		}
	}

	private static String formName(String base, String name)
	{
		// A null or empty base returns the name unchanged, which is how top-level attributes keep
		// their plain names.
		if (base == null || base.length() == 0)
		{
			return name;
		}
		else
		{
			return base + "." + name;
		}
	}

	private static boolean isPrimaryKeyOrEquivalent(MetaDataField field, MetaDataTable table)
	{
		// Only a top-level ID counts. A nested one such as "Parent.ID" contains a dot and goes to
		// the ordinary fields.
		if (field.getIsPrimaryKey() && !field.getName().contains("."))
		{
			return true;
		}

		return false;
	}

	/**
	 * add field into table.
	 */
	private static void addTableField(MetaDataField field, MetaDataTable table)
	{
		if (isPrimaryKeyOrEquivalent(field, table))
		{
			table.addPrimaryKey(field);
			field.setIsPrimaryKey(true);
		}
		else
		{
			if (field.getIsList()) table.addListField(field);
			else table.addField(field);
		}
		// Every field added here is marked queryable. Flattened fields bypass this method and stay
		// non-queryable.
		field.setCanQuery(true);
	}

	/**
	 * set root customer mapping rules.
	 */
	private static void setRootMappingRestrictions(MetaDataEndPoint endPoint, Set<String> inputTables, Set<String> outputTables)
	{
		// A Contact table must be present in the endpoint.
		MetaDataTable customerMainTable = endPoint.getTable("Contact"); //Contact table
		HashSet<String> inputCustomerTables = new HashSet<String>();
		for (MetaDataLink link : customerMainTable.getLinks())
		{
			// Only relationship links from Contact count, not direct list links, and the target
			// must be an input or output table.
			if (!link.getIsDirect() && (inputTables.contains(link.getTarget()) || outputTables.contains(link.getTarget())))
			{
				/*
				 * tables linked from the contact table can be contact input root tables.
				 */
				inputCustomerTables.add(link.getTarget());
			}
		}
		for (MetaDataTable table : endPoint.getTables().values())
		{
			// A custom table that is readable and fully writable ends with input 4 (6 if linked
			// from Contact) and output 7. A standard output table outside agentTablesSet gets
			// output 3.
			byte inputUsers = 0;
			byte outputUser = 0;
			/*
			 * if it is contact child customer, it can be input root customer (bit 2).
			 */
			if (inputCustomerTables.contains(table.getTypeName()))
			{
				inputUsers |= 2;
			}

			if (inputTables.contains(table.getTypeName()))
			{
				/*
				 * if it is not account form table, and it is custom or agent form table(table list in agentTablesSet),
				 * it can be input root customer (bit 4).
				 */
				if (!table.getTypeName().equals("Account") && (table.getIsCustom() || agentTablesSet.contains(table.getTypeName())))
				{
					inputUsers |= 4;
				}
			}

			if (outputTables.contains(table.getTypeName()))
			{
				/*
				 * output table for bits 1 and 2, plus bit 4 for custom or agent form tables.
				 */
				outputUser = 3;

				if (table.getIsCustom() || agentTablesSet.contains(table.getTypeName()))
				{
					outputUser |= 4;
				}
			}

			table.setRootInputUser(inputUsers);
			table.setRootOutputUser(outputUser);
			// menu tables stay non-customerable.
			checkTableIsntMenu(table);
		}
	}

	private static void setIsInternalForListField(MetaDataLink metaDataLink)
	{
		// Email and Phone list links are marked internal, including when they are not stored as
		// regular links.
		if (metaDataLink.getTarget().equals("Email") || metaDataLink.getTarget().equals("Phone"))
		{
			metaDataLink.setIsInternal(true);
		}
	}

	private static void addDataLinks(MetaDataTable metaDataTable)
	{
		/*
		 * first, process the list field. any list field should add its link into metaDataTable links.
		 */
		List<MetaDataField> listFields = metaDataTable.getListFields();
		for (int i = 0; i < listFields.size(); ++i)
		{
			MetaDataField listField = listFields.get(i);

			MetaDataLink metaDataLink = new MetaDataLink();

			/*
			 * name the link as the whole listField.
			 */
			metaDataLink.setName(listField.getName());
			/*
			 * set isDirect property
			 */
			metaDataLink.setIsDirect(true);
			/*
			 * set cardinality as one-many.
			 */
			metaDataLink.setCardinality(MetaDataLinkCardinality.ONE_TO_MANY);
			/*
			 * set source & target.
			 */
			metaDataLink.setSource(metaDataTable.getTypeName());
			// The target is the last dot segment of the element type name, so
			// "A.B.FileAttachmentIncident" gives "FileAttachmentIncident".
			metaDataLink.setTarget(getLastName(listField.getDataTypeName()));
			/*
			 * if link target is file attachment, mark the link as attachments link.
			 */
			if (metaDataLink.getTarget().equals("FileAttachmentCommon") || metaDataLink.getTarget().equals("FileAttachmentAnswer")
			|| metaDataLink.getTarget().equals("FileAttachmentIncident") || metaDataLink.getTarget().equals("FileAttachment"))
			{
				// Attachment links go into the attachments collection rather than the regular
				// links, so completeMetaDataTables never checks them. FileAttachmentShared lists
				// get no link at all.
				metaDataLink.setIsAttachmentsLink(true);
				metaDataTable.addAttachmentsLink(metaDataLink);
			}
			else if (metaDataLink.getTarget().equals("FileAttachmentShared"))
			{
				// we will not build links for this FileAttachmentShared
			}
			else
			{
				metaDataTable.addLink(metaDataLink);
			}

			/*
			 * check if it is internal for 'email' & 'phone'.
			 */
			setIsInternalForListField(metaDataLink);
		}

		/*
		 * second, process the relationship.
		 */
		MetaDataClass classDef = (MetaDataClass) metaDataTable.getContext();
		List<MetaDataRelationship> relationships = classDef.getRelationships();
		for (MetaDataRelationship relationship : relationships)
		{
			/*
			 * the checkpoint and mobile assessment tables are not added to the endpoint, so skip links to them.
			 */
			if (CHECKPOINTS_FULL_TABLE_NAME.equals(relationship.getOtherClassName()) ||
				AGENT_CHECKPOINTS_FULL_TABLE_NAME.equals(relationship.getOtherClassName()) ||
				MOBILE_ASSESSMENTS_FULL_TABLE_NAME.equals(relationship.getOtherClassName()))
				continue;

			MetaDataLink metaDataLink;
			String cardinality = relationship.getCardinality();
			String otherCardinality = relationship.getOtherCardinality();

			/*
			 * only add links whose other side is ONE or ZERO_OR_MORE.
			 */
			if (cardinality == null || otherCardinality == null || !(otherCardinality.equals("ZERO_OR_MORE") || otherCardinality.equals("ONE")))
			{
				continue;
			}
			metaDataLink = new MetaDataLink();

			metaDataLink.setName(relationship.getName());
			/*
			 * set isDirect property
			 */
			metaDataLink.setIsDirect(false);
			/*
			 * set source & target.
			 */
			metaDataLink.setSource(metaDataTable.getTypeName());
			metaDataLink.setTarget(relationship.getOtherClassName());
			/*
			 * set source key & target key.
			 */
			metaDataLink.setSourceKey(relationship.getKeyAttrbutes());
			metaDataLink.setTargetKey(relationship.getOtherKeyAttributes());
			/*
			 * set cardinality.
			 */
			if (cardinality.equals("ONE"))
			{
				metaDataLink.setCardinality(otherCardinality.equals("ZERO_OR_MORE") ? MetaDataLinkCardinality.ONE_TO_MANY : MetaDataLinkCardinality.ONE_TO_ONE);
				metaDataTable.addLink(metaDataLink);
			}
			else
			{
				metaDataLink.setCardinality(otherCardinality.equals("ZERO_OR_MORE") ? MetaDataLinkCardinality.MANY_TO_ONE : MetaDataLinkCardinality.ONE_TO_ONE);
				metaDataTable.addOutgoingLink(metaDataLink);
			}
		}
	}

	private static String getLastName(String name)
	{
		int index;
		// A name with no dot is returned whole, and a trailing dot gives an empty string.
		if ((index = name.lastIndexOf(".")) > -1)
		{
			return name.substring(index + 1);
		}
		return name;
	}

	/**
	 * set output flag and cardinality of all links, and remove links whose target can't be resolved.
	 */
	private static void completeMetaDataTables(MetaDataEndPoint endPoint, Set<String> outputTables)
	{
		/*
		 * this method will set the links' canBeOutput flag according information of its target table.
		 */
		LinkedHashMap<String, MetaDataTable> endpointTables = endPoint.getTables();

		/*
		 * iterate to set all tables' link canBeOutput flag.
		 */
		for (MetaDataTable metaDataTable : endpointTables.values())
		{
			// Tables without links have nothing to validate.
			if (metaDataTable.getLinks().size() <= 0)
			{
				continue;
			}

			/*
			 * now, process each link of the table. handling regular link & inverse link respectively.
			 */
			List<MetaDataLink> invalidLinks = new ArrayList<MetaDataLink>();
			for (MetaDataLink link : metaDataTable.getLinks())
			{
				MetaDataTable targetTable = endpointTables.get(link.getTarget());
				/*
				 * the target table isn't part of the endpoint.
				 */
				if (targetTable == null)
				{
					invalidLinks.add(link);
					continue;
				}

				/*
				 * first, fetch a field from target table.
				 */
				if (link.getIsDirect())
				{
					/*
					 * direct links can be output when the target has a single primary key.
					 */
					link.setCanBeOutput(targetTable.getPrimaryKeys().size() == 1);
				}
				else
				{
					/*
					 * if it can be output, we need set canBeOutput to true.
					 */
					MetaDataField targetKeyField;
					// The target key is looked up as a field name. Nested fields carry dotted
					// names, so a key like "A.B" can match directly.
					if (outputTables.contains(link.getTarget()) && (targetKeyField = targetTable.getField(link.getTargetKey())) != null)
					{
						if (targetKeyField.getCanBeOutput() || targetKeyField.getPopulateOnCreateOnly())
						{
							/*
							 * the target key can be populated, so the link can be output.
							 */
							link.setCanBeOutput(true);
						}
					}
				}
				/*
				 * if link's card need to change?
				 */
				if (!link.getIsDirect() && link.getTargetKey() != null && link.getTargetKey().contains("."))
				{
					/*
					 * try process the link's target key, find out the link's real cardinality per the target key.
					 */
					MetaDataTable currentTargetTable = targetTable;
					// Walks every segment but the last. The first segment that is a field ends the
					// walk: a list turns ONE_TO_MANY into MANY_TO_MANY, or anything else into
					// MANY_TO_ONE, and clears output. Otherwise the segment must be an object
					// leading to the next table, or the link is dropped.
					String[] fieldNames = link.getTargetKey().split("\\.");
					for (int i = 0; i < fieldNames.length - 1; ++i)
					{
						MetaDataField field = currentTargetTable.getField(fieldNames[i]);
						if (field != null)
						{
							MetaDataFieldType type = field.getType();
							if (type.equals(MetaDataFieldType.OBJECT_LIST))
							{
								link.setCardinality(
									link.getCardinality() == MetaDataLinkCardinality.ONE_TO_MANY ? MetaDataLinkCardinality.MANY_TO_MANY : MetaDataLinkCardinality.MANY_TO_ONE);
								link.setCanBeOutput(false);
							}
							break;
						}

						/*
						 * process next segment of link's target key.
						 */
						MetaDataObject object = currentTargetTable.getObject(fieldNames[i]);
						if (object == null)
						{
							/*
							 * the target key can't be resolved.
							 */
							invalidLinks.add(link);
							break;
						}

						currentTargetTable = endpointTables.get(object.getTableName());
					}
				}
			}

			/*
			 * next, remove all invalid link.
			 */
			metaDataTable.getLinks().removeAll(invalidLinks);
		}
	}
}
