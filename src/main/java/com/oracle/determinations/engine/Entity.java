package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.Relevance;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides common methods for retrieving information about an entity.
 */
public final class Entity implements Serializable {
    private final String m_Name;
    private final int m_Slot;
    private transient int m_BooleanCount;
    private transient int m_ValueCount;
    private final List m_Attributes = new ArrayList();
    private transient Attribute[] m_BooleanAttributes;
    private transient Attribute[] m_ValueAttributes;
    /**
     * Starts as an immutable empty map; setProperties replaces it.
     */
    private Map m_Properties;
    private String m_Text;
    private Map m_OrdersByName;
    private final List m_Orders = new ArrayList(5);
    private transient Map m_RelationshipsByName;
    private final List m_Relationships = new ArrayList(5);
    private transient Map m_AttributesByName;
    private List m_InstanceCreationRules = null;
    private Map m_HiddenAttributesByName;
    private final Rulebase m_Rulebase;
    private Attribute m_IdentifyingAttribute = null;
    private transient boolean m_HasProvingRules;
    private transient boolean m_HasRelationshipRules;
    private boolean m_TimeAttribute = false;
    private InferEntityInstanceHandler m_InferInstanceHandler;
    private Entity m_ParentEntity;
    private List m_ChildEntities;
    private Relationship m_ContainingRelationship;
    private final List<UploadGroup> m_UploadGroups = new ArrayList<UploadGroup>();
    private boolean m_PublicName = true;
    private boolean m_LoadExternally = false;

  /**
   * Constructor.
   *
   * @param name      the name of the entity.
   * @param slot      the slot of the entity in the <tt>Rulebase</tt>.
   * @param rulebase  the <tt>Rulebase</tt>.
   * @param identifyingAttribute  the identifying attribute of the entity.
   */
    protected Entity(String name, int slot, Rulebase rulebase,
                          Attribute identifyingAttribute) {
        m_Name = name;
        m_BooleanCount = 0;
        m_ValueCount = 0;
        m_Slot = slot;
        m_Rulebase = rulebase;
        m_AttributesByName = new HashMap();
        // This map is immutable, so addHiddenAttribute must swap in a HashMap before the first
        // put.
        m_HiddenAttributesByName = Collections.EMPTY_MAP;
        m_RelationshipsByName = new HashMap();
        m_Properties = Collections.EMPTY_MAP;
        m_IdentifyingAttribute = identifyingAttribute;
        m_OrdersByName = new HashMap();
        m_ChildEntities = new ArrayList();
    }

    protected Entity(String name, int slot, Rulebase rulebase) {
        m_Name = name;
        m_BooleanCount = 0;
        m_ValueCount = 0;
        m_Slot = slot;
        m_Rulebase = rulebase;
        m_AttributesByName = new HashMap();
        m_HiddenAttributesByName = new HashMap();
        m_RelationshipsByName = new HashMap();
        m_Properties = Collections.EMPTY_MAP;
        m_OrdersByName = new HashMap();
        m_ChildEntities = new ArrayList();
    }

    protected void rebuild() {


        // Arrays are sized from the per-kind counters, so every slot handed out by addAttribute
        // fits. Hidden attributes are not in m_Attributes and are never placed here. The arrays
        // are transient and readObject does not rebuild them, so rebuild must run again after
        // deserialization before slot lookups work.
        m_BooleanAttributes = new Attribute[m_BooleanCount];
        m_ValueAttributes = new Attribute[m_ValueCount];
        int count = m_Attributes.size();
        for (int i = 0; i < count; i++) {
            Attribute a = (Attribute) m_Attributes.get(i);
            // value type 1 is boolean
            if (1 ==
                a.getValueType()) {
                m_BooleanAttributes[a.getSlot()] = a;
            } else {
                m_ValueAttributes[a.getSlot()] = a;
            }
        }
        AbstractRule[] rules = m_Rulebase.getOrderedRules();
        for (int i = 0; i < rules.length; i++) {
            AbstractRule rule = rules[i];
            // Proving rules are matched by entity identity, relationship participation by equals
            // on either end.
            if (this == rule.getEntity()) {
                m_HasProvingRules = true;
            }
            // Once a relationship rule has matched, later rules are not inspected for it; the loop
            // stops early when both flags are set.
            if ((rule instanceof RelationshipRule) && !m_HasRelationshipRules) {
                Relationship rel = ((RelationshipRule) rule).getRelationship();
                m_HasRelationshipRules = rel.getSourceEntity().equals(this) || rel.getTargetEntity().equals(this);
            }
            if (m_HasProvingRules && m_HasRelationshipRules) {
                break;
            }
        }
    }


