package com.oracle.determinations.connector.core.servicecloud.webservice.load.model;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.SoapWriter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A query object holds a set of fields and a set of children query objects.
 * Each descendent query object constitutes a subquery against the database, which is designed to return a single result
 * for each row of the outer query object. The hierarchy of query objects govern the parent-child relationship of the
 * data to be updated in the RightNow database. The reads are performed using top-down traversal and the writes
 * are performed using bottom-up traversal.
 */
public class QueryObject {
    private SoapWriter m_WriterContext;

    private Entity m_Entity;
    private EntityMapping m_EntityMapping;
    private String m_RootTableName;

    
    private HubRelationship m_RelFromParent;

    private String m_PathToParent; //Complete path to parent table, for eg. "Contact.PriorInfo"
    private HubTable m_ParentTable;
    private HubTable m_Table;

    private AdapterMapping m_AdapterMapping;
    private AccessKey m_Key;

    private List<QueryField> m_Fields;
    private Map<String, QueryObject> m_Children;
    private boolean m_IsDeflattened;

    //If the object is not of type Identity (such as "Username") , then the object may need to be fixed
    //as part of write operations, such as by probing existing type in input
    private boolean m_IsIdentityOrInput;
    public static final String THIS_ID = "This_ID";
    public static final String PARENT_ID = "Parent_ID";

    /**
     * Constructs a query object for a specified root entity/hub table/actual table for which there is a
     * unique row in the inputs table based on certain policies (See AccessKey)
     * For example, if Identity/Contact is the entity mapped to Contact table, then the query object would look up a specific row in the
     * identity table and return appropriate values mapped in the datamodel mapping w.r.t. the Contact table.
     * 
     * @param writerContext context
     * @param adapterMapping the mapping to be used to process attribute names, relationships, etc
     * @param entity the object that corresponds to the type/sub-type (combination of rn relationship/attribute)
     * @param table the hubtable containing the mapping, corresponding to the specific (sub)-type of the rightnow object
     * @param key the mechanism to locate the unique row on the RN side
     */
    public QueryObject(SoapWriter writerContext, AdapterMapping adapterMapping, Entity entity, HubTable table, AccessKey key)
    {
        this.m_IsDeflattened = false;
        this.m_IsIdentityOrInput = true;
        this.m_WriterContext = writerContext;

        this.m_AdapterMapping = adapterMapping;
        this.m_Entity = entity;
        this.m_EntityMapping = this.m_AdapterMapping.getEntityByOpaId(this.m_Entity.getName());
        this.m_Table  = table;
        this.m_RootTableName = this.m_Table.getTypeName();

        // The root path is the table name, so child fields come out as "Table.Relationship.Field".
        this.m_PathToParent = this.m_RootTableName;
        this.m_Key = key;
        // TreeMap keeps children sorted by name, which fixes the order in which getAllQueries
        // returns subqueries.
        this.m_Children = new TreeMap<>();
        this.m_Fields = new LinkedList<>();
        // processFields runs before processChildEntities, so during processFields m_Children holds
        // only the deflattened subqueries it creates itself. Both collections must exist before
        // either call.
        processFields();
        processChildEntities();
    }

    /**
     * Constructs a query object for a descendent corresponding to a relationship between a parent entity and a child entity.
     * In general, an entity mapping can correspond to a flattenened or deflatteneded relationship.
     * @param writerContext context
     * @param adapterMapping the mapping to be used for this adapter
     * @param entity the object that corresponds to the type/sub-type (combination of rn relationship/attribute)
     * @param rootTableName the rootTableName to be used to construct the query text. Assume RNTable.(Attribute|SubType).Field. Choose RNTable as this field
     * @param relFromParent the relationship object that corresponds to this entity from the parent
     * @param pathToParent the complete path to the parent of this entity from the root, including both the table and the relationship
     * @param parentTable the hubtable containing the mapping for the parent of this entity 
     * @param table the hubtable containing the mapping corresponding to the specific (sub)-type of the rightnow object
     * @param key  the mechanism to locate the unique row on the RN side
     */
    public QueryObject(SoapWriter writerContext, AdapterMapping adapterMapping, Entity entity, String rootTableName, HubRelationship relFromParent, String pathToParent, HubTable parentTable, HubTable table, AccessKey key)
    {
        this.m_IsDeflattened = false;
        this.m_IsIdentityOrInput = false;
        this.m_WriterContext = writerContext;

        this.m_AdapterMapping = adapterMapping;
        this.m_Entity = entity;
        this.m_EntityMapping = this.m_AdapterMapping.getEntityByOpaId(this.m_Entity.getName());
        this.m_RootTableName = rootTableName;
        this.m_RelFromParent = relFromParent;
        this.m_PathToParent = pathToParent;
        this.m_ParentTable  = parentTable;
        this.m_Table  = table;
        this.m_Key = key;
        this.m_Children = new TreeMap<>();
        this.m_Fields = new LinkedList<>();
        processFields();
        processChildEntities();
    }

