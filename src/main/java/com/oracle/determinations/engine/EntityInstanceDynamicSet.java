/*
 * Loads a list of rows for one entity from an external resource, where each row maps the entity's
 * attributes to values. newFactory binds the entity into an ExternalResourceFactory and wraps it
 * in an ExternalResourceManager, which calls load with the raw stream and its content type. load
 * reads either an XML list of option elements or a JSON object with an items array. Names that
 * match no attribute of the entity are skipped, and rows keep the order in which they appear in
 * the input.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.util.ValueSerialization;
import com.oracle.determinations.interview.engine.external.ExternalResourceFactory;
import com.oracle.determinations.interview.engine.external.ExternalResourceManager;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EntityInstanceDynamicSet
{
  public static ExternalResourceManager<EntityInstanceDynamicSet> newFactory(final Entity ent)
  {
    final ExternalResourceFactory<EntityInstanceDynamicSet> factory = new ExternalResourceFactory<EntityInstanceDynamicSet>()
    {
      @Override
      public EntityInstanceDynamicSet loadResource(InputStream data, String contentType) throws Exception
      {
        return EntityInstanceDynamicSet.load(ent, data, contentType);
      }
    };

    return new ExternalResourceManager<EntityInstanceDynamicSet>(factory);
  }

  private static EntityInstanceDynamicSet load(Entity ent, InputStream data, String contentType) throws Exception
  {
    final String mimeType;
    // Drops any parameters after the first semicolon, so "text/xml; charset=UTF-8" becomes
    // "text/xml".
    final int encodingIdx = contentType.indexOf(";");
    if (encodingIdx >= 0)
      mimeType = contentType.substring(0, encodingIdx).trim();
    else
      mimeType = contentType;

    final EntityInstanceDynamicSet result = new EntityInstanceDynamicSet();

    // Only text/xml, in any letter case, is read as XML; every other media type is parsed as JSON.
    if (mimeType.equalsIgnoreCase("text/xml"))
    {
      try (XMLWalker walker = new XMLWalker(data))
      {
        walker.enterRequiredElement("list");

        while (walker.enterElement("option"))
        {
          final Map<Attribute, Object> row = new HashMap<Attribute, Object>();

          for (String name : walker.getAttributeNames())
          {
            final Attribute attr = ent.getAttribute(name);

            if (attr != null)
            {
              // XML attribute text is converted according to the attribute's value type.
              final Object v = ValueSerialization.parseAttributeValue(attr.getValueType(), walker.getAttribute(name));
              row.put(attr, v);
            }
          }

          result.rows.add(row);

          walker.leaveElement();
        }
      }
    }
    else
    {
      final JSONObject json = new JSONObject(new JSONTokener(data));
      final JSONArray items = json.getJSONArray("items");

      // Each element of items must be a JSON object, since getJSONObject is used to read it.
      for (int idx = 0; idx < items.length(); idx += 1)
      {
        final Map<Attribute, Object> row = new HashMap<Attribute, Object>();
        final JSONObject item = items.getJSONObject(idx);

        for (String name : item.keySet())
        {
          final Attribute attr = ent.getAttribute(name);

          if (attr != null)
            row.put(attr, item.get(name));
        }

        result.rows.add(row);
      }
    }

    return result;
  }

  /**
   * Rows are filled only by load; getRows returns this same list, not a copy.
   */
  private List<Map<Attribute, Object>> rows = new ArrayList<Map<Attribute, Object>>();

  List<Map<Attribute, Object>> getRows()
  {
    return rows;
  }
}