  /**
   * Internal method to determine if this entity has any attributes with proving
   * rules.
   */

    protected boolean hasProvingRules() {
        return m_HasProvingRules;
    }


  /**
   * Returns the inferencing type for this entity.
   */

    public InferencingType getInferencingType() {
        if (isInferred()) {
            return InferencingType.GOAL_ATTR;
        } else {
            return InferencingType.STANDALONE_ATTR;
        }
    }

  /**
   * Internal method to determine if this entity participates in any relationship
   * rule
   */

    protected boolean hasRelationshipRules() {
        return m_HasRelationshipRules;
    }


  /**
   * Returns the <tt>Rulebase</tt> that contains this entity.
   *
   * @return the <tt>Rulebase</tt>.
   *
   * @see Rulebase
   */
    public Rulebase getRulebase() {
        return m_Rulebase;
    }

    public Rulebase getLocalRulebase() {
        return m_Rulebase;
    }


  /**
   * This method adds a new Attribute to this <tt>Entity</tt> with the specified
   * name and type.
   *
   * @param name  the name of the attribute.
   * @param ruleburstType  the type code of the attribute.
   * @return a <tt>Attribute</tt> object for the attribute.
   *
   * @see Attribute
   */
    public Attribute addAttribute(String name, byte ruleburstType) {
        if (m_AttributesByName.containsKey(name)) {
            throw new IllegalArgumentException("An attribute with the name " +
                                               name + " already exists in this entity");
        }
        int nSlot;
        if (AttributeType.BOOLEAN == ruleburstType) {
            // Boolean and non-boolean attributes number their slots independently. For example,
            // adding a boolean, a number, then a boolean gives slots 0, 0 and 1.
            nSlot = m_BooleanCount++;
        } else {
            nSlot = m_ValueCount++;
        }
        Attribute a = new Attribute(name, ruleburstType, this, nSlot);
        m_Attributes.add(a);
        m_AttributesByName.put(name, a);
        // This flag only ever turns on: one attribute with type code 64 or -128 sets it for the
        // entity.
        m_TimeAttribute = m_TimeAttribute || ruleburstType == AttributeType.DATETIME || ruleburstType == AttributeType.TIME_OF_DAY;
        return a;
    }


  /**
   * Adds a hidden attribute to this <tt>Entity</tt>
   *
   * @param name the name of the hidden attribute
   * @param ruleburstType the type code of the hidden attribute
   *
   * @return the newly created attribute
   */
    protected Attribute addHiddenAttribute(String name, byte ruleburstType) {
        if (m_HiddenAttributesByName.containsKey(name)) {
            throw new IllegalArgumentException("A hidden attribute with the name " +
                                               name + " already exists in this entity");
        }
        if (m_AttributesByName.containsKey(name)) {
            throw new IllegalArgumentException("A non-hidden attribute with the name " +
                                               name + " already exists in this entity");
        }
        // Hidden slots are the count of hidden attributes before this one, so they run 0, 1, 2 in
        // insertion order.
        int nSlot = m_HiddenAttributesByName.size();
        // Replaces the immutable empty map set by the four-argument constructor. Otherwise the put
        // below would fail on the first hidden attribute.
        if (nSlot == 0) m_HiddenAttributesByName = new HashMap();
        Attribute a = new Attribute(name, ruleburstType, this, nSlot);
        a.setGlobalAutoValue(true);
        m_HiddenAttributesByName.put(name, a);
        return a;
    }


   protected LocalOrder addOrder( String name ) {
        // The name check runs before the global check, so a duplicate name on the global entity
        // reports the duplicate.
        if (m_OrdersByName.containsKey(name)) {
            throw new IllegalArgumentException("An order with the name " + name +
                                               " already exists in this entity");
        }
        if( isGlobal() ) {
        	throw new IllegalArgumentException( "Cannot order a global entity" );
        }
        // The order's slot is its index in m_Orders.
        int nSlot = m_Orders.size();
        LocalOrder ord = new LocalOrder( name, this, nSlot );
        m_Orders.add( ord );
        m_OrdersByName.put(name, ord);
        return ord;
	}