	/**
	 * Constructs a child subquery against a descendent for which the table is deflattened (as specified in the datamodel mapping)
	 * @param writerContext context
     * @param adapterMapping the mapping to be used for this adapter
     * @param entity the object that corresponds to the type/sub-type (combination of rn relationship/attribute)
     * @param rootTableName the name of the RN table against which the query is being constructed
	 * @param relFromParent the relationship object that corresponds to this entity from the parent
	 * @param pathToParentTable the complete path to the parent of this entity from the root, including both the table and the relationship
	 * @param hubTable the hubtable containing the mapping corresponding to the specific (sub)-type of the rightnow object
	 * @param attrMapping the specific element to be mapped. For deflattened attributes this contains information that allows the attr to be re-constructed in the subquery
	 * @param field the field to interact with, which is paired with the attrMapping
	 * @param key the access key
	 */
	public QueryObject(SoapWriter writerContext, AdapterMapping adapterMapping, Entity entity, String rootTableName, HubRelationship relFromParent, String pathToParentTable, HubTable hubTable, AttributeMapping attrMapping, HubField field, AccessKey key)
	{
	    // This constructor sets no entity mapping or parent table and builds no children. The
	    // query holds the given attribute, any added later through addDeflattenedField, and the
	    // This_ID key.
	    this.m_IsDeflattened = true;
	    this.m_IsIdentityOrInput = false;
        this.m_WriterContext = writerContext;

        this.m_AdapterMapping = adapterMapping;
        this.m_Entity = entity;
        this.m_RootTableName = rootTableName;
        this.m_RelFromParent = relFromParent;
        this.m_PathToParent = pathToParentTable;
        this.m_Table  = hubTable;
        this.m_Key = key;
        this.m_Fields = new LinkedList<>();
        this.m_Children = new TreeMap<>();
        this.m_Fields.add(new QueryField(writerContext, null, pathToParentTable, attrMapping, field));
        HubField primaryKey = this.m_Table.getPrimaryKey();
        if(primaryKey != null)
        {
          String primaryKeyName = primaryKey.getName();
          // pathToParentTable already ends with the relationship name, so only the key name is
          // appended. With no relationship the path is empty and the bare key name is used.
          String primaryKeyFullName = (m_RelFromParent == null) ? primaryKeyName : m_PathToParent + "." + primaryKeyName;
          this.m_Fields.add(new QueryField(this.m_WriterContext, primaryKeyFullName, THIS_ID));
        }
	}

	/**
	 * Returns the name of the entity corresponding to this specific query object
	 * @return the entityName corresponding to this query object
	 */
	public String getEntityName()
	{
	   return this.m_Entity.getName();
	}
  
  /**
   * Returns the AdapterMapping corresponding to this query object
   * @return the AdapterMapping corresponding to this query object
   */
  public AdapterMapping getMapping()
  {
     return this.m_AdapterMapping;
  }

	/**
	 * Returns true if the query object corresponds to a deflattened representation
	 * @return true if the query object corresponds to a deflattened representation
	 */
	public Boolean getIsDeflattened()
	{
	   return this.m_IsDeflattened;
	}
	
	/*
	 * Returns true if the query object corresponds to an identity (contact/account) or input table
	 */
	public Boolean getIsIdentityOrInput()
	{
	   return this.m_IsIdentityOrInput;
	}

	/**
	 * Adds a deflattened field into the set of query fields. Deflattened fields are converted into subqueries to seamlessly work in joins, etc.
	 * For example, this is useful to handle deflattened subtype objects cleanly
	 * @param attrMapping the attribute mapping modelling the deflattened field
	 * @param field the field to interact with, which is paired with the mapping
	 */
	public void addDeflattenedField(AttributeMapping attrMapping, HubField field) {
	    this.m_Fields.add(new QueryField(this.m_WriterContext, null, m_PathToParent, attrMapping, field));
	}

