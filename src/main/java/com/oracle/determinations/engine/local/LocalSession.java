/*
 * Holds the working state of one inference session against a rulebase: per-entity lists of
 * instances and their names, per-rule dirty flags, relationship and order registries, listeners
 * and a formatter. Creating and deleting instances, changing the formatter, custom function
 * handler or current time marks rules, entities or relationships dirty and sets the think-required
 * flag. think repeatedly calls thinkStep, which walks the rulebase's ordered rules, evaluates the
 * dirty ones, reruns marked loop groups until nothing changes, and then asks entity handlers
 * whether new instances were inferred. Instance creation and deletion are refused while a step
 * runs. A custom serialized form writes a fixed set of fields and rebuilds the rest on read.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeChangeEvent;
import com.oracle.determinations.engine.AttributeChangeListener;
import com.oracle.determinations.engine.CustomFunctionHandler;
import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.HaleyFormatter;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.engine.LocalizedText;
import com.oracle.determinations.engine.PersonType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.DeterminationsEngineException;
import com.oracle.determinations.engine.local.eval.FeatureExistsVisitor;
import com.oracle.determinations.util.collections.OPABitSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Local implementation of the {@link Session} interface.
 */
public final class LocalSession implements Session, Serializable {

	/**
	 * Rulebase whose rule count and entity count size every per-rule array and per-entity array
	 * here; those arrays are indexed by rule ID and entity slot.
	 */
	private LocalRulebase m_Rulebase;

  /** Dirty flag for each rule. */
	private boolean[] m_DirtyRules;

  /** Dirty flag for each entity, indicating that this entity has a relationship which requires evaluation. */
  private boolean[] m_DirtyEntity;

	/**
	 * The single instance of the global entity, created in the constructor and re-read in
	 * readObject as element 0 of the global slot; deleteEntityInstanceInternal refuses to remove
	 * it.
	 */
	private transient LocalEntityInstance m_Globals;

	/**
	 * Indexed by entity slot; an element stays null until the first instance of that entity is
	 * created and returns to null when its last instance is deleted, so readers must check for
	 * null.
	 */
	protected List[] m_Instances;

	// following array is symmetric to m_Instances
	protected Map[] m_InstanceNames;

  /**
   * Last instance ID issued per entity slot, starting at 0; it is never decremented on deletion,
   * so IDs are not reused within a session, and hypothetical instances consume IDs too.
   */
  private int[] m_InstanceIds;

  /**
   * Per slot, true when every instance able to contain instances of the entity has its containment
   * marked complete; recomputed top-down from the global entity at the start of each thinkStep.
   */
  private boolean[] m_EntityCollected;

  /**
   * At most one per slot, created on demand; these are kept out of m_Instances and
   * m_InstanceNames, so rules never iterate over them.
   */
  private LocalEntityInstance[] m_HypotheticalInstances;

	/**
	 * Created lazily by getRelationships; code that reads the field directly checks it for null
	 * first.
	 */
	protected RelationshipRegistry m_Relationships;

  /**
   * Created lazily by getOrders, like m_Relationships.
   */
  protected OrderRegistry m_Orders;

	private CustomFunctionHandler m_CustomFunctionHandler;

	/**
	 * Replaced by a fresh copy on each add or remove rather than modified in place; the fire
	 * methods take a local reference, so a change made by a listener during dispatch does not
	 * alter the list being walked.
	 */
	protected List m_InferencingListeners;

  /**
   * Copy-on-write in the same way as m_InferencingListeners.
   */
  protected List m_AttributeChangeListeners;

	/**
	 * Wrapper whose setFormatter reports whether the formatter changed; setFormatter below dirties
	 * rules only when it does.
	 */
	private FormatterWrapper m_Formatter;

  /**
   * May be null, because the single-argument constructor passes null; it is not in
   * serialPersistentFields, so it is null after deserialization.
   */
  private transient String m_SessionId;

  /**
   * Starts true so the first think runs; requireThink sets it and the end of each thinkStep clears
   * it, so think keeps stepping only when something called requireThink during the previous step.
   */
  private boolean m_ThinkRequired = true;

  /**
   * True only inside thinkStep's try block; it makes nested thinkStep calls return at once and
   * makes instance creation and deletion throw.
   */
  private transient boolean m_Thinking;

  /**
   * Set by fireAttributeChangeEvent; thinkStep clears it on entering a loop group and at each
   * LOOP_END, and reruns the group when it was set in between.
   */
  private transient boolean m_SomeAttributeChanged;

  /**
   * Set by hintRelationshipChanged and used alongside m_SomeAttributeChanged to decide whether a
   * loop group must run again.
   */
  private transient boolean m_SomeRelationshipChanged;

  /**
   * The locale string given to the constructor; getLanguageLocale returns it, whereas getLocale
   * asks the session sentence text instead.
   */
  private String m_Locale;

  /**
   * Incremented by requireThink and renameEntityInstance; callers can compare two values from
   * getStateCount to tell whether the session changed in between.
   */
  private long m_StateCounter = 0L;

	/**
	 * Sentence text the rulebase supplies for the session locale; may be null, in which case the
	 * text getters fall back to the rulebase default.
	 */
	private SentenceText m_SessionSentenceText;

  /**
   * Source of random instance names; not serialized and recreated in readObject.
   */
  private transient Random m_Random;

  private static final long serialVersionUID = 1362241974816496858L;

	/**
	 * Number of times a loop group may be run before thinkStep gives up with an
	 * IllegalStateException.
	 */
	private static int MAX_LOOP_COUNT = 2000;

	/**
	 * Only the fields listed here are written to the stream. m_DirtyRules is declared as a
	 * OPABitSet rather than boolean[] because writeObject packs it into bits. Any field added to
	 * the serialized form needs an entry here plus a matching put in writeObject and get in
	 * readObject.
	 */
	private static final ObjectStreamField serialPersistentFields [] = {
	  new ObjectStreamField("m_Rulebase", LocalRulebase.class),
	  new ObjectStreamField("m_Instances", List[].class),
    new ObjectStreamField("m_InstanceIds", int[].class),
    new ObjectStreamField("m_DirtyRules", OPABitSet.class),
    new ObjectStreamField("m_Relationships", RelationshipRegistry.class),
    new ObjectStreamField("m_Orders", OrderRegistry.class),
    new ObjectStreamField("m_CustomFunctionHandler", CustomFunctionHandler.class),
    new ObjectStreamField("m_InferencingListeners", List.class),
    new ObjectStreamField("m_AttributeChangeListeners", List.class),
    new ObjectStreamField("m_Formatter", FormatterWrapper.class)
	};