  /**
   * This method adds a new Relationship to this <tt>Entity</tt>. A
   * <tt>Relationship</tt> connects two entities together. The relationship
   * must have this entity as its source entity.
   *
   * @param rel  the <tt>Relationship</tt>.
   *
   * @see Relationship
   */
    protected void addRelationship(Relationship rel) {
        if (this != rel.getSourceEntity()) {
            throw new IllegalStateException("Relationship must have this entity " +
                                            "as the source entity");
        }
        if (m_RelationshipsByName.containsKey(rel.getName())) {
            throw new IllegalArgumentException("A relationship named " + rel.getName() +
                                               " already exists for this entity");
        }
        m_RelationshipsByName.put(rel.getName(), rel);
        // The slot is read before the add, so it equals the relationship's index in
        // m_Relationships.
        rel.setSlotInEntity(m_Relationships.size());
        m_Relationships.add(rel);
    }


  /**
   * Internal method to set the properties for this entity.
   */
    protected void setProperties(Map properties) {
        // Collections.unmodifiableMap wraps rather than copies, so later changes to the supplied
        // map show through.
        m_Properties = Collections.unmodifiableMap(properties);
    }


  /**
   * Internal method to set the text for this entity.
   */
    protected void setText(String text) {
        m_Text = text;
    }


  /**
   * Returns the name of the <tt>Entity</tt>.
   *
   * @return the name of the <tt>Entity</tt>.
   */
    public String getName() {
        return m_Name;
    }


  /**
   * Returns a <tt>List</tt> of <tt>Attribute</tt>s defined for this
   * <tt>Entity</tt>.
   *
   * @return the <tt>List</tt> of <tt>Attribute</tt>s.
   *
   * @see Attribute
   */
    public List<Attribute> getAttributes() {
        return Collections.unmodifiableList(m_Attributes);
    }


  /**
   * Returns the number of attributes defined for this <tt>Entity</tt>.
   *
   * @return the number of attributes.
   */
    public int getAttributeCount() {
        return m_Attributes.size();
    }


  /**
   * Returns the <tt>Attribute</tt> with the specified <i>name</i>.
   *
   * @param name  the name of the attribute.
   * @return the <tt>Attribute</tt>, or <tt>null</tt> if not found.
   *
   */
    public Attribute getAttribute(String name) {
        return (Attribute) m_AttributesByName.get(name);
    }


  /**
   * Returns the hidden <tt>Attribute</tt> with the specified <i>name</i>.
   *
   * @param name  the name of the attribute.
   * @return the <tt>Attribute</tt>, or <tt>null</tt> if not found.
   *
   */
    public Attribute getHiddenAttribute(String name) {
        return (Attribute) m_HiddenAttributesByName.get(name);
    }


  /**
   * returns the identifying attribute for this entity. Some entities
   * may not have an identifying attribute.
   */
    public Attribute getIdentifyingAttribute() {
        return m_IdentifyingAttribute;
    }


  /**
   * Sets the identifying attribute; it cannot be changed once set.
   */
    public void setIdentifyingAttribute(Attribute identifyingAttribute) {
        // A null argument leaves the attribute unset, so a later call can still set it.
        if (m_IdentifyingAttribute == null) {
            m_IdentifyingAttribute = identifyingAttribute;
        } else {
            throw new IllegalStateException("The identifying attribute cannot be " +
                                            "overridden once set.");
        }
    }


  /**
   * Returns the local attribute with the specified name.
   */
    protected Attribute getLocalAttribute(String name) {
        return (Attribute) m_AttributesByName.get(name);
    }


  /**
   * Returns the slot of the entity in the <tt>Rulebase</tt>.
   *
   * @return the slot in the <tt>Rulebase</tt>.
   */
    public int getSlot() {
        return m_Slot;
    }


  /**
   * Returns the number of boolean attributes that are defined for this entity.
   *
   * @return the number of boolean attributes.
   */
    public int getBooleanCount() {
        return m_BooleanCount;
    }


  /**
   * Returns the number of non-boolean attributes that are defined for this
   * entity.
   *
   * @return the number of non-boolean attributes.
   */
    public int getValueCount() {
        return m_ValueCount;
    }


  /**
   * Returns the number of hidden attributes that are defined for this
   * entity.
   */

    protected int getHiddenAttributeCount() {
        return m_HiddenAttributesByName.size();
    }

    
    public List getOrders() {
        return Collections.unmodifiableList(m_Orders);
    }
    
    public int getOrderCount() {
        return m_Orders.size();
    }

    public Order getOrder(String name) {
        return (Order) m_OrdersByName.get(name);
    }

