package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

//-------------------------------------------------------------------------------------------------

/**
 * Loads XML rulebase (and associated files) to create in-memory representations.
 */
public final class RulebaseLoader
{
    //
    //  Constants
    //
    public static final String SENTENCE_TEXT_EXTENSION = ".stxt";

    /** The JSON module contract of a model (optional). */
    public static final String MODULE_CONTRACT_FILE = "contract.json";

    //-------------------------------------------------------------------------------------------------
    //  Constructor
    //-------------------------------------------------------------------------------------------------

    /**
     * This is a static utility class.
     */
    private RulebaseLoader()
    {
    }

    //-------------------------------------------------
    //-------------------------------------------------
    //  Parent locale handling
    //-------------------------------------------------
    //-------------------------------------------------

    /**
     * Returns the parent locale based on the given
     * locale. <p>
     * Locales look like "en-US-buffalo". The parent
     * is the same locale with the last part cut off:
     * the parent of that example is "en-US", and the
     * parent of "en-US" is "en". The parent of "en"
     * is the empty locale, represented here by the
     * empty string "".
     *
     * @return Parent locale
     */
    public static String getParentLocale(String locale)
    {
        // Null and "" both give null, unlike the "" returned for a single-part locale, so repeated
        // calls always stop: "en" gives "", then "" gives null.
        if (locale == null || locale.length() == 0) {return null;}

        // Only the last dash counts, so each call removes exactly one part.
        int sepIndex = locale.lastIndexOf('-');
        if (sepIndex < 0) {return "";}

        return locale.substring(0, sepIndex);
    }

    //-------------------------------------------------------------------------------------------------
    //  Load rulebase from archive - multiple formats
    //-------------------------------------------------------------------------------------------------

    /**
     * Loads rulebase files from the specified ZIP archive data.
     */
    public static Rulebase loadRulebase(byte[] rbData)
    {
        // The bytes are read as a ZIP archive; all further loading goes through the container.
        return loadRulebase(new FilesContainerWithZip(rbData));
    }

