/*
 * Reads a policy model's formatter-config.xml into one object of display and input formats, or
 * keeps the built-in defaults when the container or file is absent. getFormatterConfig is the only
 * place that fills the fields; root attributes override the region, time zone, separators and
 * currency symbol, and child elements override output patterns, add input patterns and add
 * per-language display strings. After loading, the getters only read the fields, while
 * getFormatterStrings and getLanguages fall back to English strings and the region when the file
 * gives nothing.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The display and input formats of a policy model: number, currency, date, date-time and time
 * patterns, the decimal and grouping separators, the currency symbol, the region, and per language
 * the display strings of true, false, unknown and uncertain values. DefaultFormatter builds a
 * session's formatter from it.
 * <p>
 * It is read from the model's {@link #FILE_NAME} file:
 * <pre>
 * &lt;formatter-config region="en-US" timezone="GMT" decimal-separator="." grouping-separators=","
 *                   currency-symbol="$"&gt;
 *   &lt;number-output-format&gt;#,##0.##&lt;/number-output-format&gt;   (and number-input-format, any number)
 *   &lt;currency-output-format&gt;...  &lt;currency-input-format&gt;...
 *   &lt;date-output-format&gt;...      &lt;date-input-format&gt;...
 *   &lt;datetime-output-format&gt;...  &lt;datetime-input-format&gt;...
 *   &lt;time-output-format&gt;...      &lt;time-input-format&gt;...
 *   &lt;language lang="en-US"&gt;&lt;string key="true-val"&gt;true&lt;/string&gt;...&lt;/language&gt;
 * &lt;/formatter-config&gt;
 * </pre>
 * Every element and attribute is optional; a model without the file gets the defaults below.
 */