    protected LocalOrder getLocalOrder(String name) {
        return (LocalOrder) m_OrdersByName.get(name);
    }


/**
 * Returns 'true' if this is a 'Singleton' entity, 'false' otherwise
 * <br>
 * isGlobal() can be used to check for the global entity
 */
  public boolean isSingleton() {
  	return equals(m_Rulebase.getGlobalEntity());
}

/**
 * Returns true if this is the global entity of the rulebase
 */

	public boolean isGlobal () {
		return this == m_Rulebase.getGlobalEntity();
	}

  /**
   * This method returns true if this entity has instance creation rules.
   *
   * @return <tt>true</tt> if this entity has instance creation rules.
   */
    public boolean isInferred() {
        // An entity counts as inferred only with at least one instance creation rule; an empty
        // list is not enough.
        return m_InstanceCreationRules != null && m_InstanceCreationRules.size() > 0;
    }


  /**
   *  This method returns a list of InstanceCreationRules associated with this entity
   *
   * @return List
   */
    public List getInstanceCreationRules() {
        if (m_InstanceCreationRules == null) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList(m_InstanceCreationRules);
    }


  /**
   * This method associates the provided InstanceCreationRule with this entity
   */
    public void addInstanceCreationRule(EntityInstanceRule rule) {
        if (m_InstanceCreationRules == null) {
            m_InstanceCreationRules = new ArrayList();
        }
        m_InstanceCreationRules.add(rule);
    }


  /**
   * Returns the boolean attribute with the specified slot.
   *
   * @param slot  the slot of the boolean attribute.
   * @return the boolean attribute, or <tt>null</tt> if not found.
   */
    protected Attribute getBooleanAttributeBySlot(int slot) {
        // Throws until rebuild has created the array, and throws for a slot outside 0 to
        // getBooleanCount() - 1.
        return m_BooleanAttributes[slot];
    }


  /**
   * Returns the non-boolean attribute with the specified slot.
   *
   * @param slot  the slot of the non-boolean attribute.
   * @return the non-boolean attribute, or <tt>null</tt> if not found.
   */
    protected Attribute getValueAttributeBySlot(int slot) {
        return m_ValueAttributes[slot];
    }


  /**
   * Returns a list of the current entity instances in the specified session.
   *
   * @param session the session.
   * @return a list of entity instances.
   *
   *
   */
    public List<EntityInstance> getEntityInstances(Session session) {
        List instances = session.getEntityInstances(this);
        return instances;
    }


  /**
   * Returns the entity instance with the specified identifier in the
   * supplied session, or <tt>null</tt> if not found.
   *
   * @param session    the session.
   * @param identifier the identifier of the entity instance.
   * @return the entity instance.
   *
   *
   */
    public EntityInstance getEntityInstance(Session session, int identifier) {
        List instances = session.getEntityInstances(this);
        if (instances.isEmpty()) {
            return null;
        }
        int count = instances.size();
        // The session's list is assumed sorted by ascending identifier. Short lists are scanned
        // and the scan stops at the first identifier not below the target. For example, ids 1, 3,
        // 5 looking for 4 stop at 5 and return null.
        if (count < 10) {
            for (int i = 0; i < count; i++) {
                EntityInstance ei = (EntityInstance) instances.get(i);
                int currentId = ei.getIdentifier();
                if (currentId >= identifier) {
                    return (currentId == identifier) ? ei : null;
                }
            }
        } else {
            EntityInstanceComparator comparator = new EntityInstanceComparator(identifier);
            // The search key is null because the comparator carries the identifier itself; a
            // negative index means no match.
            int index = Collections.binarySearch(instances, null, comparator);
            if (index >= 0) {
                return (EntityInstance) instances.get(index);
            }
        }
        return null;
    }


  /**
   * Returns the current entity instance in the specified session with
   * the specified name.
   *
   * @param session  the session.
   * @param name     the name of the entity instance.
   * @return the entity instance, or <tt>null</tt> if not found.
   *
   */
    public EntityInstance getEntityInstance(Session session, String name) {
        return session.getEntityInstanceByName(m_Name, name);
    }


  /**
   * Returns the global entity instance for the entity, if this is the
   * global entity and an instance of it exists in the supplied session.
   *
   * @param session  the session.
   * @return the global entity instance, or <tt>null</tt> if not found.
   *
   *
   */

    public EntityInstance getEntityInstance(Session session) throws IllegalStateException {
  	if (!isGlobal()) {
  	    throw new IllegalStateException("Cannot retrieve a single entity instance "
  	                                    + "for a non-global entity");
  	}
  	List instances = session.getEntityInstances(this);
	if (instances.isEmpty()) {
	    return null;
	}
	// The global entity has at most one instance, so the first is taken.
	return (EntityInstance) instances.get(0);
    }


