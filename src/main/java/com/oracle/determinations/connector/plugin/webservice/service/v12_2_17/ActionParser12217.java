/*
 * Reads a SOAP response envelope into InputData. It skips an optional Header, enters Body, and
 * then enters the load-response or save-response element that the mapping type selects. It then
 * hands the walker to the shared table parser. For load responses, it copies each attribute of the
 * load-response element into the result's properties.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_17;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses load and save responses into InputData, copying the attributes of a
 * load response into the data's properties.
 */
public class ActionParser12217
{
  public static InputData parse(MappingType mappingType,
                                InputStream response,
                                Rulebase rulebase)
  {
    XMLWalker xr = new XMLWalker(response);
    xr.enterRequiredElement("Envelope");
    // The Header is optional, and its content is skipped so the walker ends up at Body.
    if (xr.enterElement("Header"))
    {
      xr.skip();
      xr.leaveElement();
    }
    xr.enterRequiredElement("Body");
    
    Map<String, String> attributes = new HashMap<String, String>();
    if (MappingType.INPUT == mappingType)
    {
      xr.enterRequiredElement("load-response");
      // The attributes are read while the walker is still on the load-response element, before
      // table parsing moves it further on.
      for (String attributeName : xr.getAttributeNames())
      {
        attributes.put(attributeName, xr.getAttribute(attributeName));
      }
    }
    else if (MappingType.OUTPUT == mappingType)
    {
      xr.enterRequiredElement("save-response");
    }

    
    InputData data = DataParser.parseTables(xr, "tables", rulebase.getTimeZone());
    // When the table parser yields null, an empty InputData is used so the load-response
    // attributes still have somewhere to go.
    if (data == null)
      data = new InputData();
    for (String attributeName : attributes.keySet())
    {
      data.addProperty(attributeName, attributes.get(attributeName));
    }
    // Leaves in the reverse order of entry: the response element, then Body, then Envelope.
    xr.leaveElement();
    xr.leaveElement();
    xr.leaveElement();

    return data;
  }

}