    /**
     * Loads rulebase files from the specified container.
     */
    public static Rulebase loadRulebase(FilesContainer container)
    {
        // The file list is taken once here, and every entry in it is checked against the sentence
        // text pattern below.
        String[] files = container.getFiles();

        String rulebaseBaseName = "rulebase";
        String rulebaseFileName = rulebaseBaseName + ".xml";

        // Fails before any parsing if the core file is absent, so no partial rulebase is ever
        // returned.
        if (!container.hasFile(rulebaseFileName)) {throw new RulebaseLoadException("Expected policy model file called " + rulebaseFileName);}

        try
        {
            // Load rulebase core
            Rulebase rulebase = RulebaseCoreLoader.loadFromXml(container.getFileStream(rulebaseFileName), container);

            // File names are compared in lower case, so "Rulebase.en-US.STXT" matches like
            // "rulebase.en-US.stxt".
            String lowerRulebaseName = rulebaseBaseName.toLowerCase();

            // Version information (if available)
            RulebaseVersion versionInfo = getVersionInfo(container);
            // Without version.xml the rulebase keeps whatever version info the core loader gave
            // it.
            if (versionInfo != null) {rulebase.setVersionInfo(versionInfo);}

            // Sentence texts
            for (int idx = 0; idx < files.length; ++idx)
            {
                // "rulebase.stxt" itself also passes this check, so the base text is added as a
                // locale text as well as the default.
                String name = files[idx];
                String lowerName = name.toLowerCase();

                // Sentence text file
                if (lowerName.startsWith(lowerRulebaseName + ".") &&
                    lowerName.endsWith(SENTENCE_TEXT_EXTENSION))
                {
                    SentenceText sentenceText = SentenceTextLoader.loadSentenceText(container.getFileStream(name), rulebase);
                    rulebase.addLocaleSentenceText(sentenceText);

                    // Base sentence text
                    if (lowerName.equals(lowerRulebaseName + SENTENCE_TEXT_EXTENSION)) {rulebase.setDefaultSentenceText(sentenceText);}
                }
            }

            // Enumerations are parsed in the rulebase's own time zone, so date-time values are
            // read as the model defines them.
            rulebase.setFormatterConfig(FormatterConfiguration.getFormatterConfig(container));
            rulebase.setEnumsByLocale(loadEnumerations(container, rulebase.getTimeZone()));

            // Module contract (if available)
            if (container.hasFile(MODULE_CONTRACT_FILE))
            {
                InputStream cs = container.getFileStream(MODULE_CONTRACT_FILE);
                try {rulebase.setModuleContract(com.oracle.determinations.util.contract.ModuleContract.read(cs));}
                finally {cs.close();}
            }

            //  For each enum factor that has child enum values, setup the ordered list of
            //  of enum values that should be displayed based on the current question enum values.
            rulebase.orderEnumFilters();

            return rulebase;
        }
        catch (IOException ex)
        {
            // Only IOException is wrapped here; a RulebaseLoadException from the loaders passes
            // through unchanged.
            throw new RulebaseLoadException("Can not load policy model '" + rulebaseBaseName + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * The locales the policy model has sentence text for (the xml:lang of each
     * rulebase[.&lt;locale&gt;].stxt), without loading the model.
     */
    public static List<String> getRulebaseLocales(FilesContainer container)
    {
        List<String> locales = new ArrayList<String>();
        for (String name : container.getFiles())
        {
            String lowerName = name.toLowerCase();
            if (lowerName.startsWith("rulebase.") && lowerName.endsWith(SENTENCE_TEXT_EXTENSION))
            {
                String locale = readSentenceTextLocale(container, name);
                if (locale != null && !locales.contains(locale)) {locales.add(locale);}
            }
        }
        return locales;
    }

    /**
     * The default locale of the policy model (the xml:lang of rulebase.stxt); null without one.
     */
    public static String getDefaultRulebaseLocale(FilesContainer container)
    {
        for (String name : container.getFiles())
        {
            if (name.equalsIgnoreCase("rulebase" + SENTENCE_TEXT_EXTENSION)) {return readSentenceTextLocale(container, name);}
        }
        return null;
    }

    private static String readSentenceTextLocale(FilesContainer container, String name)
    {
        try (XMLWalker xr = new XMLWalker(container.getFileStream(name)))
        {
            xr.enterElement();
            return xr.getAttribute("lang", null);
        }
    }

    /**
     * Loads only the model of rulebase.xml (entities, attributes, relationships and rules), without
     * sentence texts, enumerations, formats or rule scripts.
     */
    public static Rulebase loadRulebaseModelOnly(FilesContainer container)
    {
        if (!container.hasFile("rulebase.xml")) {throw new RulebaseLoadException("Expected policy model file called rulebase.xml");}
        return RulebaseCoreLoader.loadFromXml(container.getFileStream("rulebase.xml"), (FilesContainer) null);
    }

    /**
     * Read and return the rulebase's version information from the specified container.
     */
    public static RulebaseVersion getRulebaseVersionInfo(FilesContainer container)
    {
        // Stays null when the container has no version.xml.
        RulebaseVersion versionInfo = null;

        String rulebaseBaseName = "rulebase";
        String rulebaseFileName = rulebaseBaseName + ".xml";

        // The core file is required here too, even though only version.xml is read.
        if (!container.hasFile(rulebaseFileName)) {throw new RulebaseLoadException("Expected policy model file called " + rulebaseFileName);}

        try
        {
            // Version information
            versionInfo = getVersionInfo(container);
        }
        catch (IOException ex)
        {
            throw new RulebaseLoadException("Can not load policy model '" + rulebaseBaseName + "': " + ex.getMessage(), ex);
        }

        return(versionInfo);
    }

    /**
     * Read and return the rulebase versioning information from the file.
     * It may not be present.
     */
    private static RulebaseVersion getVersionInfo(FilesContainer container)
        throws IOException
    {
        RulebaseVersion versionInfo = null;

        if (container.hasFile("version.xml"))
        {
            InputStream fs = container.getFileStream("version.xml");
            // The stream is closed even when parsing throws.
            try {versionInfo = MetadataLoader.loadMetadata(fs);}
            finally {fs.close();}
        }

        return(versionInfo);
    }

    //-------------------------------------------------
    //  Load enumerations - multiple formats
    //-------------------------------------------------

    public static HashMap<String, HashMap<String, AttributeEnumeration>> loadEnumerations(FilesContainer container)
    {
      TimeZone rbTimezone;
      // Only the root element's timezone attribute is read. Java's TimeZone falls back to GMT for
      // an ID it does not recognise.
      try (XMLWalker xr = new XMLWalker(container.getFileStream("rulebase.xml")))
      {
        xr.enterRequiredElement("rulebase");
        rbTimezone = TimeZone.getTimeZone(xr.getAttribute("timezone"));
      }

      return loadEnumerations(container,rbTimezone);
    }

    /**
     * Unlike the sentence text lookup, this file name match is case-sensitive. Each matching file
     * holds one locale, keyed by its "lang" attribute; a later file with the same lang replaces
     * the earlier map, and a repeated enumeration id within a file replaces the earlier entry.
     */
    public static HashMap<String, HashMap<String, AttributeEnumeration>> loadEnumerations(FilesContainer container, TimeZone tz)
    {
        HashMap<String, HashMap<String, AttributeEnumeration>> enumsByLocale = new HashMap<String, HashMap<String, AttributeEnumeration>>();
        String[] allFiles = container.getFiles();

        for (String f : allFiles)
        {
            if (f.startsWith("rulebase-enumerations.") &&
                f.endsWith(".xml"))
            {
                InputStream fs = null;
                XMLWalker xr = null;
                try
                {
                    fs = container.getFileStream(f);
                    xr = new XMLWalker(fs);

                    // Rulebase - currently loading enumerations for a single locale
                    xr.enterRequiredElement("enumerations");

                    // Get name of locale for enumerations
                    String locale = xr.getAttribute("lang");

                    // Enumerations for this locale
                    HashMap<String, AttributeEnumeration> enums = new HashMap<String, AttributeEnumeration>();

                    while (xr.enterElement("enumeration"))
                    {
                        String id = xr.getAttribute("id");
                        String name = xr.getAttribute("name");
                        byte dataType = AttributeType.fromString(xr.getAttribute("data-type"));
                        String childId = xr.getAttribute("child-enum-id",null);

                        // Only the exact text "true" sets the flag; any other value or no
                        // attribute means false.
                        boolean isPre122 = xr.getAttribute(UpgradeRulebase_12_2.PRE_12_2_ENUM, "false").equals("true");

                        AttributeEnumeration e = new AttributeEnumeration(id, childId, name, locale, dataType, isPre122);
                        enums.put(id, e);

                        // Store display parents until entire enumeration has been loaded so references can be resolved
                        HashMap<EnumValue, Object> displayParents = new HashMap<EnumValue, Object>();

                        // Enumeration values
                        while (xr.enterElement("val"))
                        {
                            String displayName = xr.getAttribute("display-name");
                            // An uncertain value has no "value" attribute to parse, so that
                            // attribute is not read for it.
                            boolean isUncertain = xr.getAttribute("is-uncertain", "false").equals("true");

                            Object val;
                            if (isUncertain) {val = Uncertain.INSTANCE;}
                            else
                            {
                                String sVal = xr.getAttribute("value");
                                val = getEnumerationValue(sVal, dataType, tz);
                            }

                            Object displayParent = null;
                            String sVal = xr.getAttribute("display-parent", null);
                            if (sVal != null)
                            {
                                // Type 2 keeps the parent as text, as getEnumerationValue does for
                                // values; every other type parses it as a number.
                                if (dataType == AttributeType.TEXT) {displayParent = sVal;}
                                else
                                {
                                    try {displayParent = DoublePrecisionFormatter.ISO_FORMATTER.parse(sVal);}
                                    catch (Exception ex) {throw new RulebaseLoadException("Invalid number enumeration value: " + sVal);}
                                }
                            }

                            // node-depth is read only for values that have a display parent,
                            // otherwise the depth is 0. A non-integer depth throws and is reported
                            // through the catch below.
                            int nodeDepth = 0;
                            if (displayParent != null)
                            {
                              nodeDepth = Integer.valueOf(xr.getAttribute("node-depth"));
                            }

                            // Enumeration value may have images
                            String uncheckedFile = null;
                            String uncheckedUrl = null;
                            String checkedFile = null;
                            String checkedUrl = null;
                            if (xr.enterElement("checked-val-img"))
                            {
                                checkedFile = xr.getAttribute("file-name",null);
                                checkedUrl = xr.getAttribute("url",null);
                                xr.leaveElement();
                            }
                            if (xr.enterElement("unchecked-val-img"))
                            {
                                uncheckedFile = xr.getAttribute("file-name",null);
                                uncheckedUrl = xr.getAttribute("url",null);
                                xr.leaveElement();
                            }

                            // Optional ref-vals that should be displayed for this parent enum val.
                            List<String> refChildVals = new ArrayList<String>();
                            if (xr.enterElement("child-vals"))
                            {
                                while (xr.enterElement("ref-val"))
                                {
                                    refChildVals.add(xr.getString());
                                    xr.leaveElement();
                                }
                                xr.leaveElement();
                            }

                            // The val element is left before the value is added, so the walker is
                            // positioned for the next sibling.
                            xr.leaveElement(); // val
                            // Add the value and keep a reference to the resulting EnumValue
                            EnumValue ev = e.addEnumVal(val, displayName, refChildVals, nodeDepth);

                            // Parents are resolved only after the whole enumeration is read, so a
                            // value may name a parent that appears later in the file.
                            if (displayParent != null) {displayParents.put(ev, displayParent);}
                            ev.setCheckedFile(checkedFile); ev.setCheckedUrl(checkedUrl);
                            ev.setUncheckedFile(uncheckedFile); ev.setUncheckedUrl(uncheckedUrl);
                        }
                        xr.leaveElement(); // enumeration

                        if (displayParents.size() > 0)
                        {
                            for(Map.Entry<EnumValue, Object> entry : displayParents.entrySet()) {entry.getKey().setDisplayParent(e.getValue(entry.getValue()));}
                        }
                    }

                    // Map all child enums IDs to relevant enumeration objects
                    for (AttributeEnumeration e : enums.values()) {e.mapChildEnums(enums, tz);}

                    enumsByLocale.put(locale, enums);
                }
                catch (Exception ex) {throw new RulebaseLoadException("Error loading enumerations: " + ex.getMessage(), ex);}
                finally
                {
                  // The walker is closed before its underlying stream. Errors while closing are
                  // ignored so they cannot hide an earlier load error.
                  try
                  {
                    if (xr != null) {xr.close();}
                    if (fs != null) {fs.close();}
                  }
                  catch (IOException e) {/* ignore */}
                }
            }
        }

        return(enumsByLocale);
    }

    static Object getEnumerationValue(String stringVal, byte dataType, TimeZone tz)
        throws RulebaseLoadException
    {
        Object val;

        // Checks run in order and the first match wins. For example, 0x14 has both the 0x4 and
        // 0x10 bits set, so it is parsed as a number, not a date.
        if (dataType == AttributeType.TEXT) {val = stringVal;}
        else if ((dataType & 0xc) != 0)
        {
            try {val = DoublePrecisionFormatter.ISO_FORMATTER.parse(stringVal);}
            catch (Exception ex) {throw new RulebaseLoadException("Invalid number enumeration value: " + stringVal);}
        }
        else if ((dataType & 0x10) != 0)
        {try {val = YearMonthDay.fromString(stringVal);}
            catch (Exception ex) {throw new RulebaseLoadException("Invalid date enumeration value: " + stringVal);}
        }
        else if ((dataType & 0x40) != 0)
        {
            // The same text gives a different instant under a different time zone.
            try {val = DateTimeFormatter.parseDefault(tz, stringVal);}
            catch (Exception ex) {throw new RulebaseLoadException("Invalid date time enumeration value: " + stringVal);}
        }
        else if ((dataType & ~0x7f) != 0)
        {
            // dataType is a byte, so it is sign-extended first. Any value with bit 0x80 set, such
            // as (byte)0x80 = -128 = 0xFFFFFF80, reaches this branch.
            try {val = TimeFormatter.DEFAULT_FORMATTER.parse(stringVal);}
            catch (Exception ex) {throw new RulebaseLoadException("Invalid time enumeration value: " + stringVal);}
        }// else if data type is true/false (boolean)
        else if ((dataType & 1) != 0)
        {
            // "true" is a true boolean value, anything else is false
             val = stringVal.equals("true");
        }
        else {throw new RulebaseLoadException("Unsupported enumeration type: " + AttributeType.toString(dataType));}

        return(val);
    }

    //-------------------------------------------------
    // Variants on locale handling
    //-------------------------------------------------

    /** Convert the specified locale string into the appropriate format.
     *
     * Converts a locale string that uses underscores into the dash-separated
     * RFC 3066 format for use internally.
     */
    public static String getNormalizedLocaleString(String locale)
    {
        if(locale == null)
        {
            return(null);
        }
        // StringTokenizer skips empty tokens, so "en__US" gives "en-US" and "_en_" gives "en".
        // Dashes already present are kept, so "en-US" is unchanged and "" gives "".
        StringTokenizer tokenizer = new StringTokenizer(locale, "_");
        // The result is never longer than the input, so its length is enough capacity.
        StringBuffer buffer = new StringBuffer(locale.length());

        int token = 0;
        while(tokenizer.hasMoreTokens())
        {
            if(token > 0)
            {
                buffer.append('-');
            }
            buffer.append(tokenizer.nextToken());
            token++;
        }

        return(buffer.toString());
    }
}
