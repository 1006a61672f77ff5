package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.TransactionException;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.engine.util.AttributeValueResetListener;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.engine.xds.SessionImportUtils;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A session is a proxy for a single thread of inferencing (or 'a case').  It contains both the entity instance hierarchy
 * established for this case and the inference cache produced as the inferencing process is carried out.  When a session
 * is created only the global entity instance exists; further entity instances are created on demand.
 *
 * The name of every entity instance must be unique across all entity instances for the same entity within a session.
 */
public final class Session {
	//Baseline policy model for this session (set on construction)
	private Rulebase m_Rulebase;
	//The state of the rules (dirty or not)
	//(The indices of the arrays correspond to rule nodes' ID values)
	private boolean m_DirtyRules[]; //set to true when dirtied and false once the rule has been updated
        /**
         * Indexed by script ID. Null when the model has no script context.
         */
        private boolean[] m_DirtyScripts;
	
	//The date and time used by the session instead of the system date
	Date m_SessionCurrentDateTime;
	/**
	 * Calendar date of the session time, taken in the rulebase time zone.
	 */
	YearMonthDay m_SessionCurrentDate;

	//The entity instance hierarchy
	//(The indices of the arrays correspond to the indices of the entity nodes in the rule base)
	private final EntityInstance m_Global;
    /**
     * All per-entity arrays are indexed by entity slot. A slot stays null until its first instance
     * is attached.
     */
    protected List<EntityInstance> m_Instances[];
    /**
     * One row per entity, indexed by instance id. Deleted and unused ids hold null.
     */
    protected EntityInstance m_InstancesById[][];
    protected Map<String, EntityInstance> m_InstanceNames[];
    /**
     * Next instance id to issue per entity slot.
     */
    private int m_InstanceIds[];
    /**
     * At most one hypothetical instance per entity, created on first request.
     */
    private EntityInstance m_HypotheticalInstances[];
	private boolean m_EntityCollected[]; //Indicates when all the entity instances for this particular entity node are known
	private boolean m_DirtyRelationships[];
    /**
     * Starts true so the first think always runs.
     */
    private boolean m_ThinkRequired = true;

	//Cached list of interested event listeners (upt-to-date versions of Engine's and Rulebase's global event listener lists are held)
	protected List<InferencingListener> m_InferencingListeners;
	protected List<AttributeChangeListener> m_AttributeChangeListeners;
        protected List<AttributeValueResetListener> m_ValueResetListeners;
	
	//Formatter for this session based on its locale
	private DefaultFormatter m_Formatter;
	//The id of this session for non-local public display
	private String m_SessionId;
	//Whether the session is currently undergoing a thinking cycle
	private boolean m_Thinking;
	// if true then might need to delete inferred objects
	private boolean m_SomeAttributeChanged;
	// if true then might need to delete inferred objects
	private boolean m_SomeRelationshipChanged;

	/**
	 * Only ever appended to by this class.
	 */
	private StringBuilder m_ThinkLog = new StringBuilder();

    // Strictly monotonically increasing counter that represents the state of the session.
    // The state is considered changed when new inferencing is required or when user input is provided.
    // This counter should not increase as a result on an inferencing cycle
    private long m_StateCounter = 0;

    private final SentenceText m_SessionSentenceText;
    private RuleScriptSessionContext m_ScriptContext;

    private transient Random m_Random;

    private static int MAX_LOOP_COUNT = 3000;

    private DataTransaction currentTransaction = null;

    private OrderRegistry m_Orders;

    private RelationshipRegistry m_RelationshipRegistry;

    private final ExternalEntityHandler m_ExternalEntityHandler;
    /**
     * Filled by markEntitiesToPopulate during a think step and handed to the external handler
     * after it.
     */
    private List<EntityInstance> m_ExternallyPopulatedInstances = new ArrayList<EntityInstance>();

    //Whether this is the first attempt to think this session
    private boolean m_IsFirstThinkStep = true;
    //Linear index of the rule that the thinking is currently at
    private int m_ThinkStepLinearIndex = -1;

    /**
     * Creates a new session for the supplied policy model, using the policy model's default locale
     * for all formatting activities
     * @param model a valid policy model.
     */
    public Session(Rulebase model)
	{
	    this(model, model.getDefaultLocale(), null);
	}

    /**
     * Creates a new session for the supplied policy model, using the supplied locale
     * for all formatting activities.
     * @param model a valid policy model.
     * @param locale a locale string to support in multilingual models
     */
    public Session(Rulebase model, String locale)
	{
	    this(model, locale, null);
	}

    public Session(Rulebase model, String locale, ExternalEntityHandler queryHandler)
	{
        m_SessionId = Engine.INSTANCE.nextSessionId();
        m_Rulebase = model;

		//Initialize our rule-related arrays
        int nRuleCount = model.getRuleCount();
        m_DirtyRules = new boolean[nRuleCount];

		//Initialize our session specific entity instance hierarchy arrays
        int entityCount = model.getEntityCount();
        m_Instances = new List[entityCount];
        m_InstancesById = new EntityInstance[entityCount][];
        m_InstanceNames = new Map[entityCount];
        m_InstanceIds = new int[entityCount];
        m_HypotheticalInstances = new EntityInstance[entityCount];
        m_EntityCollected = new boolean[entityCount];
        m_DirtyRelationships = new boolean[m_Rulebase.getRelationshipCount()];

        m_ExternalEntityHandler = queryHandler;

		//Register cached list of event listeners and set up for none being held
        m_InferencingListeners = new ArrayList<InferencingListener>(0);
        m_AttributeChangeListeners = new ArrayList<AttributeChangeListener>(0);
        m_ValueResetListeners = new ArrayList<AttributeValueResetListener>(0);
		
		//Hold off on thinking
		m_Thinking = false;

        m_SessionSentenceText = model.sentenceTextForLocale(locale);
        String langId = m_SessionSentenceText.getLanguage();

        // Random source for generated entity instance names
        m_Random = new SecureRandom();

		//Create the global entity instance
        Entity globalEntity = model.getGlobalEntity();
        // The per-entity arrays and m_Random must exist before this line. Both the id and the name
        // of the global instance come from them.
        m_Global = new EntityInstance(this, globalEntity, getNextEntityInstanceId(globalEntity),
                getRandomEntityInstanceName(globalEntity), false);
        attachInstance(m_Global, null);

		//Get the initial value for the session's date and time
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		// Milliseconds are cleared, so the session time is in whole seconds.
		cal.clear(Calendar.MILLISECOND);
		m_SessionCurrentDateTime = cal.getTime();
		// The date is taken in the rulebase time zone, which can differ from the default zone used
		// for the time.
		m_SessionCurrentDate = YearMonthDay.fromDate(cal.getTime(), m_Rulebase.getTimeZone());
		
		//Mark all rules as initially dirty
        for (int idx = 0; idx < nRuleCount; idx++)
		{
            m_DirtyRules[idx] = true;
		}
		
        m_Formatter = new DefaultFormatter(model, langId);

        // Listeners are told about the session before the script context exists, so
        // getScriptContext() returns null during sessionCreated.
        for (RulebaseListener listener : model.getRulebaseListeners()) listener.sessionCreated(this);

        RuleScriptRulebaseContext rulebaseScriptContext = model.getRulebaseScriptContext();
        // m_DirtyScripts stays null when the model has no script context. anyRuleScriptsDirty
        // treats null as nothing dirty.
        if (rulebaseScriptContext != null) {
            int scriptCount = m_Rulebase.getRuleScripts().size();
            m_DirtyScripts = new boolean[scriptCount];
            for (int idx = 0; idx < scriptCount; idx++) {
                m_DirtyScripts[idx] = true;
            }
            m_ScriptContext = rulebaseScriptContext.newSessionContext(this);
        }
	}

