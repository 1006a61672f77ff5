package com.oracle.determinations.engine;

import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.PlatformClassLoader;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A local-engine-specific Rulebase implementation.
 */
public final class Rulebase implements Serializable, Cloneable
{
    /**
     * The name of the pre-defined "global" entity within Determinations.
     */
    public static final String GLOBAL_ENTITY_NAME     = "global";

    /**
     * The ID of the "global" entity scope within a Rulebase.
     */
    public static final String GLOBAL_ENTITY_SCOPE_ID = GLOBAL_ENTITY_NAME + '0';

    /**
     * The name of the pre-defined global entity attribute that supplies the
     * current date of a run.
     */
    public static final String ATTR_GLOBAL_CURRENT_DATE        = "_auto_current_date";

    /**
     * The name of the pre-defined global entity attribute that supplies the
     * current date and time of a run.
     */
    public static final String ATTR_GLOBAL_CURRENT_DATETIME    = "_auto_current_time";

  //----------------------------------------------------------------------------------------
  // Instance fields
  //----------------------------------------------------------------------------------------

    private          Entity                m_GlobalEntity;
    private          List                       m_Entities;
    private          List                       m_Relationships;
    private          Map                        m_EntitiesByName;

    private          List                       m_Rules;
    /**
     * Null until orderRules runs. After that it holds only rules, with no markers.
     */
    private          AbstractRule[]             m_OrderedRules;
    private          Object[]                   m_OrderedRulesAndMarkers;
    /**
     * Counts rules as they are added. orderRules resets it to the number of ordered rules, which
     * includes any containment rules it generated.
     */
    private          int                        m_RuleCount;

    private          List                       m_CustomFunctionDecls;
    private          List                       m_RulebaseListeners;

    private volatile SentenceText               m_DefaultSentenceText;
    private          Map                        m_SentenceTexts;

    private          List                       m_RuleMetadata;

    private          Map                        m_RulebaseProperties;   // <String,String>

    private          CustomFunctionHandler      m_CustomFunctionHandler;
    private          TimeZone                   m_TimeZone = TimeZone.getTimeZone("GMT");
    private          RulebaseVersion            m_VersionInfo;
    private          FormatterConfiguration     m_FormatterConfig;
    private          HashMap<String, HashMap<String, AttributeEnumeration>> m_EnumsByLocale =
                         new HashMap<String, HashMap<String, AttributeEnumeration>>();
    private          List<EnumFilter>           m_EnumFilters = new ArrayList<EnumFilter>();
    private          List<RuleScript>           m_RuleScripts = new ArrayList<RuleScript>();
    private transient RuleScriptRulebaseContext m_RuleScriptContext;
    private          com.oracle.determinations.util.contract.ModuleContract m_ModuleContract;

    private          String                     baseFileName;

    private          String                     m_Region;

    private          ContainmentModel           m_ContainmentModel;

    private transient PlatformClassLoader       m_CustomClassLoader;

    /**
     * Explicitly define the serialVersionUID
     */
    private static final long serialVersionUID = 2361423143954120545L;

    private String m_BuildNumber = null;
    private String m_OPMVersion = null;

    private Date m_BuildTime;

    /**
     * Creates a Rulebase instance.
     */
    public Rulebase()
    {
        m_Entities           = new ArrayList();
        m_Rules              = new ArrayList();
        m_Relationships      = new ArrayList();
        m_EntitiesByName     = new HashMap();

        // The global entity takes index 0 and is registered by name. It is therefore always first,
        // and addEntity("global") is rejected.
        m_GlobalEntity = new Entity(GLOBAL_ENTITY_NAME, 0, this);
        m_Entities.add(m_GlobalEntity);
        m_EntitiesByName.put(GLOBAL_ENTITY_NAME, m_GlobalEntity);

        m_CustomFunctionDecls = new ArrayList();
        m_RulebaseListeners   = new ArrayList();

        // Empty until setRuleMetadata is called. The setter stores its list as given, without
        // wrapping it.
        m_RuleMetadata = Collections.EMPTY_LIST;
        m_RulebaseProperties = Collections.EMPTY_MAP;

        m_SentenceTexts = new ArrayMap();

        // Add hidden global attributes for the current date and date/time of a run.
        // Used for date calculations.
        m_GlobalEntity.addHiddenAttribute(ATTR_GLOBAL_CURRENT_DATE, AttributeType.DATE);
        // Every rulebase gets these two hidden attributes on the global entity at construction.
        m_GlobalEntity.addHiddenAttribute(ATTR_GLOBAL_CURRENT_DATETIME, AttributeType.DATETIME);
    }

