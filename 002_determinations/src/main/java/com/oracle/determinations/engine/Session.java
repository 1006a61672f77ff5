package com.oracle.determinations.engine;

import java.util.Date;

/**
 * A <code>Session</code> represents an active, stateful determination session. Sessions are created by a rulebase and
 * are used to store a user's responses to questions posed by the engine, as well as to run determinations.
 * <p>
 * The simplest session creation code consists of:
 * <pre><code>  Session session = Engine.INSTANCE.loadRulebase("rulebase").createSession();</code></pre>
 * 
 * To perform basic determinations, a <code>Session</code> allows for direct modification of entity instance attributes
 * and instances. The example below assumes the rulebase being modified includes an office administrator entity with a
 * Boolean attribute <code>vip</code>:
 * 
 * <pre><code>   EntityInstance global = session.getGlobalEntityInstance();
   Entity officeAdmin = session.getRulebase().getEntity("office administrator");
   EntityInstance admin = session.createEntityInstance(officeAdmin, global);
   Value value = global.getValue("all office administrators");
   value.setValue(admin);  // change "current" entity instance</code></pre>
 * 
 * Clients of <code>Session</code> objects may recieve notifications about changes made to all
 * entity instances and attributes. Listener objects implementing the
 * {@link AttributeChangeListener} or {@link InferencingListener} interface and can be added using the
 * <code>addAttributeChangeListener</code> or <code>addInferencingListener</code> method.
 * 
 *
 */
public interface Session
{
    /**
     * Returns the session local global entity instance.
     * @return The global entity instance.
     */
    EntityInstance getGlobalEntityInstance();

    /**
     * Creates and returns a new entity instance of the given entity, associated with a given parent.
     * @param entity The entity to create an instance of.
     * @param parent The parent <code>EntityInstance</code> of the new instance.
     * @return The created entity instance.
     */
    EntityInstance createEntityInstance(Entity entity, EntityInstance parent);

    /**
     * Returns the hypothetical entity instance for a given entity.
     * @param entity An <code>Entity</code>.
     * @return The hypothetical entity instance.
     */
    EntityInstance getHypotheticalEntityInstance(Entity entity);

    /**
     * Deletes the specified entity instance.
     * @param entInst An <code>EntityInstance</code> instance to delete.
     */
    void deleteEntityInstance(EntityInstance entInst);

    /**
     * Returns a {@link Rulebase} object that represents a rulebase on which this session will perform determinations.
     * @return A <code>Rulebase</code> instance.
     */
    Rulebase getRulebase();

    /**
     * Performs a pending re-computation of the session data.
     */
    void think();

    /**
     * Returns true if a call to {@link #think()} will result in new inferences being produced.
     * 
     * @return Whether a thinking operation is required or not.
     */
    boolean isThinkRequired();

    /**
     * Returns the <code>Formatter</code> instance that will be used to format attribute values.
     * @return Formatter instance.
     */
    Formatter getFormatter();

    /**
     * Sets a new <code>Formatter</code> instance to be used to format attribute values throughout the session.
     * @param formatter Custom formatter.
     */
    void setFormatter(Formatter formatter);

    /**
     * Returns the <code>CustomFunctionHandler</code> instance that will be used to call external custom functions
     * through the duration of this session.
     * @return The custom function handler.
     */
    CustomFunctionHandler getCustomFunctionHandler();

    /**
     * Sets a new <code>CustomFunctionHandler</code> instance to be used to call custom functions throughout this
     * session.
     * @param customFunctionHandler The custom function handler to set.
     */
    void setCustomFunctionHandler(CustomFunctionHandler customFunctionHandler);

    /**
     * Adds the specified inferencing listener to the session.
     * @param listener The listener to add.
     */
    void addInferencingListener(InferencingListener listener);

    /**
     * Removes the specified inferencing listener from the session.
     * @param listener The listener to remove.
     */
    void removeInferencingListener(InferencingListener listener);

    /**
     * Returns the session inferencing listeners.
     * @return An array of listeners.
     */
    InferencingListener[] getInferencingListeners();

    /**
     * Adds the specified attribute change listener to the session.
     * @param listener The listener to add.
     */
    void addAttributeChangeListener(AttributeChangeListener listener);

    /**
     * Removes the specified attribute change listener from the session.
     * @param listener The listener to remove.
     */
    void removeAttributeChangeListener(AttributeChangeListener listener);

    /**
     * Returns the session attribute change listeners.
     * @return An array of listeners.
     */
    AttributeChangeListener[] getAttributeChangeListeners();

    /**
     * The session id. It is a unique identification of a session.
     * @return The session id.
     */
    String getSessionId();

    /**
     * The current time for a session.
     * @param currTime A <code>java.util.Date</code> instance containing the current time.
     */
    void setCurrentTime(Date currTime);

    /**
     * The current time for a session.
     * @return A <code>Date</code> value.
     */
    Date getCurrentTime();

    /**
     * Indicates if an entity has been collected.
     * @param entity The entity whose collection is to check.
     * @return true if the entity is collected; false otherwise.
     */
    boolean isEntityCollected(Entity entity);

    /**
     * Returns the locale name used for localized text.
     * @return the locale used for localized text, or
     * <code>null</code> if none is specified.
     */

    String getLanguageLocale();

    /**
     * Obtain localized text for the current language locale.
     *
     * @return the <code>LocalizedText</code> used for the current locale, or
     * <code>null</code> if the locale could not be found.
     */

    LocalizedText getLocalizedText();

    /**
     * Makes the session use a second person default instead of the first
     * person when referring to the current entity in text.
     */
    void enableDefaultSecondPerson();
}