  /**
   * Returns a list of the relationships for the entity.
   *
   * @return a list of relationship objects (<tt>Relationship</tt>).
   *
   * @see Relationship
   */
    public List<Relationship> getRelationships() {
        return Collections.unmodifiableList(m_Relationships);
    }


  /**
   * Returns the relationship from this entity with the specified name.
   *
   * @param name  the name of the relationship.
   * @return the <tt>Relationship</tt> object.
   *
   * @see Relationship
   */
    public Relationship getRelationship(String name) {
        return (Relationship) m_RelationshipsByName.get(name);
    }


  /**
   * Returns the global entity relationship
   */
    protected Relationship getGlobalRelationship() {
        // Returns the first relationship from this entity that targets the global entity, or null
        // if none does.
        Entity globalEntity = m_Rulebase.getGlobalEntity();
        int size = m_Relationships.size();
        for (int i = 0; i < size; i++) {
            Relationship rel = (Relationship) m_Relationships.get(i);
            if (rel.getTargetEntity() == globalEntity) {
                return rel;
            }
        }
        return null;
    }


  /**
   * Returns the number of relationships from this entity.
   *
   * @return the number of relationships.
   */
    public int getRelationshipCount() {
        return m_Relationships.size();
    }

    public String getPropertyValue(String key) {
        return (String) m_Properties.get(key);
    }

    public String getPropertyValue(String key, String defaultValue) {
        // Uses containsKey, so a key mapped to null returns null rather than the default.
        return (String) (m_Properties.containsKey(key) ? m_Properties.get(key) : defaultValue);
    }

    public Map getProperties() {
        return m_Properties;
    }

    public String getText() {
        return m_Text;
    }

    /**
     * The entity's text, or its name when it has none; used in messages.
     */
    public String getDescription() {
        return m_Text != null ? m_Text : m_Name;
    }

    /**
     * False for entities whose name is internal to the model (not to be shown or used in data
     * exchange by name).
     */
    public boolean hasPublicName() {
        return m_PublicName;
    }

    void setPublicName(boolean publicName) {
        m_PublicName = publicName;
    }

    /**
     * True when the instances of this entity are loaded from outside the session (an external
     * entity handler supplies them).
     */
    public boolean canLoadExternally() {
        return m_LoadExternally;
    }

    void setLoadExternally(boolean loadExternally) {
        m_LoadExternally = loadExternally;
    }

    /**
     * For an inferred entity, the reverse of the relationship that its instance creation rule
     * concludes (from an instance back to the instance it was inferred from); null for other
     * entities.
     */
    public Relationship getIdentifyingRelationship() {
        if (m_InstanceCreationRules == null) {
            return null;
        }
        for (Object rule : m_InstanceCreationRules) {
            Relationship rel = ((EntityInstanceRule) rule).getConcludingRelationship();
            if (rel.getTargetEntity() == this) {
                return rel.getSymmetricRelationship();
            }
        }
        return null;
    }

    /**
     * Adds an upload group (a named set of files that may be attached to each instance).
     */
    UploadGroup addUploadGroup(String name, int maxFiles, String filePrefix, java.util.HashSet<String> extWhiteList) {
        UploadGroup group = new UploadGroup(this, m_UploadGroups.size(), name, maxFiles, filePrefix, extWhiteList);
        m_UploadGroups.add(group);
        return group;
    }

    public List<UploadGroup> getUploadGroups() {
        return Collections.unmodifiableList(m_UploadGroups);
    }