    public void importSessionData(XMLStreamReader stream) {
        try {
            SessionImportUtils.importSession(this, stream);
        }
        catch(XMLStreamException ex) {
            throw new XDSException("Failed to import session: " + ex.getMessage(), ex);
        }
    }

    public void exportSessionData(XMLStreamWriter stream, boolean verbose) {
        try {
            // Stream errors are rethrown as XDSException with the original cause kept.
            new SessionExporter(verbose).writeSessionData(stream, this);
        }
        catch(XMLStreamException ex) {
            throw new XDSException("Failed to export session: " + ex.getMessage(), ex);
        }
    }

	/**
	 * Marks all rules to be processed when next thinking.  The effect of calling this method is essentially
	 * equivalent to updating all simple attributes to some arbitrary new value.
	 */
	void dirtyAllRules()
	{
        //Mark all rules dirty
        AbstractRule rules[] = m_Rulebase.getOrderedRules();
        int nRuleCount = m_Rulebase.getRuleCount();
        // Every ordered rule must have a matching slot in m_DirtyRules.
        if (nRuleCount != rules.length)
            throw new IllegalStateException("Hang on, ordered rules should == rule count");
        
        for (int idx = 0; idx < nRuleCount; idx++) {
            AbstractRule rule = rules[idx];
            m_DirtyRules[idx] = true;
            // Instances of each rule's entity are marked too, not only the rule flag.
            List<EntityInstance> entInstList = m_Instances[rule.getEntity().getSlot()];
            if (entInstList != null) {
                for (EntityInstance entInst : entInstList) {
                    entInst.markDirtyImmediate(rule);
                }
            }
        }
	}
	
    protected SentenceText getSentenceText() {
        return this.m_SessionSentenceText;
    }
	
	public void enableDefaultSecondPerson() {
        for (Attribute attr : m_Rulebase.getGlobalEntity().getAttributes()) {
            // Only global-entity attributes are changed, and only on the global instance.
            if (attr.getValueType() == AttributeType.TEXT && attr.supportsSecondPerson()) {
                attr.setPersonType(m_Global, PersonType.SECOND_PERSON);
            }
        }
    }

	/**
	 * Marks an individual rule to be processed when next thinking
     * @param ruleID The ID of the rule to be processed
	 */
	final void markRuleDirty(int ruleID)
	{
        m_DirtyRules[ruleID] = true;
    }

    void markRuleScriptDirty(RuleScript script) {
        m_DirtyScripts[script.getID()] = true;
        m_ThinkRequired = true;
    }

    void markEntitiesToPopulate(Collection<EntityInstance> instances) {
        m_ExternallyPopulatedInstances.addAll(instances);
    }

    /**
     * Returns the entity instances in the session belonging to a given entity
     * @param entity An entity on the policy
     * @return An unmodifiable list of all entity instances associated with the supplied entity, or an empty list
     * if entity instances do not exist for this entity.
     */
    public final List<EntityInstance> getEntityInstances(Entity entity)
	{
        // The view wraps the live list, so later additions to it show through.
        List<EntityInstance> result = m_Instances[entity.getSlot()];
        if (result == null || result.isEmpty()) {
            result = java.util.Collections.<EntityInstance>emptyList();
        }
        else
            result = Collections.unmodifiableList(result);
        return result;
    }

    EntityInstance getEntityInstanceByName(String entityName, String instanceName) {
        Entity entity = m_Rulebase.getEntity(entityName);
        if (entity == null)
            return null;
        Map<String, EntityInstance> names = m_InstanceNames[entity.getSlot()];
        if (names == null)
            return null;
        return names.get(instanceName);
    }

    EntityInstance getEntityInstanceById(Entity entity, int id) {
        // Expects an entity that has had an instance attached and an id within the row. A deleted
        // id gives null.
        return m_InstancesById[entity.getSlot()][id];
    }

	/**
	 * Obtains the global entity instance in the session
     * @return The one and only global entity instance
	 */
	public final EntityInstance getGlobalEntityInstance()
	{
		return m_Global;
	}

	/**
	 * Create an instance of the entity, attach to its containing entity instance
     * @param entity An entity, expected to be a child of the containing entity instance that will eventually be passed in
     * @param containingInstance The instance of the entity's parent entity
     * @return the newly created instance
	 */
    public EntityInstance createEntityInstance(Entity entity, EntityInstance containingInstance) {
        // Creation is blocked during a think cycle because it changes the instance lists that the
        // rule sweep iterates.
        if (isThinking())
            throw new IllegalStateException("Entity instance cannot be created during a think cycle (eg. custom function)");
        EntityInstance ei = createEntityInstanceInternal(entity, containingInstance);
        requireThink();
        // For an inferred entity, the containing instance is marked dirty for the rule that proves
        // the containment, so that rule re-evaluates.
        if (entity.isInferred() && entity.getContainingRelationship().getProvingRule() != null) {
            containingInstance.markDirtyImmediate(entity.getContainingRelationship().getProvingRule());
        }
        return ei;
    }

    EntityInstance createEntityInstanceInternal(Entity entity, EntityInstance containingInstance) {
        if (entity == null)
		{ 
			throw new IllegalArgumentException("Cannot create entity instance - the supplied entity is null");
		}
        if (entity.getRulebase() != m_Rulebase)
		{
            throw new IllegalArgumentException("Cannot create entity instance - the supplied entity does not belong to the policy model associated with this session");
        }

        // Validate containingInstance
        if (containingInstance != null) {
            if (containingInstance.getSession() != this)
            {
                throw new IllegalArgumentException("Cannot create entity instance - the supplied containing instance does not belong to this session");
            }
    
            if (containingInstance.getEntity() != entity.getParentEntity())
            {
                throw new IllegalArgumentException("Cannot create entity instance - the supplied containing instance is not of the correct entity type");
            }
    
            if (containingInstance.isDeleted())
            {
                throw new IllegalArgumentException("Cannot create entity instance - the supplied containing instance has been deleted");
            }
        }

        if (entity.isGlobal())
            throw new IllegalArgumentException("Can not create multiple instances of the global entity instance");

        Relationship containmentRel = entity.getContainingRelationship();

        if (containingInstance == null)
			throw new IllegalStateException("A containing instance is required to create an instance of any entity other than the global");
		
		if (containmentRel == null)
			throw new IllegalStateException("Containment relationship not defined for entity " + entity.getName());

        // A single-target, non-inferred containment allows at most one known child per containing
        // instance.
        if (containmentRel.getRelationshipType().isSingleTarget() && !containmentRel.isInferred()
                && containmentRel.getKnownTargets(containingInstance).size() > 0)
			throw new IllegalArgumentException("Cannot add new EntityInstance, Entity's containment relationship is one-to-one");

        int instanceId = getNextEntityInstanceId(entity);
        String instanceName = getRandomEntityInstanceName(entity);
        EntityInstance ei = new EntityInstance(this, entity, instanceId, instanceName, false);
        attachInstance(ei, containingInstance);

        // Recorded after the attach succeeds, so failed creations leave no operation behind.
        if (this.hasActiveTransaction()) {
            Operation op = new AddEntityInstanceOperation(entity, instanceId, containingInstance.getIdentifier());
            recordOperation(op);
        }

        return ei;
	}

