package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Enumeration;

/**
 * Writes the interview's configuration for the page: its messages and appearance settings.
 */
public final class JSONConfigWriter
{
    private JSONConfigWriter()
    {
    }

    /**
     * The messages of a locale, as a JSON object of key to text.
     */
    public static JSONObject getMessageProps(ResourceManager resourceManager, String locale)
    {
        return toJSON(resourceManager.getMessageService(locale).getAllMessageProperties());
    }

    /**
     * The messages and the "appearance" configuration.
     */
    public static JSONObject getConfig(ResourceManager resourceManager, String locale)
    {
        return new JSONObject().put("messages", getMessageProps(resourceManager, locale))
                               .put("appearance", toJSON(resourceManager.getConfiguration("appearance")));
    }

    static JSONObject toJSON(OPAExtendedProperties props)
    {
        JSONObject json = new JSONObject();
        for (Enumeration<?> e = props.keys(); e.hasMoreElements(); )
        {
            String key = e.nextElement().toString();
            json.put(key, props.getString(key));
        }
        return json;
    }
}
