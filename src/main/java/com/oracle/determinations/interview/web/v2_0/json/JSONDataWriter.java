package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes errors and warnings as JSON: each one an object with "message" (the localised text, from
 * the messages where they have one for it) and "rawMessage" (the error's own text).
 */
public final class JSONDataWriter
{
    private JSONDataWriter()
    {
    }

    /**
     * Errors of a session, in its locale's messages.
     */
    public static JSONArray writeErrors(SessionContext context, List<? extends com.oracle.determinations.interview.engine.data.error.Error> errors)
    {
        MessageService messages = context != null && context.hasActiveSession() ? context.getMessageService() : null;
        if (messages == null && context != null)
            return writeErrors(context.getApplicationContext(), errors);
        return write(messages, errors);
    }

    /**
     * Errors outside a session, in the application's default messages.
     */
    public static JSONArray writeErrors(ApplicationContext context, List<? extends com.oracle.determinations.interview.engine.data.error.Error> errors)
    {
        MessageService messages = context != null
                                  ? context.getDefaultResourceManager().getMessageService(context.getDefaultLocale())
                                  : null;
        return write(messages, errors);
    }

    public static JSONArray writeWarnings(SessionContext context, List<? extends Warning> warnings, MessageService messages)
    {
        if (messages == null && context != null && context.hasActiveSession())
            messages = context.getMessageService();
        return write(messages, warnings);
    }

    /**
     * One error in the given message set (message key to text), whose texts are templates that may
     * refer to the error as $message. With includeType the error's class name is added as "type".
     */
    public static JSONObject writeError(JSONObject messageProps, boolean includeType,
                                        com.oracle.determinations.interview.engine.data.error.Error error,
                                        TemplatingEngine engine)
    {
        String template = null;
        for (Class<?> c = error.getClass(); template == null && c != null && !c.equals(Object.class); c = c.getSuperclass())
            template = messageProps != null ? messageProps.optString(c.getSimpleName(), null) : null;

        String message = error.getMessage();
        if (template != null && engine != null)
        {
            Map<String, Object> ctx = new HashMap<String, Object>();
            ctx.put("message", error);
            message = engine.evaluateWith(ctx, template);
        }
        JSONObject json = new JSONObject().put("message", message).put("rawMessage", error.getMessage());
        if (includeType)
            json.put("type", error.getClass().getSimpleName());
        return json;
    }

    /**
     * One error in the given message set, evaluated with the application's templating engine.
     */
    public static JSONObject writeError(JSONObject messageProps, ApplicationContext context,
                                        com.oracle.determinations.interview.engine.data.error.Error error)
    {
        return writeError(messageProps, false, error, context.getDefaultResourceManager().getTemplateEngine());
    }

    private static JSONArray write(MessageService messages, List<?> items)
    {
        JSONArray result = new JSONArray();
        if (items == null)
            return result;
        for (Object item : items)
        {
            String raw = item instanceof Warning ? ((Warning)item).getMessage()
                         : ((com.oracle.determinations.interview.engine.data.error.Error)item).getMessage();
            String message = messages != null ? messages.getMessage(item) : raw;
            result.put(new JSONObject().put("message", message == null ? "" : message)
                                       .put("rawMessage", raw == null ? "" : raw));
        }
        return result;
    }
}