    void attachInstance(EntityInstance instToInsert, EntityInstance parentInst) {
        Entity entity = instToInsert.getEntity();
        int instanceId = instToInsert.getIdentifier();
        int slot = entity.getSlot();
        List<EntityInstance> instances = m_Instances[slot];
        Map<String, EntityInstance> instanceNames = m_InstanceNames[slot];
        EntityInstance[] instancesById = m_InstancesById[slot];
        // The uniqueness check happens before anything is changed, so a rejected attach leaves the
        // session as it was.
        if (instancesById != null && instanceId < instancesById.length
                && instancesById[instanceId] != null) {
            throw new IllegalArgumentException("This entity instance cannot be attached to the session because its id is not unique");
        }

        if (instances == null) {
            instances = new ArrayList<EntityInstance>(5);
            m_Instances[slot] = instances;
        }

        if (instanceNames == null) {
            instanceNames = new HashMap<String, EntityInstance>();
            m_InstanceNames[slot] = instanceNames;
        }

        if (instancesById == null) {
            // First allocation for this entity: room for the id plus two more.
            instancesById = m_InstancesById[slot] = new EntityInstance[instanceId + 3];
        }
        else
        if (instanceId >= instancesById.length) {
            // Grows with headroom past the requested id. Example: length 8 and id 8 give a new
            // length of 8 + 3 + 8/4 = 13.
            EntityInstance[] newInstancesById = new EntityInstance[instanceId + 3 + instancesById.length / 4];
            System.arraycopy(instancesById, 0, newInstancesById, 0, instancesById.length);
            instancesById = m_InstancesById[slot] = newInstancesById;
        }

        instances.add(instToInsert);
        instanceNames.put(instToInsert.getName(), instToInsert);
        instancesById[instanceId] = instToInsert;
        // Keeps the next-id counter above every attached id, including ids supplied from outside
        // (for example on import).
        if (m_InstanceIds[slot] <= instanceId) {
            m_InstanceIds[slot] = instanceId + 1;
        }

        Relationship containmentRel = entity.getContainingRelationship();
        // parentInst is only dereferenced when the entity has a containing relationship. The
        // global instance, attached with a null parent, relies on this.
        if (containmentRel != null) {
            EntityInstanceList existingRelInst = (EntityInstanceList) parentInst.getRelationshipValue(containmentRel);
            EntityInstanceList newRelInst = existingRelInst != null
                    ? existingRelInst.withTarget(instToInsert)
                    : new EntityInstanceList(new EntityInstance[] {instToInsert}, null);
            // The parent's containment value is replaced by a new collection that also holds the
            // child. The child is given the reverse relationship pointing back at the parent.
            parentInst.setRelationship(containmentRel, newRelInst);
            Relationship revContainmentRel = containmentRel.getSymmetricRelationship();
            instToInsert.setRelationship(revContainmentRel, new EntityInstanceList(parentInst));
        }
    }

    /**
     * Deletes an instance of an entity from the session.
     * Deleting an instance also cuses a cascading deletion of all instances of child entities related to it.
     * Instances of inferred entities cannot be deleted.
     * @param ei The existing entity instance to delete.
     * @throws IllegalArgumentException if the entity of the supplied instance is inferred
     */
    public void deleteEntityInstance(EntityInstance ei) {
        if (isThinking())
            throw new IllegalStateException("Entity instance cannot be deleted during a think cycle (eg. custom function)");
        if (ei.getEntity().isInferred())
            throw new IllegalArgumentException("Inferred entity instances cannot be deleted");
        deleteEntityInstanceInternal(ei);
        requireThink();
    }

    public EntityInstance getHypotheticalEntityInstance(Entity entity) {
        EntityInstance hypotheticalInstance = m_HypotheticalInstances[entity.getSlot()];
        if (hypotheticalInstance == null) {
            // The hypothetical instance takes an id from the same counter as real instances. It is
            // not added to the list, name map or id array, so lookups by name or id never return
            // it.
            int instanceId = getNextEntityInstanceId(entity);
            String instanceName = "hypothetical_" + entity.getName();
            hypotheticalInstance = new EntityInstance(this, entity, instanceId, instanceName, true);
            m_HypotheticalInstances[entity.getSlot()] = hypotheticalInstance;
        }
        return hypotheticalInstance;
    }

    void deleteEntityInstanceInternal(EntityInstance ei)
	{
        if (ei == m_Global)
			throw new IllegalArgumentException("Cannot delete the global entity instance");

        // Children are deleted first and recursively, so a whole subtree is removed before this
        // instance is detached.
        cascadeDelete(ei);

        Entity entity = ei.getEntity();
        EntityInstance parent = ei.getParent();

        List<EntityInstance> instances = m_Instances[entity.getSlot()];
        if (instances != null && instances.remove(ei)) {
            if (instances.isEmpty()) {
                // The slot goes back to null when the last instance is removed. getEntityInstances
                // then returns an empty list, and the rule sweep skips the entity.
                m_Instances[entity.getSlot()] = null;
        }
            Map<String, EntityInstance> names = m_InstanceNames[entity.getSlot()];
            names.remove(ei.getName());
        }

        // Prior relationship values are only kept when a transaction is active. Outside one this
        // list is null and nothing is saved.
        List<SavedRelationship> savedRels = hasActiveTransaction() ? new ArrayList<SavedRelationship>() : null;

        for (Relationship outwardRel : ei.getEntity().getRelationships()) {
            Relationship inwardRel = outwardRel.getSymmetricRelationship();
            for (EntityInstance sourceInst : getEntityInstances(inwardRel.getSourceEntity())) {
                EntityInstanceCollection relInst = sourceInst.getRelationshipValue(inwardRel);
                EntityInstanceCollection replacementInst = relInst != null ? relInst.withoutTarget(ei) : null;
                // Only a collection that comes back as a different object is treated as changed.
                // Only those are saved and written back.
                if (replacementInst != relInst) {
                    if (savedRels != null)
                        savedRels.add(new SavedRelationship(sourceInst, inwardRel, relInst));
                    sourceInst.setRelationship(inwardRel, replacementInst);
                }
            }
        }

        // Inside a transaction the instance is not invalidated. The operation records it with its
        // parent id and the saved relationship values.
        if (hasActiveTransaction()) {
            Operation deleteInstsOp = new DeleteEntityInstanceOperation(ei, parent.getIdentifier(), savedRels);
            recordOperation(deleteInstsOp);
        } else {
            ei.invalidate();
        }

        EntityInstance[] instancesById = m_InstancesById[entity.getSlot()];
        // The id slot is freed last, but the next-id counter is not lowered here;
        // reclaimEntityInstanceIds does that.
        instancesById[ei.getIdentifier()] = null;
    }

