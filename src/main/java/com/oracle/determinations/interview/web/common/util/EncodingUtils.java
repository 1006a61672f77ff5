package com.oracle.determinations.interview.web.common.util;

/**
 * Encodes text for HTML and for JavaScript string literals. An instance is put into templates as
 * "encoder".
 */
public class EncodingUtils
{
    public static String htmlEncode(String text)
    {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text as the inside of a JavaScript string literal, safe to place in a script element.
     */
    public static String jsVarEncode(String text)
    {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' || c == '"' || c == '\'')
                sb.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public String html(String text)
    {
        return htmlEncode(text);
    }

    public String js(String text)
    {
        return jsVarEncode(text);
    }
}