  /**
   * Create a local session instance, running against the specified {@link LocalRulebase}.
   *
   * @param rulebase the rulebase this session runs against
   */
	public LocalSession(LocalRulebase rulebase) {
		// Uses the rulebase's default locale and no session ID.
		this(rulebase, rulebase.getDefaultLocale(), null);
	}

  /**
   * Step order matters: the arrays must exist and m_Random must be set before the global instance
   * is created, the sentence text must be set before createFormatter, which reads
   * getLocalizedText, and m_Globals must exist before setCurrentTime writes hidden attributes on
   * it. The formatter comes from the rulebase's custom formatter, else from the project region,
   * else from the language of the sentence text.
   */
  public LocalSession(LocalRulebase rulebase, String locale, String sessionId) {
    m_Rulebase = rulebase;

    m_CustomFunctionHandler = rulebase.getCustomFunctionHandler();

    int nRuleCount = rulebase.getRuleCount();
    m_DirtyRules = new boolean[nRuleCount];

    int entityCount = rulebase.getEntityCount();
    m_DirtyEntity = new boolean[entityCount];
    m_Instances = new List[entityCount];
    m_InstanceNames = new Map[entityCount];
    m_InstanceIds = new int[entityCount];
    m_HypotheticalInstances = new LocalEntityInstance[entityCount];
    m_EntityCollected = new boolean[entityCount];

    // Capacity 0 because most sessions register few listeners; the add methods replace the list
    // anyway.
    m_InferencingListeners = new ArrayList(0);

    InferencingListener inferencingListener = rulebase.getInferencingListener();
    if (inferencingListener != null) {
      m_InferencingListeners.add(inferencingListener);
    }

    m_AttributeChangeListeners = new ArrayList(0);

    // Must be false before createEntityInstance is called for the global instance below, since
    // that method throws while thinking.
    m_Thinking = false;

		m_Formatter = new FormatterWrapper();
		m_SessionSentenceText = rulebase.sentenceTextForLocale(locale);
		m_Locale = locale;

		// A null custom formatter means the wrapper keeps its own default unless one of the
		// fallbacks below produces a formatter.
		Formatter customFormatter = rulebase.getCustomFormatter();
		if ( customFormatter == null ) {
			// check for the locale information that may be set in the project
			String region = rulebase.getRegion();
			if ( region != null ) {
				customFormatter = createFormatter(region);
			}
		}

		// The locale only gates this branch; getSentenceText may still return the rulebase default
		// when the session has no sentence text of its own.
		if ( customFormatter == null && locale != null ) {
			SentenceText sentenceText = getSentenceText();
			if ( sentenceText != null ) {
				String language = sentenceText.getLanguageLocale();
				customFormatter = createFormatter(language);
				m_Formatter.setFormatter(customFormatter);
			}
		}

		if ( customFormatter != null ) {
			m_Formatter.setFormatter(customFormatter);
		}

    m_SessionId = sessionId;

    // Set before the global instance is created, because naming an instance draws from this
    // generator.
    m_Random = new Random();

    Entity globalEntity = rulebase.getGlobalEntity();
    // Goes through the public method with no container, which the global entity alone allows; it
    // also calls requireThink.
    m_Globals = (LocalEntityInstance) this.createEntityInstance(globalEntity, null);

    // The clock is read in the engine's configured time zone so the stored date and time match the
    // zone that rules evaluate in.
    Calendar cal = new GregorianCalendar(Engine.INSTANCE.getTimeZone());
    this.setCurrentTime(cal.getTime());

    // Every rule starts dirty, so the first thinkStep evaluates all of them.
    for (int idx = 0; idx < nRuleCount; idx++) {
      m_DirtyRules[idx] = true;
    }
  }

  /**
   * Marks every rule dirty in the session and, for each instance of the rule's entity, marks that
   * rule dirty on the instance. Flags are set by position in the ordered array, so the length
   * check guards against indexing past m_DirtyRules; because every flag is set, the order of rules
   * does not matter.
   */
  public void dirtyAllRules() {
    AbstractRule[] rules = m_Rulebase.getOrderedRules();
    int nRuleCount = m_Rulebase.getRuleCount();
    if (nRuleCount != rules.length) {
      throw new IllegalStateException("Hang on, ordered rules should == rule count");
    }
    for (int idx = 0; idx < nRuleCount; idx++) {
      AbstractRule rule = rules[idx];
      m_DirtyRules[idx] = true;
      // A null list means the entity has no instances, so only the session flag is set for that
      // rule.
      List entInstList = m_Instances[rule.getEntity().getSlot()];
      if (entInstList != null) {
        for (int j=0; j < entInstList.size(); j++) {
          LocalEntityInstance entInst = (LocalEntityInstance)entInstList.get(j);
          entInst.markDirtyImmediate(rule);
        }
      }
    }
  }

	/**
	 * Returns a locale-aware formatter when the string names a recognized locale, otherwise the
	 * engine's default formatter.
	 */
	private Formatter createFormatter (String localeStr) {
		Locale loc = getRecognizedLocale(localeStr);
		Formatter formatter;
		if ( loc != null ) {
			formatter = new LocaleFormatter(loc, getLocalizedText());
		} else {
			formatter = new HaleyFormatter();
		}

		return formatter;
	}

	/**
	 * Expects "language-country" and splits at the first dash, so "en-US" yields language "en" and
	 * country "US", and "fr-CA-x" yields country "CA-x". A string with no dash yields null.
	 */
	private Locale getRecognizedLocale(String locStr) {
		int firstDash = locStr.indexOf('-');
		if ( firstDash < 0 ) {
			return null;
		}
		Locale loc = new Locale(locStr.substring(0,firstDash),locStr.substring(firstDash+1));
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(loc);
		// When the locale's trimmed currency symbol equals the fixed sign compared here, the
		// locale is treated as unrecognized and null is returned.
		if ( dfs.getCurrencySymbol().trim().equals("\u00a4") ) {
			loc = null;
		}
		return loc;
	}

	/**
	 * Returns the constructor's locale string, unlike getLocale, which asks the sentence text.
	 */
	public String getLanguageLocale() {
		return m_Locale;
	}

	/**
	 * Session sentence text when present, else the rulebase default; getLocalizedText applies the
	 * same choice with a wider return type.
	 */
	protected SentenceText getSentenceText() {
		if ( m_SessionSentenceText != null ) {
			return m_SessionSentenceText;
		}
		return m_Rulebase.getDefaultSentenceText();
	}

	public LocalizedText getLocalizedText() {
		if ( m_SessionSentenceText != null ) {
			return m_SessionSentenceText;
		}
		return m_Rulebase.getDefaultSentenceText();
	}