    private void cascadeDelete(EntityInstance ei)
    {
        List<Relationship> containmentRels = ei.getEntity().getChildContainmentRelationships();

        for (int i = 0; i < containmentRels.size(); i++)
        {
            Relationship containmentRel = containmentRels.get(i);

            List<EntityInstance> targets = containmentRel.getKnownTargets(ei);
            for (int j = 0; j < targets.size(); j++)
            {
                EntityInstance target = targets.get(j);
                deleteEntityInstanceInternal(target);
            }
        }
    }

    protected void reclaimEntityInstanceIds(Entity entity) {
        int slot = entity.getSlot();
        EntityInstance[] instancesById = m_InstancesById[slot];
        if (instancesById == null) {
            return;
        }
        EntityInstance hypotheticalInst = m_HypotheticalInstances[entity.getSlot()];
        int hypotheticalId = hypotheticalInst != null ? hypotheticalInst.getIdentifier() : -1;
        int nextInstanceId = m_InstanceIds[slot];
        // Lowers the next id past trailing empty slots, but never to or below the hypothetical
        // instance's id. Example: ids 0 to 4 used, 3 and 4 deleted, next 5: next becomes 3. If the
        // hypothetical holds id 4, next stays 5.
        while (nextInstanceId > 0
                && nextInstanceId - 1 != hypotheticalId
                && instancesById[nextInstanceId - 1] == null) {
            nextInstanceId--;
        }
        m_InstanceIds[slot] = nextInstanceId;
    }

    /**
    * Renames an entity instance in this session
    * @param entity the entity of the entity instance to be renamed
    * @param oldName the old name of the entity instance to be renamed
    * @param newName the new name to assign to the renamed entity instance
     * @throws java.lang.IllegalArgumentException if the new name is already held by an entity instance
    */
    protected final void renameEntityInstance(Entity entity, String oldName, String newName)
	{
        int entitySlot = entity.getSlot();
        Map<String, EntityInstance> names = m_InstanceNames[entitySlot];
        EntityInstance entityInstance = names.get(oldName);

        // Checked before the map is changed, so a clash leaves both names untouched. A new name
        // equal to the old one also throws.
        if (names.containsKey(newName))
			throw new IllegalArgumentException("An entity instance named " + newName + " already exists");
			
        // Only the name map is rekeyed here.
        names.put(newName, entityInstance);
        names.remove(oldName);
        
        // A rename counts as a state change without requiring a think.
        m_StateCounter++;
    }

	/**
	* Obtains the underlying policy model for this session
    * @return The policy model on which this session was built.
	*/
	public final Rulebase getRulebase()
	{
		return m_Rulebase;
	}

    protected final int getNextEntityInstanceId(Entity entity) {
        // Post-increment: returns the current value and advances the counter, so ids per entity
        // start at 0.
        return m_InstanceIds[entity.getSlot()]++;
    }

    protected final int getMaximumEntityInstanceId(Entity entity) {
        // Returns -1 while no id has been issued for the entity.
        return m_InstanceIds[entity.getSlot()] - 1;
    }

    final String getRandomEntityInstanceName(Entity entity) {
        String instanceName;
        Map<String, EntityInstance> instanceNames = m_InstanceNames[entity.getSlot()];
        // Names are "0x" plus the hex of a random long. A value already used by this entity is
        // drawn again. With no name map yet, the first draw is taken.
        do {
            long value = m_Random.nextLong();
            instanceName = "0x" + Long.toHexString(value);
        } while (instanceNames != null && instanceNames.containsKey(instanceName));
        return instanceName;
    }

