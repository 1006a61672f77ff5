package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The messages of one locale. A message of an error or warning is found by its message code, else
 * by the simple name of its class or a superclass; the message text is a template that may refer
 * to the error as $message.
 */
public final class MessageService
{
    public static final String GENERIC_ERROR_MESSAGE_KEY = "GenericErrorMessage";

    private final OPAExtendedProperties messages;
    private final String locale;
    private final TemplatingEngine engine;

    public MessageService(OPAExtendedProperties messages, String locale, TemplatingEngine engine)
    {
        this.messages = messages;
        this.locale = locale;
        this.engine = engine;
    }

    public String getLocale()
    {
        return locale;
    }

    /**
     * The message of a key, or the key itself when there is none.
     */
    public String getMessage(String key)
    {
        String msg = messages.getString(key);
        return msg != null ? msg : key;
    }

    public boolean hasMessage(String key)
    {
        return messages.getString(key) != null;
    }

    /**
     * The message of an error, warning or other message object; its own text when the messages have
     * none for it.
     */
    public String getMessage(Object messageObject)
    {
        String template = null;
        if (messageObject instanceof CodedMessage && ((CodedMessage)messageObject).getMessageCode() != null)
            template = messages.getString(((CodedMessage)messageObject).getMessageCode());

        for (Class<?> c = messageObject.getClass(); template == null && c != null && !c.equals(Object.class); c = c.getSuperclass())
            template = messages.getString(c.getSimpleName());

        if (template == null)
            return rawMessage(messageObject);

        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("message", messageObject);
        return engine.evaluateWith(ctx, template);
    }

    static String rawMessage(Object messageObject)
    {
        if (messageObject instanceof com.oracle.determinations.interview.engine.data.error.Error)
            return ((com.oracle.determinations.interview.engine.data.error.Error)messageObject).getMessage();
        if (messageObject instanceof Warning)
            return ((Warning)messageObject).getMessage();
        if (messageObject instanceof Throwable)
            return ((Throwable)messageObject).getMessage();
        return String.valueOf(messageObject);
    }

    public String getGenericErrorMessage()
    {
        return getMessage(GENERIC_ERROR_MESSAGE_KEY);
    }

    /**
     * A copy of all messages, for templates.
     */
    public OPAExtendedProperties getAllMessageProperties()
    {
        OPAExtendedProperties copy = new OPAExtendedProperties();
        ApplicationResourceLoader.override(copy, messages);
        return copy;
    }
}
