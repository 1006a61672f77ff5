package com.oracle.determinations.engine;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <code>Rulebase</code> is the top node of the Determinations Engine semantic model. It is an abstraction of the concepts
 * of the rulebase used at run time, to hide implementation detail for compiled and deployed rulebases, and for any
 * alternate rulebase implementations.  A instance of this class may be obtained by calling
 * {@link Engine#loadRulebase(String)}, from which it is guaranteed to refer to the rulebase, and not the
 * fileset, loaded.
 */
public interface Rulebase
{
    /**
     * Return the global entity for the rulebase.
     * @return Returns the global entity.
     */
    Entity getGlobalEntity();

    /**
     * Return the entities for the rulebase.
     * @return Returns an unmodifiable <code>List</code> of the rulebase entities.
     */
    List getEntities();

    /**
     * Return the entities for the rulebase, sorted by their level in the hierarchy.
     * @return Returns an unmodifiable <code>List</code> of the rulebase entities sorted by their level in the
     * hierarchy.
     */
    List getEntitiesSortedByHierarchy();

    /**
     * Return the custom functions for the rulebase.
     * @return Returns an unmodifiable <code>List</code> of the names of the rulebase's custom functions.
     */
    List getCustomFunctions();

    /**
     * Returns the entity denoted by the specified name, or <code>null</code> if no such entity exists.
     * @param entityId An <code>entityId</code>.
     * @return Returns an entity.
     */
    Entity getEntity(String entityId);

    /**
     * Returns the named attribute for the named entity, or <code>null</code> if no such attribute exists.
     * @param entityId   An <code>entityId</code>.
     * @param attributeId An <code>attributeId</code> of an attribute on that entity.
     * @return Returns an attribute.
     */
    Attribute getAttribute(String entityId, String attributeId);

    /**
     * Returns the named relationship for the named entity, or <code>null</code> if no such relationship.
     * exists.
     * @param entityId   An <code>entityId</code>.
     * @param relationshipId An <code>relationshipId</code> of a relationship on that entity.
     * @return Returns a relationship.
     */
    Relationship getRelationship(String entityId, String relationshipId);

    /**
     * Return the number of rules found in the rulebase.
     * @return Returns the number of rules.
     */
    int getRuleCount();

    /**
     * Return the number of entities found in the rulebase.
     * @return Returns the number of entities.
     */
    int getEntityCount();

    /**
     * Return the number of relationships in the rulebase.
     * @return Returns the number of relationships.
     */
    int getRelationshipCount();

    /**
     * Return the relationships for the rulebase.
     * @return Returns an unmodifiable <code>List</code> of the rulebase relationships.
     */
    List getRelationships();

    /**
     * Return the number of attributes in the rulebase.
     * @return Returns the number of attributes.
     */
    int getAttributeCount();

    /**
     * Return the number of custom functions found in the rulebase.
     * @return Returns the number of custom functions.
     */
    int getCustomFunctionCount();

    /**
     * Obtain the locale used as the default for the rulebase.
     * <p>
     * This may be null if no client code has registered a default
     * locale.  In this case, the virtual-machine level default should
     * be used.
     * @return Returns the default locale used as for the rulebase.
     */
    String getLocale();

    /**
     * Obtain the locale used as the default language region for the
     * rulebase. If Oracle Policy Modeling region is enabled, this is
     * the region specified at rule compilation time.
     *
     * @return the default region used by the
     * rulebase or <code>null</code> if region was not specified at
     * rulebase compilation time.
     */
    String getRegion();

    /**
     * Return the hierarchical list of metadata about the rules found
     * in the rulebase.  The list is unmodifiable.
     * @return Returns the list of metadata entries.
     */
    List getRuleMetadata();

    /**
     * Obtain the value of an arbitrary property from the rulebase.
     * @param section the section in which to look for the property.
     * @param name The name of the property.
     * @return Returns the property value, or <code>null</code> if no
     * such property exists.
     */
    String getPropertyValue(String section, String name);

    /**
     * Obtain the value of an arbitrary property from the rulebase.
     * @param name The fully qualified name of the property, in the 
     * format "section.name".
     * @return Returns the property value, or <code>null</code> if no
     * such property exists.
     */
    String getPropertyValue(String name);

    /**
     * Get the (unmodifiable) properties map for this rulebase.
     * @return Returns the properties map.  Property names are
     * qualified with a section name, prefacing the section name to
     * the property, with a "." as separator.
     */
    Map getProperties();

    /**
     * Get the custom function handler for determinations.
     * @return Returns the custom function handler for this rulebase,
     * or <code>null</code> if there is none.
     */
    CustomFunctionHandler getCustomFunctionHandler();

    /**
     * Get a custom formatting implementation.  This may be null.
     * @return Returns a custom formatter for the rulebase, or
     * <code>null</code> if there is none.
     */
    Formatter getCustomFormatter();

    /**
     * Get a custom inferencing listener.  This may be null.
     * @return Returns a custom listener for inferencing, or
     * <code>null</code> if there is none.
     */
    InferencingListener getInferencingListener();

    /**
     * Obtain an unmodifiable list of locale names that the rulebase
     * supports localized text for.
     * @return Returns an unmodifiable list of locale names.
     */
    Collection getAvailableLocales();

    /**
     * Obtain the base name of the fileset that this rulebase used to
     * load.  The meaning of this property is defined solely by local
     * implementations of the engine.
     * @return Returns the base file name, or <code>null</code> if no
     * such file name was used to load the rulebase.
     */
    String getBaseFileName();

    /**
     * Obtains the default locale used for the rulebase.  The default
     * locale is the base locale for the compiled rulebase.  Text for
     * other locales may be accessed via
     * {@link #getLocalizedTextForLocale(String)}.
     *
     * @return Returns the default locale name, or <code>null</code> if none is
     * found.
     */

    String getDefaultLocale();

    /**
     * Retrieve the default localized text, from the compiled rules file.
     * @return Returns the default localized text, or null if it doesn't exist.
     */
    LocalizedText getDefaultLocalizedText();

    /**
     * Retrieve the localized text for the specified locale.
     * Typically this should be one of the values of the <code>Collection</code> returned by
     * {@link #getAvailableLocales()}.
     * @param locale Locale for which to retrieve localized text.
     * @return Returns the localizedText for that locale or null if it doesn't exist.
     */
    LocalizedText getLocalizedTextForLocale(String locale);

    /**
     * Return the date and time at which this rulebase was compiled
     * and deployed.
     * <p>
     * <strong>Note:</strong> This returned value is defined
     * according to the contract defined by concrete implementations.
     * @return Returns the build time.
     */
    Date getBuildTime();

    /**
     * Return the version string for a compiled rulebase.
     * @return Returns the version.
     */
    String getVersion();
    
    /**
     * Return the policy modeling version string for a compiled rulebase.
     * @return Returns the policy modeling version if defined
     * else returns null
     */
    String getPolicyModelingVersion();


}