	/**
	 * Causes the model to attempt to reach a stable set of attribute values
     * @throws IllegalStateException If a rule loop has not stabilised after 3000 iterations, or the
      * enumeration filters have not stabilised after 10 passes through the rules
	 */
    void thinkStep()
    {
        // Do nothing when this method is called during inferencing
        //     (this may happen when forcing calculation of attributes e.g. as a result of hypothetical reasoning).
        if (m_Thinking) {
            return;
        }

        // Steps below start enclosed in "try" block and the last steps are executed in "finally" to prevent
        // the session from getting stuck in "thinking" state if an exception is thrown (ex. in a custom function)
        //
        fireBeginInferencingEvent();

		try
		{
			//Indicate we have started thinking
			m_Thinking = true;
            // Collected-state is recomputed from the global entity downwards at the start of each
            // step.
            updateEntityCollected(m_Rulebase.getGlobalEntity());

			//Force processing to mark rules and entity instances dirty as a result of changed relationships
			//so as not to miss the ones that require processing (which, in theory should be all of them)
            processDirtyEntitiesAndRelationships();

            Object rules[] = m_Rulebase.getOrderedRulesAndMarkers();
            int ruleAndMarkerCount = rules.length;

            //If any enum filter reports a change after a pass, another pass through the rules is made
            boolean enumFilterDirty = false;
            int enumFilterLoopCount = 0;
			
			//Loop until we have a valid stable set of values
			do
			{
				//Iterate through the rules
                int idx = 0;
                int currentLoopStart = 0;
                int currentLoopCount = 0;
                // Walks the linearised rules in order. LOOP_START and LOOP_END markers bracket a
                // group of rules that are re-run together until no attribute or relationship
                // changes during a pass.
                while (idx < ruleAndMarkerCount) {
                    Object item = rules[idx++];
                    // On entering a loop, scan ahead to the matching LOOP_END and check whether
                    // any rule inside it is dirty. A loop with no dirty rule is skipped whole.
                    if (item == RuleLinearizer.LOOP_START) {
                        boolean loopEntryDirty = false;
                        int loopEndIdx = -1;
                        for (int idx2 = idx; idx2 < ruleAndMarkerCount; idx2++) {
                            Object loopEntry = rules[idx2];
                            if (loopEntry == RuleLinearizer.LOOP_END) {
                                loopEndIdx = idx2;
                                break;
                            }
                            AbstractRule r = (AbstractRule) loopEntry;
                            int ruleID = r.getID();
                            if (m_DirtyRules[ruleID]) loopEntryDirty = true;
                        }
                        // At least one rule in the loop is dirty, so every rule in the loop is
                        // reset and re-run. Values are recomputed from scratch rather than from
                        // whatever the previous think left behind.
                        if (loopEntryDirty) {
                            for (int ridx = idx; ridx < loopEndIdx; ridx++) {
                                AbstractRule r = (AbstractRule) rules[ridx];
                                Entity ruleEntity = r.getEntity();
                                List<EntityInstance> instances = m_Instances[ruleEntity.getSlot()];
                                if (r instanceof AbstractAttributeRule) {
                                    AbstractAttributeRule aar = (AbstractAttributeRule) r;
                                    Attribute ruleAttribute = aar.m_Attribute;
                                    if (instances != null) {
                                        int icount = instances.size();
                                        for (int iidx = 0; iidx < icount; iidx++) {
                                            EntityInstance lei = instances.get(iidx);
                                            // Only known, inferred values are cleared. User-set
                                            // values and unknown values are left as they are.
                                            if (!ruleAttribute.isUnknown(lei) && !ruleAttribute.isUserSet(lei)) {
                                                ruleAttribute.inferValue(lei, null);
                                            }
                                        }
                                    }
                                }
                                else
                                if (r instanceof RelationshipRule) {
                                    RelationshipRule rr = (RelationshipRule) r;
                                    Relationship reln = rr.getConcludingRelationship();
                                    // Relationship rules clear both directions of the concluding
                                    // relationship on every source and target instance. Both
                                    // directions are then processed so the affected rules get
                                    // marked.
                                    for (EntityInstance lei : getEntityInstances(reln.getSourceEntity())) {
                                        lei.setRelationship(reln, null);
                                    }
                                    Relationship revreln = reln.getSymmetricRelationship();
                                    for (EntityInstance lei : getEntityInstances(reln.getTargetEntity())) {
                                        lei.setRelationship(revreln, null);
                                    }
                                    processDirtyRelationship(reln);
                                    processDirtyRelationship(revreln);
                                }
                                // Every instance of the rule's entity is marked dirty for the
                                // rule, so the first pass through the loop evaluates it
                                // everywhere.
                                if (instances != null) {
                                    int icount = instances.size();
                                    for (int iidx = 0; iidx < icount; iidx++) {
                                        EntityInstance lei = instances.get(iidx);
                                        lei.markDirtyImmediate(r);
                                    }
                                }
                            }
                            // The rerun point is the first entry after LOOP_START. The count
                            // starts at 1 for this pass. The change flags are cleared here so that
                            // only changes made inside the loop decide whether it repeats.
                            currentLoopStart = idx;
                            currentLoopCount = 1;
                            m_SomeAttributeChanged = false;
                            m_SomeRelationshipChanged = false;
                            continue;
                        }
                        else {
                            // Nothing in the loop is dirty: jump past its LOOP_END.
                            idx = loopEndIdx + 1;
                            continue;
                        }
                    }
                    else
                    if (item == RuleLinearizer.LOOP_END) {
                        // Any change during the pass sends control back to the loop start. The
                        // count goes 1, 2, ... and the exception fires when it reaches
                        // MAX_LOOP_COUNT + 1, so at most 3000 passes end with a change.
                        if (m_SomeAttributeChanged || m_SomeRelationshipChanged) {
                            m_SomeAttributeChanged = false;
                            m_SomeRelationshipChanged = false;
                            currentLoopCount++;
                            if (currentLoopCount > MAX_LOOP_COUNT) {
                                throw new IllegalStateException("Rule loop has not stabilised after 3000 iterations.");
                            }
                            idx = currentLoopStart;
                            continue;
                        }
                        else {
                            // The loop is stable: carry on with the entry after LOOP_END.
                            continue;
                        }
                    }

                    AbstractRule r = (AbstractRule) item;
                    int ruleID = r.getID();
                    // Recorded for every rule reached, dirty or not, so it shows how far this step
                    // has got through the linear order.
                    m_ThinkStepLinearIndex = r.getLinearIndex();
                    if (m_DirtyRules[ruleID]) {
                        m_DirtyRules[ruleID] = false; //NB: Set this to false BEFORE calling think for rule due to rule attribute value resets occuring as part of think for that rule
                        Entity e = r.getEntity();
                        List<EntityInstance> instances = m_Instances[e.getSlot()];
                        // With no instances of the entity, the rule is still left clean for this
                        // step.
                        if (instances == null)
                            continue;
                        r.think(this, instances);
                    }
                }
				
				//Run the enum filters; if any of them changed something, sweep through the rules again
                if (++enumFilterLoopCount > 10) {
                    throw new IllegalStateException("Enumeration filters have not stabilised after 10 iterations.");
                }

                // Every filter is run even after one reports a change. Any single change causes
                // another sweep.
                enumFilterDirty = false;
                for (EnumFilter filter : m_Rulebase.getEnumFilters()) {
                    if (filter.doFilter(this)) enumFilterDirty = true;
                }
            }
            while (enumFilterDirty);

		}
		finally
		{
			// Reset even when a rule or custom function throws, so the session is never left stuck
			// in the thinking state. m_IsFirstThinkStep becomes false after the first attempt,
			// whether or not it succeeded.
			m_Thinking = false;
            m_ThinkRequired = false;
            m_IsFirstThinkStep = false;
		}
		
        // Outside the finally block, so listeners get the end event only when the step completes
        // normally.
        fireEndInferencingEvent();
	}

    public void think() {
        if (this.m_ScriptContext != null) m_ScriptContext.enterThink();
        try {
            int thinkCount = 0;
            do {
                // Guards the outer cycle. Each step may populate external instances or run
                // scripts, which can require yet another step; after 100 steps this throws.
                if ((++thinkCount) > 100) {
                    throw new IllegalStateException("Think cycle has not stabilised after 100 iterations.  This is probably due to a fault in a rule loop.");
                }
                // Cleared before each step so the handler only receives instances marked during
                // that step.
                m_ExternallyPopulatedInstances.clear();
                thinkStep();
                if (m_ExternalEntityHandler != null && m_ExternallyPopulatedInstances.size() > 0) {
                    m_ExternalEntityHandler.populateExternalInstances(m_ExternallyPopulatedInstances.toArray(new EntityInstance[m_ExternallyPopulatedInstances.size()]));
                }
                // Scripts run after the rule step. They may dirty scripts or require a think,
                // which keeps the loop going.
                if (m_ScriptContext != null) m_ScriptContext.runScriptRules(m_DirtyScripts);
            }
            while (this.isThinkRequired() || anyRuleScriptsDirty());
        }
        finally {
            if (m_ScriptContext != null) m_ScriptContext.exitThink();
        }
    }

    boolean isThinking() {
        return m_Thinking;
    }

    boolean isThinkRequired() {
        return m_ThinkRequired;
    }

    boolean anyRuleScriptsDirty() {
        if (m_DirtyScripts == null) return false;
        for (int idx = 0; idx < m_DirtyScripts.length; idx++) {
            if (m_DirtyScripts[idx]) return true;
        }
        return false;
    }

    void requireThink() {
        this.m_ThinkRequired = true;
        this.m_StateCounter++;
    }
	
	/**
	 * Obtains a formatter for the session object, which renders the objects' values as text in the session's locale
	 * @return Returns a formatter object
	 */
	public Formatter getFormatter()
	{
		return m_Formatter;
	}
	