    /**
     * Loads the policy model in the given zip file.
     */
    public static Rulebase getRulebase(String path)
    {
        try
        {
            return RulebaseLoader.loadRulebase(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)));
        }
        catch (IOException ex)
        {
            throw new com.oracle.determinations.engine.exceptions.RulebaseLoadException("Can not read policy model " + path + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Loads the policy model zip read from the stream.
     */
    public static Rulebase getRulebase(java.io.InputStream stream)
    {
        return RulebaseLoader.loadRulebase(new FilesContainerWithZip(stream));
    }

    /**
     * The time zone in which the model's dates and date-times are read (the "timezone" attribute of
     * rulebase.xml; GMT when absent).
     */
    public TimeZone getTimeZone()
    {
        return m_TimeZone;
    }

    public String getTimeZoneID()
    {
        return m_TimeZone.getID();
    }

    void setTimeZone(TimeZone timeZone)
    {
        m_TimeZone = timeZone;
    }

    void setVersionInfo(RulebaseVersion versionInfo)
    {
        m_VersionInfo = versionInfo;
        if (versionInfo != null)
        {
            m_BuildTime = versionInfo.getBuildTime();
            m_BuildNumber = versionInfo.getBuildNumber();
            m_OPMVersion = versionInfo.getOPMVersion();
        }
    }

    public RulebaseVersion getVersionInfo()
    {
        return m_VersionInfo;
    }

    /** The deployment identifier from version.xml, or null. */
    public String getID()
    {
        return m_VersionInfo != null ? m_VersionInfo.getID() : null;
    }

    public String getOPMVersion()
    {
        return m_OPMVersion;
    }

    void setFormatterConfig(FormatterConfiguration config)
    {
        m_FormatterConfig = config;
    }

    public FormatterConfiguration getFormatterConfig()
    {
        if (m_FormatterConfig == null) {m_FormatterConfig = FormatterConfiguration.getFormatterConfig(null);}
        return m_FormatterConfig;
    }

    /**
     * The locale of the model's region (the region attribute of rulebase.xml, else the formatter
     * configuration's region), used for number and time formats.
     */
    public java.util.Locale getRegionLocale()
    {
        String region = m_Region != null ? m_Region : getFormatterConfig().getRegion();
        int sep = region.lastIndexOf('-');
        return sep < 0 ? new java.util.Locale(region) : new java.util.Locale(region.substring(0, sep), region.substring(sep + 1));
    }

    void setEnumsByLocale(HashMap<String, HashMap<String, AttributeEnumeration>> enumsByLocale)
    {
        m_EnumsByLocale = enumsByLocale;
    }

    /**
     * The enumeration with the given id for the locale (or its nearest parent locale, or the
     * default locale); null when there is none.
     */
    public AttributeEnumeration getEnumeration(String enumId, String locale)
    {
        for (String loc = locale; loc != null; loc = RulebaseLoader.getParentLocale(loc))
        {
            HashMap<String, AttributeEnumeration> enums = m_EnumsByLocale.get(loc);
            if (enums != null && enums.containsKey(enumId)) {return enums.get(enumId);}
        }
        String def = getDefaultLocale();
        HashMap<String, AttributeEnumeration> enums = def != null ? m_EnumsByLocale.get(def) : null;
        if (enums == null && m_EnumsByLocale.size() > 0) {enums = m_EnumsByLocale.values().iterator().next();}
        return enums != null ? enums.get(enumId) : null;
    }

    /**
     * Makes the filters of the attributes that name an enumeration filter attribute, the filter
     * attributes' own filters first, so one pass over them settles chained filters.
     */
    void orderEnumFilters()
    {
        List<EnumFilter> ordered = new ArrayList<EnumFilter>();
        HashSet<Attribute> done = new HashSet<Attribute>();
        for (Iterator it = m_Entities.iterator(); it.hasNext();)
        {
            for (Attribute attr : ((Entity) it.next()).getAttributes())
            {
                addEnumFilter(attr, ordered, done, new HashSet<Attribute>());
            }
        }
        m_EnumFilters = ordered;
    }

    private void addEnumFilter(Attribute attr, List<EnumFilter> ordered, HashSet<Attribute> done, HashSet<Attribute> visiting)
    {
        Attribute filterAttr = attr.getEnumFilterAttribute();
        if (filterAttr == null || done.contains(attr)) {return;}
        if (!visiting.add(attr)) {throw new com.oracle.determinations.engine.exceptions.RulebaseLoadException("Enumeration filters form a cycle at " + attr.getName());}
        addEnumFilter(filterAttr, ordered, done, visiting);
        ordered.add(new EnumFilter(attr, filterAttr));
        done.add(attr);
    }

    List<EnumFilter> getEnumFilters()
    {
        return m_EnumFilters;
    }

    void setRuleScripts(List<RuleScript> scripts)
    {
        m_RuleScripts = scripts;
    }

    List<RuleScript> getRuleScripts()
    {
        return m_RuleScripts;
    }

    void setRulebaseScriptContext(RuleScriptRulebaseContext context)
    {
        m_RuleScriptContext = context;
    }

    RuleScriptRulebaseContext getRulebaseScriptContext()
    {
        return m_RuleScriptContext;
    }

    /**
     * The module contract (the JSON interfaces the model offers, from the model's contract.json);
     * null when the model has none.
     */
    public com.oracle.determinations.util.contract.ModuleContract getModuleContract()
    {
        return m_ModuleContract;
    }

    void setModuleContract(com.oracle.determinations.util.contract.ModuleContract contract)
    {
        m_ModuleContract = contract;
    }

    /**
     * The attribute or relationship of that name, in whichever entity holds it; null when none.
     */
    public ModelItem getAttributeOrRelationship(String name)
    {
        for (Iterator it = m_Entities.iterator(); it.hasNext();)
        {
            Entity ent = (Entity) it.next();
            Attribute attr = ent.getAttribute(name);
            if (attr != null) {return attr;}
            Relationship rel = ent.getRelationship(name);
            if (rel != null) {return rel;}
        }
        return null;
    }

    /**
     * The upload group of that name, in whichever entity holds it; null when none.
     */
    public UploadGroup getUploadGroup(String name)
    {
        for (Iterator it = m_Entities.iterator(); it.hasNext();)
        {
            UploadGroup group = ((Entity) it.next()).getUploadGroup(name);
            if (group != null) {return group;}
        }
        return null;
    }
    
    public void setCustomClassLoader(PlatformClassLoader classLoader){
        m_CustomClassLoader = classLoader;
    }
    
    public PlatformClassLoader getCustomClassLoader(){
        return m_CustomClassLoader;
    }
    
    /**
     * Sets the default sentence text to use for the rulebase.
     * @param text the default sentence text
     */
    protected void setDefaultSentenceText (SentenceText text)
    {
        m_DefaultSentenceText = text;
    }

    /**
     * Sets the rule metadata list
     *
     * @param rootNode
     */
    protected void setRuleMetadata(List rootNode) {
        m_RuleMetadata = rootNode;
    }

    /**
     * Sets properties for this object
     * @param properties   the <String,String> Map of properties
     */
    protected void setProperties(Map properties) {
        // Wrapped, not copied, so later changes to the caller's map show through.
        m_RulebaseProperties = Collections.unmodifiableMap(properties);
    }

    /**
     * Returns properties for this object
     * @return properties   the <String,String> Map of properties
     */
    public Map getProperties() {
        return m_RulebaseProperties;
    }

    /**
     * Returns the custom function handler for this rulebase, if any.
     *
     * @return the custom function handler for this rulebase, if any
     */
    public CustomFunctionHandler getCustomFunctionHandler() {
        // Null unless a handler was set; the custom functions of the model then fail to evaluate.
        return m_CustomFunctionHandler;
    }

    public void setCustomFunctionHandler(CustomFunctionHandler handler) {
        m_CustomFunctionHandler = handler;
    }

    /**
     * Helper method that looks up a requested property in the rulebase
     * properties collection, returning the found value, or <code>null</code> if
     * it is not found. This convenience method is equivalent to a prior call to
     * {@link #getProperties}, followed by a call to
     * <code>getProperties().get(name)</code>.
     *
     * @param  name  the name of the property being sought
     * @return the value of the requested property or <code>null</code> if it is
     *         not found
     */
    public String getPropertyValue(String name) {
        // The cast assumes String values; any other value type throws ClassCastException.
        return (String) m_RulebaseProperties.get(name);
    }

    /**
     * Helper method that looks up a requested property in the rulebase
     * properties collection, returning the found value, or
     * <code>defaultValue</code> if it is not found. This convenience method is
     * equivalent to a prior call to {@link #getProperties}, followed by a call
     * to <code>getProperties().get(name)</code>, except that it returns the
     * supplied default value instead of <code>null</code>.
     *
     * @param  name value the name of the property being sought
     * @param  defaultValue the value to return if the property is not found
     * @return the value of the requested property or <code>defaultValue</code>
     *         if it is not found
     */
    public String getPropertyValue(String name, String defaultValue) {
        // This uses containsKey, so a key present with a null value returns null rather than the
        // default.
        if (m_RulebaseProperties.containsKey(name)) {
            return (String) m_RulebaseProperties.get(name);
        }
        return defaultValue;
    }


    /**
     * <b>Internal -- not part of the public API</b><br/>
     * (See the comments for addRule)
     *
     * @param container The entity to which the attribute should be added.
     * @param name
     * @param ruleburstType
     *
     * @return the added attribute
     */
    protected static Attribute addAttribute
        (final Entity container, final String name, byte ruleburstType)
     {
        return container.addAttribute(name, ruleburstType);
    }

    /**
     * <b>Internal -- not part of the public API</b><br/>
     * (See the comments for addRule)
     *
     * @param container The entity to which the order should be added.
     * @param name
     *
     * @return the added order
     */
    protected static LocalOrder addOrder(final Entity container, final String name)
    {
        return container.addOrder(name);
    }

    /**
     * Adds a rule to this rulebase.
     *
     * <p><b>Implementation notes</b></p>
     *
     * <p>The rules are maintained in a list until orderRules is called.</p>
     *
     * <p>This method registers the rule with all objects it proves and all
     * attributes and relationships that it uses.</p>
     *
     * @param rule the Rule to add to the Rulebase
     */
    public void addRule(AbstractRule rule)
    {
        // Only valid before orderRules, which sets m_Rules to null. The rule is listed and counted
        // before its proved objects are checked below.
        m_Rules.add(rule);
        m_RuleCount++;

        // register the rule with all proved/used attributes etc.

        Iterator provedIter = rule.getProvedObjects().iterator();

        while(provedIter.hasNext())
        {
            Object o = provedIter.next();

            // Each proved object must be one of these four types. An entity proved by a rule that
            // is not an EntityInstanceRule is accepted but not registered.
            if(o instanceof Attribute)
            {
                ((Attribute)o).setProvingRule(rule);
            }
            else if(o instanceof Relationship)
            {
                ((Relationship)o).setProvingRule(rule);
            }
            else if(o instanceof LocalOrder)
            {
                ((LocalOrder)o).setProvingRule(rule);
            }
            else if (o instanceof Entity)
            {
                // There is a proved entity; entity instance rules are
                // registered as instance creation rules of that entity.
                if (rule instanceof EntityInstanceRule)
                {
                    ((Entity)o).addInstanceCreationRule((EntityInstanceRule)rule);
                }
            }
            else
            {
                throw new IllegalArgumentException("rule proves an unknown object type");
            }
        }

        Iterator usedIter = rule.getDependentObjects().iterator();

        while(usedIter.hasNext())
        {
            Object o = usedIter.next();

            // Dependent objects of any other type are ignored without error.
            if(o instanceof Attribute)
            {
                ((Attribute)o).addReferencingRule(rule);
            }
            else if(o instanceof Relationship)
            {
                ((Relationship)o).addReferencedRule(rule);
            }
        }

        // Runs only after the rule is registered with its proved and used objects.
        RuleDirtyTreeBuilder dirtyTreeBuilder = new RuleDirtyTreeBuilder(rule);
        rule.visitExpressions(dirtyTreeBuilder, null);
    }


    /**
     * <b>Internal -- not part of the public API</b>
     * @param name The name of the custom function.
     *   if custom function name is <code>null</code>, then we add default name
     *    "CallCustomFunction"
     * @param returnType the type of the return attribute
     * @param parameterTypes an array of AttributeTypes for
     *        the function parameters, or null for no parameters
     *        
     * @return the resolved CustomFunctionDeclaration
     */
    protected CustomFunctionDeclaration resolveOldCustomFunctionDecl (
        final String name, final byte returnType, final byte[] parameterTypes)
     {
        String cfName = name;

        // A null name becomes the default function name.
        if (cfName == null) {
            cfName = "CallCustomFunction";
        }

        final CustomFunctionDeclaration decl = new CustomFunctionDeclaration(
            cfName, returnType, parameterTypes);

        // check if there is already a matching definition;
        // if so, the existing declaration is reused
        final int count = m_CustomFunctionDecls.size();

        // Linear search using CustomFunctionDeclaration.equals. An equal signature returns the
        // existing instance, so repeated calls share one declaration.
        for (int i = 0; i < count; i++) {
            final CustomFunctionDeclaration curr =
                (CustomFunctionDeclaration)m_CustomFunctionDecls.get(i);

            if (decl.equals(curr)) {
                return curr;
            }
        }

        // no matching declaration yet: add this signature to the function list
        m_CustomFunctionDecls.add(decl);

        return decl;
    }


    /**
     * <b>Internal -- not part of the public API</b><br/>
     * The custom function is added as part of the rulebase loading.
     * Custom functions are kept in the order in which they are added.
     *
     * @param customFunction The function declaration to add.
     */
    protected void addCustomFunction(CustomFunctionDeclaration customFunction)
    {
        // Unlike resolveOldCustomFunctionDecl, this does not check for duplicates. Insertion order
        // is kept.
        m_CustomFunctionDecls.add(customFunction);
    }

    public void addRulebaseListener(RulebaseListener listener)
    {
        m_RulebaseListeners.add(listener);
    }

    public List<RulebaseListener> getRulebaseListeners()
    {
        return Collections.unmodifiableList(m_RulebaseListeners);
    }


    /**
     * Returns the default sentence text of the rulebase, if any.
     * @return The default sentence text of the rulebase.
     */
    protected SentenceText getDefaultSentenceText()
    {
        return m_DefaultSentenceText;
    }

    public LocalizedText getDefaultLocalizedText() {
        return m_DefaultSentenceText;
    }

    /**
     * Adds an entity to this rulebase, with this new entity as a root entity.
     * @param name The name of the entity
     * @return The new entity
     */
    public Entity addEntity(String name)
    {
        // Entity names are unique across the rulebase, and that includes the pre-registered global
        // entity.
        if(m_EntitiesByName.containsKey(name))
        {
            throw new IllegalArgumentException("An Entity named " + name + " already exists in the rulebase");
        }

        // An entity's index always equals its position in m_Entities.
        Entity entity = new Entity(name, m_Entities.size(), this);
        m_Entities.add(entity);
        m_EntitiesByName.put(name, entity);

        return entity;
    }


    /**
     * Adds an entity to this rulebase, as a child entity
     * of the specified entity using the specified name and containment relationship
     * types.
     *
     * @param containingEntity the entity that is to contain this new entity.
     * @param forwardName Forward name of containment relationship.
     * @param forwardSID Forward sid of containment relationship
     * @param reverseName Reverse name of containment relationship.
     * @param reverseSID Reverse sid of containment relationship
     * @return The new entity
     */
    public Entity addEntity(final String name, final Entity containingEntity,
                                 final RelationshipType relType,
                                 final String forwardName, final String forwardSID,
                                 final String reverseName, final String reverseSID)
     {
        // The entity is created and registered before its containment relationship. It therefore
        // stays in the rulebase even if the relationship step throws.
        final Entity newEntity = addEntity(name);

        final Relationship containmentRel =
            addRelationship(containingEntity, newEntity, relType,
                            forwardName, forwardSID, reverseName, reverseSID, true);

        newEntity.setContainingRelationship(containmentRel);
        containingEntity.addChildEntity(newEntity);

        return newEntity;
    }


    /**
     * Helper method to add a relationship between two entities.
     * @param source the source entity
     * @param target the target entity
     * @param relType The type of relationship - including cardinality.
     * @param forwardName Forward name of the relationship.
     * @param forwardSID Forward sid of the relationship
     * @param reverseName Reverse name of the relationship.
     * @param reverseSID Reverse sid of the relationship
     * @return the resulting "forward" relationship
     */
    public Relationship addRelationship (
        final Entity source, final Entity target, final RelationshipType relType,
        final String forwardName, final String forwardSID,
        final String reverseName, final String reverseSID)
     {
        return addRelationship(source, target, relType, forwardName, forwardSID,
                               reverseName, reverseSID, false);
    }

    /**
     * Helper method to add a relationship between two entities.
     * @param source the source entity
     * @param target the target entity
     * @param relType The type of relationship - including cardinality.
     * @param forwardName Forward name of the relationship.
     * @param forwardSID Forward sid of the relationship
     * @param reverseName Reverse name of the relationship.
     * @param reverseSID Reverse sid of the relationship
     * @param isContainment whether it is a containment relationship
     * @return the resulting "forward" relationship
     */
    Relationship addRelationship (
        final Entity source, final Entity target, final RelationshipType relType,
        final String forwardName, final String forwardSID,
        final String reverseName, final String reverseSID, boolean isContainment)
     {
        // Forward and reverse relationships get consecutive indices matching their list positions.
        // Example: the first pair added gets 0 and 1.
        final Relationship forwardRel =
            new Relationship(forwardSID, source, target, forwardName, relType,
                                  isContainment, true, m_Relationships.size());

        m_Relationships.add(forwardRel);

        final Relationship reverseRel =
            new Relationship(reverseSID, target, source, reverseName, relType.reverse(),
                                  isContainment, false, m_Relationships.size());

        m_Relationships.add(reverseRel);

        // Each half points to the other, so either direction can reach its counterpart.
        forwardRel.setSymmetricRelationship(reverseRel);
        reverseRel.setSymmetricRelationship(forwardRel);

        source.addRelationship(forwardRel);
        target.addRelationship(reverseRel);

        return forwardRel;
    }

    /**
     * Indicates whether <code>scopeId</code> corresponds to the top-level scope,
     * i.e. "global0", in a Rulebase.
     *
     * @param  scopeId the scope ID value being tested
     * @return <code>true</code> iff <code>scopeID</code> is the top-level scope,
     *         i.e. the global scope.
     */
    public static boolean isGlobalScopeId(String scopeId) {
        // The constant is the receiver, so a null scopeId returns false instead of throwing.
        return GLOBAL_ENTITY_SCOPE_ID.equals(scopeId);
    }


    /**
     * Returns a <code>Entity</code> handle to the pre-defined global entity.
     * @return the pre-defined global entity
     */
    public Entity getGlobalEntity() {
        return m_GlobalEntity;
    }

    public List<Entity> getEntities()
    {
        return Collections.unmodifiableList(m_Entities);
    }

    public List getEntitiesSortedByHierarchy() {
        // Depth-first pre-order starting at the global entity, so entities not reachable from it
        // are left out. Example: global with children A (which contains A1) and B gives global, A,
        // A1, B.
        List sortedEntityList = hierarchySortHelper(m_GlobalEntity);
        return Collections.unmodifiableList(sortedEntityList);
    }

    private List hierarchySortHelper(Entity ent) {
        List sortedEntityList = new ArrayList();
        sortedEntityList.add(ent);
        List childEntities = ent.getChildEntities();
        int childEntitiesSize = childEntities.size();
        for (int i=0; i<childEntitiesSize; i++) {
            Entity childEnt = (Entity)childEntities.get(i);
            sortedEntityList.addAll(hierarchySortHelper(childEnt));
        }
        return sortedEntityList;
    }

    public List<Relationship> getRelationships()
    {
        return Collections.unmodifiableList(m_Relationships);
    }

    public List getCustomFunctions()
    {
        return Collections.unmodifiableList(m_CustomFunctionDecls);
    }

    public AbstractRule[] getOrderedRules()
    {
        // Null before orderRules. The internal array is returned, not a copy.
        return m_OrderedRules;
    }

    protected Object[] getOrderedRulesAndMarkers()
    {
        return m_OrderedRulesAndMarkers;
    }

    public Entity getEntity(String name)
    {
        return (Entity)m_EntitiesByName.get(name);
    }

    public Attribute getAttribute(String attrName, String entityName)
    {
        Entity entity = (Entity)m_EntitiesByName.get(entityName);

        if(entity == null)
        {
            return null;
        }

        return entity.getAttribute(attrName);
    }


    /**
     * The relationship of that name, in whichever entity holds it; null when none.
     */
    public Relationship getRelationship(String relName)
    {
        for (Iterator it = m_Entities.iterator(); it.hasNext();)
        {
            Relationship rel = ((Entity) it.next()).getRelationship(relName);
            if (rel != null) {return rel;}
        }
        return null;
    }

    public Relationship getRelationship(String relName, String entityName)
    {
        Entity entity = (Entity)m_EntitiesByName.get(entityName);

        if(entity == null)
        {
            return null;
        }

        return entity.getRelationship(relName);
    }

    /**
     * Linearizes the rules in this rulebase. This call is necessary for a rulebase before
     * it can be evaluated using an inference engine. No further rules may be added
     * after ordering.
     * <p/>
     * The resulting ordering is available in the OrderedRules property.
     */
    public void orderRules()
    {
        // A null m_Rules marks the rulebase as already ordered, so a second call throws.
        if(m_Rules == null)
        {
            throw new IllegalStateException("Cannot order rules, they have already been ordered");
        }

        // First, for every inferred entity, collect the non-containment relationships
        // concluded by its instance rules into a single containment rule.

        Iterator entityIter = m_Entities.iterator();

        while(entityIter.hasNext())
        {
            Entity entity = (Entity)entityIter.next();

            // Each inferred entity gets at most one containment rule. It gathers only the
            // non-containment relationships concluded by the entity's instance rules.
            if(entity.isInferred())
            {
                EntityInstanceContainmentRule containmentRule = null;

                Iterator inferredInstanceRulesIter = entity.getInstanceCreationRules().iterator();

                while(inferredInstanceRulesIter.hasNext())
                {
                    EntityInstanceRule rule = (EntityInstanceRule)inferredInstanceRulesIter.next();

                    if(!rule.getConcludingRelationship().isContainmentRelationship())
                    {
                        if(containmentRule == null)
                        {
                            containmentRule = new EntityInstanceContainmentRule(entity);
                        }
                        containmentRule.addInferredInstanceRelationship(rule.getConcludingRelationship());
                    }
                }

                if(containmentRule != null)
                {
                    // Added through addRule so the new rule is registered and also linearized
                    // below.
                    addRule(containmentRule);
                }
            }
        }

        // Now we start the real linearization

        RuleLinearizer linearizer = new RuleLinearizer();

        // This list now includes any containment rules generated above.
        Iterator iter = m_Rules.iterator();

        while(iter.hasNext())
        {
            AbstractRule rule = (AbstractRule)iter.next();
            linearizer.addRule(rule);
        }

        // The result mixes rules with marker objects. Both are kept in order in
        // m_OrderedRulesAndMarkers.
        List linearRules = linearizer.linearize();

        m_OrderedRulesAndMarkers = new Object[linearRules.size()];

        // A first pass counts only the rules, so that m_OrderedRules can be sized exactly.
        int ruleCount = 0;
        iter = linearRules.iterator();

        while(iter.hasNext())
        {
            Object item = iter.next();
            if (item instanceof AbstractRule) {
                ruleCount++;
            }
        }

        m_OrderedRules = new AbstractRule[ruleCount];

        int nextID = 0;
        int ruleAndMarkerPos = 0;
        iter = linearRules.iterator();

        while(iter.hasNext())
        {
            Object item = iter.next();

            m_OrderedRulesAndMarkers[ruleAndMarkerPos++] = item;

            if (item instanceof AbstractRule) {
                AbstractRule rule = (AbstractRule)item;
                // Rule IDs are dense, from 0 to n-1 in linear order, and equal each rule's index
                // in m_OrderedRules. Example: [rule, marker, rule] gives IDs 0 and 1 and a
                // rules-and-markers array of length 3.
                int nID = nextID++;
                m_OrderedRules[nID] = rule;
                rule.setID(nID);
            }
        }

        m_RuleCount = nextID;

        iter = getEntities().iterator();
        while(iter.hasNext())
        {
            Entity e = (Entity)iter.next();
            // Entities are rebuilt only after every rule has its final ID.
            e.rebuild();
        }

        // Discard the non-ordered rule list.
        m_Rules = null;
    }

    public int getRuleCount()
    {
        return m_RuleCount;
    }

    public int getEntityCount()
    {
        return m_Entities.size();
    }

    public int getRelationshipCount()
    {
        return m_Relationships.size();
    }


    public int getAttributeCount()
    {
        // Sums attribute counts over all entities. The hidden global attributes are included if
        // the entity counts them.
        int count = m_Entities.size();
        int total = 0;

        for(int i = 0; i < count; i++)
        {
            Entity e = (Entity)m_Entities.get(i);
            total += e.getAttributeCount();
        }

        return total;
    }

    public int getCustomFunctionCount()
    {
        return m_CustomFunctionDecls.size();
    }

    /**
     * Returns the default locale of the rulebase, or <code>null</code> if there is
     * no such locale.
     * @return the default locale of the rulebase, or <code>null</code> if there is
     * no such locale.
     */
    public String getLocale() {
        String locale = null;
        if (m_DefaultSentenceText != null) {
            locale = m_DefaultSentenceText.getLanguageLocale();
        }
        return locale;
    }


    /**
     * Returns the rule metadata
     *
     * @return list of RuleNode's
     */
     public List getRuleMetadata() {
         return m_RuleMetadata;
     }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object
     */
    public String toString() {
        return "Rulebase { Number of rules = " + m_RuleCount + " ; number of attributes = " +
            getAttributeCount() + " ; number of relationships = " + m_Relationships.size() +
            " ; number of entities = " + m_Entities.size() + " ; number of custom functions = " +
            m_CustomFunctionDecls.size() + " }";
    }


    /**
     * Returns a shallow copy of this rulebase.
     *
     * @return a shallow copy of this object
     */
    public Object clone() {
        try {
            // Shallow copy: entity, rule and relationship lists and maps are shared with the
            // original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("Cloneable object threw CloneNotSupportedException");
        }
    }



  //----------------------------------------------------------------------------------------
  // Internal
  //----------------------------------------------------------------------------------------

    /**
     * Internal, package-private method that registers sentence text for its
     * locale, unless text for that locale is already registered.
     *
     * @param  sentenceText the sentence text object to be added to this rulebase
     */
    void addLocaleSentenceText(final SentenceText sentenceText)
    {
        String locale = sentenceText.getLanguageLocale();
        // A null locale is stored under the empty key. The first text registered for a locale
        // wins, and later ones are ignored.
        if (locale == null) {
            locale = "";
        }
        if ( ! m_SentenceTexts.containsKey(locale)) {
            m_SentenceTexts.put(locale, sentenceText);
        }
    }

    /**
     * Internal, package-private method that finds the sentence text for a
     * requested locale string, falling back to parent locales.
     *
     * @param  localeString the locale string identifying the locale of the
     *         sentence text being sought.
     * @return the corresponding sentence text object or <code>null</code>
     *         if no corresponding sentence text object exists
     */
    SentenceText sentenceTextForLocale(String localeString) {
        // Walks up the parent locales until a match is found or the locale becomes null or empty.
        // The most specific registered text wins.
        while ((localeString != null) && (localeString.length() > 0)) {
            SentenceText text = (SentenceText) m_SentenceTexts.get(localeString);
            if (text != null) {
                return text;
            }
            localeString = RulebaseLoader.getParentLocale(localeString);
        }
        // A session in a locale the model has no text for uses the model's default text.
        return m_DefaultSentenceText;
    }


    /**
     * Returns a localized text object for the specified locale.
     *
     * @param  localeString the requested locale.
     * @return a LocalizedText object for the requested locale or
     *         <code>null</code> if no such object is available.
     */
    public LocalizedText getLocalizedTextForLocale(String localeString) {
        while ((localeString != null) && (localeString.length() > 0)) {
            SentenceText text = (SentenceText) m_SentenceTexts.get(localeString);
            if (text !=  null) {
                return text;
            }
            localeString = RulebaseLoader.getParentLocale(localeString);
        }
        // A session in a locale the model has no text for uses the model's default text.
        return m_DefaultSentenceText;
    }

    /**
     * Returns the default locale as a language tag, such as "en-US".
     * @return a language tag for the default locale of this object or
     *         <code>null</code> if no default locale has been set
     */
    public String getDefaultLocale() {
        return (m_DefaultSentenceText != null) ? m_DefaultSentenceText.getLanguageLocale() : null;
    }

    /**
     * Returns a collection of language tags representing the locales that are
     * supported by this rulebase.
     * @return a collection of language tags representing the locales that are
     *         supported by this object.
     */
    public Collection getAvailableLocales() {
        final HashSet localeSet = new HashSet();
        // Copied into a new set, so later registrations do not appear in the returned collection.
        localeSet.addAll(m_SentenceTexts.keySet());
        return Collections.unmodifiableCollection(localeSet);
    }

    public void setBaseFileName(String baseFileName) {
        this.baseFileName = baseFileName;
    }

    /**
     * {@inheritDoc}
     */
    public String getBaseFileName() {
        return baseFileName;
    }

    /**
     * @param region the region property to set
     */
    protected void setRegion(String region) {
        this.m_Region = region;
    }

    public String getRegion() {
        return m_Region;
    }

    public ContainmentModel getContainmentModel() {
        return m_ContainmentModel;
    }

    void setContainmentModel(ContainmentModel m_ContainmentModel) {
        this.m_ContainmentModel = m_ContainmentModel;
    }

    void setBuildTime(Date buildTime) {
        m_BuildTime = buildTime;
    }

    void setBuildNumber(String buildNumber) {
        m_BuildNumber = buildNumber;
    }

    void setOPMVersion(String version) {
        m_OPMVersion = version;
    }

    /**
     * {@inheritDoc}
     */
    public Date getBuildTime() {
        return m_BuildTime;
    }

    /**
     * Gets the specific build number for this rulebase
     *
     * @return Arbitrary build-identifying string
     */
    public String getVersion() {
        return m_BuildNumber;
    }

    /**
     * Get Policy modeling version.
     */
    public String getPolicyModelingVersion() {
        return m_OPMVersion;
    }

}
