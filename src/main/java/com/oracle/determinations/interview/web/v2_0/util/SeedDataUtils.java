package com.oracle.determinations.interview.web.v2_0.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Seed data: attribute values given when an interview starts, as a JSON object of the global
 * entity's attribute names (public names) to values in the JSON value form.
 */
public final class SeedDataUtils
{
    private SeedDataUtils()
    {
    }

    /**
     * What a rulebase can be seeded with: an item per entity, whose properties are its seedable
     * attributes (typed by value type) and its containment relationships (items of the target
     * entity).
     */
    public static final class SeedDataItem
    {
        private final String type;
        private final Map<String, SeedDataItem> properties;

        public SeedDataItem(String type, Map<String, SeedDataItem> properties)
        {
            this.type = type;
            this.properties = properties;
        }

        public String getType()
        {
            return type;
        }

        public boolean hasProperties()
        {
            return properties != null && !properties.isEmpty();
        }

        public Map<String, SeedDataItem> getProperties()
        {
            return properties == null ? Collections.<String, SeedDataItem>emptyMap() : properties;
        }
    }

    public static SeedDataItem getSeedableModel(Rulebase rulebase)
    {
        return entityItem(rulebase.getGlobalEntity(), "object");
    }

    private static SeedDataItem entityItem(Entity entity, String type)
    {
        Map<String, SeedDataItem> props = new LinkedHashMap<String, SeedDataItem>();
        for (Attribute attr : entity.getAttributes())
        {
            if (attr.hasPublicName() && attr.isSeedableByQueryParameter())
                props.put(attr.getName(), new SeedDataItem(AttributeType.toString(attr.getValueType()), null));
        }
        for (Relationship rel : entity.getChildContainmentRelationships())
        {
            if (rel.hasPublicName())
                props.put(rel.getName(), entityItem(rel.getTargetEntity(), "array"));
        }
        return new SeedDataItem(type, props);
    }

    /**
     * Sets the seed values on the global instance in one transaction and infers. A name that is no
     * attribute of the global entity, or a value of the wrong type, is an error unless
     * ignoreUnknown; with any error nothing is set.
     */
    public static TransactionResult setData(InterviewSession session, String seedData, boolean ignoreUnknown)
    {
        TransactionResult result = new TransactionResult();
        JSONObject json = new JSONObject(seedData);
        Session engineSession = session.getRuleSession();
        Entity global = session.getRulebase().getRulebase().getGlobalEntity();
        EntityInstance instance = global.getEntityInstance(engineSession);

        engineSession.beginTransaction();
        try
        {
            for (String key : json.keySet())
            {
                Attribute attr = global.getAttribute(key);
                if (attr == null)
                {
                    if (!ignoreUnknown)
                        result.addError(new GenericError("Unknown seed data attribute: " + key));
                    continue;
                }
                try
                {
                    attr.setValue(instance, JSONSessionData.attrValFromJSON(json.get(key), attr.getValueType(),
                                                                             session.getTimeZone()));
                }
                catch (RuntimeException ex)
                {
                    result.addError(new GenericError("Invalid seed data value for \"" + key + "\": " + ex.getMessage()));
                }
            }
            if (result.isSuccess())
            {
                engineSession.think();
                engineSession.commitTransaction();
            }
            else
            {
                engineSession.rollbackTransaction();
            }
        }
        catch (RuntimeException ex)
        {
            if (engineSession.hasActiveTransaction())
                engineSession.rollbackTransaction();
            throw ex;
        }
        return result;
    }
}
