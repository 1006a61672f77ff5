/*
 * Converts an OperationModel to and from the JSON shape in the class comment, so a model can be
 * passed around as text. toJsonString walks the entity tree with the recursive toJson.
 * fromJsonString rebuilds it with entityFromJson, which tells property kinds apart by their marker
 * key. A request or response that is absent stays absent in both directions.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes operation models as JSON:
 * {"name": .., "request": entity, "response": entity}, an entity being
 * {"name": .., "entity": .., "relationship": .., "properties": [..]} and a property one of
 * {"attribute": name, "id": .., "type": ..}, {"reference": name, "relationship": .., "target": ..,
 * "containment": ..} or an entity.
 */
public final class OperationParser
{
    private OperationParser() {}

    public static String toJsonString(OperationModel model)
    {
        JSONObject json = new JSONObject();
        json.put("name", model.getName());
        if (model.hasRequest())
            json.put("request", toJson(model.getRequest()));
        if (model.hasResponse())
            json.put("response", toJson(model.getResponse()));
        return json.toString();
    }

    public static OperationModel fromJsonString(String text)
    {
        JSONObject json = new JSONObject(text);
        // A missing name reads back as null. Request and response are rebuilt only when their key
        // is present, matching the hasRequest and hasResponse checks on the way out.
        return new OperationModel(json.optString("name", null),
                                  json.has("request") ? entityFromJson(json.getJSONObject("request")) : null,
                                  json.has("response") ? entityFromJson(json.getJSONObject("response")) : null);
    }

    private static JSONObject toJson(OperationEntity entity)
    {
        JSONObject json = new JSONObject();
        json.put("name", entity.getName());
        json.put("entity", entity.getEntityId());
        // The relationship key is written only for contained entities, so the global entity reads
        // back with a null containment relationship.
        if (entity.getContainmentRelationshipId() != null)
            json.put("relationship", entity.getContainmentRelationshipId());
        JSONArray props = new JSONArray();
        // Properties are written in the entity's insertion order; a property of any other subclass
        // is not written.
        for (OperationProperty property : entity.getProperties())
        {
            if (property instanceof OperationEntity)
            {
                props.put(toJson((OperationEntity) property));
            }
            else if (property instanceof OperationAttribute)
            {
                OperationAttribute attr = (OperationAttribute) property;
                props.put(new JSONObject().put("attribute", attr.getName()).put("id", attr.getAttributeId()).put("type", attr.getAttributeType()));
            }
            else if (property instanceof OperationReference)
            {
                OperationReference ref = (OperationReference) property;
                JSONObject r = new JSONObject().put("reference", ref.getName()).put("relationship", ref.getRelationshipId());
                // A null target or containment is left out rather than written, and optString
                // restores it to null on reading.
                if (ref.getTargetEntityName() != null)
                    r.put("target", ref.getTargetEntityName());
                if (ref.getTargetContainmentName() != null)
                    r.put("containment", ref.getTargetContainmentName());
                props.put(r);
            }
        }
        json.put("properties", props);
        return json;
    }

    private static OperationEntity entityFromJson(JSONObject json)
    {
        OperationEntity entity = new OperationEntity(json.getString("name"), json.getString("entity"), json.optString("relationship", null));
        JSONArray props = json.optJSONArray("properties");
        for (int i = 0; props != null && i < props.length(); i++)
        {
            JSONObject p = props.getJSONObject(i);
            // An object with an attribute key becomes an attribute and one with a reference key a
            // reference. Anything else is read as a nested entity, which then needs name and
            // entity keys or getString throws.
            if (p.has("attribute"))
                entity.addProperty(new OperationAttribute(p.getString("attribute"), p.getString("id"), p.getString("type")));
            else if (p.has("reference"))
                entity.addProperty(new OperationReference(p.getString("reference"), p.getString("relationship"),
                                                          p.optString("target", null), p.optString("containment", null)));
            else
                entity.addProperty(entityFromJson(p));
        }
        return entity;
    }
}