	/**
	 * Populates child entities for the purposes of constructing child queries. Omits all deflattened relationships into this entity's
	 * queryFields. These are catered for into specialised deflattened queries (as subqueries).
	 */
	private void processChildEntities() {
        //A child query is built for every mapped child entity, rather than pointing to a specific attribute from the child table
        Relationship opaContainmentRel;
        HubRelationship childHubRel;
        for(RelationshipMapping relMapping: this.m_EntityMapping.getRelnList())
        {
          childHubRel = MappingUtilities.getHubRelforOpaRel(m_WriterContext.getConnectorMapping(), relMapping);
          // The result is used without a null check, so every mapped relationship must exist on
          // the entity.
          opaContainmentRel = this.m_Entity.getRelationship(relMapping.getOPAId());
          Entity opaChildEntity = opaContainmentRel.getTargetEntity();
          // A child's path is this query's path plus the relationship that led here. At the root
          // it is just the table name.
          String newPathToParent = this.m_PathToParent;
          if(this.m_RelFromParent != null)
          {
            newPathToParent += ("." + this.m_RelFromParent.getName());
          }
          // Child entities without an entity mapping get no subquery.
          if (this.m_AdapterMapping.getEntityByOpaId(opaChildEntity.getName()) != null)
          {
          QueryObject childQuery = new QueryObject(this.m_WriterContext, this.m_AdapterMapping, opaChildEntity, this.m_RootTableName, childHubRel, newPathToParent, this.m_Table, this.m_WriterContext.getConnectorMapping().getHubTable(childHubRel.getTargetTable()), this.m_Key);
          this.m_Children.put(childHubRel.getName(), childQuery);
          }
        }
	}

	/**
	 * Processes the fields for a specific type/subtype by interrogating the datamodel metadata for the field.
	 * Adds only normal and flattened queryfields into _fields.
	 * Deflattened fields must be added using a query object fired on top of this query
	 */
	private void processFields()
    {
      //Process attributes
      HubField hubField;
      for(AttributeMapping attrMapping:this.m_EntityMapping.getAttrList())
      {
        hubField = MappingUtilities.getHubFieldforOpaAttribute(this.m_WriterContext.getConnectorMapping(), attrMapping);
        if(hubField.isFlattened())
        {
          String flattenedObjName = hubField.getFlattenedObj();
          // Attributes sharing one flattened object go into a single deflattened subquery keyed by
          // that object name. The first such attribute creates it.
          if (this.m_Children.containsKey(flattenedObjName)) {
              this.m_Children.get(flattenedObjName).addDeflattenedField(attrMapping, hubField);
          } else {
                // Under the root the path stays empty, so the subquery's names are unqualified.
                // Otherwise it is the parent path plus this relationship, e.g.
                // "Contact.PriorInfo".
                String path = "";
                if(this.m_RelFromParent != null)
                {
                    path = this.m_PathToParent + "." + this.m_RelFromParent.getName();
                }
                // The same entity, root table, relationship and key are passed on, so the subquery
                // selects from the same row.
                QueryObject deflattenedChild = new QueryObject(this.m_WriterContext, this.m_AdapterMapping, this.m_Entity, this.m_RootTableName, this.m_RelFromParent, path, this.m_Table, attrMapping, hubField, this.m_Key);
                this.m_Children.put(flattenedObjName, deflattenedChild);
          }
        }
        else
        {
          // Root fields pass a null relationship name and are selected by bare name.
          m_Fields.add(new QueryField(this.m_WriterContext, (this.m_RelFromParent == null)? null : this.m_RelFromParent.getName(), this.m_PathToParent, attrMapping, hubField));
        }
      }

      // Process primary and foreign keys. 
      // The primary key is mapped to This_ID and the foreign key (to the parent table)
      // is mapped to PARENT_ID
      HubField primaryKey = this.m_Table.getPrimaryKey();
      if(primaryKey != null)
      {
        String primaryKeyName = primaryKey.getName();
        // For example, path "Contact", relationship "PriorInfo" and key "ID" give
        // "Contact.PriorInfo.ID".
        String primaryKeyFullName = (m_RelFromParent == null) ? primaryKeyName : m_PathToParent + "." + m_RelFromParent.getName() + "." + primaryKeyName;

        this.m_Fields.add(new QueryField(this.m_WriterContext, primaryKeyFullName, THIS_ID));
        if(this.m_IsDeflattened)
        {
          this.m_Fields.add(new QueryField(this.m_WriterContext, primaryKeyFullName, PARENT_ID));
        }
      }

      if(this.m_RelFromParent != null && !this.m_IsDeflattened)
      {
        // PARENT_ID is the parent table's primary key under this query's parent path, which is the
        // same column the parent selects as This_ID. A parent table with a primary key is required
        // here.
        String foreignKeyName = m_ParentTable.getPrimaryKey().getName();
        String foreignKeyFullName = m_PathToParent + "." + foreignKeyName;
        this.m_Fields.add(new QueryField(this.m_WriterContext, foreignKeyFullName, PARENT_ID));
      }

    }