	/**
	 * Registers the supplied event listener with the session.  The listener registered with the session will only
	 * receive events that originate in the session.  
	 * @param listener 
	 */
    void addEventListener(EventListener listener)
	{
        boolean registered = false;
    
        if (listener instanceof InferencingListener)
        {
			//Update the listener list for the session
            List<InferencingListener> newListeners = new ArrayList<InferencingListener>(this.m_InferencingListeners);
            newListeners.add((InferencingListener)listener);
            m_InferencingListeners = newListeners;
            registered = true;
        }
        
		if (listener instanceof AttributeChangeListener)
		{
			//Update the listener list for the session
            List<AttributeChangeListener> newListeners = new ArrayList<AttributeChangeListener>(this.m_AttributeChangeListeners);
            newListeners.add((AttributeChangeListener)listener);
            m_AttributeChangeListeners = newListeners;
			registered = true;
        }

        if (listener instanceof AttributeValueResetListener)
        {
            //Update the listener list for the session
            List<AttributeValueResetListener> newListeners = new ArrayList<AttributeValueResetListener>(this.m_ValueResetListeners);
            newListeners.add((AttributeValueResetListener)listener);
            m_ValueResetListeners = newListeners;
			registered = true;
		}
		
		// A listener implementing several listener interfaces is added to each matching list. One
		// matching none of them is rejected.
		if (!registered)
			throw new IllegalArgumentException("Can not register event listener of type: " + listener.getClass().getName());
	}
    
    /**
     * Removes a listener from the cached list for the session.  After removal, the listener will no
     * longer receive events that occur in this session.  Event listeners in this class respond only
     * to the supplied session, not to global events that may occur in other sessions.
     * @param listener
     */
    void removeEventListener(EventListener listener)
	{
        if (listener instanceof InferencingListener)
		{
			//Create a new list to hold the sub set of listeners that will be listening globally (without this one)
            List<InferencingListener> newListeners = new ArrayList<InferencingListener>(this.m_InferencingListeners);
            // Removes one occurrence. A listener that was added twice stays once; one that is
            // absent is ignored.
            newListeners.remove(listener);
			
			//Set the session's active listener list to be the updated one
            m_InferencingListeners = newListeners;
		}
		
        if (listener instanceof AttributeChangeListener)
		{
			//Create a new list to hold the sub set of listeners that will be listening globally (without this one)
            List<AttributeChangeListener> newListeners = new ArrayList<AttributeChangeListener>(this.m_AttributeChangeListeners);
            newListeners.remove(listener);
			
			//Set the session's active listener list to be the updated one
            m_AttributeChangeListeners = newListeners;
		}

        if (listener instanceof AttributeValueResetListener)
        {
            //Create a new list to hold the sub set of listeners that will be listening globally (without this one)
            List<AttributeValueResetListener> newListeners = new ArrayList<AttributeValueResetListener>(this.m_ValueResetListeners);
            newListeners.remove(listener);

            //Set the session's active listener list to be the updated one
            m_ValueResetListeners = newListeners;
        }
    }

    /**
     * Adds an inferencing listener to this session
     * @param listener
     */
    public void addInferencingListener(InferencingListener listener)
    {
        addEventListener(listener);
    }

    public void removeInferencingListener(InferencingListener listener)
    {
        removeEventListener(listener);
    }

    public InferencingListener[] getInferencingListeners()
    {
        List<InferencingListener> listeners = this.m_InferencingListeners;
        InferencingListener array[] = new InferencingListener[listeners.size()];
        listeners.toArray(array);
        return array;
    }
    
    /**
     * Add an attribute change listener to this session
     * @param listener
     */
    public void addAttributeChangeListener(AttributeChangeListener listener)
    {
        addEventListener(listener);
    }
    
    public void removeAttributeChangeListener(AttributeChangeListener listener)
    {
        removeEventListener(listener);
    }
    
    public AttributeChangeListener[] getAttributeChangeListeners()
    {
        List<AttributeChangeListener> listeners = this.m_AttributeChangeListeners;
        AttributeChangeListener array[] = new AttributeChangeListener[listeners.size()];
        listeners.toArray(array);
        return array;
    }

    public ExternalEntityHandler getExternalEntityHandler() {
        return m_ExternalEntityHandler;
    }

    public final String getSessionId() {
        return m_SessionId;
    }
	
	/**
	 * Called to notify listeners when inferencing activity has begun.  Events will only be fired if at least one
	 * active listener for the event type exists for the session or its policy model
	 */
    protected void fireBeginInferencingEvent()
	{
        // Grab a local reference to the listeners array
        List<InferencingListener> listeners = this.m_InferencingListeners;
        int count = listeners.size();

        if (count > 0)
        {
            // Fire events
            InferencingEvent event = new InferencingEvent(this);

            for (InferencingListener listener : listeners)
            {
                listener.beginInferencing(event);
            }
		}
	}
	
	/**
	 * Called to notify listeners when a rule has been inferenced.  Events will only be fired if at least one
	 * active listener for the event type exists for the session or its policy model
     * @param name The fully qualified name on the rule
     * @param parameters The parameters of the event
     * @param eventRule The rule that was inferenced
     * @param instance The entity instance identifying the context through which the rule was inferenced
	 */
    protected void fireInferencingEvent(String name, String parameters, AbstractRule eventRule, EntityInstance instance)
	{
        // Grab a local reference to the active listeners array
        List<InferencingListener> listeners = this.m_InferencingListeners;
        int count = listeners.size();

        if (count > 0)
		{
            // Fire events
            InferencingEvent event = new InferencingEvent(this, name, parameters, eventRule, instance);

            for (InferencingListener listener : listeners)
            {
                listener.ruleInferenced(event);
            }
        }
	}
	
    /**
     * Called to notify listeners when an attribute's value has changed.  Events will only be fired if at least
     * one active listener for the event type exists for the session or its policy model.
     * @param ei The entity instance in which this attribute's value has been changed
     * @param attr The attribute whose values has changed 
     * @param value The attribute value passed to the event
     * @param userSet A flag indicating whether the attribute has been changed by the user or during inferencing
     */
    protected void fireAttributeChangeEvent(EntityInstance ei, Attribute attr, Object value, boolean userSet)
	{
        // Set before the listener check. thinkStep reads this flag to decide whether a rule loop
        // must be re-run, so it must be set even with no listeners.
        m_SomeAttributeChanged = true;

        if (m_AttributeChangeListeners.isEmpty())
        {
            // Always mark some attribute changed but exit quickly when we have no listeners
		return;
	}

        AttributeChangeEvent event = new AttributeChangeEvent(this, ei, attr, value, userSet);
        if (userSet) {
            // Fire user changed events
            for (AttributeChangeListener listener : m_AttributeChangeListeners)
            {
                listener.userChangedAttribute(event);
            }
        } else {
            // Fire inferred changed events
            for (AttributeChangeListener listener : m_AttributeChangeListeners)
            {
                listener.inferredAttribute(event);
            }
        }
    }

