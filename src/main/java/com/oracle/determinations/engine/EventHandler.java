/*
 * Fires a named inferencing event on the session, but only when the rule's result is exactly
 * Boolean.TRUE. For an "error" or "warning" event whose parameters are a quoted text, the text
 * between the quotes is first looked up in the sentence text for the session's language and then
 * quoted again. The event name is required and the parameters are optional. Equality and the hash
 * code combine both.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;

final class EventHandler implements ExpressionResultHandler,Serializable
{

    private final String m_EventName;
    private final String m_Parameters;
    private static final long serialVersionUID = -1325649072749062089L;

    /**
     * @param eventName The name of the event to fire.
     */
    public EventHandler(final String eventName)
    {
        if (eventName == null) throw new NullPointerException("Event name in event handler object cannot be null");
        m_EventName = eventName;
        m_Parameters = null;
    }

    public EventHandler(final String eventName, final String parameters)
    {
        if (eventName == null) throw new NullPointerException("Event name in event handler object cannot be null");
        m_EventName = eventName;
        m_Parameters = parameters;
    }

    public void setValue(
        final EntityInstance instance,
        final AbstractRule rule,
        final Object value)
    {
        // The identity test passes only Boolean.TRUE, so a false, unknown (null) or uncertain
        // result fires nothing.
        if ( Boolean.TRUE == value ) {
            Session session = instance.getSession();
            String parameters = getTranslatedParameters(session);
            session.fireInferencingEvent(m_EventName, parameters, rule, instance);
        }
    }



    public String getEventName()
    {
        return m_EventName;
    }

    public String getParameters()
    {
        return m_Parameters;
    }

    /**
     * The parameters, with an error or warning text translated into the session's language.
     */
    String getTranslatedParameters(Session session)
    {
            String parameters = m_Parameters;
            // Requiring a length above 1 keeps a lone '"' from counting as both quotes. For
            // example, "\"Age missing\"" gives the event text Age missing.
            if ( (m_EventName.equals("error") || m_EventName.equals("warning"))
                 && parameters != null && parameters.length() > 1
                 && parameters.startsWith("\"") && parameters.endsWith("\"") )
            {
                // have an eventText bindable sentence
                String eventText = parameters.substring(1, parameters.length()-1);
                Rulebase rulebase = session.getRulebase();
                SentenceText sentenceText = rulebase.sentenceTextForLocale(session.getLanguage());
                // With no sentence text for the language, the parameters pass through unchanged
                // and still quoted.
                if ( sentenceText != null ) {
                    parameters = ('"' + sentenceText.getEventText(eventText) + '"');
                }
            }

            return parameters;
    }

    /**
     * @param o The object to compare.
     * @return True if the event name and parameters are equal.
     */
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (!(o instanceof EventHandler)) return false;

        final EventHandler eventHandler = (EventHandler) o;

        // The name is never null because both constructors reject it, so only the parameters need
        // a null-safe comparison.
        return m_EventName.equals(eventHandler.m_EventName) &&
          (m_Parameters == null ? eventHandler.m_Parameters == null : m_Parameters.equals(eventHandler.m_Parameters));
    }

    /**
     * @return A hashcode.
     */
    public int hashCode()
    {
        int result;
        result = m_EventName.hashCode();
        // Null parameters add 0, which matches equals treating two null parameter values as equal.
        result = 29 * result + (m_Parameters != null ? m_Parameters.hashCode() : 0);
        return result;
    }

    /**
     * @return An event handler string.
     */
    public String toString()
    {
        return "EventHandler { m_EventName = '" + m_EventName + "' ; m_Parameters = '" + m_Parameters + "' }";
    }
}