public final class FormatterConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String FILE_NAME = "formatter-config.xml";

    /**
     * These initial values are what a model without the file, or a file that omits an attribute or
     * element, ends up with.
     */
    private String m_Region = "en-US";
    private String m_TimeZone = "GMT";
    private char m_DecimalSeparator = '.';
    private char[] m_GroupingSeparators = {','};
    private String m_CurrencySymbol = "$";
    private String m_NumberOutputFormat = "#,##0.##########";
    private String m_CurrencyOutputFormat = "\u00a4#,##0.00";
    private String m_DateOutputFormat = "yyyy-MM-dd";
    private String m_DateTimeOutputFormat = "yyyy-MM-dd HH:mm:ss";
    private String m_TimeOutputFormat = "HH:mm:ss";
    /**
     * Input format lists start empty and only grow, in document order, so a file with no input
     * elements leaves them empty rather than filled with defaults.
     */
    private final List<String> m_NumberInputFormats = new ArrayList<String>();
    private final List<String> m_CurrencyInputFormats = new ArrayList<String>();
    private final List<String> m_DateInputFormats = new ArrayList<String>();
    private final List<String> m_DatetimeInputFormats = new ArrayList<String>();
    private final List<String> m_TimeInputFormats = new ArrayList<String>();
    private final List<String> m_Languages = new ArrayList<String>();
    /**
     * Keyed by the lang attribute, which may be null when a language element has none.
     */
    private final HashMap<String, HashMap<String, String>> m_Strings = new HashMap<String, HashMap<String, String>>();

    /**
     * Reads the configuration of the model in the container, or gives the defaults when it has
     * none.
     */
    public static FormatterConfiguration getFormatterConfig(FilesContainer container)
    {
        FormatterConfiguration config = new FormatterConfiguration();
        // A null container is treated like a model without the file, so both return the defaults.
        if (container == null || !container.hasFile(FILE_NAME)) {return config;}
        // The try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream in = container.getFileStream(FILE_NAME))
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With this feature on, a document containing a DOCTYPE declaration fails to parse and
            // ends in the RulebaseLoadException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            // attr returns the default when the attribute is absent, so each missing attribute
            // keeps the value set by the field initialiser.
            config.m_Region = attr(root, "region", config.m_Region);
            config.m_TimeZone = attr(root, "timezone", config.m_TimeZone);
            String dec = attr(root, "decimal-separator", null);
            // Only the first character is used; "," gives ',' and ",." also gives ','. An empty
            // attribute keeps '.'.
            if (dec != null && dec.length() > 0) {config.m_DecimalSeparator = dec.charAt(0);}
            String grp = attr(root, "grouping-separators", null);
            // Every character becomes a grouping separator, so " ," yields two; an empty attribute
            // yields an empty array.
            if (grp != null) {config.m_GroupingSeparators = grp.toCharArray();}
            config.m_CurrencySymbol = attr(root, "currency-symbol", config.m_CurrencySymbol);
            // Only direct children of the root are read; text, comments and unrecognised element
            // names are skipped.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (!(n instanceof Element)) {continue;}
                Element el = (Element) n;
                // The namespace-aware parser gives a local name, so a namespace prefix on an
                // element does not stop it matching; the node name is the fallback.
                String name = el.getLocalName() != null ? el.getLocalName() : el.getNodeName();
                String text = el.getTextContent();
                // A repeated output element replaces the earlier one, so the last wins, while a
                // repeated input element adds another pattern.
                if ("number-output-format".equals(name)) {config.m_NumberOutputFormat = text;}
                else if ("currency-output-format".equals(name)) {config.m_CurrencyOutputFormat = text;}
                else if ("date-output-format".equals(name)) {config.m_DateOutputFormat = text;}
                else if ("datetime-output-format".equals(name)) {config.m_DateTimeOutputFormat = text;}
                else if ("time-output-format".equals(name)) {config.m_TimeOutputFormat = text;}
                else if ("number-input-format".equals(name)) {config.m_NumberInputFormats.add(text);}
                else if ("currency-input-format".equals(name)) {config.m_CurrencyInputFormats.add(text);}
                else if ("date-input-format".equals(name)) {config.m_DateInputFormats.add(text);}
                else if ("datetime-input-format".equals(name)) {config.m_DatetimeInputFormats.add(text);}
                else if ("time-input-format".equals(name)) {config.m_TimeInputFormats.add(text);}
                else if ("language".equals(name))
                {
                    // A repeated lang is added to the list again, so getLanguages can return
                    // duplicates.
                    String lang = attr(el, "lang", null);
                    config.m_Languages.add(lang);
                    // Starting from getFormatterStrings merges the file's entries over the
                    // defaults: a fr-FR language with only true-val "vrai" still gets false-val
                    // "false" and the other three English keys.
                    HashMap<String, String> strings = config.getFormatterStrings(lang);
                    for (Node s = el.getFirstChild(); s != null; s = s.getNextSibling())
                    {
                        // Every child element counts as an entry whatever its name; its key
                        // attribute is the map key and its text the value.
                        if (s instanceof Element) {strings.put(((Element) s).getAttribute("key"), s.getTextContent());}
                    }
                    // Storing the merged copy makes a later language element with the same lang
                    // build on this one.
                    config.m_Strings.put(lang, strings);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, from I/O, parser setup or XML syntax, is rethrown as one load exception
            // with the cause attached.
            throw new RulebaseLoadException("Error loading formatter configuration: " + ex.getMessage(), ex);
        }
        return config;
    }

    private static String attr(Element el, String name, String defaultValue)
    {
        return el.hasAttribute(name) ? el.getAttribute(name) : defaultValue;
    }

    /**
     * The display strings of one language (keys true-val, false-val, unknown-val, uncertain-val,
     * temporal-from); languages the configuration does not list get the English ones.
     */
    public HashMap<String, String> getFormatterStrings(String lang)
    {
        HashMap<String, String> strings = m_Strings.get(lang);
        // A copy is returned so callers can change their map without altering the configuration.
        if (strings != null) {return new HashMap<String, String>(strings);}
        HashMap<String, String> defaults = new HashMap<String, String>();
        defaults.put("true-val", "true");
        defaults.put("false-val", "false");
        defaults.put("unknown-val", "unknown");
        defaults.put("uncertain-val", "uncertain");
        defaults.put("temporal-from", "from");
        return defaults;
    }

    public String getRegion() {return m_Region;}

    public String getTimeZone() {return m_TimeZone;}

    public List<String> getLanguages()
    {
        // With no language elements, the region is the only language, in a new list; otherwise the
        // stored list itself is returned.
        if (m_Languages.isEmpty()) {List<String> l = new ArrayList<String>(); l.add(m_Region); return l;}
        return m_Languages;
    }

    public char getDecimalSeparator() {return m_DecimalSeparator;}

    /**
     * The array is cloned so callers cannot change the configured separators.
     */
    public char[] getGroupingSeparators() {return m_GroupingSeparators.clone();}

    public String getCurrencySymbol() {return m_CurrencySymbol;}

    public String getNumberOutputFormat() {return m_NumberOutputFormat;}

    public String getCurrencyOutputFormat() {return m_CurrencyOutputFormat;}

    public String getDateOutputFormat() {return m_DateOutputFormat;}

    public String getDateTimeOutputFormat() {return m_DateTimeOutputFormat;}

    public String getTimeOutputFormat() {return m_TimeOutputFormat;}

    /**
     * This and the other input format getters return the stored lists themselves, so changes by a
     * caller show in the configuration.
     */
    public List<String> getNumberInputFormats() {return m_NumberInputFormats;}

    public List<String> getCurrencyInputFormats() {return m_CurrencyInputFormats;}

    public List<String> getDateInputFormats() {return m_DateInputFormats;}

    public List<String> getDatetimeInputFormats() {return m_DatetimeInputFormats;}

    public List<String> getTimeInputFormats() {return m_TimeInputFormats;}
}