    protected void fireAttributeValueResetEvent(EntityInstance inst, Attribute attr, Object val, Attribute filterAttr, EntityInstance filterInst) {
        //-- Copy local reference to listener array
        List<AttributeValueResetListener> listeners = this.m_ValueResetListeners;

        //Exit quickly when we have no listeners
        if (listeners.isEmpty()) return;

        //Create new event and fire
        AttributeValueResetEvent e = new AttributeValueResetEvent(this, attr, inst, val, filterAttr, filterInst);
        for (AttributeValueResetListener l : listeners) {
            l.handle(e);
        }
    }

	/** 
	 * Called to notify listeners when inferencing activity has ended.  Events will only be fired if at least one
	 * active listener for the event type exists for the session or its policy model
	 */
    protected void fireEndInferencingEvent()
	{
        // Grab a local reference to the listeners array
        List<InferencingListener> listeners = this.m_InferencingListeners;
        int count = listeners.size();

        if (count > 0)
        {
            // Fire events
            InferencingEvent event = new InferencingEvent(this);

            for (int i = 0; i < count; i++)
			{
                InferencingListener listener = listeners.get(i);
                listener.endInferencing(event);
			}
		}
	}

    @Override
	public String toString()
	{
		int dirty = 0;
		int instances = 0;
        for (int i = 0; i < m_DirtyRules.length; i++) {
            if (m_DirtyRules[i])
				dirty++;
		}
        for (int i = 0; i < m_Instances.length; i++) {
            if (m_Instances[i] != null)
                instances += m_Instances[i].size();
		}

		return "Session {  Session id = " + m_SessionId + " ; Rulebase = " + m_Rulebase + " ; number of entity instances = " + instances + " ; number of dirty rules = " + dirty + " }";
	}
	
	public Date getCurrentDateTime()
	{
		return m_SessionCurrentDateTime;
	}
	
	public YearMonthDay getCurrentDate()
	{
		return m_SessionCurrentDate;
	}

	boolean isEntityCollected(Entity entity)
	{
		int slot = entity.getSlot();
		return m_EntityCollected[slot];
	}
	
    public String getLanguage() {
        // Returns null when there is no sentence text for the session's locale.
        if (m_SessionSentenceText != null)
            return m_SessionSentenceText.getLanguage();
        return null;
    }

	public Locale getLanguageLocale()
	{
		return m_Formatter.getLanguageLocale();
	}

    /**
     * Returns a number that cahnges (and always increases) every time the state of the session changes, e.g. new inferencing is required or a user changes attribute values.
     * @return A state count
     */
    public long getStateCount() {
        return m_StateCounter;
    }

    protected void updateEntityCollected(Entity entity) {
        if (entity.isGlobal()) {
            // Global entity is always collected
            markEntityCollected(entity, true);
        } else if (isEntityCollected(entity.getParentEntity())) {
            // The entity instances can be considered complete if each entity instance for the
            // associated parent is itself complete
            List<EntityInstance> sourceInstances = getEntityInstances(entity.getParentEntity());
            // Starts true, so an entity whose parent has no instances counts as collected.
            boolean allComplete = true;
            for (EntityInstance sourceInst : sourceInstances) {
                if (!sourceInst.isContainmentComplete(entity)) {
                    allComplete = false;
                    break;
                }
            }
            markEntityCollected(entity, allComplete);
        } else {
            markEntityCollected(entity, false);
        }
    }

    private void markEntityCollected(Entity entity, boolean isCollected) {
        m_EntityCollected[entity.getSlot()] = isCollected;
        // true re-evaluates each child against its own instances; false forces every descendant to
        // false.
        if (isCollected) {
            for (Entity child : entity.getChildEntities()) {
                updateEntityCollected(child);
            }
        } else {
            for (Entity child : entity.getChildEntities()) {
                markEntityCollected(child, false);
            }
        }
    }

    void setDirty(Relationship rel) {
        m_DirtyRelationships[rel.getSlot()] = true;
        // Also signals the running rule loop that something changed, so the loop repeats.
        m_SomeRelationshipChanged = true;
    }

    void processDirtyRelationship(Relationship rel) {
        if (!m_DirtyRelationships[rel.getSlot()])
            return;
        // The flag is cleared first, so a repeat call does nothing until setDirty is called again.
        m_DirtyRelationships[rel.getSlot()] = false;

        boolean anyDirty = false;
        Set<EntityInstance> changedInstances = new HashSet<EntityInstance>();

        for (EntityInstance instance : getEntityInstances(rel.getSourceEntity())) {
            if (instance.isDirtyRelationship(rel)) {
                instance.cleanRelationship(rel);
                changedInstances.add(instance);
                anyDirty = true;
            }
            else
            if (rel.isSingleSource() && !rel.isKnown(instance)) {
                changedInstances.add(instance);
            }
        }

        if (anyDirty) {
            rel.dirtyAffectedRules(changedInstances);
        }
    }

    void processDirtyEntitiesAndRelationships() {
        for (Relationship rel : m_Rulebase.getRelationships()) {
            processDirtyRelationship(rel);
        }
    }

    public RuleScriptSessionContext getScriptContext() {
        return m_ScriptContext;
    }

    /**
     * Tells a running think that a relationship value changed, so the current rule loop runs
     * again.
     */
    void hintRelationshipChanged() {
        m_SomeRelationshipChanged = true;
    }

    /**
     * The relationship registry used by the conclude-instance and conclude-rel rules of older
     * models, made on first use.
     */
    RelationshipRegistry getRelationships() {
        if (m_RelationshipRegistry == null) {
            m_RelationshipRegistry = new RelationshipRegistry(this);
        }
        return m_RelationshipRegistry;
    }

    /** The rankings of the model's orders in this session, made on first use. */
    OrderRegistry getOrders() {
        if (m_Orders == null) {
            m_Orders = new OrderRegistry(this);
        }
        return m_Orders;
    }

    /** The handler of the model's custom functions; null when it has none. */
    public CustomFunctionHandler getCustomFunctionHandler() {
        return m_Rulebase.getCustomFunctionHandler();
    }

    public void thinkLogWriteLine(String text) {
        m_ThinkLog.append(text);
        m_ThinkLog.append("\n");
    }

    public String getThinkLog() {
        return m_ThinkLog.toString();
    }

    public void beginTransaction() {
        if (hasActiveTransaction())
            throw new TransactionException("Session already has a currently active transaction");
        // Transactions may not start, commit or roll back during a think cycle.
        if (this.m_Thinking)
            throw new TransactionException("Can not begin transaction while thinking");
        currentTransaction = new DataTransaction();
    }

    public int getTransactionOperationCount() {
        return hasActiveTransaction() ? currentTransaction.getOperationCount() : 0;
    }

    public void commitTransaction() {
        if (!hasActiveTransaction())
            throw new TransactionException("No active transaction to commit");
        if (this.m_Thinking)
            throw new TransactionException("Can not commit transaction while thinking");
        // Commit simply drops the recorded operations.
        currentTransaction = null;
    }

    public void rollbackTransaction() {
        if (!hasActiveTransaction())
            throw new TransactionException("No active transaction to rollback");
        if (this.m_Thinking)
            throw new TransactionException("Can not rollback transaction while thinking");
        DataTransaction transaction = currentTransaction;
        // Cleared before rolling back. recordOperation is then a no-op, so undo steps are not
        // recorded into the transaction being undone.
        currentTransaction = null;
        transaction.rollback(this);
    }

