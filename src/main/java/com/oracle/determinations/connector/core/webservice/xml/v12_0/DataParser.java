package com.oracle.determinations.connector.core.webservice.xml.v12_0;

import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.webservice.xml.XmlConstants;

import java.util.TimeZone;

/**
 * A parser for table data XML.
 */
public final class DataParser
{
  private DataParser() {}

  /**
   * Parses the tables contained in the given root element.
   * 
   * @param xr   An XML walker
   * @param rootElName The name of the element we'll start walking at
   * @param tz         The timezone to use when parsing datetime attribute values (if applicable)
   * @return An {@link InputData} representing the tables and their rows in the XML block or null if the root element is not found
   * @throws DataParserException
   */
  public static InputData parseTables(final XMLWalker xr, String rootElName, final TimeZone tz)
  {
    try
    {

      // A missing root element is not an error. The caller gets null and must handle it.
      if (!xr.enterElement(rootElName))
      {
        return null;
      }
      
      InputData data = new InputData();
      
      // Consumes every table under the root, so the following leaveElement closes the root itself.
      parseTableRows(xr, tz, data);

      xr.leaveElement();
      return data;
    }
    catch (Exception ex)
    {
      // A DataParserException is rethrown as is, so its message is not wrapped twice. Any other
      // failure is wrapped with its cause kept.
      if (ex instanceof DataParserException)
      {
        throw (DataParserException) ex;
      }
      else
      {
        throw new DataParserException("Error parsing data: " + ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Expects table(name) > row(id, optional orig-id) > field(name) or link(name, target) > ref(id).
   * Any other element inside a row throws. Returns the same data object that was passed in, now
   * filled.
   */
  private static InputData parseTableRows(final XMLWalker xr, TimeZone tz, InputData data) throws DataParserException
  {
    if (data == null)
    {
      throw new NullPointerException("InputData object cannot be null");
    }
    
    try
    {
      String elName = null;

      while (xr.enterElement(XmlConstants.TABLE))
      {
        String tableName = xr.getAttribute(XmlConstants.NAME);
        Table table = data.addNewTable(tableName);
        
        while (xr.enterElement(XmlConstants.ROW))
        {
          String id = xr.getAttribute(XmlConstants.ID);
          // orig-id is optional and defaults to null.
          String originalId = xr.getAttribute(XmlConstants.ORIGINAL_ID, null);
          Row row = table.addNewRow(id, originalId);
          
          while ( (elName = xr.enterElement()) != null)
          {
            if ( elName.equals(XmlConstants.FIELD) )
            {
              String name = xr.getAttribute(XmlConstants.NAME);            
              // Reads the field's value using the given time zone for datetimes. The shared
              // leaveElement below then closes the field.
              Object value = AttributeValueXmlUtils.parseAttributeValue(xr, tz);
              row.addNewField(name, value);
            }
            else if ( elName.equals(XmlConstants.LINK) )
            {
              String name = xr.getAttribute(XmlConstants.NAME);
              String target = xr.getAttribute(XmlConstants.TARGET);
              Link link = row.addNewLink(name, target);
              // Each ref is entered and left here. The link element itself is closed by the shared
              // leaveElement below.
              while (xr.enterElement(XmlConstants.REF))
              {
                String refId = xr.getAttribute( XmlConstants.ID );
                link.addRef(refId);
                xr.leaveElement();
              }
            }
            else
            {
              throw new DataParserException("Unexpected element in row: " + elName);
            }

            // Closes whichever field or link was entered at the top of this loop. Both branches
            // rely on it.
            xr.leaveElement();
          }
          
          xr.leaveElement(); // row
        }
        
        xr.leaveElement(); // table
      }
      
      return data;
    }
    catch (Exception ex)
    {
      if (ex instanceof DataParserException)
      {
        throw (DataParserException) ex;
      }
      else
      {
        throw new DataParserException("Error parsing data: " + ex.getMessage(), ex);
      }
    }
  }
}
