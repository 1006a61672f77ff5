/*
 * Collects the schema of one table of an end point: primary keys, list fields, ordinary fields,
 * links, attachments links, member objects and outgoing links, plus flags and input and output
 * root users held as bit masks. The add methods append to their lists in insertion order and also
 * index every field by name in one shared map, which getField, getListField and getFieldsMap read.
 * writeXML emits a Table element whose attributes carry the scalar properties, followed by one
 * child section for each non-empty collection. Outgoing links and the context object stay in
 * memory only and are never written.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A table part of an end point
 */
public class MetaDataTable implements XMLObject
  {
    /**
     * Root users are bit flags combined with |: ANON is 1, CONTACT 2 and ACCOUNT 4, so
     * ROOT_USER_ALL is 7, and a table open only to contacts and accounts holds 6.
     */
    public final static byte ROOT_USER_NONE = 0, ROOT_USER_ANON = 1, ROOT_USER_CONTACT = 2, ROOT_USER_ACCOUNT = 4,
                             ROOT_USER_ALL = ROOT_USER_ANON | ROOT_USER_CONTACT | ROOT_USER_ACCOUNT;
    private final static String PRIMARY_KEYS_ELEMENT = "PrimaryKeys";
    private final static String LIST_FIELDS_ELEMENT = "ListFields";
    private final static String FIELDS_ELEMENT = "Fields";
    private final static String LINKS_ELEMENT = "Links";
    private final static String ATTACHMENTS_LINKS_ELEMENT = "AttachmentsLinks";
    private final static String OBJECTS_ELEMENT = "Objects";
    /**
     * m_Fields is assigned in the constructors so that its initial capacity can follow
     * knownFieldCount.
     */
    private final List<MetaDataField>      m_PrimaryKeys = new ArrayList<MetaDataField>(), m_Fields;
    /**
     * A single name index over primary keys, list fields and ordinary fields. Adding a field whose
     * name is already present replaces the map entry, but the earlier field stays in its list.
     */
    private final HashMap<String, MetaDataField>  m_FieldsMap;
    private final List<MetaDataField>      m_ListFields = new ArrayList<MetaDataField>();
    private final List<MetaDataLink>       m_Links = new ArrayList<MetaDataLink>();
    private final List<MetaDataLink>       m_AttachmentsLinks = new ArrayList<MetaDataLink>(2);
    private final HashMap<String, MetaDataObject> m_ObjectsMap = new HashMap<String, MetaDataObject>();

    /**
     * Kept for callers only; writeXML does not write these links.
     */
    private final List<MetaDataLink> m_OutgoingLinks = new ArrayList<MetaDataLink>(); //Outgoing links for the end point
    private boolean isCustom;
    private String nameSpace;
    private byte rootInputUser = ROOT_USER_NONE, rootOutputUser = ROOT_USER_NONE;
    private boolean canQuery = false;
    private final String       name;
    private String typeName;
    private String            description = null;
    /**
     * Any object a caller attaches. This class never reads it or writes it to XML.
     */
    private Object            context; // the context object

    /**
     * Builds a comma-separated label from the set bits in the fixed order Contact, Account, Anon.
     * 7 gives "Contact,Account,Anon", 5 gives "Account,Anon" and 0 gives "None". Bits other than
     * 1, 2 and 4 are ignored, so 8 alone gives an empty string.
     */
    public static String rootUserToString(byte b)
      {
        if (b == ROOT_USER_NONE)
          return "None";
        else
          {
            StringBuilder sb = new StringBuilder();
            if ((b & 2) > 0)
              sb.append(sb.length() > 0 ? "," : "").append("Contact");
            if ((b & 4) > 0)
              sb.append(sb.length() > 0 ? "," : "").append("Account");
            if ((b & 1) > 0)
              sb.append(sb.length() > 0 ? "," : "").append("Anon");
            return sb.toString();
          }
      }

    public MetaDataTable(String tableName)
      {
        name = tableName;
        m_Fields = new ArrayList<MetaDataField>();
        m_FieldsMap = new HashMap<String, MetaDataField>();
      }

    /**
     * Pre-sizes the field list and the name map when the caller knows how many fields will be
     * added. The other lists start at their default size.
     */
    public MetaDataTable(String tableName, int knownFieldCount)
      {
        name = tableName;
        m_Fields = new ArrayList<MetaDataField>(knownFieldCount);
        m_FieldsMap = new HashMap<String, MetaDataField>(knownFieldCount);
      }

    /**
     * Shared by the three field sections; only the element name tells PrimaryKeys, ListFields and
     * Fields apart.
     */
    private static void writeFields(XMLWriter writer, String fieldsElementName, List<MetaDataField> fields)
      throws IOException
      {
        writer.openElement(fieldsElementName);
        for (MetaDataField field : fields)
          field.writeXML(writer);
        writer.closeElement(fieldsElementName);
      }

    private static void writeLinks(XMLWriter writer, List<MetaDataLink> links) throws IOException
      {
        writer.openElement(MetaDataTable.LINKS_ELEMENT);
        for (MetaDataLink link : links)
          link.writeXML(writer);
        writer.closeElement(MetaDataTable.LINKS_ELEMENT);
      }

    private static void writeAttachmentsLinks(XMLWriter writer, List<MetaDataLink> attachmentsLinks) throws IOException
      {
        writer.openElement(MetaDataTable.ATTACHMENTS_LINKS_ELEMENT);
        for (MetaDataLink attachmentsLink : attachmentsLinks)
          attachmentsLink.writeXML(writer);
        writer.closeElement(MetaDataTable.ATTACHMENTS_LINKS_ELEMENT);
      }

    /**
     * Objects come out in HashMap iteration order, which is not tied to the order they were added.
     */
    private static void writeObjects(XMLWriter writer, HashMap<String, MetaDataObject> objectsMap) throws IOException
      {
        writer.openElement(MetaDataTable.OBJECTS_ELEMENT);
        for (MetaDataObject obj : objectsMap.values())
          obj.writeXML(writer);
        writer.closeElement(OBJECTS_ELEMENT);
      }

    /**
     * Returns the live list. Adding to it directly bypasses m_FieldsMap, so getField would not
     * find that field. The same holds for getFields and getListFields.
     */
    public List<MetaDataField> getPrimaryKeys()
      {
        return m_PrimaryKeys;
      }

    public void addPrimaryKey(MetaDataField pk)
      {
        m_PrimaryKeys.add(pk);
        m_FieldsMap.put(pk.getName(), pk);
      }

    public List<MetaDataLink> getLinks()
      {
        return m_Links;
      }

    public void addLink(MetaDataLink link)
      {
        m_Links.add(link);
      }

    public List<MetaDataLink> getOutgoingLinks() {
      return m_OutgoingLinks;
    }

    public void addOutgoingLink(MetaDataLink outgoingLink) {
      m_OutgoingLinks.add(outgoingLink);
    }

    public List<MetaDataLink> getAttachmentsLinks()
      {
        return m_AttachmentsLinks;
      }

    public void addAttachmentsLink(MetaDataLink link)
      {
        m_AttachmentsLinks.add(link);
      }

    public List<MetaDataField> getFields()
      {
        return m_Fields;
      }

    public void addField(MetaDataField field)
      {
        m_Fields.add(field);
        m_FieldsMap.put(field.getName(), field);
      }

    public MetaDataField getField(String fieldName)
      {
        return m_FieldsMap.get(fieldName);
      }

    public HashMap<String, MetaDataField> getFieldsMap()
      {
        return m_FieldsMap;
      }

    /**
     * Looks the name up in the shared map, so the match can come from any of the three field
     * lists. Returns null both for an unknown name and for a field whose getIsList is false.
     */
    public MetaDataField getListField(String fieldName)
      {
        MetaDataField result = getField(fieldName);
        if (result == null || !result.getIsList())
          result = null;
        return result;
      }

    public List<MetaDataField> getListFields()
      {
        return m_ListFields;
      }

    public void addListField(MetaDataField listField)
      {
        m_ListFields.add(listField);
        m_FieldsMap.put(listField.getName(), listField);
      }

    public MetaDataObject getObject(String name)
      {
        return m_ObjectsMap.get(name);
      }

    public Iterable<MetaDataObject> getObjects()
      {
        return m_ObjectsMap.values();
      }

    /**
     * The first object added under a member name is kept, and later ones with the same name are
     * silently ignored.
     */
    public void addObject(MetaDataObject obj)
      {
        if (!m_ObjectsMap.containsKey(obj.getMemberName()))
          m_ObjectsMap.put(obj.getMemberName(), obj);
      }

    public String getTypeName()
      {
        return typeName;
      }

    public void setTypeName(String n)
      {
        typeName = n;
      }

    public Object getContext()
      {
        return context;
      }

    public void setContext(Object newContext)
      {
        context = newContext;
      }

    public String getName()
      {
        return name;
      }

    public boolean getIsCustom()
      {
        return isCustom;
      }

    public void setIsCustom(boolean newIsCustom)
      {
        isCustom = newIsCustom;
      }

    public String getNameSpace()
      {
        return nameSpace;
      }

    public void setNameSpace(String newNameSpace)
      {
        nameSpace = newNameSpace;
      }

    public byte getRootInputUser()
      {
        return rootInputUser;
      }

    public void setRootInputUser(byte i)
      {
        rootInputUser = i;
      }

    public byte getRootOutputUser()
      {
        return rootOutputUser;
      }

    public void setRootOutputUser(byte i)
    {
      rootOutputUser = i;
    }

    /**
     * canQuery has no getter in this class and reaches readers only through the can-query
     * attribute.
     */
    public void setCanQuery(boolean canQuery) {
      this.canQuery = canQuery;
    }

    public String getDescription()
      {
        return description;
      }

    public void setDescription(String value)
      {
        description = value;
      }

    /**
     * A null name, name-space or type-name becomes an empty attribute, while description passes
     * through unchanged and may be null. Root users are written as labels from rootUserToString,
     * so an input mask of 3 gives "Contact,Anon".
     */
    public void writeXML(XMLWriter writer) throws IOException
      {
        writer.openElement("Table",
                           new String[] {
                               "name",
                               "is-custom",
                               "name-space",
                               "input-root-users",
                               "output-root-users",
                               "type-name",
                               "description",
                               "can-query"
                           },
                           new String[] {
                               MetaDataXmlUtilities.stringToXmlString(name),
                               MetaDataXmlUtilities.booleanToString(isCustom),
                               MetaDataXmlUtilities.stringToXmlString(nameSpace),
                               rootUserToString(rootInputUser),
                               rootUserToString(rootOutputUser),
                               MetaDataXmlUtilities.stringToXmlString(typeName),
                               description,
                               MetaDataXmlUtilities.booleanToString(canQuery)
                           });
        // Sections follow a fixed order: PrimaryKeys, ListFields, Fields, Links, AttachmentsLinks,
        // Objects. Each one is skipped entirely when its collection is empty, so no empty wrapper
        // element appears.
        if (m_PrimaryKeys.size() > 0)
          writeFields(writer, MetaDataTable.PRIMARY_KEYS_ELEMENT, m_PrimaryKeys);
        if (m_ListFields.size() > 0)
          writeFields(writer, MetaDataTable.LIST_FIELDS_ELEMENT, m_ListFields);
        if (m_Fields.size() > 0)
          writeFields(writer, MetaDataTable.FIELDS_ELEMENT, m_Fields);
        if (m_Links.size() > 0)
          writeLinks(writer, m_Links);
        if (m_AttachmentsLinks.size() > 0)
          writeAttachmentsLinks(writer, m_AttachmentsLinks);        
        if (m_ObjectsMap.size() > 0) 
          writeObjects(writer, m_ObjectsMap);
          
        writer.closeElement("Table");
     }
}