    public boolean hasActiveTransaction() {
        return this.currentTransaction != null;
    }

    void recordOperation(Operation op) {
        // Outside a transaction, operations are discarded.
        if (currentTransaction != null) {
            currentTransaction.recordOperation(op);
        }
    }

    public HashSet<Object> getDeps(String attrName) {
        // Looks the attribute up on the global entity. The result holds everything the attribute's
        // proving rule depends on, transitively.
        Attribute attr = this.m_Rulebase.getAttribute(attrName, "global");
        HashSet<Object> deps = new HashSet<Object>();
        addDepdendentObjects(deps, attr.getProvingRule());
        return deps;
    }

    public JSONArray dump(HashSet<Object> deps) {
        return dumpInstance(getGlobalEntityInstance(), deps);
    }

    private void addDepdendentObjects(HashSet<Object> deps, AbstractRule rule) {
        if (rule == null)
            return;

        for (Object dep : rule.getDependentObjects()) {
            // Objects already in the set are not followed again, so cyclic dependencies terminate.
            if (!deps.add(dep))
                continue;
            if (dep instanceof Attribute) {
                addDepdendentObjects(deps, ((Attribute)dep).getProvingRule());
            }
            else
            if (dep instanceof Relationship) {
                addDepdendentObjects(deps, ((Relationship)dep).getProvingRule());
            }
        }
    }

    public JSONArray dumpStructure(HashSet<Object> deps) {
        JSONArray array = new JSONArray();
        dumpStructure(this.m_Rulebase.getGlobalEntity(), deps, array);
        return array;
    }

    private static void dumpStructure(Entity ent, HashSet<Object> deps, JSONArray toArray) {
        // The first entry describes the instance id, matching the id that dumpInstance writes
        // first.
        toArray.put(new JSONObject().put("@id", "number"));
        for (Attribute attr : ent.getAttributes()) {
            if (deps != null && !deps.contains(attr))
                continue;
            byte type = attr.getValueType();
            String typeStr = type == AttributeType.BOOLEAN ? "boolean"
                    : type == AttributeType.TEXT ? "text"
                    : type == AttributeType.NUMBER ? "number"
                    : type == AttributeType.CURRENCY ? "number"
                    : type == AttributeType.DATE ? "date"
                    : type == AttributeType.DATETIME ? "datetime"
                    : type == AttributeType.TIME_OF_DAY ? "time"
                    : null;
            if (typeStr == null)
                throw new RuntimeException("Invalid attribute type");
            toArray.put(new JSONObject().put(attr.getName(), typeStr));
        }
        for (Relationship rel : ent.getRelationships()) {
            // Containment relationships are left out here. Child entities are written as nested
            // structures below instead.
            if ((deps == null || deps.contains(rel)) && !rel.isContainmentRelationship())
                toArray.put(new JSONObject().put(rel.getName(), getEntityDumpName(rel.getTargetEntity())));
        }
        for (Entity child : ent.getChildEntities()) {
            JSONObject childArray = dumpStructure(child.getContainingRelationship(), deps);
            toArray.put(childArray);
        }
    }

    private static String getEntityDumpName(Entity ent) {
        if (ent.isGlobal())
            return "";
        // Path of containing relationship names from the global entity. Example: an entity
        // contained under global by "children" gives "/children".
        return getEntityDumpName(ent.getParentEntity()) + "/" + ent.getContainingRelationship().getName();
    }

    private static JSONObject dumpStructure(Relationship rel, HashSet<Object> deps) {
        JSONArray attributes = new JSONArray();
        dumpStructure(rel.getTargetEntity(), deps, attributes);
        return new JSONObject().put(rel.getName(), attributes);
    }

    private static JSONArray dumpInstance(EntityInstance entInst, HashSet<Object> deps) {
        JSONArray array = new JSONArray();
        // Layout: id, then filtered attribute values in entity order, then non-containment
        // relationship values, then one array of child dumps per child entity. This matches
        // dumpStructure.
        array.put(entInst.getIdentifier());
        for (Attribute attr : entInst.getEntity().getAttributes()) {
            if (deps != null && !deps.contains(attr))
                continue;
            array.put(toDumpValue(attr.getValue(entInst)));
        }
        for (Relationship rel : entInst.getEntity().getRelationships()) {
            if (deps != null && !deps.contains(rel))
                continue;
            if (rel.isContainmentRelationship())
                continue;
            Object value;
            if (rel.isSingleTarget()) {
                EntityInstance target = rel.getTarget(entInst);
                value = target != null ? target.getIdentifier() : null;
            }
            else {
                EntityInstanceCollection coll = entInst.getRelationshipValue(rel);
                if (coll == null)
                    value = null;
                else {
                    JSONArray targetArray = new JSONArray();
                    for (EntityInstance target : coll.trueTargets()) {
                        targetArray.put(target.getIdentifier());
                    }
                    value = targetArray;
                    // A trailing null marks a multi-target relationship whose target set is not
                    // known to be complete.
                    if (coll.isComplete() != Boolean.TRUE) {
                        targetArray.put((Object)null);
                    }
                }
            }
            array.put(value);
        }
        for (Entity ent : entInst.getEntity().getChildEntities()) {
            JSONArray childrenArray = new JSONArray();
            for (EntityInstance child : entInst.getChildren(ent)) {
                childrenArray.put(dumpInstance(child, deps));
            }
            array.put(childrenArray);
        }
        return array;
    }

    private static Object toDumpValue(Object val) {
        if (val == null)
            return null;
        if (val instanceof EntityInstance)
            return ((EntityInstance)val).getIdentifier();
        if (val instanceof Boolean)
            return ((Boolean)val).booleanValue();
        // All numbers are written as doubles.
        if (val instanceof Number)
            return ((Number)val).doubleValue();
        if (val instanceof String)
            return val;
        if (val instanceof TimeOfDay) {
            TimeOfDay time = (TimeOfDay)val;
            // Whole-second times give seconds after midnight; otherwise fractional seconds, e.g.
            // 3,600,500 ms gives 3600.5.
            if (time.getMillisecond() == 0)
                return time.getSecondsAfterMidnight();
            return (time.getSecondsAfterMidnight() * 1000L + time.getMillisecond()) / 1000.0;
        }
        if (val instanceof YearMonthDay) {
            // Dates are written as the difference in getDateValue from 1 January 2000, which
            // itself gives 0.
            YearMonthDay baseline = new YearMonthDay(2000, 1, 1);
            return ((YearMonthDay)val).getDateValue() - baseline.getDateValue();
        }
        if (val instanceof Date) {
            // Milliseconds since the epoch.
            return ((Date)val).getTime();
        }
        return "oops";
    }
  
    boolean isFirstThinkStep() {
        return m_IsFirstThinkStep;
    }

    int getThinkStepLinearIndex() {
        return m_ThinkStepLinearIndex;
    }
}