    public UploadGroup getUploadGroup(String name) {
        for (UploadGroup group : m_UploadGroups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }


  /**
   * Returns the entity instance handler for this entity
   */

    public InferEntityInstanceHandler getInferInstanceHandler() {
        return m_InferInstanceHandler;
    }


  /**
   * Sets the supplied entity instance handler for this entity
   */

    public void setInferInstanceHandler(InferEntityInstanceHandler handler) {
        m_InferInstanceHandler = handler;
    }

    public String toString() {
        return "Entity {" + m_Name + '}';
    }


  /**
   * Reads the entity object from the specified object input stream and restores
   * the attribute and relationship maps and the attribute counts.
   *
   * @param stream  the object input stream.
   * @exception IOException  in case of IO failure.
   * @exception ClassNotFoundException  in case of some class not found.
   */
    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
// read the fields that need to be deserialized first
        stream.defaultReadObject();

// set up the attribute map from the attributes list and recount the
// boolean and non-boolean attributes
        m_AttributesByName = new HashMap();
        int nCount = m_Attributes.size();
        m_BooleanCount = 0;
        m_ValueCount = 0;
        for (int i = 0; i < nCount; i++) {
            Attribute attr = (Attribute) m_Attributes.get(i);
            m_AttributesByName.put(attr.getName(), attr);
            if (1 ==
                attr.getValueType()) {
                m_BooleanCount++;
            } else {
                m_ValueCount++;
            }
        }

        m_RelationshipsByName = new HashMap();
        nCount = m_Relationships.size();
        for (int i = 0; i < nCount; i++) {
            Relationship rel = (Relationship) m_Relationships.get(i);
            m_RelationshipsByName.put(rel.getName(), rel);
        }
    }


  /**
   * Returns the parent entity, if this entity is the child of a containing entity, or <tt>null</tt> otherwise
   * <br>
   */

    public Entity getParentEntity() {
        return m_ParentEntity;
    }


  /**
   * Returns the list child entities of this entity
   * <br>
   */
    public List<Entity> getChildEntities() {
        // Returns a copy, so callers may change it without affecting this entity.
        return new ArrayList(m_ChildEntities);
    }

    protected void addChildEntity(Entity entity) {
        m_ChildEntities.add(entity);
    }


  /**
   * Returns the containing relationship, if any
   *
   * @return null if there is no relationship that contains this entity
   */
    public Relationship getContainingRelationship() {
        return m_ContainingRelationship;
    }


  /**
   * Sets the containing relationship for this entity
   * <br>
   */
    protected void setContainingRelationship(Relationship rel) {
        // The relationship must run from a single-source parent to this entity, and the parent is
        // taken from its source.
        if (rel.getSourceEntity() == this) {
            throw new IllegalStateException("An entity's containment relationship cannot have "
                                            + "that entity as its source");
        }
        if (rel.getTargetEntity() != this) {
            throw new IllegalStateException("An entity's containment relationship should "
                                            + "must have that entity as its target");
        }
        if (!rel.getRelationshipType().isSingleSource()) {
            throw new IllegalStateException("Only One-To-Many relationships may be set as "
                                            + "containment relationships");
        }
        m_ContainingRelationship = rel;
        m_ParentEntity = rel.getSourceEntity();
    }

    public List<Relationship> getChildContainmentRelationships() {
        List<Relationship> containmentRels = new ArrayList<Relationship>();
        for (int i = 0; i < m_ChildEntities.size(); i++) {
            Entity childEntity = (Entity) m_ChildEntities.get(i);
            // Entries follow the order of m_ChildEntities and are null for children with no
            // containing relationship.
            containmentRels.add(childEntity.getContainingRelationship());
        }
        return containmentRels;
    }


  /**
   * This handles chaining backwards to any containment relationships. It also
   * throws an exception if a containing relationship has not been set for this entity
   */
    public void backwardChainContainment(Session session,
                                         BackwardChainReporter reporter,
                                         Relevance ruleRelevance) {
        // Recursion climbs the containment chain and ends only at the global entity; every entity
        // on the way needs a containing relationship or this throws.
        if (!isGlobal()) {
            Relationship containmentRel = getContainingRelationship();
            if (containmentRel == null) {
                throw new IllegalStateException("No containment relationship defined "
                                                + "for entity " + getName());
            }
            containmentRel.getSourceEntity().backwardChainContainment(session,
                                                                                      reporter,
                                                                                      ruleRelevance);
            Collection containmentRelSources = containmentRel.getSourceEntity().getEntityInstances(session);
            Iterator containmentRelSourcesInt = containmentRelSources.iterator();
            while (containmentRelSourcesInt.hasNext()) {
                EntityInstance sourceInstance = (EntityInstance) containmentRelSourcesInt.next();
                // A relationship instance counts as invisible only when the expression exists and
                // returns Boolean.TRUE; a null or any other result counts as visible.
                boolean isInvisible = containmentRel.getInvisibleExpression() != null &&
                                      Boolean.TRUE ==
                                      containmentRel.getInvisibleExpression().evaluate(null, sourceInstance);
                reporter.markRelationshipInstance(sourceInstance, containmentRel,
                                                  null, isInvisible, ruleRelevance);
            }
        }
    }


  /** The serial version UID. */
    private static final long serialVersionUID = -6722649263862115026L;
}
