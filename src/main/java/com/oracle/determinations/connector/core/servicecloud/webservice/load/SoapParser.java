/*
 * Reads the CSV tables of a Service Cloud QueryCSV SOAP response into InterviewUserData, taking
 * one table per QueryObject in list order and one entity instance, or the global instance, per
 * row. parse and parseQueriesOnly first set the shared query list and alias map, then walk the
 * tables; extractEntityData handles each table and extractEntityInstanceData each row. For each
 * instance it creates, the parser records in the ConnectorContext the instance's Service Cloud id
 * (This_ID), its parent link and, for agent identities, the agent id. Attribute values are
 * converted with DataTypeConverter from the column whose alias is mapped to each attribute.
 * parseReverseLookupId reads a one-column ContactID answer instead.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.NoAssociatedContactError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.QueryObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SoapParser extends QueryCSVResponseParser {

	private ConnectorContext m_context;
	/**
	 * Queries in the order their tables appear in the response; each query consumes exactly one
	 * table, so this order must match the order in which the request was written.
	 */
	private List<QueryObject> m_queries;
	/**
	 * OPA attribute name to the column alias that holds its value; it must be set before any
	 * extraction, because setAttributeValues looks up every attribute through it.
	 */
	private HashMap<String, String> m_opaAttrToAliasMapping;
	private Rulebase m_rulebase;

	public SoapParser(ConnectorContext context, Rulebase rulebase) {
		m_context = context;
		m_rulebase = rulebase;
	}

	/**
	 * Keeps only the underlying Rulebase, so both constructors leave the parser in the same state.
	 */
	public SoapParser(
			ConnectorContext context,
			InterviewRulebase iRulebase) {
		m_context = context;
		m_rulebase = iRulebase.getRulebase();
	}

	/**
	 * Reads the answers to seed data queries (from ROQLBuilder.buildSeedDataQueries) into data;
	 * the walker is within the CSV tables, one table per query.
	 */
	public static void extractQueryData(ConnectorContext context, InterviewUserData data, XMLWalker walker, List<ROQLQuery> queries) {
		SoapParser parser = new SoapParser(context, context.getRulebase());
		List<QueryObject> queryObjects = new ArrayList<QueryObject>(queries.size());
		// Each pass replaces the alias map, so the map kept is the one of the last query in the
		// list, and it is used for all of the tables.
		for (ROQLQuery q : queries) {
			queryObjects.add(q.getSeedQuery());
			parser.m_opaAttrToAliasMapping = q.getAliases();
		}
		parser.m_queries = queryObjects;
		parser.extractDataQueriesOnly(data, walker);
	}

	// Returns false only when an ID column exists and its value is empty
	public static boolean parseRowColumnData(String columnData, String rowData, HashMap<String, String> namesToValues) {
		// Example: columns "This_ID,Name" with row ",Bob" return false; columns "Name" with row
		// "Bob" return true because no ID column exists. If a name repeats, its later value
		// overwrites the earlier one in namesToValues.
		List<String> names = CSVParser.parseCSV(columnData);
        List<String> values = CSVParser.parseCSV(rowData);
        
        // Fewer or more values than column names means the row cannot be paired up, so it fails
        // with OPA-RN-108.
        if(names.size() != values.size()) {
        	throw new ServiceCloudConnectorError("OPA-RN-108",
                    "Number of columns returned does not match number of data values");
        }
        boolean dataExists = false;
        boolean idColumnExists = false;
        for(int i = 0; i < names.size(); i++) {
        	 namesToValues.put(names.get(i), values.get(i));
        	 if("This_ID".equals(names.get(i))) {
        		 idColumnExists = true;
        		 if(values.get(i) == null || values.get(i).equals("")) {
        			 // no row exists for this data
        		 } else {
        			 dataExists = true;
        		 }
        	 }
        }
        return dataExists || !idColumnExists;
	}

	public static void setAttributeValues(InterviewEntityInstance entityInst, Entity entity, HashMap<String, String> namesToValues,
	        							   ConnectorMapping connectorMapping, AdapterMapping adapterMapping,
	        							   HashMap<String, String> opaAttrToAlias,
	        							   boolean afterSubmit,
	        							   boolean extractFlattenedValues) {
	    // The entity mapping is found by the OPA entity name; afterSubmit picks the
	    // load-after-submit subset instead of all mapped attributes.
	    EntityMapping entMap = adapterMapping.getEntityByOpaId(entity.getName());
        List<AttributeMapping> attributesToSetValueFor = afterSubmit ? entMap.getLoadAfterSubmitAttributes() : entMap.getAttrList();
        for(AttributeMapping attrMap : attributesToSetValueFor) {
            Attribute attr = entity.getAttribute(attrMap.getOPAId());

            HubField rnField = connectorMapping.getHubTable(entMap.getHubId()).getField(attrMap.getHubId());
            // A normal pass sets only non-flattened fields and a deflattened pass only flattened
            // ones, so running both passes on the same row never sets a field twice.
            if(!extractFlattenedValues && !rnField.isFlattened()) {
                // Assuming attrAlias to be set.
                String attrAlias = opaAttrToAlias.get(attr.getName());
                setAttributeValue(entityInst, rnField, attr, namesToValues.get(attrAlias));
            } else if(extractFlattenedValues && rnField.isFlattened()) {
                // Example: if the field's flattened type column holds "Home" and the field's
                // flattened value is "Home", the attribute is set; any other value, or a missing
                // column, skips it. Unlike the other branch, this one overwrites existing values.
                String actualFlattenedFieldValue = namesToValues.get(rnField.getFlattenedType());
                if(actualFlattenedFieldValue !=null && actualFlattenedFieldValue.equals(rnField.getFlattenedValue())) {
                    Object parsedValue = DataTypeConverter.rnToOPA(rnField, namesToValues.get(opaAttrToAlias.get(attr.getName())), attr);
                    entityInst.setAttribute(attr.getName(), parsedValue);
                }
            }
        }
	}

	private static void setAttributeValue(InterviewEntityInstance entityInst, HubField rnField,
	        Attribute attr, String rawValue) {
	    String attrName = attr.getName();
        Object parsedValue = DataTypeConverter.rnToOPA(rnField, rawValue, attr);
        // A value that is missing or uncertain may be replaced; only a present, certain value is
        // kept.
        boolean valueExists = entityInst.hasAttributeValue(attrName) && !entityInst.isAttributeUncertain(attrName);
        if(!valueExists) { // Do not override existing certain values
            entityInst.setAttribute(attrName, parsedValue);
        }
    }

	public String parseReverseLookupId(InputStream response) {
		String contactId = null;
		try(XMLWalker walker = new XMLWalker(response);) {
			// Expects exactly one column named ContactID and at most one row with a single,
			// non-empty value.
			enterCSVTables(walker);

	        String columnData = enterTableAndGetColumnNames(walker);
	        if(!columnData.equals("ContactID")) {
	            throw new ServiceCloudConnectorError("OPA-RN-108",
	                    "Reverse lookup query not written properly");
	        }

	        int rows = 0;

	        while(walker.enterElement("Row")) {
	        	String rowData = walker.getString();
	        	// A second Row element means the relationship matched more than one contact, which
	        	// is rejected.
	        	if(rows > 0) {
	        		throw new ServiceCloudConnectorError("OPA-RN-108",
	                        "Multiple Contact instances found for chosen input relationship");
	        	} else if(rowData == null || rowData.equals("")) {
	        		// Breaking before rows is incremented leaves rows at 0 when the first row is
	        		// empty, so an empty answer ends in NoAssociatedContactError just as no rows
	        		// do.
	        		break;
	        	} else if(rowData.contains(",")) {
	        	    throw new ServiceCloudConnectorError("OPA-RN-108",
                            "Reverse lookup query not written properly");
	        	} else {
	        		contactId = rowData;
	        	}


                walker.leaveElement();
                rows += 1;
	        }

            if(rows == 0) {
                throw new NoAssociatedContactError(m_context);
            }
		}

		return contactId;
	}

	public InterviewUserData parse(InputStream inStream, List<QueryObject> queries,
			HashMap<String, String> opaAttrToAliasMapping) {
		m_queries = queries;
		m_opaAttrToAliasMapping = opaAttrToAliasMapping;

		InterviewUserData interviewData = new InterviewUserData();
		extractData(interviewData, inStream);

		return interviewData;
	}

	public InterviewUserData parseQueriesOnly(XMLWalker walker, List<QueryObject> queries, HashMap<String, String> opaAttrToAliasMapping) {
		m_queries = queries;
		m_opaAttrToAliasMapping = opaAttrToAliasMapping;

		InterviewUserData interviewData = new InterviewUserData();
		extractDataQueriesOnly(interviewData, walker);

		return interviewData;
	}

	private void extractData(InterviewUserData data, InputStream inputStream) {
		// The walker, and with it the response stream, is closed when the try block ends.
		try(XMLWalker walker = new XMLWalker(inputStream)) {
			enterCSVTables(walker);

	        for(QueryObject query : m_queries) {
	            boolean dataExists = extractEntityData(data, walker, query);
	            // A query for identity or input data with no Row elements means the seeded record
	            // was not found, which fails the whole load.
	            if (query.getIsIdentityOrInput() && !dataExists)
	            {
	                throw new ServiceCloudConnectorError("OPA-RN-105",
	                        "No data exists for OPA global. It is likely an invalid initID has been passed in.");
	            }
	        }

	        leaveCSVTables(walker);
		}
	}

	private void extractDataQueriesOnly(InterviewUserData data, XMLWalker walker) {
		for(QueryObject query : m_queries) {
            boolean dataExists = extractEntityData(data, walker, query);
            if (query.getIsIdentityOrInput() && !dataExists)
            {
                throw new ServiceCloudConnectorError("OPA-RN-105",
                        "No data exists for OPA global. It is likely an invalid initID has been passed in.");
            }
        }
	}

	/**
	 * Returns true when the table held at least one Row element, even if every row had an empty
	 * This_ID and so created no instance.
	 */
	private boolean extractEntityData(InterviewUserData data, XMLWalker walker, QueryObject query) {
        String columnData = enterTableAndGetColumnNames(walker);

        int rowNumber = 0;

        // The query's entity name must exist in the rulebase; its parent decides where new
        // instances are attached.
        Entity entity = m_rulebase.getEntity(query.getEntityName());
        Entity parentEntity = entity.getParentEntity();
        while(walker.enterElement("Row")) {
        	extractEntityInstanceData(data, walker, columnData, entity, parentEntity, rowNumber, query);

            walker.leaveElement();
            rowNumber++;
        }

        // Mark containment complete for every parent instance
        if(parentEntity != null) {
            // The map's values are taken as instance lists; a parent entity with no instances yet
            // is skipped.
            List<InterviewEntityInstance> parentInstances = (List) data.getAllInstancesByEntity().get(parentEntity.getName());
            if(parentInstances != null) {
                for(int inst=0; inst < parentInstances.size(); inst++) {
                    InterviewEntityInstance parentInst = parentInstances.get(inst);
                    data.setContainmentComplete(parentInst.getIdentifier(), entity.getName(), true);
                }
            }
        }

        leaveTable(walker);

        return rowNumber > 0;
	}

	private void extractEntityInstanceData(InterviewUserData data, XMLWalker walker, String columnData,
			Entity entity, Entity parentEntity, int rowNumber, QueryObject query) {
		String rowData = walker.getString();
		HashMap<String, String> namesToValues = new HashMap<String, String>();

		boolean dataExists = parseRowColumnData(columnData, rowData, namesToValues);

        // An empty This_ID means an outer join found no record, so no instance is created and no
        // attributes are set.
        if(!dataExists) {
    		// row has no data
    		return;
        }
		AdapterMapping mapping = query.getMapping();

		InterviewEntityInstance entityInst;
		// Every row of a global table merges into the single global instance rather than creating
		// new ones.
		if(entity.isGlobal()) {
			entityInst = data.getGlobalInstance();

			// For an agent identity, This_ID of the identity row becomes the agent id for later
			// requests.
			if(m_context.isAgentConnection()
					&& mapping.getDirection().equals(MappingType.IDENTITY)
					&& m_context.getConnectorMapping().isAgentIdentity()) {
				m_context.setAgentId(namesToValues.get("This_ID"));
			}
			// The global record id is stored only once, and only when the global output updates
			// the input record, or, with no global save, when the identity record is updated. The
			// && operators bind before ||, which groups the two cases.
			if(m_context.getEntityInstanceID(entityInst.getEntityId(), entityInst.getInstanceName()) == null &&
					((mapping.getDirection().equals(MappingType.INPUT)
					  && m_context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.UPDATE)
					|| m_context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.NONE
					   && mapping.getDirection().equals(MappingType.IDENTITY)
					   && m_context.getSaveTypeForIdentity() == ConnectorContext.SaveType.UPDATE)
					) {
               m_context.setEntityInstanceID(entityInst.getEntityId(), entityInst.getInstanceName(), namesToValues.get("This_ID"));
			}
		} else {
		    String origPrimaryKey = namesToValues.get("This_ID");
		    String primaryKey;
		    // Example: the third row (rowNumber 2) of entity "child" with no This_ID column gets
		    // instance name "child2".
		    if(origPrimaryKey == null) {
		        primaryKey = rowNumber + ""; // Use Row Number as PK if no PK exists in result.
		    } else {
		        primaryKey = origPrimaryKey;
		    }
		    String instName = entity.getName() + primaryKey;

            // If entity is deflattened, find the existing instance by its ID
		    if(query.getIsDeflattened()) {
                // A deflattened query only adds values to an instance that an earlier query
                // created under entity name plus This_ID, so that query must come first in the
                // list.
                String entityID = namesToValues.get("This_ID");
                entityInst = data.findInstance(entity.getName(), entity.getName() + entityID);
		    } else {
		        InterviewInstanceIdentifier parentIdent = null;
	            if(parentEntity != null) {
	                if(parentEntity.isGlobal()) {
	                    parentIdent = InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
	                } else {
	                    // The parent's instance name is rebuilt as parent entity name plus
	                    // Parent_ID, the same naming used for created instances, so the parent
	                    // table must already have been read.
	                    String parentID = namesToValues.get("Parent_ID");
	                    String parentEntityName = entity.getParentEntity().getName();
	                    parentIdent = new InterviewInstanceIdentifier(parentEntityName, parentEntityName + parentID);
	                }
	            }
	            // If the context already holds an id for this name, a random UUID is used so the
	            // new instance does not clash with it.
	            instName = m_context.getEntityInstanceID(entity.getName(), instName) == null ? 
	            		instName : UUID.randomUUID().toString();
	    		entityInst = data.createInstance(new InterviewInstanceIdentifier(entity.getName(),
                        instName),
                        parentIdent, InterviewEntityInstance.STATUS_CREATE);

	    		// Only rows with a real This_ID get a record id; row-number names have none to
	    		// record.
	    		if(origPrimaryKey != null) {
	    			m_context.setEntityInstanceID(entity.getName(), instName, origPrimaryKey);
	    		}

                if(parentIdent != null) {
                    m_context.setChildEntityInstanceParent(entityInst.getEntityId(), entityInst.getInstanceName(),
                            parentIdent.getEntityId(), parentIdent.getInstanceName());
                }
		    }

		}

		// Runs after the instance exists, in the pass chosen by the query; load-after-submit
		// attributes are never used here.
		setAttributeValues(entityInst, entity, namesToValues,
		        m_context.getConnectorMapping(), mapping, m_opaAttrToAliasMapping, false, query.getIsDeflattened());
	}
}
