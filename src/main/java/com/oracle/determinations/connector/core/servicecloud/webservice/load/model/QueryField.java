package com.oracle.determinations.connector.core.servicecloud.webservice.load.model;

import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.SoapWriter;

/**
 * Instances of this class model a single field in a RightNow query
 */
public class QueryField {
    private SoapWriter m_WriterContext;
    private HubField m_HubField; //Non-null for RN Fields
    private AttributeMapping m_Mapping; //Non-null for RN Fields

    private String m_KeyName; //Non-null for Foreign/Primary Keys
    private String m_KeyAlias; //Non-null for Foreign/Primary Keys

    private String m_RNRelName; //Non-null for fields from relationships
    private String m_PathToParentTable; //If relationships, then the complete path everything all the way till the root tablename

    /**
     * Constructs a query field object by mapping to a datamodel field (as specified in the datamodel mapping) using the input parameters
     * @param writerContext         context
     * @param rnRelName             name of the relationship
     * @param pathToParentTable     the RN path to the parent of this field
     * @param mapping               attribute mapping
     * @param field                 the field to interact with, which is paired with the mapping
     */
    public QueryField(SoapWriter writerContext, String rnRelName, String pathToParentTable, AttributeMapping mapping, HubField field) {
        this.m_WriterContext = writerContext;
        this.m_RNRelName = rnRelName;
        this.m_PathToParentTable = pathToParentTable;
        this.m_Mapping = mapping;
        this.m_HubField = field;
    }

    /**
     * Constructs a query field object (without mapping to a particular datamodel element) to map to a foreign key/primary key element
     * @param writerContext context
     * @param keyName       the key name
     * @param keyAlias      the key alias, if required to disambiguate the name
     */
    public QueryField(SoapWriter writerContext, String keyName, String keyAlias) {
        this.m_WriterContext = writerContext;
        this.m_KeyName = keyName;
        this.m_KeyAlias = keyAlias;
    }
    
    /**
     * Returns the correct representation of the attribute name (deriving from the fully qualified name).
     * Escapes "_" to "__", then "." to "_" and then "-" to "_"
     * @param rnFieldCompleteName the name of the field being queried, with relationships expressed as complete names, e.g. Contact.Name.First
     * @return alias name, derived from the full name, which can be used in a query as an alias
     */
    public static String getAttributeAlias(String rnFieldCompleteName)
    {
        // replaceAll takes a regex, hence "\\." for a literal dot. Underscores are doubled first
        // so they stay distinct from the underscores that dots become: "Contact.Name.First" gives
        // "Contact_Name_First", and "Contact.My_Field" gives "Contact_My__Field".
        return rnFieldCompleteName.replaceAll("_", "__").replaceAll("\\.", "_").replaceAll("-","_");
    }
        
    /**
     * Retrieves the query text that can be used as part of a full fledged query on the RN database.
     * Also maintains a map inside context for a mapping of opa attribute names to query alias names called attributeToQueryAliasMap
     * @param builder               handle to the queryText builder, whose handle must be passed in 
     * @param firstField            true if this is the first element to be returned as part of the select clause
     * @return true if the next element is still the first element to be returned as part of the select clause               
     */ 
    public boolean getQueryText(StringBuilder builder, boolean firstField)
    {
        String rnFieldCompleteName = null;
        String aliasName = null;
        // A flattened field adds select columns only when it is first in the query. Otherwise it
        // appends nothing and only records its alias. This branch never writes a leading comma.
        if(this.m_HubField != null && this.m_HubField.isFlattened())
        {
          String completeValueFieldName = this.m_HubField.getFlattenedReln() + "." + this.m_HubField.getFlattenedValueField();
          String completeTypeFieldName = this.m_HubField.getFlattenedReln() + "." + this.m_HubField.getFlattenedType();
          // An empty path, as passed for a deflattened query under the root, leaves both names
          // unqualified.
          if(!this.m_PathToParentTable.equals(""))
          {
            completeValueFieldName = this.m_PathToParentTable  + "." + completeValueFieldName;
            completeTypeFieldName = this.m_PathToParentTable  + "." + completeTypeFieldName;
          }
          aliasName = getAttributeAlias(completeValueFieldName);
          if(firstField)
          {
            builder.append(completeValueFieldName);
            builder.append(" AS " + aliasName);
            // Entries are keyed by OPA id, so a later field with the same id replaces the alias.
            this.m_WriterContext.getOPAAttrToAliasMapping().put(this.m_Mapping.getOPAId(), aliasName);
            builder.append(", ");
            // The type column is selected without an alias.
            builder.append(completeTypeFieldName);
            firstField = false;
          }
          else
          {
            this.m_WriterContext.getOPAAttrToAliasMapping().put(this.m_Mapping.getOPAId(), aliasName);
          }
        }
        else
        {   
          if (!firstField)
          {
            builder.append(", ");
          }
          firstField = false;

          if(this.m_Mapping != null) //Attribute
          {
            // A null relationship name means a root table field, which is selected by its bare
            // name.
            rnFieldCompleteName = this.m_HubField.getName();
            if(this.m_RNRelName != null)
            {
              // For example, path "Contact", relationship "PriorInfo" and field "Name" give
              // "Contact.PriorInfo.Name", aliased "Contact_PriorInfo_Name".
              rnFieldCompleteName = this.m_PathToParentTable + "." + this.m_RNRelName + "." + rnFieldCompleteName;
            }
            aliasName = getAttributeAlias(rnFieldCompleteName);
            this.m_WriterContext.getOPAAttrToAliasMapping().put(this.m_Mapping.getOPAId(), aliasName);
          }
          else //Keys
          {
            // Keys carry a ready-made name and a fixed alias such as This_ID, and add nothing to
            // the alias map.
            rnFieldCompleteName = this.m_KeyName;
            aliasName = this.m_KeyAlias;
          }
          builder.append(rnFieldCompleteName);
          builder.append(" AS ");
          builder.append(aliasName);
        }
        // This is false once any field has written columns, so later fields prefix a comma. The
        // caller passes it into the next call.
        return firstField;
    }
}
