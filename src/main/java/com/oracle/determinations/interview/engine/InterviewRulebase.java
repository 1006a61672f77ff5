/*
 * Loads a rulebase archive stream into a ready interview model. It upgrades and loads the rule
 * engine rulebase, then reads each locale's screen file (screen set, screen orders, document set),
 * configuration and messages files, resources and report fonts from the archive into maps. All
 * archive reading happens in the constructor; afterwards the getters only look up those maps.
 * Per-locale lookups use the default locale when given null and throw InvalidLocaleException for a
 * locale with no entry. Screen captions are checked against an HTML tag whitelist while loading,
 * and a tag outside it stops the load.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.RulebaseLoader;
import com.oracle.determinations.engine.exceptions.UnsupportedRulebaseVersionException;
import com.oracle.determinations.interview.engine.docgen.DocumentRegistry;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.docgen.FontInfo;
import com.oracle.determinations.interview.engine.docgen.LocalDocumentSetXmlReader;
import com.oracle.determinations.interview.engine.exceptions.InvalidLocaleException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.LocalScreenOrderXmlReader;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderRegistry;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.LocalScreenXmlLoader;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplateRegistry;
import com.oracle.determinations.upgrade.RulebaseUpgrader;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.contract.ModuleContract;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.CaseInsensitiveComparator;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLEventUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a fully configured interview rulebase.<br><br>
 */
public class InterviewRulebase
{
    /**
     * Screen files are named from this suffix: "rulebase.exs" for the default locale and
     * "rulebase.<locale>.exs" for the others, so locale "fr" reads "rulebase.fr.exs".
     */
    public static final String SCREEN_FILE_EXT = ".exs";
    private static final String MAPPING_FILE_NAME = "rulebase-mapping.xml";
    private static final String INTERVIEW_THEME = "interview-theme/";
    /**
     * Files directly under this path are split three ways: ".json" files go to jsonConfig, names
     * starting with "messages." go to messagesProps by locale, and the rest go to configProps
     * keyed by file name with its extension.
     */
    private static final String CONFIG_PATH = "interview-theme/configuration/";
    private static final String MESSAGES_FILE_PREFIX = "messages.";
    /**
     * Files under this path are stored in resources keyed by their path relative to it; IMAGES_DIR
     * is a subdirectory of it, as getImageFile shows.
     */
    private static final String RESOURCE_PATH = "interview-theme/resources/";
    private static final String IMAGES_DIR = "images/";
    /**
     * This exact file is parsed by parseFontsConfig; other files under BIP_FONTS_PATH are kept as
     * font data only if their lower-cased name ends with BIP_FONT_EXT.
     */
    private static final String BIP_FONTS_CONFIGURATION = "templates/fonts/fonts.xml";
    private static final String BIP_FONTS_PATH = "templates/fonts/";
    private static final String BIP_FONT_EXT = ".ttf";
    /**
     * Every screen file must have this element as its first start element, or loading fails with
     * ScreenLoadingException.
     */
    private static final String XmlRootEl = "interactive-components";
    /**
     * These two attribute names and the two QNames below are read only from the default locale's
     * root element; the flags stay false when an attribute is absent or not exactly "true".
     */
    private static final String XmlCheckpointOnInterviewSubmit = "checkpoint-on-interview-submit";
    private static final String XmlIgnoreStaleCheckpointData = "ignore-stale-checkpoint-data";
    /**
     * The standard xml:lang attribute; on each screen file's root it must equal the locale being
     * loaded.
     */
    private static final QName XmlQLang = QName.valueOf("{http://www.w3.org/XML/1998/namespace}lang");
    private static final QName XmlQDisableInterviewFence = QName.valueOf("disable-interview-fence");
    private static final QName XmlQRefreshDataResume = QName.valueOf("refresh-seed-data-resume");
    private static final Logger logger = LogManager.getLogger(InterviewRulebase.class);
    