	/**
	 * For each attribute of the global entity whose value type equals 2 and that supports second
	 * person, sets the person type to second person on the global instance only.
	 */
	public void enableDefaultSecondPerson() {
		Iterator itr = m_Rulebase.getGlobalEntity().getAttributes().iterator();
		while ( itr.hasNext() ) {
			Attribute attr = (Attribute)itr.next();
			if ( attr.getValueType() == 2 && attr.supportsSecondPerson() ) {
				attr.setPersonType(m_Globals, PersonType.SECOND_PERSON);
			}
		}
	}

  /**
   * Session-wide flag; thinkStep evaluates only rules whose flag is set and clears it as it does.
   */
  protected final void markRuleDirty(int ruleID) {
    m_DirtyRules[ruleID] = true;
  }

  /**
   * Unknown entity or no instances gives the shared empty list; otherwise a read-only view backed
   * by the live list, so later creations and deletions show through it.
   */
  protected List getEntityInstances(String entityName) {
    LocalEntity entity = (LocalEntity)m_Rulebase.getEntity(entityName);
    if (entity == null) {
      return Collections.EMPTY_LIST;
    }
    List result = m_Instances[entity.getSlot()];
    if (result == null || result.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Returns null when the entity is unknown, when no instance of it was ever created, or when no
   * instance has that name.
   */
  protected EntityInstance getEntityInstanceByName(String entityName, String instanceName) {
    LocalEntity entity = (LocalEntity)m_Rulebase.getEntity(entityName);
    if (entity == null) {
      return null;
    }
    Map names = m_InstanceNames[entity.getSlot()];
    if (names == null) {
      return null;
    }
    return (EntityInstance)names.get(instanceName);
  }

  public final EntityInstance getGlobalEntityInstance() {
    return m_Globals;
  }

  /**
   * Public entry point: rejects calls made during a think cycle and inferred entities, delegates
   * the checks and bookkeeping, then requests a new think.
   */
  public EntityInstance createEntityInstance(Entity entity,
      EntityInstance containingInstance) {
    if (isThinking()) {
      throw new IllegalStateException(
        "Entity instance cannot be created during a think cycle (eg. custom function)");
    }
    if (entity.isInferred()) {
      throw new IllegalArgumentException("Inferred entity instances cannot be manually created");
    }
    LocalEntityInstance ei = createEntityInstanceInternal(
      (LocalEntity)entity, (LocalEntityInstance)containingInstance);
    this.requireThink();
    return ei;
  }

  /**
   * Validates in order that the entity is non-null and from this rulebase, and that any container
   * belongs to this session and is of the parent entity. A non-global entity then needs both a
   * container and a containment relationship, and the new instance is linked to its container
   * last.
   */
  protected LocalEntityInstance createEntityInstanceInternal(
      LocalEntity entity, LocalEntityInstance containingInstance) {
    if (entity == null) {
      throw new IllegalArgumentException(
        "Cannot create entity instance - the supplied entity is null");
    }
    if (entity.getRulebase() != m_Rulebase) {
      throw new IllegalArgumentException(
        "Cannot create entity instance - the supplied entity does not belong to the rulebase "
            + "associated with this session");
    }
    if (containingInstance != null) {
      if (containingInstance.getSession() != this) {
        throw new IllegalArgumentException(
          "Cannot create entity instance - the supplied containing instance does not belong "
              + "to this session");
      }
      if (containingInstance.getEntity() != entity.getParentEntity()) {
        throw new IllegalArgumentException(
          "Cannot create entity instance - the supplied containing instance is not of the "
              + "correct entity type");
      }
    }
    // The relationship from parent entity to this entity that records containment; null is
    // accepted only for the global entity.
    LocalRelationship containmentRel = (LocalRelationship)entity.getContainingRelationship();
    int slot = entity.getSlot();
    List instances = m_Instances[slot];
    Map instanceNames = m_InstanceNames[slot];
    if (!entity.isGlobal()) {
      if (containingInstance == null) {
        throw new IllegalStateException(
          "A containing instance is required to create an instance of any entity other than the global");
      }
      if (containmentRel == null) {
        throw new IllegalStateException(
          "Containment relationship not defined for entity " + entity.getName());
      }
    }
    // First instance for this slot: the global slot gets a one-element list since it holds a
    // single instance.
    if (instances == null) {
      // the global entity only ever holds a single instance
      if (entity.isGlobal()) {
        instances = new ArrayList(1);
      } else {
        instances = new ArrayList(5);
      }
      m_Instances[slot] = instances;
    } else {
      // The global list is non-null only while it holds the global instance, which cannot be
      // deleted, so this rejects a second global instance.
      if (entity.isGlobal() && !instances.isEmpty()) {
        throw new IllegalArgumentException("Cannot add new EntityInstance, Entity is a global");
      }
      // A single-target, non-inferred containment lets each container hold at most one instance,
      // so a second creation under the same container is refused.
      if (containmentRel.getRelationshipType().isSingleTarget() && (!containmentRel.isInferred())) {
        if (containmentRel.getKnownTargets(containingInstance).size() > 0) {
          throw new IllegalArgumentException(
            "Cannot add new EntityInstance, Entity's containment relationship is one-to-one");
        }
      }
    }
    // The name map must exist before getRandomEntityInstanceName, which reads it to avoid
    // collisions.
    if (instanceNames == null) {
      instanceNames = new HashMap();
      m_InstanceNames[slot] = instanceNames;
    }
    int instanceId = getNextEntityInstanceId(entity);
    String instanceName = getRandomEntityInstanceName(entity);
    // Passes false where getHypotheticalEntityInstance passes true.
    LocalEntityInstance ei = new LocalEntityInstance(this, entity, instanceId, instanceName, false);
    EngineLoggingManager.INSTANCE.logCreateEntityInstance(ei);
    instances.add(ei);
    instanceNames.put(instanceName, ei);
    // Marks the entity and its child entities for relationship processing in the next thinkStep.
    markEntityDirty(entity);
    markForCompletion(entity, true);
    if (!entity.isGlobal()) {
      // Records the new instance as a known target of its container through the containment
      // relationship.
      m_Relationships.setTarget(containmentRel, containingInstance, ei, Boolean.TRUE);
    }
    return ei;
  }

  /**
   * Public entry point with the same think-cycle and inferred-entity checks as creation, followed
   * by requireThink.
   */
  public void deleteEntityInstance(EntityInstance ei) {
    if (isThinking()) {
      throw new IllegalStateException(
        "Entity instance cannot be deleted during a think cycle (eg. custom function)");
    }
    if (ei.getEntity().isInferred()) {
      throw new IllegalArgumentException("Inferred entity instances cannot be deleted");
    }
    deleteEntityInstanceInternal((LocalEntityInstance)ei);
    this.requireThink();
  }

  /**
   * Created once per entity on first request and then reused; it takes a normal instance ID but a
   * fixed name built from the entity name, and is never added to m_Instances or the name maps.
   */
  public EntityInstance getHypotheticalEntityInstance(Entity entity) {
    LocalEntity localEntity = (LocalEntity)entity;
    LocalEntityInstance hypotheticalInstance = m_HypotheticalInstances[localEntity.getSlot()];
    if (hypotheticalInstance == null) {
      int instanceId = getNextEntityInstanceId(localEntity);
      String instanceName = "hypothetical_"+entity.getName();
      hypotheticalInstance = new LocalEntityInstance(this, localEntity, instanceId, instanceName, true);
      m_HypotheticalInstances[localEntity.getSlot()] = hypotheticalInstance;
    }
    return hypotheticalInstance;
  }

  /**
   * Deletes contained instances first, depth first, then removes this instance from the slot list,
   * name map, relationship and order registries, dirties affected relationship rules, and
   * invalidates it last.
   */
  protected void deleteEntityInstanceInternal(LocalEntityInstance ei) {
    if (ei == m_Globals) {
      throw new IllegalArgumentException("Cannot delete the global entity instance");
    }
    cascadeDelete(ei);
    LocalEntity entity = (LocalEntity)ei.getEntity();
    EngineLoggingManager.INSTANCE.logDestroyEntityInstance(ei);
    List instances = m_Instances[entity.getSlot()];
    if (instances != null) {
      instances.remove(ei);
      if (instances.isEmpty()) {
        // An empty slot goes back to null so it looks never populated; the next creation allocates
        // a new list.
        m_Instances[entity.getSlot()] = null;
      }
      Map names = m_InstanceNames[entity.getSlot()];
      // The name map is kept even when empty, so a later creation reuses it.
      names.remove(ei.getName());
    }
    if (m_Relationships != null) {
      m_Relationships.removeEntityInstance(ei);
    }
    if (m_Orders != null) {
      m_Orders.deleteOrderedEntityInstance(ei);
    }
    // if any rules have been written to assert relationships for the entity type
    // of this instance, the global entity instance must be dirtied to allow
    // these rules to be recalculated for all sources.
    if (entity.hasRelationshipRules()) {
      // Each matching rule is dirtied on the global instance, whatever the rule's own entity is.
      AbstractRule[] rules = m_Rulebase.getOrderedRules();
      for (int i = 0; i < rules.length; i++) {
        if (rules[i] instanceof RelationshipRule) {
          Relationship r = ((RelationshipRule)rules[i]).getConcludingRelationship();
          if (r.getSourceEntity() == entity || r.getTargetEntity() == entity) {
            m_Globals.markDirtyImmediate(rules[i]);
          }
        }
      }
    }
    // Invalidated only after every registry has dropped the instance.
    ei.invalidate();
    // Dirtying the entity and marking its relationships for completion lets thinkStep recompute
    // relationships that referred to the deleted instance.
    this.markEntityDirty(entity);
    this.markForCompletion(entity, true);
  }

  /**
   * For each child containment relationship of the instance's entity, deletes every known target
   * through deleteEntityInstanceInternal, which in turn cascades to their children.
   */
  private void cascadeDelete(LocalEntityInstance ei) {
    List containmentRels = ei.getEntity().getChildContainmentRelationships();
    for (int i=0; i < containmentRels.size(); i++) {
      Relationship containmentRel = (Relationship)containmentRels.get(i);
      List targets = containmentRel.getKnownTargets(ei);
      for (int j=0; j < targets.size(); j++) {
        LocalEntityInstance target = (LocalEntityInstance)targets.get(j);
        deleteEntityInstanceInternal(target);
      }
    }
  }

  /**
   * Moves the map entry from oldName to newName and bumps the state counter. Because the collision
   * check runs first, renaming an instance to its current name throws.
   */
  protected final void renameEntityInstance(LocalEntity entity, String oldName, String newName) {
    int entitySlot = entity.getSlot();
    Map names = m_InstanceNames[entitySlot];
    Object entityInstance = names.get(oldName);
    if (names.containsKey(newName)) {
      throw new IllegalArgumentException("An entity instance named "+newName+" already exists");
    }
    names.put(newName, entityInstance);
    names.remove(oldName);
    m_StateCounter++;
  }

  public final Rulebase getRulebase() {
    return m_Rulebase;
  }

  /**
   * Returns the next unused instance ID for the entity in this session.
   * IDs are based starting with 1.
   */
  protected final int getNextEntityInstanceId(LocalEntity entity) {
    // Pre-increment on a counter starting at 0, so the first ID for an entity is 1, the second 2,
    // and so on.
    return ++m_InstanceIds[entity.getSlot()];
  }

  /** Returns the current maximum entity instance ID for the entity in this session. */
  protected final int getMaximumEntityInstanceId(LocalEntity entity) {
    return m_InstanceIds[entity.getSlot()];
  }

  /**
   * Builds "0x" plus the hex form of a random 64-bit value, for example "0x1f" for 31 or a
   * 16-digit form for negatives, and draws again until the name is unused within this entity's
   * map; the map must already exist.
   */
  protected final String getRandomEntityInstanceName(LocalEntity entity) {
    Map instanceNames = m_InstanceNames[entity.getSlot()];
    String instanceName;
    do {
      long value = m_Random.nextLong();
      instanceName = "0x"+Long.toHexString(value);
    } while (instanceNames.containsKey(instanceName));
    return instanceName;
  }

  /**
   * Runs one inference pass: a nested call returns at once. The begin event fires before
   * m_Thinking is set, so begin listeners may still create or delete instances. The thinking flag
   * is cleared in the finally block, and the end event fires only when the pass completes without
   * an exception.
   */
  public void thinkStep() {
    if (m_Thinking) {
      return;
    }

    this.fireBeginInferencingEvent();

    try {
    m_Thinking = true;
    // Collected flags are recomputed before relationships are processed because changing a flag
    // dirties relationship rules and marks relationships for completion.
    this.updateEntitiesCollected();

    // With no registry there are no relationships to complete or process; otherwise reverse
    // relationships are completed first, then dirty entities mark their symmetric relationships
    // dirty, then all dirty relationships are processed.
    if (m_Relationships != null) {
      m_Relationships.completeReverseRelationships();

      processDirtyEntities();
      
      m_Relationships.processAllDirtyRelationships();
    }
    // Mix of rules and loop markers, for example [r1, LOOP_START, r2, r3, LOOP_END, r4], where r2
    // and r3 form a loop group that may need several passes.
    Object[] rules = m_Rulebase.getOrderedRulesAndMarkers();
		int ruleAndMarkerCount = rules.length;
    // The whole ordered pass repeats while inferEntityInstances reports that some entity's
    // instances changed.
    do {
      int idx = 0;
      int currentLoopStart = 0;
			int currentLoopCount = 0;
			while (idx < ruleAndMarkerCount) {
				Object item = rules[idx++];
        // At a loop start, scans ahead to LOOP_END to see whether any member rule has its session
        // dirty flag set.
        if (item == RuleLinearizer.LOOP_START) {
          boolean loopEntryDirty = false;
          int loopEndIdx = -1;

          for (int idx2 = idx; idx2 < ruleAndMarkerCount; idx2++) {
            Object loopEntry = rules[idx2];
            if (loopEntry == RuleLinearizer.LOOP_END) {
              loopEndIdx = idx2;
              break;
            }
            AbstractRule r1 = (AbstractRule)loopEntry;
            int ruleID1 = r1.getID();
            if (m_DirtyRules[ruleID1]) {
              loopEntryDirty = true;
            }
          }
          // A dirty group is reset before it runs: known, non-user-set inferred values on dirty
          // instances go back to unknown, and relationship rules have their targets cleared for
          // every source instance, so the group re-derives from scratch. Any exception during the
          // reset is printed and the next rule is still reset.
          if (loopEntryDirty) {
            for (int ridx = idx; ridx < loopEndIdx; ridx++) {
              try {
  							AbstractRule r = (AbstractRule)rules[ridx];
               	int ruleID = r.getID();
								LocalEntity ruleEntity = ((AbstractRule)r).getEntity();
								List instances = m_Instances[ruleEntity.getSlot()];
                if (r instanceof AbstractAttributeRule) {
				  AbstractAttributeRule aar = (AbstractAttributeRule)r;
				  LocalAttribute ruleAttribute = aar.m_Attribute;
                  if (instances != null) {
                    int icount = instances.size();
                    for (int iidx = 0; iidx < icount; iidx++) {                // foreach instance of ruleEntity
                      LocalEntityInstance lei = (LocalEntityInstance)instances.get(iidx);
                      if (lei.isDirty(ruleID)) {                               // if dirty
                        if (!ruleAttribute.isUnknown(lei) && !ruleAttribute.isUserSet(lei)) {
                          ruleAttribute.inferValue(lei, null);                        // reset the inferred value to unknown
                        }
                      }
                    }
                  }
                } else if (r instanceof RelationshipRule) {
                  RelationshipRule rr = (RelationshipRule)r;
                  LocalRelationship reln = rr.getConcludingRelationship();
                  LocalEntity sourceEntity = (LocalEntity)reln.getSourceEntity();
                  List sourceInstances = m_Instances[sourceEntity.getSlot()];
                  if (sourceInstances != null) {
                    for (int iidx = 0; iidx < sourceInstances.size(); iidx++) {
                      LocalEntityInstance lei = (LocalEntityInstance)sourceInstances.get(iidx);
                      m_Relationships.clearTargets(reln, lei);
                    }
                  }
                }
              }
              catch (Exception e) {
                System.err.println(e.getMessage());
              }
            }

            // Remembers the first rule after LOOP_START so reruns jump back into the body without
            // repeating the reset, starts the pass count at 1 and clears both change flags; the
            // body's rules then run as ordinary rules below.
            currentLoopStart = idx;
            currentLoopCount = 1;
			  m_SomeAttributeChanged = false;
			  m_SomeRelationshipChanged = false;
  			continue;
	        } else {
            // A group with no dirty member is skipped whole, resuming after its LOOP_END.
            idx = loopEndIdx+1;
            continue;
          }
        } else if (item == RuleLinearizer.LOOP_END) {
            // At LOOP_END the group is finished when no attribute or relationship changed in the
            // last pass; otherwise the flags are cleared and control returns to the group start.
            // For example, pass 1 changes a value so the count goes to 2 and the body reruns; pass
            // 2 changes nothing and the loop ends. Only rules re-dirtied by the changes run again,
            // since flags are cleared as rules run.
            if (!m_SomeAttributeChanged && !m_SomeRelationshipChanged) {
                continue;
            }
            m_SomeAttributeChanged = false;
            m_SomeRelationshipChanged = false;
            currentLoopCount ++;
            if(currentLoopCount>MAX_LOOP_COUNT) {
                throw new IllegalStateException("Rule loop has not stabilised after 2000 iterations.");
            }
            idx = currentLoopStart;
            continue;
        }
        // else dealing with a non-loop rule
        AbstractRule r = (AbstractRule)item;
        int ruleID = r.getID();

				// The flag is cleared before the rule runs, so a change the rule causes can dirty
				// it again for a later pass; when the entity has no instances the flag is cleared
				// without running.
				if (m_DirtyRules[ruleID]) {
					m_DirtyRules[ruleID] = false;
					LocalEntity e = r.getEntity();
					List instances = m_Instances[e.getSlot()];
					if (instances != null) {
                       try {
                       r.think(this, instances);
                       } catch(Exception e1) {
                          // A failing rule stops inferencing, and the caller gets the failure with
                          // what the rule was inferring.
                          throw new DeterminationsEngineException(e1.getMessage() + " Trying to infer " + r.getProvedObjects(), e1);
                       }
					}
				}
			}
    } while (inferEntityInstances());
    }
    finally {
      // Cleared even when a rule throws, so a failed pass leaves the session able to think again
      // and no longer marked as needing a think.
      m_Thinking = false;
      m_ThinkRequired = false;
    }

    this.fireEndInferencingEvent();
  }

  /**
   * thinkStep clears the think-required flag, so another step follows only when something, such as
   * a listener, called requireThink during the previous one; the 21st step throws instead of
   * running.
   */
  public void think() {
    int thinkCount = 0;
    do {
      if (++thinkCount > 20) {
        throw new IllegalStateException("Think cycle has not stabilised after 20 iterations.  "
          +"This is probably due to a fault in the inferencing listener.");
      }
      this.thinkStep();
    } while (this.isThinkRequired());
  }

  protected boolean isThinking() {
    return m_Thinking;
  }

  public boolean isThinkRequired() {
    return m_ThinkRequired;
  }

  /**
   * Also bumps the state counter, so any call counts as a session change for getStateCount.
   */
  public void requireThink() {
    m_ThinkRequired = true;
    m_StateCounter++;
  }

  /**
   * Asks each entity's handler, if it has one, whether instances were inferred; the
   * non-short-circuit OR ensures every handler runs even after one reports a change.
   */
  private boolean inferEntityInstances() {
    List entities = m_Rulebase.getEntities();
    boolean changed = false;
    Iterator iter = entities.iterator();
    while (iter.hasNext()) {
      LocalEntity e = (LocalEntity)iter.next();
      InferEntityInstanceHandler handler = e.getInferInstanceHandler();
      if (handler != null) {
        changed |= handler.inferEntityInstances(this, e);
      }
    }
    return changed;
  }

  protected RelationshipRegistry getRelationships() {
    if (m_Relationships == null) {
      m_Relationships = new RelationshipRegistry(this);
    }
    return m_Relationships;
  }

  protected OrderRegistry getOrders() {
    if (m_Orders == null) {
      m_Orders = new OrderRegistry(this);
    }
    return m_Orders;
  }

  public Formatter getFormatter() {
    return m_Formatter.getFormatter();
  }

  /**
   * Only an actual change dirties the rules whose expressions contain feature 2.
   */
  public void setFormatter(Formatter formatter) {
    if (m_Formatter.setFormatter(formatter)) {
      dirtyRulesByFeature((short) 2);
    }
  }

  protected final FormatterWrapper getFormatterWrapper() {
    return m_Formatter;
  }

  public CustomFunctionHandler getCustomFunctionHandler() {
    return m_CustomFunctionHandler;
  }

  /**
   * Compared by reference; any different handler, including null, dirties the rules whose
   * expressions contain feature 1.
   */
  public void setCustomFunctionHandler(CustomFunctionHandler customFunctionHandler) {
    CustomFunctionHandler oldHandler = m_CustomFunctionHandler;
    m_CustomFunctionHandler = customFunctionHandler;
    if (customFunctionHandler != oldHandler) {
      dirtyRulesByFeature((short) 1);
    }
  }

  /**
   * Checks each ordered rule's expressions with one visitor, which is reset only after a hit so
   * its result always reflects the current rule. A matching rule is marked dirty on every instance
   * of its entity, and requireThink is called once if any rule matched. Returns whether any rule
   * matched.
   */
  private boolean dirtyRulesByFeature(short feature) {
    boolean found = false;
    FeatureExistsVisitor visitor = new FeatureExistsVisitor(feature);
    AbstractRule[] rules = m_Rulebase.getOrderedRules();
    for (int i = 0; i < rules.length; i++) {
      rules[i].visitExpressions(visitor, null);
      if (visitor.isFound()) {
        List instances = rules[i].getEntity().getEntityInstances(this);
        int instanceCount = instances.size();
        for (int j = 0; j < instanceCount; j++) {
          LocalEntityInstance instance = (LocalEntityInstance)instances.get(j);
          instance.markDirtyImmediate(rules[i]);
        }
        found = true;
        visitor.reset();
      }
    }
    if (found) {
      this.requireThink();
    }
    return found;
  }

  public void addInferencingListener(InferencingListener listener) {
    // create a new list to avoid upsetting users who might be iterating over the listeners
    List newListeners = new ArrayList(m_InferencingListeners);
    newListeners.add(listener);
    m_InferencingListeners = newListeners;
  }

  public void removeInferencingListener(InferencingListener listener) {
    // create a new list to avoid upsetting users who might be iterating over the listeners
    List newListeners = new ArrayList(m_InferencingListeners);
    newListeners.remove(listener);
    m_InferencingListeners = newListeners;
  }

  /**
   * Returns a new array each call, so callers can keep or change it without affecting the session.
   */
  public InferencingListener[] getInferencingListeners() {
    List listeners = m_InferencingListeners;
    InferencingListener[] array = new InferencingListener[listeners.size()];
    listeners.toArray(array);
    return array;
  }

  public void addAttributeChangeListener(AttributeChangeListener listener) {
    // create a new list to avoid upsetting users who might be iterating over the listeners
    List newListeners = new ArrayList(m_AttributeChangeListeners);
    newListeners.add(listener);
    m_AttributeChangeListeners = newListeners;
  }

  public void removeAttributeChangeListener(AttributeChangeListener listener) {
    // create a new list to avoid upsetting users who might be iterating over the listeners
    List newListeners = new ArrayList(m_AttributeChangeListeners);
    newListeners.remove(listener);
    m_AttributeChangeListeners = newListeners;
  }

  public AttributeChangeListener[] getAttributeChangeListeners() {
    List listeners = m_AttributeChangeListeners;
    AttributeChangeListener[] array = new AttributeChangeListener[listeners.size()];
    listeners.toArray(array);
    return array;
  }

  public final String getSessionId() {
    return m_SessionId;
  }

  /**
   * Always logs the start; the event object is built only when there are listeners.
   */
  protected void fireBeginInferencingEvent () {
    List listeners = m_InferencingListeners;
    int count = listeners.size();
    EngineLoggingManager.INSTANCE.logStartInferencing(this);
    if (count > 0) {
      InferencingEvent event = new LocalInferencingEvent(this);
      for (int i = 0 ; i < count ; i++) {
        InferencingListener listener = (InferencingListener)listeners.get(i);
        listener.beginInferencing(event);
      }
    }
  }

  /**
   * Logs the named event, then passes the same event to every registered listener's
   * ruleInferenced.
   */
  protected void fireInferencingEvent (String name, String parameters,
      AbstractRule eventRule, LocalEntityInstance instance) {
    List listeners = m_InferencingListeners;
    int count = listeners.size();
    EngineLoggingManager.INSTANCE.logInferencingEvent(name, instance);
    if (count > 0) {
      InferencingEvent event = new LocalInferencingEvent(this, name, parameters, eventRule, instance);
      for (int i = 0 ; i < count ; i++) {
        InferencingListener listener = (InferencingListener)listeners.get(i);
        listener.ruleInferenced(event);
      }
    }
  }

  protected void fireAttributeChangeEvent(LocalEntityInstance ei, LocalAttribute attr,
      Object value, boolean userSet) {
    // notice these events even when no listener is registered so that when an attribute changes, it
    // causes a re-think
    m_SomeAttributeChanged = true;
    List listeners = m_AttributeChangeListeners;
    // With no listener and logging off there is nothing to do beyond setting the change flag
    // above.
    if (listeners.isEmpty() && !EngineLoggingManager.isLogging()) {
      return;
    }
    int count = listeners.size();
    AttributeChangeEvent event = new LocalAttributeChangeEvent(this, ei, attr, value, userSet);
    // User-set values go to userChangedAttribute and inferred values to inferredAttribute, each
    // with its own log call.
    if (userSet) {
      EngineLoggingManager.INSTANCE.logUserSetAttribute(attr, ei, value);
      for (int i=0; i < count; i++) {
        AttributeChangeListener listener = (AttributeChangeListener)listeners.get(i);
        listener.userChangedAttribute(event);
      }
    } else {
      EngineLoggingManager.INSTANCE.logInferredAttribute(attr, ei, value);
      for (int i=0; i < count; i++) {
        AttributeChangeListener listener = (AttributeChangeListener)listeners.get(i);
        listener.inferredAttribute(event);
      }
    }
  }

  protected void hintRelationshipChanged() {
    // used by thinkStep to decide if a further loop is required
    m_SomeRelationshipChanged = true;
  }

  /**
   * Mirrors fireBeginInferencingEvent; it is skipped when the pass ends with an exception.
   */
  protected void fireEndInferencingEvent() {
    List listeners = m_InferencingListeners;
    int count = listeners.size();
    EngineLoggingManager.INSTANCE.logEndInferencing(this);
    if (count > 0) {
      InferencingEvent event = new LocalInferencingEvent(this);
      for (int i = 0; i < count; i++) {
        InferencingListener listener = (InferencingListener)listeners.get(i);
        listener.endInferencing(event);
      }
    }
  }

  /**
   * Flags the entity and, recursively, its child entities; an entity already flagged is not
   * revisited. Flags stay set until processDirtyEntities clears them during the next thinkStep.
   */
  protected void markEntityDirty(LocalEntity entity) {
    if (m_DirtyEntity[entity.getSlot()]) {
            return; // already marked
    }
    Iterator childIt = entity.getChildEntities().iterator();
    while(childIt.hasNext()) {
        markEntityDirty((LocalEntity)(childIt.next()));
    }
    m_DirtyEntity[entity.getSlot()] = true;
  }

  /**
   * For each flagged entity, marks the symmetric side of each of its relationships dirty for every
   * source whose targets are unknown, then clears the flag.
   */
  private void processDirtyEntities() {
    Iterator entityIt = m_Rulebase.getEntities().iterator();
    while(entityIt.hasNext()) {
      LocalEntity entity = (LocalEntity)entityIt.next();
      if (m_DirtyEntity[entity.getSlot()]) {
        Iterator relIt = entity.getRelationships().iterator();
        while(relIt.hasNext()) {
          LocalRelationship rel = (LocalRelationship)((LocalRelationship)(relIt.next())).getSymmetricRelationship();
          this.getRelationships().markDirtyForAllSourcesWhereUnknown(rel);
        }
        m_DirtyEntity[entity.getSlot()] = false;
      }
    }
  }

  /**
   * Counts dirty rule flags and live instances across all slots for a one-line summary.
   */
  public String toString() {
    int dirty = 0;
    int instances = 0;
    for (int i=0; i < m_DirtyRules.length; i++) {
      if (m_DirtyRules[i]) {
        dirty++;
      }
    }
    for (int i=0; i<m_Instances.length; i++) {
      if (m_Instances[i] != null) {
        instances += m_Instances[i].size();
      }
    }
    return "Session {  Session id = " + m_SessionId 
		+ " ; Rulebase = " + m_Rulebase
		+ " ; number of entity instances = " + instances
      + " ; number of dirty rules = " + dirty + " }";
  }

  /**
   * Writes exactly the fields declared in serialPersistentFields; the dirty flags are packed into
   * a bit set, so [true, false, true] becomes a bit set of size 3 with bits 0 and 2 set.
   */
  private void writeObject(ObjectOutputStream stream)
      throws IOException {

    ObjectOutputStream.PutField fields = stream.putFields();

    fields.put("m_Rulebase", m_Rulebase);

    fields.put("m_Instances", m_Instances);

    fields.put("m_InstanceIds", m_InstanceIds);

    fields.put("m_Relationships", m_Relationships);

    fields.put("m_Orders", m_Orders);

    fields.put("m_CustomFunctionHandler", m_CustomFunctionHandler);

    fields.put("m_InferencingListeners", m_InferencingListeners);

    fields.put("m_AttributeChangeListeners", m_AttributeChangeListeners);

    fields.put("m_Formatter", m_Formatter);

    OPABitSet dirtyRules = new OPABitSet(m_DirtyRules.length);
    for (int i = 0; i < m_DirtyRules.length; i++) {
      if (m_DirtyRules[i]) {
        dirtyRules.set(i);
      }
    }
    fields.put("m_DirtyRules", dirtyRules);

    stream.writeFields();
  }

  /**
   * Reads the declared fields, unpacks the dirty flags into a boolean array sized by the bit set,
   * and restores the global instance from the global slot. Per-entity scratch arrays are
   * reallocated and the name maps are rebuilt from each instance's name, since they are not
   * written.
   */
  private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException {

    ObjectInputStream.GetField fields = stream.readFields();

    m_Rulebase = (LocalRulebase)fields.get("m_Rulebase", null);

    m_Instances = (List[])fields.get("m_Instances", null);

    m_InstanceIds = (int[])fields.get("m_InstanceIds", null);

    m_Relationships = (RelationshipRegistry)fields.get("m_Relationships", null);

    m_Orders = (OrderRegistry)fields.get("m_Orders", null);

    m_CustomFunctionHandler = (CustomFunctionHandler)fields.get("m_CustomFunctionHandler", null);

    m_InferencingListeners = (List)fields.get("m_InferencingListeners", null);

    m_AttributeChangeListeners = (List)fields.get("m_AttributeChangeListeners", null);

    m_Formatter = (FormatterWrapper)fields.get("m_Formatter", null);

    OPABitSet dirtyRules = (OPABitSet)fields.get("m_DirtyRules", null);
    m_DirtyRules = new boolean[dirtyRules.size()];
    OPABitSet.BitIterator iBit = dirtyRules.iterator();
    while (iBit.hasNext()) {
      int index = iBit.nextIndex();
      m_DirtyRules[index] = true;
    }

    LocalEntity globalEntity = (LocalEntity)m_Rulebase.getGlobalEntity();
    List globals = m_Instances[globalEntity.getSlot()];
    // Requires the global slot to hold its instance, which holds because it is created in the
    // constructor and cannot be deleted.
    m_Globals = (LocalEntityInstance)globals.get(0);

    m_Random = new Random();

    int entityCount = m_Rulebase.getEntityCount();
    // Dirty-entity and collected flags start false; the collected flags are recomputed at the
    // start of the next thinkStep.
    m_DirtyEntity = new boolean[entityCount];
    m_EntityCollected = new boolean[entityCount];
    m_HypotheticalInstances = new LocalEntityInstance[entityCount];
    m_InstanceNames = new Map[entityCount];
    for (int i = 0; i < m_Instances.length; i++) {
      if (m_Instances[i] != null) {
        Map names = new HashMap();
        for (int j = 0; j < m_Instances[i].size(); j++) {
          LocalEntityInstance ei = (LocalEntityInstance)m_Instances[i].get(j);
          names.put(ei.getName(), ei);
        }
        m_InstanceNames[i] = names;
      }
    }
  }

	/**
	 * Get the current time used for evaluating rules.  The value may be earlier than the time to which it was set
	 * (see {@link #setCurrentTime(Date)}) as some milliseconds off the clock time may have been removed.
 	 * @return the current date/time with milliseconds removed.
	 */
	public Date getCurrentTime() {
		// Reads the hidden current-time attribute from the global instance, where setCurrentTime
		// stores it.
		Attribute currentDateTimeAttr = ((LocalEntity)m_Globals.getEntity()).getHiddenAttribute("_auto_current_time");

    	return (Date) currentDateTimeAttr.getValue(m_Globals);
	}

	/**
	 * Set the current time to be used with rule evaluation.  The Engine will strip
	 * milliseconds from the time so the value returned from {@link #getCurrentTime} may be
	 * a few milliseconds earlier than the value supplied for this method.
	 */
	public void setCurrentTime(Date currentTime) {
		// Stores the time without milliseconds and, separately, the date at midnight. For example
		// 14:35:27.812 gives 14:35:27.000 and the same day at 00:00:00. The date attribute is
		// written only when the day differs, so rules that read only the date are not dirtied by
		// time changes within a day.
		Attribute currentDateAttr = ((LocalEntity)m_Globals.getEntity()).getHiddenAttribute("_auto_current_date");
		Attribute currentDateTimeAttr = ((LocalEntity)m_Globals.getEntity()).getHiddenAttribute("_auto_current_time");

    	Calendar cal = new GregorianCalendar(Engine.INSTANCE.getTimeZone());

    	// _auto_current_time
    	cal.setTime(currentTime);
    	cal.clear(Calendar.MILLISECOND);

    	Date sessionCurrentTime = cal.getTime();

    	// _auto_current_date
    	cal.set(Calendar.HOUR_OF_DAY,0);
    	cal.clear(Calendar.MINUTE);
    	cal.clear(Calendar.SECOND);

    	Date sessionCurrentDate = cal.getTime();

		currentDateTimeAttr.setValue(m_Globals, sessionCurrentTime);
		// only set date attr if changes (implicit marks dependent rules as dirty)
    	if ( !sessionCurrentDate.equals(currentDateAttr.getValue(m_Globals)) ) {
			currentDateAttr.setValue(m_Globals, sessionCurrentDate);
    	}
    	// Called even when neither value changed.
    	requireThink();
	}

  public boolean isEntityCollected(Entity entity) {
    int slot = ((LocalEntity)entity).getSlot();
    // Reflects the state computed by the last updateEntitiesCollected, not a live check.
    return m_EntityCollected[slot];
  }

  /**
   * Acts only on a change: dirties relationship rules touching the entity on the global instance,
   * stores the new flag, and marks the entity's relationships for completion in one direction.
   */
  private void setEntityCollected(Entity entity, boolean collected) {
    int slot = ((LocalEntity)entity).getSlot();
    if (m_EntityCollected[slot] != collected) {
      if (((LocalEntity)entity).hasRelationshipRules()) {
        AbstractRule[] rules = m_Rulebase.getOrderedRules();
        for (int i = 0; i < rules.length; i++) {
          if (rules[i] instanceof RelationshipRule) {
            Relationship r = ((RelationshipRule)rules[i]).getConcludingRelationship();
            if (r.getSourceEntity().equals(entity) || r.getTargetEntity().equals(entity)) {
              m_Globals.markDirtyImmediate(rules[i]);
            }
          }
        }
      }
      m_EntityCollected[slot] = collected;
      markForCompletion( (LocalEntity)entity, false);
    }
  }

  protected void updateEntitiesCollected() {
    // Starts the top-down pass at the global entity, which is always marked collected.
    markEntitiesCollected(this.getGlobalEntityInstance().getEntity());
  }

  /**
   * Recomputes one entity from its parent: collected only if the parent is collected and all
   * parent instances are complete for it; otherwise it and all entities below it become not
   * collected.
   */
  protected void updateEntityCollected(Entity entity) {
    if (entity.isGlobal()) {
      return;
    }
    Entity parentEntity = entity.getParentEntity();
    if (isEntityCollected(parentEntity)) {
      updateEntityCollected(parentEntity.getEntityInstances(this), entity);
    } else {
      markEntityNotCollected(entity);
    }
  }

  /**
   * Marks the entity collected and then decides each contained child entity from this entity's
   * instances, recursing down the containment tree.
   */
  private void markEntitiesCollected(Entity entity) {
    setEntityCollected(entity, true);
    List children = entity.getChildContainmentRelationships();
    if (children != null && !children.isEmpty()) {
      Collection sourceInstances = entity.getEntityInstances(this);
      Iterator childIter = children.iterator();
      while (childIter.hasNext()) {
        Relationship childContainment = (Relationship)childIter.next();
        Entity child = childContainment.getTargetEntity();
        updateEntityCollected(sourceInstances, child);
        }
      }
    }

  /**
   * The child counts as collected only when every source instance reports its containment of the
   * child as complete; an empty set of source instances counts as complete.
   */
  private void updateEntityCollected(Collection sourceInstances, Entity child) {
    boolean allComplete = true;
    Iterator sourceInstIter = sourceInstances.iterator();
    while (sourceInstIter.hasNext()) {
      EntityInstance sourceInst = (EntityInstance)sourceInstIter.next();
      if (!sourceInst.isContainmentComplete(child)) {
        allComplete = false;
				break;
      }
    }
    if (allComplete) {
      markEntitiesCollected(child);
    } else {
      markEntityNotCollected(child);
    }
  }

  /**
   * Clears the flag for the entity and every entity below it in the containment tree.
   */
  private void markEntityNotCollected(Entity entity) {
    setEntityCollected(entity, false);
    List children = entity.getChildContainmentRelationships();
    if (children != null) {
      Iterator childIter = children.iterator();
      while (childIter.hasNext()) {
        Relationship childContainment = (Relationship)childIter.next();
        markEntityNotCollected(childContainment.getTargetEntity());
      }
    }
  }

  /**
   * Inferred relationships are skipped; when bothDirections is true, the symmetric relationship is
   * marked too.
   */
  private void markForCompletion(LocalEntity entity, boolean bothDirections) {
    RelationshipRegistry relRegistry = getRelationships();
    List relationships = entity.getRelationships();
    for (int j = 0; j < relationships.size(); j++) {
      LocalRelationship rel = (LocalRelationship)relationships.get(j);
      if (!rel.isInferred()) {
        relRegistry.markForCompletion(rel);
        if (bothDirections && rel.getSymmetricRelationship()!=null) {
          relRegistry.markForCompletion((LocalRelationship)rel.getSymmetricRelationship());
        }
      }
    }
  }

	/**
	 * Null when the session has no sentence text of its own, even though the text getters would
	 * fall back to the rulebase default.
	 */
	public String getLocale() {
		if ( m_SessionSentenceText != null ) {
			return m_SessionSentenceText.getLanguageLocale();
		}
		return null;
	}

  /**
   * Rises by one per requireThink or rename, so two equal readings mean neither happened in
   * between.
   */
  public long getStateCount() {
    return m_StateCounter;
  }


}