	/*
	 * Returns a list corresponding to all the queries inside the tree, including this query, added in a depth-first fashion,
	 * using getAllQueries(List<QueryObject>)
	 * @return a list corresponding to all the queryObjects inside this query
	 */
	public List<QueryObject> getAllQueries()
	{
	    List<QueryObject> queries = new LinkedList<>();
	    getAllQueries(queries);
	    return queries;
	}

	/*
	 * Appends this and all of its child queries to the listToAppend in a depth-first fashion.
	 * Side-effect: updates listToAppend
	 * @param output list containing this queryObject plus children
	 */
	public void getAllQueries(List<QueryObject> listToAppend)
	{
		// Pre-order: this query comes before its subtree, and children follow TreeMap key order.
		listToAppend.add(this);
		for(QueryObject child:this.m_Children.values())
		{
			child.getAllQueries(listToAppend);
		}
	}

	/**
	 * Generates the queryText to be submitted to the RightNow adapter using a combination of the adapter metadata and the datamodel mapping
	 * @return queryText to be submitted to the service cloud adapter
	 */
	public String getQueryText()
    {
        // No fields means no query, so callers get null rather than a SELECT with an empty list.
        if (m_Fields.size() == 0)
        {
            return null;
        }
        StringBuilder queryText = new StringBuilder();
        queryText.append("SELECT ");
        boolean firstField = true;
        for (QueryField field : m_Fields)
        {
            // firstField is threaded through so only the first written column lacks a leading
            // comma.
            firstField = field.getQueryText(queryText, firstField);
        }
        appendFromClause(queryText);
        return queryText.toString();
    }

    /**
     * Appends a FROM clause by interrogating key-type for the query object
     * @param queryText appends a from clause to the queryText
     * Side-effect: The queryText parameter is updated as a result of this call.
     */
    private void appendFromClause(StringBuilder queryText) {
        queryText.append(" FROM ");
        // Every subquery selects from the root table with the same WHERE clause, so all are
        // limited to the row chosen by the access key. Nested tables are reached through dotted
        // paths in the select list.
        queryText.append(this.m_RootTableName);

        switch (this.m_Key.keyType) {
        case InputWithAssociatedContact:
            queryText.append(String.format(" WHERE %1$s = %2$s AND %3$s = %4$s;", this.m_Key.inputPKName, this.m_WriterContext.getContext().getPreseedId(), this.m_Key.inputFKName, this.m_WriterContext.getContext().getIdentityDatabaseId()));
            break;
        case InputOnly:
            // Ids are inserted unquoted. For example, inputPKName "ID" and preseed id 42 give "
            // WHERE ID = 42;".
            queryText.append(String.format(" WHERE %1$s = %2$s;", this.m_Key.inputPKName, this.m_WriterContext.getContext().getPreseedId()));
            break;
        case ContactOnly:
            queryText.append(String.format(" WHERE %1$s = %2$s;", this.m_Key.identityPKName, this.m_WriterContext.getContext().getIdentityDatabaseId()));
            break;
        case AccountOnly:
            // The login is quoted and taken in escaped form, and disabled accounts are filtered
            // out.
            queryText.append(String.format(" WHERE %1$s = '%2$s' AND Attributes.PermanentlyDisabled = 0;", this.m_Key.identityPKName, this.m_WriterContext.getContext().getAgentLoginAsEscapedString()));
            break;
        default:
            // This is reached only by a KeyType without a case above. A null keyType throws
            // NullPointerException at the switch instead.
            throw new ServiceCloudConnectorError("OPA-RN-108", "Unrecognised key type specified");
        }
    }
}