    /**
     * Captures the tag name after '<' when it starts with a letter; validateHtml(String) checks
     * each capture against the whitelist.
     */
    private static final Pattern htmlRegex = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)");
    private static final String HTML_TAG_WHITELIST = "a;abbr;acronym;b;bdo;big;blockquote;br;caption;cite;code;col;colgroup;dd;del;dfn;div;" + 
        "dl;dt;em;h1;h2;h3;h4;h5;h6;hr;i;img;kbd;li;ol;p;pre;q;s;samp;small;span;strike;strong;sub;sup;table;tbody;td;tfoot;th;thead;tr;tt;u;ul;var";
    /**
     * Entries are lower case, and candidates are lower-cased before lookup, so the check ignores
     * the case of tags in captions.
     */
    private static final Set<String> htmlTagWhiteList = new HashSet<String>(Arrays.asList(StringUtils.split(HTML_TAG_WHITELIST, ";")));

    private final Rulebase rulebase;
    /**
     * The rulebase's available locales; each one must have its own screen file or construction
     * fails.
     */
    private final String[] locales;
    private String name;
    private String region;
    private boolean useJSONInterview = false;
    private boolean isRandomAccess = false;
    
    /**
     * Null until loadInterviewComponents fills it; keyed by locale, like screenSets and documents.
     * The registry getters return null while the map is null.
     */
    private HashMap<String, ScreenOrderRegistry> screenOrders = null;
    /** The deployment version the rulebase resolver gave, -1 when none. */
    private int sourceVersion = -1;
    private HashMap<String, ScreenTemplateRegistry> screenSets = null;
    private HashMap<String, DocumentRegistry> documents = null;
    /**
     * Attributes or relationships named in "opm.extension.data.json", plus each relationship on
     * the path from the global entity down to them; the set drops repeats.
     */
    private Set<ModelItem> extensionData = new HashSet<ModelItem>();

    /**
     * Keyed by file name with extension, such as "appearance.properties"; getConfiguration adds
     * the extension.
     */
    private HashMap<String, OPAExtendedProperties> configProps = new HashMap<String, OPAExtendedProperties>();
    /**
     * Keyed by the locale part of a "messages.<locale>.<ext>" file name.
     */
    private HashMap<String, OPAExtendedProperties> messagesProps = new HashMap<String, OPAExtendedProperties>();
    /**
     * Keyed by file name with extension, such as "appearance.json"; the constructor checks it for
     * "appearance.json" to choose the interview mode.
     */
    private HashMap<String, JSONObject> jsonConfig = new HashMap<String, JSONObject>();

    /**
     * The case-insensitive comparator makes lookups ignore case, so "Images/Logo.png" and
     * "images/logo.png" are one key, and a later file differing only in case replaces the earlier
     * one.
     */
    private SortedMap<String, BufferedResource> resources = new TreeMap<String, BufferedResource>(new CaseInsensitiveComparator());
    /**
     * Raw bytes of the mapping file; stays null when the archive has none.
     */
    private byte[] mappingFile = null;
    private boolean checkpointOnInterviewSubmit, ignoreStaleCheckpointData, disableInterviewFence, refreshSeedDataOnResume;
    /**
     * Font file bytes keyed by path relative to BIP_FONTS_PATH, extension included as stored.
     */
    private HashMap<String, byte[]> bipFonts = new HashMap<String, byte[]>();
    /**
     * Template name to locale to fonts, in the order the fonts appear in the fonts configuration.
     */
    private HashMap<String, HashMap<String, ArrayList<FontInfo>>> bipFontsConfig = new HashMap<String, HashMap<String, ArrayList<FontInfo>>>();
    /**
     * getDeploymentVersion parses the deployment version from this string when it carries one.
     */
    private final String ident;

    /**
     * As InterviewRulebase(String, String, InputStream), for the identifier a rulebase resolver
     * gives.
     */
    public InterviewRulebase(RulebaseIdentifier ident, String name, InputStream zipStream)
    {
        // Delegates with the identifier's id; sourceVersion stays -1, so metadata falls back to
        // the identifier.
        this(ident.id, name, zipStream);
    }

    /**
     * As InterviewRulebase(RulebaseIdentifier, String, InputStream), with the deployment version
     * the rulebase resolver gives (-1 when it has none), kept as data source metadata.
     */
    public InterviewRulebase(RulebaseIdentifier ident, String name, int deploymentVersion, InputStream zipStream)
    {
        this(ident.id, name, zipStream);
        // Runs only after the delegated constructor has loaded everything; if loading throws, the
        // object is never built.
        this.sourceVersion = deploymentVersion;
    }

    /**
     * What the rulebase's source says about it: "versionNum", the deployment version from the
     * rulebase resolver, or from the identifier when the resolver gave none (absent when neither
     * has one).
     */
    public Map<String, Object> getDataSourceMetadata()
    {
        // The resolver's version wins; otherwise the identifier is parsed. With sourceVersion -1
        // and an identifier without a version, version is -1 and the map stays empty.
        int version = (sourceVersion >= 0) ? sourceVersion : getDeploymentVersion();
        Map<String, Object> metadata = new HashMap<String, Object>();
        if (version >= 0)
        {
            metadata.put(RulebaseInfo.VERSION, version);
        }
        return metadata;
    }

    /**
     * Steps run in a fixed order: upgrade, load rulebase, read locales, load interview components,
     * read the mapping file, choose the appearance settings, then extension data. The appearance
     * and extension steps read jsonConfig, configProps and resources, which
     * loadInterviewComponents fills, so they must come after it. Any RuntimeException except
     * UnsupportedRulebaseVersionException is wrapped in RulebaseLoadingException naming the
     * rulebase.
     */
    public InterviewRulebase(String ident, String name, InputStream zipStream)
    {
        this.name = name;
        this.ident = ident;
        try
        {
            FilesContainer rbContainer = new FilesContainerWithZip(zipStream);
            // The upgraded container replaces the original, so the loader and all later reads see
            // the upgraded files.
            rbContainer = RulebaseUpgrader.upgradeRulebase(rbContainer); // throws if not supported
            rulebase = RulebaseLoader.loadRulebase(rbContainer);
            Collection<String> availableLocales = rulebase.getAvailableLocales();
            // The array is sized to the collection, so toArray fills it rather than allocating
            // another.
            String[] locales = new String[availableLocales.size()];
            this.locales = availableLocales.toArray(locales);
            // loadInterviewComponents calls getDefaultLocale, which reads this.rulebase, so the
            // rulebase must be assigned first.
            loadInterviewComponents(this.locales, rbContainer);
            
            if (rbContainer.hasFile(MAPPING_FILE_NAME))
            {
                this.mappingFile = rbContainer.getFile(MAPPING_FILE_NAME, false);
            }

            // When "appearance.json" exists the interview runs in JSON mode; otherwise
            // appearance.properties is required, and a rulebase with neither fails to load with
            // RulebaseLoadingException.
            if (jsonConfig.containsKey("appearance.json"))
            {
                JSONObject appearanceJSON = jsonConfig.get("appearance.json");
                isRandomAccess = appearanceJSON.getBoolean("allow-random-access");
                useJSONInterview = true;
            }
            else
            {
                OPAExtendedProperties appearanceProps = getConfiguration("appearance");
                // A missing key in appearance.properties means no random access.
                isRandomAccess = appearanceProps.getBoolean("allow-random-access", false);
                useJSONInterview = false;
            }

            // Extension data is read only in JSON mode; the resource is a JSON array of attribute
            // or relationship names resolved against the loaded rulebase.
            if (useJSONInterview && resources.containsKey("opm.extension.data.json"))
            {
                JSONArray jExtraData = new JSONArray(resources.get("opm.extension.data.json").getContent());
                for(int i = 0; i < jExtraData.length(); i++)
                {
                    final String attrOrRel = jExtraData.getString(i);
                    ModelItem item = rulebase.getAttributeOrRelationship(attrOrRel);
                    this.extensionData.add(item);
                    // Climbs from the item's entity to the global entity, adding each entity's
                    // containing relationship. For an attribute on an entity whose parent is
                    // global, this adds the attribute and the one relationship holding that
                    // entity.
                    for(Entity ent = item.getEntity(); !ent.isGlobal(); ent = ent.getParentEntity())
                    {
                        this.extensionData.add(ent.getContainingRelationship());
                    }
                }
            }
        }
        catch (RuntimeException ex)
        {
            // upgrade exceptions are passed through unwrapped
            if(ex instanceof UnsupportedRulebaseVersionException) {
                throw ex;
            }
            throw new RulebaseLoadingException(name, ex);
        }
    }
    
    /**
     * Returns the Entity and Attribute <em>data</em> to be loaded in the memory structure
     * @return Returns the Entity and Attribute <em>data</em> to be loaded in the memory structure 
     */
    public Collection<ModelItem> getExtensionData()
    {
        // A read-only view of the live set, not a copy.
        return Collections.unmodifiableSet(this.extensionData);
    }

    /**
     * Method to get a JSON configuration file by its file name.
     * 
     * @return the parsed JSON configuration, or null if there is none.
     */
    public JSONObject getJsonConfig(String name)
    {
        return jsonConfig.get(name);
    }
    
    /**
     * Method to get the rulebase hash mapping file.
     * 
     * @return an InputStream containing the mapping file.
     */
    public InputStream getMappingFile()
    {
        // Each call wraps the same bytes in a new stream, so callers read independently; null when
        // the archive has no mapping file.
        return (mappingFile != null) ? new ByteArrayInputStream(mappingFile) : null;
    }

    /**
     * @return Property value for checkpointOnInterviewSubmit
     */
    public boolean getCheckpointOnInterviewSubmit()
    {
        return this.checkpointOnInterviewSubmit;
    }
    
    /**
     * @return Property value for ignoreStaleCheckpointData
     */
    public boolean getIgnoreStaleCheckpointData()
    {
        return this.ignoreStaleCheckpointData;
    }
    
    /**
     * @return Property value for disableInterviewFence
     */
    public boolean isDisableInterviewFence()
    {
        return this.disableInterviewFence;
    }
    
    /**
     * 
     * @return Whether or not the seed data should be refreshed upon resume.
     */
    public boolean isRefreshSeedDataOnResume()
    {
        return this.refreshSeedDataOnResume;
    }

    public List<FontInfo> getFontsForTemplate(String name, String locale)
    {
        // Missing template or locale entries give an empty list, never null.
        HashMap<String, ArrayList<FontInfo>> fontsForLocale = this.bipFontsConfig.get(name);
        List<FontInfo> fonts = ((fontsForLocale != null) ? fontsForLocale.get(locale) : null);
        return ((fonts != null) ? fonts : Collections.<FontInfo>emptyList());
    }

    /**
     * Method to get a resource file at the given path.
     * 
     * @param resourceFile Path of the resource file, relative to the resource directory.
     * 
     * @return BufferedResource object containing content and metadata of the
     *         resource file
     */
    public BufferedResource getResourceFile(String resourceFile)
    {
        // The path is relative to the resources directory, and its case is ignored because of the
        // map's comparator; null when absent.
        return this.resources.get(resourceFile);
    }
    
    /**
     * Wraps the bytes with the name after the last '/', so "images/logo.png" becomes "logo.png",
     * and the rulebase build time as a timestamp shared by every resource.
     */
    private BufferedResource bundleResourceFile(String resourceFile, byte[] data)
    {
        String fileName;
        
        int idx = resourceFile.lastIndexOf("/");
        
        if (idx == -1)
        {
            fileName = resourceFile;
        }
        else
        {
            fileName = resourceFile.substring(idx + 1);
        }
        
        return new BufferedResource(data, fileName, this.rulebase.getBuildTime().getTime());
    }
    
    /**
     * Returns the ModuleContract object associated with the module.
     * @return the ModuleContract object associated with the module.
     */
    public ModuleContract getContract()
    {
        return this.rulebase.getModuleContract();
    }
    
    /**
     * Returns true if the rulebase was configured to enable interview's
     * random access mode; false otherwise.
     * @return True if the interview will run in random access mode; false otherwise.
     */
    public boolean isRandomAccessInterview()
    {
        return this.isRandomAccess;
    }

    /**
     * Method to get a collection of all available resource file paths,
     * relative to the resources directory.
     * 
     * @return Collection of all available resource file paths
     */
    public Collection<String> getResourceFiles()
    {
        // A live key view of the sorted map, iterating in case-insensitive order.
        return this.resources.keySet();
    }

    /**
     * Method to get an image file's metadata and contents.
     * 
     * @param imageFile Path of the image file, relative to the images directory.
     * 
     * @return BufferedResource object containing content and metadata of the
     *         image file
     */
    public BufferedResource getImageFile(String imageFile)
    {
        // "logo.png" is looked up as "images/logo.png" under the resources directory.
        return getResourceFile(IMAGES_DIR + imageFile);
    }
    
    /**
     * Method to get a configuration file's contents.
     * 
     * @param configName the name of the configuration file, without the ".properties" extension.
     * 
     * @return configuration file contents as OPAExtendedProperties object.
     */
    public OPAExtendedProperties getConfiguration(String configName)
    {
        // "appearance" is looked up as "appearance.properties"; null when the archive has no such
        // file.
        final String file = configName + ".properties";
        return this.configProps.get(file);
    }
    
    /**
     * Method to get a messages file's contents for a specified locale.
     * 
     * @param locale the locale for the file as String object.
     * 
     * @return messages file contents as OPAExtendedProperties object.
     */
    public OPAExtendedProperties getMessages(String locale)
    {
        // Keyed by the text between "messages." and the next dot, so "messages.de.properties" is
        // stored under "de".
        return this.messagesProps.get(locale);
    }
    
    public byte[] getFontData(String fontName)
    {
        return this.bipFonts.get(fontName);
    }
    
    /**
     * The rulebase name with its deployment version, "name:version", or the name alone when the
     * identifier carries no version.
     */
    public String getVersionedName()
    {
        // A rulebase named "Claims" with version 3 gives "Claims:3"; with version -1 it gives
        // "Claims".
        int version = getDeploymentVersion();
        return (version < 0) ? name : name + ":" + version;
    }

    /**
     * The identifier of this rulebase, as the rulebase resolvers and the rulebase cache use it.
     */
    public RulebaseIdentifier getCanonicalIdentifier()
    {
        // Builds a new identifier from the stored string on each call.
        return new RulebaseIdentifier(ident);
    }

    public String getIdentifier()
    {
        return this.ident;
    }

    public String[] getLocales()
    {
        // Returns the stored array itself, so changes made by a caller are seen here.
        return this.locales;
    }
    
    public boolean supportsLocale(String locale)
    {
        // Checks the rulebase's current locale collection rather than the stored array.
        return this.rulebase.getAvailableLocales().contains(locale);
    }

    public String getRegion()
    {
        // Cached after the first call; when the rulebase gives null, it is asked again on each
        // later call.
        if(region == null) {
            region = getRulebase().getRegion();
        }
        return region;
    }

    public String getName()
    {
        return this.name;
    }

    public String getVersion()
    {
        return this.rulebase.getVersion();
    }

    public Date getBuildTime()
    {
        return this.rulebase.getBuildTime();
    }

    public String getPolicyModelingVersion()
    {
        return this.rulebase.getOPMVersion();
    }

    public Rulebase getRulebase()
    {
        return this.rulebase;
    }
    
    public String getDefaultLocale()
    {
        return getRulebase().getDefaultLocale();
    }
    
    public boolean useJSONInterview()
    {
        return useJSONInterview;
    }
    
    public TimeZone getTimeZone() {
        return this.rulebase.getTimeZone();
    }

    /**
     * Null only while screenSets is null; otherwise an unknown locale throws from
     * getScreenRegistry, and a null locale means the default locale.
     */
    public ScreenTemplate getScreenById(String locale, String screenId)
    {
        if (this.screenSets == null)
        {
            return null;
        }
        return getScreenRegistry(locale).getScreenById(screenId);
    }
    
    /**
     * A null locale selects the default locale's registry; a locale with no registry throws
     * InvalidLocaleException, with null as its argument when the default itself is missing.
     */
    public DocumentRegistry getDocumentRegistry(String locale)
    {
        if (this.documents == null)
        {
            return null;
        }
        DocumentRegistry reg = null;
        if (locale == null)
        {
            reg = documents.get(getDefaultLocale());
        }
        else
        {
            reg = documents.get(locale);
        }
        if (reg == null)
        {
            throw new InvalidLocaleException(locale); 
        }
        return reg;
    }

    /**
     * Same lookup rules as getDocumentRegistry, over the screen sets.
     */
    public ScreenTemplateRegistry getScreenRegistry(String locale)
    {
        if (this.screenSets == null)
        {
            return null;
        }
        ScreenTemplateRegistry reg = null;
        if (locale == null)
        {
            reg = screenSets.get(getDefaultLocale());
        }
        else
        {
            reg = screenSets.get(locale);
        }
        if (reg == null)
        {
            throw new InvalidLocaleException(locale); 
        }
        return reg;
    }
    
    /**
     * Names and ids are looked up the same way, so this simply delegates.
     */
    public ScreenOrder getScreenOrderByName(String locale, String name)
    {
        return getScreenOrderById(locale, name); 
    }
    
    /**
     * Null only while screenOrders is null; otherwise getScreenOrderRegistry applies the
     * default-locale and InvalidLocaleException rules.
     */
    public ScreenOrder getScreenOrderById(String locale, String publicId)
    {
        if (this.screenOrders == null)
        {
            return null;
        }
        return getScreenOrderRegistry(locale).getScreenOrderById(publicId);
    }

    public ScreenOrderRegistry getScreenOrderRegistry(String locale)
    {
        if (this.screenOrders == null)
        {
            return null;
        }
        ScreenOrderRegistry reg = null;
        if (locale == null)
        {
            reg = screenOrders.get(getDefaultLocale());
        }
        else
        {
            reg = screenOrders.get(locale);
        }
        if (reg == null)
        {
            throw new InvalidLocaleException(locale);
        }
        return reg;
    }

    public ScreenOrder getDefaultScreenOrder(String locale)
    {
        ScreenOrderRegistry registry = getScreenOrderRegistry(locale);
        // The registry is null only while screenOrders is null; an unknown locale has already
        // thrown.
        return (registry != null) ? registry.getDefaultScreenOrder() : null;
    }
    
    public List<Attribute> getGoalAttributes()
    {
        // Goals come from the default locale's default screen order.
        return getDefaultScreenOrder(getDefaultLocale()).getGoalAttributes();
    }
    
    /**
     * A NumberFormatException and a null result both become -1, so callers test for a negative
     * value.
     */
    public int getDeploymentVersion() {
        Integer deploymentVersion;
        try {
            deploymentVersion = RuntimeActiveDeployment.tryGetVersionFromIdentifier(ident);
        } catch (NumberFormatException e) {
            // the file resolver's name:lastModified identifiers carry no deployment version
            deploymentVersion = null;
        }
        if(deploymentVersion != null) {
            return deploymentVersion;
        } else {
            return -1;
        }
    }
    
    @Override
    public String toString()
    {
        // The text starts with "LocalInterviewRulebase" whatever the runtime class is.
        return "LocalInterviewRulebase { Identifier = " + this.ident + " ; Locales = " + Arrays.toString(this.locales) + " ; Name = " + this.name
                + " ; Rulebase = " + this.rulebase.toString() + '}';
    }

    /**
     * Reads each locale's screen file, whose root must be followed by screen-set, screen-order-set
     * and document-set in that order. It then scans every archive file for configuration,
     * resources and fonts, and finally gives each non-default locale the default locale's
     * documents it lacks. Any failure throws, and the constructor turns it into a load failure.
     */
    private void loadInterviewComponents(String[] locales, FilesContainer rbContainer)
    {
        // Fresh maps replace the nulls before parsing, so the getters stop returning null once
        // loading starts.
        this.screenOrders = new HashMap<String, ScreenOrderRegistry>();
        this.screenSets = new HashMap<String, ScreenTemplateRegistry>();
        this.documents = new HashMap<String, DocumentRegistry>();
        String defaultLocale = getDefaultLocale();
        for (int locIdx = 0; locIdx < locales.length; locIdx++)
        {
            XMLEvent event;
            String loc = locales[locIdx];
            // For the default locale this builds "rulebase.exs"; for "de" it builds
            // "rulebase.de.exs".
            String screenFile = "rulebase";
            boolean isDefaultLocale = loc.equals(defaultLocale);
            if (!isDefaultLocale)
            {
                screenFile += "." + loc;
            }
            screenFile += SCREEN_FILE_EXT;
            InputStream exsStream = null;
            try
            {
                exsStream = rbContainer.getFileStream(screenFile);
                XMLEventReader xr = XMLEventUtils.createReader(exsStream);
                event = XMLEventUtils.getNextSignificantEvent(xr);
                // Skips events before the first start element, such as the document prolog.
                while (!event.isStartElement())
                {
                    event = XMLEventUtils.getNextSignificantEvent(xr);
                }
                if (!event.asStartElement().getName().getLocalPart().equals(XmlRootEl))
                {
                    throw new ScreenLoadingException(screenFile, "file does not contain the expected root node '" + XmlRootEl + '\'');
                }
                // A missing xml:lang reads as "" and so fails to match the locale.
                String lang = XMLEventUtils.getAttributeValue(event.asStartElement(), XmlQLang, "");
                if (!lang.equals(loc))
                {
                    throw new ScreenLoadingException(screenFile, "xml language '" + lang + "' does not match the expected locale '" + loc + '\'');
                }
                // Only the default locale's root sets these flags; the attributes in other
                // locales' files are ignored.
                if (isDefaultLocale)
                {
                    this.checkpointOnInterviewSubmit = XMLEventUtils.getAttributeValue(event.asStartElement(),
                            QName.valueOf(XmlCheckpointOnInterviewSubmit), "false").equals("true");
                    this.ignoreStaleCheckpointData = XMLEventUtils.getAttributeValue(event.asStartElement(),
                            QName.valueOf(XmlIgnoreStaleCheckpointData), "false").equals("true");
                    this.disableInterviewFence = XMLEventUtils.getAttributeValue(event.asStartElement(), XmlQDisableInterviewFence, "false").equals("true");
                    this.refreshSeedDataOnResume = XMLEventUtils.getAttributeValue(event.asStartElement(), XmlQRefreshDataResume, "false").equals("true");
                }

                event = XMLEventUtils.getNextSignificantEvent(xr, true);
                if (!XMLEventUtils.isStartEventForTag(event, "screen-set"))
                {
                    throw new ScreenLoadingException(screenFile, "did not find expected element 'screen-set'");
                }
                ScreenTemplateRegistry screenSet = LocalScreenXmlLoader.parseScreenSet(xr, loc, this.rulebase);
                // Runs before the registry is stored, so a caption with a disallowed tag aborts
                // the load and nothing is registered for that locale.
                validateHtml(screenSet);
                this.screenSets.put(loc, screenSet);

                XMLEventUtils.getNextSignificantEvent(xr); // skip the end event of the screen-set element
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
                if (!XMLEventUtils.isStartEventForTag(event, "screen-order-set"))
                {
                    throw new ScreenLoadingException(screenFile, "did not find expected element 'screen-order-set'");
                }
                // Receives this object, so screen orders are parsed against this rulebase.
                ScreenOrderRegistry screenOrders = LocalScreenOrderXmlReader.parseScreenOrderSet(xr, loc, this);
                this.screenOrders.put(loc, screenOrders);

                event = XMLEventUtils.getNextSignificantEvent(xr, true);
                if (!XMLEventUtils.isStartEventForTag(event, "document-set"))
                {
                    throw new ScreenLoadingException(screenFile, "did not find expected element 'document-set'");
                }
                // Also receives the container, letting the document reader read template files
                // from the archive.
                DocumentRegistry documents = LocalDocumentSetXmlReader.parseDocumentSet(xr, loc, this, rbContainer);
                this.documents.put(loc, documents);
            }
            catch (XMLStreamException ex)
            {
                // Parse errors become ScreenLoadingException naming the file.
                throw new ScreenLoadingException(screenFile, ex.getMessage(), ex);
            }
            catch (RulebaseLoadingException ex)
            {
                // When the stream was obtained, the failure came from parsing and is rethrown as
                // it is; when it never was, the screens file is reported as missing.
                if (exsStream != null)
                {
                    throw ex;
                }
                throw new ScreenLoadingException(("exs file"), "can not find screens file '" + screenFile + "' in the rulebase", ex);
            }
            finally
            {
                // Close errors are only logged, so they cannot replace an exception already being
                // thrown.
                if (exsStream != null)
                {
                    try
                    {
                        exsStream.close();
                    }
                    catch (Exception ex)
                    {
                        logger.info(ex.getMessage(), ex);
                    }
                }
            }
        }
        
        // Each file matches at most one branch, tested in order; files outside these paths are
        // ignored.
        for (String f : rbContainer.getFiles())
        {
            if (f.startsWith(CONFIG_PATH))
            {
                String configFileName = f.substring(CONFIG_PATH.length());

                // An empty name is the configuration directory's own entry.
                if (configFileName.length() != 0)
                {
                    if (configFileName.endsWith(".json"))
                    {
                        // JSON files are keyed by their full name, such as "appearance.json".
                        JSONObject json = new JSONObject(rbContainer.getFileStream(f));
                        jsonConfig.put(configFileName, json);
                    }
                    else
                    {
                        final InputStream fs = rbContainer.getFileStream(f);
                        final OPAExtendedProperties props = OPAExtendedProperties.loadFrom(fs);

                        if (configFileName.startsWith(MESSAGES_FILE_PREFIX))
                        {
                            // The locale runs from after "messages." to the next dot, so the name
                            // needs a dot after the locale; "messages.en-US.properties" gives
                            // "en-US".
                            final String locale = configFileName.substring(MESSAGES_FILE_PREFIX.length(), configFileName.indexOf('.', MESSAGES_FILE_PREFIX.length()));
                            this.messagesProps.put(locale, props);
                        }
                        else
                        {
                            this.configProps.put(configFileName, props);
                        }
                    }
                }

            }
            else if (f.startsWith(RESOURCE_PATH))
            {
                String resourceFileName = f.substring(RESOURCE_PATH.length());
                // Skips the resources directory's own entry, whether it appears without or with a
                // trailing slash.
                if (resourceFileName.length() != 0 && !resourceFileName.equals("/"))
                {
                    this.resources.put(resourceFileName, bundleResourceFile(resourceFileName, rbContainer.getFile(f, false)));
                }
            }
            else if (f.equals(BIP_FONTS_CONFIGURATION))
            {
                parseFontsConfig(rbContainer.getFileStream(f));
            }
            else if (f.startsWith(BIP_FONTS_PATH) && f.toLowerCase().endsWith(BIP_FONT_EXT))
            {
                // "templates/fonts/Arial.TTF" is stored as "Arial.TTF"; the extension test ignores
                // case.
                this.bipFonts.put(f.substring(BIP_FONTS_PATH.length()), rbContainer.getFile(f, false));
            }
        }
        
        // For each non-default locale, documents defined only in the default locale are added. If
        // the default has "letter" and "summary" and "fr" has only "letter", "fr" gains the
        // default's "summary" template.
        if (this.documents.containsKey(defaultLocale))
        {
            DocumentRegistry defaultRegistry = this.documents.get(defaultLocale);
            for (String locale : this.documents.keySet())
            {
                if (!defaultLocale.equals(locale))
                {
                    DocumentRegistry registry = this.documents.get(locale);
                    for (String id : defaultRegistry.getAllDocumentIds())
                    {
                        if (!registry.hasDocument(id))
                        {
                            DocumentTemplate defaultTemplate = defaultRegistry.getDocumentById(id);
                            registry.addDocument(defaultTemplate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects forms, then form elements with name and locale, then an optional fonts element
     * holding font elements. Each font is appended to the list for its form's template name and
     * locale. Walker errors are wrapped in RulebaseLoadingException, and close errors are ignored.
     */
    private void parseFontsConfig(InputStream config)
    {
        XMLWalker parser = null;
        try
        {
            parser = new XMLWalker(config);
            parser.enterRequiredElement("forms");
            while (parser.enterElement("form"))
            {
                String templateName = parser.getAttribute("name");
                String locale = parser.getAttribute("locale");
                if (parser.enterElement("fonts"))
                {
                    while (parser.enterElement("font"))
                    {
                        String fileName = parser.getAttribute("name");
                        String family = parser.getAttribute("family");
                        // Boolean.parseBoolean is true only for "true" in any case, so "TRUE"
                        // counts and "yes" does not; a missing attribute gives "false".
                        boolean isRegular = Boolean.parseBoolean(parser.getAttribute("regular", "false"));
                        boolean isBold = Boolean.parseBoolean(parser.getAttribute("bold", "false"));
                        boolean isItalic = Boolean.parseBoolean(parser.getAttribute("italic", "false"));
                        boolean isBoldItalic = Boolean.parseBoolean(parser.getAttribute("bolditalic", "false"));
                        boolean substitution = Boolean.parseBoolean(parser.getAttribute("substitution", "false"));
                        // Null when the font has no field-font attribute.
                        String fieldFont = parser.getAttribute("field-font", null);
                        FontInfo fontInfo = new FontInfo(fileName, family, fieldFont, isRegular, isBold, isItalic, isBoldItalic, substitution);
                        HashMap<String, ArrayList<FontInfo>> fontsByLanguage;
                        // The inner map and list are created on first use, so later fonts for the
                        // same template and locale are appended to them.
                        if (this.bipFontsConfig.containsKey(templateName))
                        {
                            fontsByLanguage = this.bipFontsConfig.get(templateName);
                        }
                        else
                        {
                            fontsByLanguage = new HashMap<String, ArrayList<FontInfo>>();
                            this.bipFontsConfig.put(templateName, fontsByLanguage);
                        }
                        ArrayList<FontInfo> fonts;
                        if (fontsByLanguage.containsKey(locale))
                        {
                            fonts = fontsByLanguage.get(locale);
                        }
                        else
                        {
                            fonts = new ArrayList<FontInfo>();
                            fontsByLanguage.put(locale, fonts);
                        }
                        fonts.add(fontInfo);
                        // Each leaveElement pairs with a successful enterElement, returning the
                        // walker to the parent so the next sibling can be found.
                        parser.leaveElement();
                    }
                    parser.leaveElement();
                }
                parser.leaveElement();
            }
            parser.leaveElement();
        }
        catch (XMLWalkerException ex)
        {
            // Only walker errors are wrapped here; other runtime exceptions pass to the
            // constructor's handler.
            throw new RulebaseLoadingException(ex);
        }
        finally
        {
            if (parser != null)
            {
                try
                {
                    parser.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    
    /**
     * Checks every declared screen; each screen is walked as a ControlTemplateContainer.
     */
    private void validateHtml(ScreenTemplateRegistry screenSet)
    {
        for (ScreenTemplate screen : screenSet.getDeclaredScreens())
        {
            validateHtml(screen);
        }
    }
    
    /**
     * Checks each control's caption and recurses into container controls, so captions at any
     * nesting depth are checked.
     */
    private void validateHtml(ControlTemplateContainer container)
    {
        for (ControlTemplate ctrl : container.getControls())
        {
            validateHtml(ctrl.getCaption());
            if (ctrl instanceof ContainerControlTemplate)
            {
                validateHtml((ContainerControlTemplate)ctrl);
            }
        }
    }
    
    private void validateHtml(String caption)
    {
        // Null and empty captions have nothing to check.
        if (caption == null || caption.equals(""))
        {
            return;
        }
        // The pattern needs a letter straight after '<', so closing tags like "</b>" and text like
        // "a < b" are not matched. In "<H1>Hi</H1><script>", "H1" passes and "script" throws.
        Matcher matcher = htmlRegex.matcher(caption);
        String candidateTag;
        while (matcher.find())
        {
            // The match begins at '<', so skipping one character leaves the tag name: "<Table
            // border=1>" gives "Table", which passes as "table".
            candidateTag = caption.substring(matcher.start() + 1, matcher.end());
            // Lower-casing with Locale.ENGLISH keeps the result independent of the default locale,
            // whose casing rules for some letters differ.
            if (!htmlTagWhiteList.contains(candidateTag.toLowerCase(Locale.ENGLISH)))
            {
                // The first disallowed tag ends the whole load; the message names the rulebase,
                // the tag and the whitelist.
                throw new RulebaseLoadingException("Could not load rulebase '" + this.name + "' as it contains a html tag '" + candidateTag
                        + "' in screens content that is not allowable according to the whitelist, '" + htmlTagWhiteList + "'");
            }
        }
    }

}
