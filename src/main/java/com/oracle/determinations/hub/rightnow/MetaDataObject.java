/*
 * Records one member object of a table: the member name, the table it refers to and whether it is
 * required. The constructor fixes all three values, and writeXML writes them as an empty Object
 * element with member, table and is-required attributes. A null name or table becomes empty text.
 */
package com.oracle.determinations.hub.rightnow;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;

/**
 * An object (or table) in an end point
 */
public class MetaDataObject implements XMLObject
  {
    private String memberName;
    private String tableName;
    private boolean isRequired;

    /**
     * MetaDataTable.addObject keys these objects by memberName, so a second object with the same
     * member name is dropped there.
     */
    public MetaDataObject(String memberName, String tableName, boolean isRequired)
      {
        super();
        this.memberName = memberName;
        this.tableName = tableName;
        this.isRequired = isRequired;
      }

    public String getMemberName()
      {
        return memberName;
      }

    public String getTableName()
      {
        return tableName;
      }

    public boolean getIsRequired()
      {
        return isRequired;
      }

    public void writeXML(XMLWriter writer) throws IOException
      {
        writer.openElement("Object",
                           new String[] {
                               "member",
                               "table",
                               "is-required"
                           },
                           new String[] {
                               MetaDataXmlUtilities.stringToXmlString(memberName),
                               MetaDataXmlUtilities.stringToXmlString(tableName),
                               MetaDataXmlUtilities.booleanToString(isRequired)
                           });
        writer.closeElement("Object");
      }
  }
