package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.InvalidFileExtensionException;
import com.oracle.determinations.engine.exceptions.MaxUploadExceededException;
import com.oracle.determinations.util.collections.OPABitSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Represents a specific instance of an {@link Entity} in the {@link Rulebase}. An
 * <code>EntityInstance</code> represents an object in the real world.
 *
 * @seealso Entity
 */
public final class EntityInstance
{
  /**
   * Owning session; it is told about renames, dirty rules and relationships, change events and
   * undo records.
   */
  protected final Session m_Session;
  private final Entity m_Entity;
  private final int m_Identifier;

  /**
   * One bit per boolean slot, set while the slot holds a user-supplied value; a set bit makes
   * later non-user writes to that slot return false.
   */
  private final OPABitSet m_UserSetBooleans;
  private final OPABitSet m_UserSetValues;
  /**
   * Sized by the value count, so it shares slot numbers with m_Values.
   */
  private final OPABitSet m_SecondPersonValues;

  /**
   * Byte code per boolean slot; 4 means the real value is in m_TemporalBooleanMap under the same
   * slot, and 0 means unset. Nulled by invalidate(), which isDeleted() reads as deleted.
   */
  private byte[] m_Booleans;
  private Object[] m_Values;

  private String m_Name;
  /**
   * Indexed by rulebase-wide rule ID, so its length is the total rule count. It is allocated only
   * when the entity has proving rules.
   */
  private boolean[] m_DirtyRules;
  private boolean[] m_DirtyRelationships;
  private EntityInstanceCollection[] m_Relationships;
  /**
   * One array per upload group, indexed by group slot; a null entry means no uploads were set for
   * that group.
   */
  private UploadFile[][] m_Files;
  private UploadFile signature = null;

  private boolean m_MarkedDeleted = false;
  private Map<String, Object> m_UserData;

  /**
   * Created on the first temporal boolean. It must hold an entry for exactly those slots whose
   * byte in m_Booleans is 4.
   */
  private Map<Integer, TemporalValue> m_TemporalBooleanMap;

  private boolean m_Hypothetical;

  private RuleScriptEntityInstanceObject m_ScriptObject;

  /**
   * Sizes all per-slot storage from the entity's counts, then marks dirty every rule concluded on
   * this entity so the new instance gets evaluated.
   */
  EntityInstance(Session session, Entity entity, int identifier, String name,
    boolean hypothetical)
  {
    m_Session = session;
    m_Entity = entity;
    m_Hypothetical = hypothetical;
    int booleans = entity.getBooleanCount();
    int values = entity.getValueCount();
    int rules = entity.getRulebase().getRuleCount();
    boolean hasProvingRules = m_Entity.hasProvingRules();
    boolean hasRelationshipRules = m_Entity.hasRelationshipRules();

    m_Booleans = new byte[booleans];
    this.m_UserSetBooleans = new OPABitSet(booleans);

    m_Values = new Object[values];
    this.m_UserSetValues = new OPABitSet(values);
    this.m_SecondPersonValues = new OPABitSet(values);

    m_Relationships = new EntityInstanceCollection[entity.getRelationshipCount()];
    m_DirtyRelationships = new boolean[entity.getRelationshipCount()];
    m_Files = new UploadFile[entity.getUploadGroups().size()][];

    if (hasProvingRules)
      m_DirtyRules = new boolean[rules];
    m_Identifier = identifier;
    m_Name = name;

    // Mark the rules that belong to this entity as dirty
    Rulebase rulebase = session.getRulebase();
    // The ordered rules span the whole rulebase, so rules of other entities are filtered out by
    // comparing the entity.
    AbstractRule[] orderedRules = rulebase.getOrderedRules();
    if (hasProvingRules)
      for (int idx = 0; idx < orderedRules.length; idx++)
        if (orderedRules[idx].getEntity() == entity)
          markDirtyImmediate(orderedRules[idx]);

    // If we have relationship rules, then we need to put them in the global entity instance
    if (hasRelationshipRules)
    {
      // Relationship rules that touch this entity as source or target are dirtied on the global
      // instance, not on this one. If there is no global instance yet, none are marked.
      EntityInstance globalEI = m_Session.getGlobalEntityInstance();
      if (globalEI != null)
      {
        for (int idx = 0; idx < orderedRules.length; idx++)
        {
          if (orderedRules[idx] instanceof RelationshipRule)
          {
            Relationship r = ((RelationshipRule) orderedRules[idx])
              .getConcludingRelationship();
            if ((r.getSourceEntity() == entity) || (r.getTargetEntity() == entity))
              globalEI.markDirtyImmediate(orderedRules[idx]);
          }
        }
      }
    }
  }

  /**
   * Returns the {@link Entity} of which this <code>EntityInstance</code> is an instance.
   *
   * @return The {@link Entity} of which this <code>EntityInstance</code> is an instance.
   */
  public final Entity getEntity()
  {
    return m_Entity;
  }

  /**
   * Returns the identifier of this <code>EntityInstance</code>.
   *
   * @return The identifier of this <code>EntityInstance</code>.
   */
  public final int getIdentifier()
  {
    return m_Identifier;
  }

  /**
   * Returns the name of this <code>EntityInstance</code>.
   *
   * @return The name of this <code>EntityInstance</code>.
   *
   * @see #setName(String)
   */
  public String getName()
  {
    return m_Name;
  }

  /**
   * Sets the name of this <code>EntityInstance</code>.
   *
   * The name of an <code>EntityInstance</code> cannot be <code>null</code>.
   *
   * @param name The new name of this <code>EntityInstance</code>.
   *
   * @see #getName()
   */
  public void setName(String name)
  {
    // The session is asked to rename before m_Name changes, so the name stays the same if the
    // session rejects the rename. An unchanged name skips the session.
    if (isDeleted())
    {
      throw new IllegalArgumentException("This instance has been deleted");
    }

    if (name == null)
    {
      throw new NullPointerException("EntityInstance name cannot be null");
    }

    if (name.equals(m_Name))
    {
      return;
    }

    String oldName = m_Name;
    m_Session.renameEntityInstance(m_Entity, oldName, name);
    m_Name = name;
  }

  /**
   * Returns <code>true</code> if this <code>EntityInstance</code> is hypothetical. Hypothetical Entity instances may
   * not have values set on their attributes.
   *
   * @return <code>True</code> if this <code>EntityInstance</code> is hypothetical.
   *
   */
  public boolean isHypothetical()
  {
    return m_Hypothetical;
  }

  /**
   * Rules with a negative ID have no dirty slot and are ignored. The rule must belong to this
   * instance's entity, or IllegalStateException is thrown.
   */
  void markDirtyImmediate(AbstractRule r)
  {
    int ruleId = r.getID();
    if (ruleId < 0)
    {
      return;
    }
    m_Session.markRuleDirty(ruleId);
    Entity ruleEntity = r.getEntity();
    if (ruleEntity != m_Entity)
    {
      throw new IllegalStateException("Wrong entity for rule in markDirtyImmediate");
    }
    m_DirtyRules[ruleId] = true;
  }

  /**
   * Returns the session to which this <code>EntityInstance</code> belongs.
   *
   * @return The <code>Session</code> to which this <code>EntityInstance</code> belongs.
   */
  public final Session getSession()
  {
    return m_Session;
  }

  /**
   * A negative rule ID is never dirty.
   */
  boolean isDirty(int rule)
  {
    if (rule < 0)
    {
      return false;
    }
    return m_DirtyRules[rule];
  }

  void clearDirty(int rule)
  {
    if (rule >= 0)
    {
      m_DirtyRules[rule] = false;
    }
  }

  Object getNonBooleanValue(int slot)
  {
    return m_Values[slot];
  }

  byte getBooleanByteValue(int slot)
  {
    return m_Booleans[slot];
  }

  /**
   * Returns true only when the stored value changed. Changes are not allowed on deleted or
   * hypothetical instances.
   */
  boolean setBooleanValue(Attribute attr, Object value, boolean userSet)
  {
    if (isDeleted())
    {
      throw new IllegalArgumentException("This instance has been deleted");
    }

    int slot = attr.getSlot();
    if (m_Hypothetical)
    {
      throw new IllegalArgumentException(
        "Cannot set values on a hypothetical entity instances");
    }

    boolean isTemporalValue = value instanceof TemporalValue;
    TemporalValue tv = null;

    // 4 marks a temporal boolean, 0 an unset one
    byte next;
    if (isTemporalValue)
    {
      next = OPABooleanValue.TEMPORAL;
      // Normalized before comparing, so an equivalent temporal matches the stored one.
      tv = OPABooleanValue.normalizeTemporalBoolean((TemporalValue) value);
    }
    else
      next = OPABooleanValue.getByteValueFromObject(value);

    boolean userSetWas = m_UserSetBooleans.get(slot);

    // An inferred value never replaces user input; nothing is changed.
    if (userSetWas && !userSet)
      return false;

    byte old = m_Booleans[slot];
    // All temporal values share byte 4, so for 4 the stored temporal must also be equal before the
    // write counts as unchanged.
    if (next == old
      && (next != OPABooleanValue.TEMPORAL || (tv != null && tv.equals(getBooleanTemporal(slot)))))
    {
      // Same value, only the user set flag may change
      if (userSet != userSetWas)
      {
        // Clearing the flag is always allowed. Setting it is skipped for byte 0, so an unset slot
        // is never flagged as user-set.
        if (!userSet)
          m_UserSetBooleans.unset(slot);
        else if (next != OPABooleanValue.UNKNOWN)
          m_UserSetBooleans.set(slot);
      }
      return false;
    }
    /*
     * We can only call the OPABooleanValue.getObjectFromByteValue() with its byte equivalent.
     * TemporalValue objects are only stored in the m_TemporalBooleanMap in the entity instance.
     *
     */
    Object oldVal = old == OPABooleanValue.TEMPORAL ? getBooleanTemporal(slot)
      : OPABooleanValue.getObjectFromByteValue(old);
    // The event fires while the slot still holds the old value.
    m_Session.fireAttributeChangeEvent(this, attr, value, userSet);
    m_Booleans[slot] = next;

    // Modify the undo stack
    if (userSet && m_Session.hasActiveTransaction())
    {
      // An inferred prior value is recorded as null, so undo returns the slot to unset rather than
      // to that inference.
      Object restoreVal = userSetWas ? oldVal : null;
      AttributeChangeOperation op = new AttributeChangeOperation(attr, this, restoreVal);
      m_Session.recordOperation(op);
    }

    // Modify the temporal value stored
    if (next == OPABooleanValue.TEMPORAL)
    {
      // Keeps the map in step with m_Booleans: entering 4 adds an entry and leaving 4 drops it.
      // Otherwise getBooleanTemporal or clearBooleanTemporal throws later.
      setBooleanTemporal(slot, tv);
    }
    else if (old == OPABooleanValue.TEMPORAL)
    {
      clearBooleanTemporal(slot);
    }

    // Set the user set data
    if (userSet)
    {
      // A user clearing the value leaves the slot not user-set.
      if (next == OPABooleanValue.UNKNOWN)
      {
        if (userSetWas)
          m_UserSetBooleans.unset(slot);
      }
      else if (!userSetWas)
        m_UserSetBooleans.set(slot);
    }
    else if (userSetWas) // it is not user-set undo anyway
    {
      m_UserSetBooleans.unset(slot);
    }

    // Rules that depend on this attribute are dirtied on every actual change.
    attr.dirtyAffectedRules(this);
    // When the user clears a value, the attribute's own proving rule and script are dirtied so it
    // can be inferred again.
    if ((next == OPABooleanValue.UNKNOWN) && userSet)
    {
      if (attr.getProvingRule() != null)
      {
        markDirtyImmediate(attr.getProvingRule());
      }
      if (attr.getProvingScript() != null)
      {
        getSession().markRuleScriptDirty(attr.getProvingScript());
      }
    }
    return true;
  }

  /**
   * Callers ask only for slots whose byte is 4. A missing entry means the map and m_Booleans
   * disagree, and an exception is thrown.
   */
  TemporalValue getBooleanTemporal(int slot)
  {
    Integer key = slot;
    if (m_TemporalBooleanMap != null && m_TemporalBooleanMap.containsKey(key))
      return m_TemporalBooleanMap.get(key);
    else
      throw new RuntimeException(
        "Internal engine exception: Missing boolean temporal value");
  }

  /**
   * Overwrites any entry already stored for the slot.
   */
  void setBooleanTemporal(int slot, TemporalValue tv)
  {
    Integer key = slot;
    if (m_TemporalBooleanMap == null)
      m_TemporalBooleanMap = new HashMap<Integer, TemporalValue>();
    m_TemporalBooleanMap.put(key, tv);
  }

  /**
   * Throws when there is no entry, for the same reason as getBooleanTemporal.
   */
  void clearBooleanTemporal(int slot)
  {
    Integer key = slot;
    if (m_TemporalBooleanMap == null || !m_TemporalBooleanMap.containsKey(key))
      throw new RuntimeException(
        "Internal engine exception: Missing boolean temporal value");
    m_TemporalBooleanMap.remove(key);
  }

  /**
   * Same flow as setBooleanValue, with null as the unset value; returns true only when the stored
   * value changed.
   */
  boolean setNonBooleanValue(Attribute attr, Object value, boolean userSet)
  {
    if (isDeleted())
    {
      throw new IllegalArgumentException("This instance has been deleted");
    }

    int slot = attr.getSlot();
    if (m_Hypothetical)
    {
      throw new IllegalArgumentException(
        "Cannot set values on a hypothetical entity instances");
    }

    boolean userSetPrior = m_UserSetValues.get(slot);

    if (userSetPrior && !userSet)
      return false;

    Object oldVal = m_Values[slot];
    // The identity check covers null against null and the same object. The equals check below
    // covers equal but distinct values.
    if (value == oldVal)
    {
      if (userSet != userSetPrior)
      {
        if (!userSet)
          m_UserSetValues.unset(slot);
        else if (value != null)
          m_UserSetValues.set(slot);
      }
      return false;
    }
    if (value != null && value.equals(m_Values[slot]))
    {
      if (userSet != userSetPrior)
      {
        // Here the value is non-null, so setting the flag cannot mark an unset slot as user-set.
        m_UserSetValues.setValue(slot, userSet);
      }
      return false;
    }

    m_Session.fireAttributeChangeEvent(this, attr, value, userSet);
    m_Values[slot] = value;

    // Add the undo value
    if (userSet && m_Session.hasActiveTransaction())
    {
      // As for booleans, an inferred prior value is recorded as null for undo.
      Object restoreVal = userSetPrior ? oldVal : null;
      m_Session.recordOperation(new AttributeChangeOperation(attr, this, restoreVal));
    }

    // Set the user set flag
    if (userSet)
    {
      if (value == null)
      {
        if (userSetPrior)
          m_UserSetValues.unset(slot);
      }
      else if (!userSetPrior)
        m_UserSetValues.set(slot);
    }
    else if (userSetPrior) // Not a user set
    {
      m_UserSetValues.unset(slot);
    }

    attr.dirtyAffectedRules(this);
    // A user clearing the value dirties the proving rule and script so the attribute can be
    // inferred again.
    if ((value == null) && userSet)
    {
      if (attr.getProvingRule() != null)
      {
        markDirtyImmediate(attr.getProvingRule());
      }
      if (attr.getProvingScript() != null)
      {
        getSession().markRuleScriptDirty(attr.getProvingScript());
      }
    }
    return true;
  }

  // type 1 denotes a boolean attribute
  boolean isUserSet(int slot, byte type)
  {
    if (type == AttributeType.BOOLEAN)
      return m_UserSetBooleans.get(slot);
    else
      return m_UserSetValues.get(slot);
  }

  /**
   * The map is created on first use. getUserData returns null for unknown names, for an instance
   * without user data, and after invalidate().
   */
  void setUserData(String name, Object data)
  {
    if (isDeleted())
    {
      throw new IllegalArgumentException("This instance has been deleted");
    }

    if (m_UserData == null)
      m_UserData = new HashMap<String, Object>();
    m_UserData.put(name, data);
  }

  Object getUserData(String name)
  {
    if (m_UserData == null)
      return null;
    return m_UserData.get(name);
  }

  void setValueSecondPerson(int slot, boolean secondPerson)
  {
    if (secondPerson)
      m_SecondPersonValues.set(slot);
    else
      m_SecondPersonValues.unset(slot);
  }

  /**
   * Sets the file uploads associated with this <code>EntityInstance</code>. If the specified entity has no
   * {@link UploadGroup} with the name provided the <code>IllegalArgumentException</code> will be thrown. Setting
   * <code>files</code> to <code>null</code> will clear the previous uploads.
   * 
   * @param groupName The name of the {@link UploadGroup} to be associated with the file(s).
   * @param files A <code>List</code> of {@link UploadFile} data structures to be associated with the provided upload
   *        <code>group</code>.
   *
   * @throws IllegalArgumentException If <code>files</code> exceeds the maximum files configured on the
   *         {@link UploadGroup} or <code>groupName</code> does not exist on the entity.
   *
   * @see UploadGroup
   * @see UploadFile
   */
  public void setUploads(String groupName, List<UploadFile> files)
  {
    UploadGroup group = m_Entity.getUploadGroup(groupName);
    if (group == null)
      throw new IllegalArgumentException("Invalid group name: " + groupName);
    setUploads(group, files);
  }

  /**
   * Sets the file uploads associated with this <code>EntityInstance</code>. If the specified upload group does not
   * belong to the entity associated with this <code>EntityInstance</code> the <code>IllegalArgumentException</code>
   * will be thrown. Setting <code>files</code> to <code>null</code> will clear the previous uploads.
   * 
   * @param group The {@link UploadGroup} to be associated with the file(s).
   * @param files A <code>List</code> of {@link UploadFile} data structures to be associated with the provided upload
   *        <code>group</code>.
   *
   * @throws IllegalArgumentException If <code>files</code> exceeds the maximum files configured on the
   *         {@link UploadGroup} or <code>group</code> does not belong to the entity referenced by this
   *         <code>EntityInstance</code>.
   *
   */
  public void setUploads(UploadGroup group, List<UploadFile> files)
  {
    // The group's slot indexes m_Files, so a group from another entity is rejected.
    if (group.getEntity() != this.getEntity())
      throw new IllegalArgumentException("Upload group does not belong to this entity.");
    UploadFile[] filesArray = null;
    if (files != null)
    {
      // A maximum of 0 or less means no limit. Example: a maximum of 3 and 4 files throws
      // MaxUploadExceededException.
      if (group.getMaximumFiles() > 0 && files.size() > group.getMaximumFiles())
        throw new MaxUploadExceededException(
          "Maximum file limit exceeded for upload: " + group.getName());
      // File IDs must be unique within one call, and a null whitelist accepts any extension. All
      // checks finish before anything is stored, so a rejected list leaves the earlier uploads in
      // place.
      HashSet<String> ids = new HashSet<String>();
      filesArray = new UploadFile[files.size()];
      for (int i = 0; i < files.size(); i++)
      {
        UploadFile file = files.get(i);
        if (ids.contains(file.getId()))
          throw new IllegalStateException("Multiple files with the same id: " + ids);
        if (group.getExtWhiteList() != null
          && !group.getExtWhiteList().contains(file.getFileExtension()))
          throw new InvalidFileExtensionException(file, group);
        ids.add(file.getId());
        filesArray[i] = file;
      }
    }

    // Record the undo operation
    if (m_Session.hasActiveTransaction())
      m_Session.recordOperation(
        new UploadChangeOperation(this, group, m_Files[group.getSlot()]));
    // The previous array, possibly null, is recorded for undo before it is replaced. A null list
    // clears the group.
    m_Files[group.getSlot()] = filesArray;
  }

  /**
   * Returns the {@link List} of {@link UploadFile}s associated with these <code>EntityInstance</code>.
   *
   * @param groupName A {@link String} representing the name of the {@link UploadGroup}.
   *
   * @return A <code>List</code> of {@link UploadFile} data structures.
   *
   * @see UploadGroup
   * @see UploadFile
   */
  public List<UploadFile> getUploads(String groupName)
  {
    UploadGroup group = m_Entity.getUploadGroup(groupName);
    if (group == null)
      throw new IllegalArgumentException("Invalid group name: " + groupName);
    return getUploads(group);
  }

  /**
   * Returns the {@link List} of {@link UploadFile}s associated with these <code>EntityInstance</code>.
   *
   * @param group The {@link UploadGroup}.
   *
   * @return A <code>List</code> of {@link UploadFile} data structures.
   *
   * @see UploadGroup
   * @see UploadFile
   */
  public List<UploadFile> getUploads(UploadGroup group)
  {
    UploadFile[] files = m_Files[group.getSlot()];
    // Returns null, not an empty list, when nothing was set. Arrays.asList is fixed-size and
    // backed by the stored array.
    return files != null ? Arrays.asList(files) : null;
  }

  /**
   * Returns this <code>EntityInstance</code>'s signature.
   *
   * @return An <code>UploadFile</code> representing this <code>EntityInstance</code>'s signature.
   *
   * @see UploadFile
   */
  public UploadFile getSignature()
  {
    return signature;
  }

  /**
   * Sets this <code>EntityInstance</code>'s signature as an <code>UploadFile</code>.
   *
   * @param signature An <code>UploadFile</code> representing this <code>EntityInstance</code>'s signature.
   *
   * @see UploadFile
   */
  public void setSignature(UploadFile signature)
  {
    // The previous signature is recorded for undo before it is replaced.
    if (m_Session.hasActiveTransaction())
      m_Session.recordOperation(new UploadChangeOperation(this, this.signature));
    this.signature = signature;
  }

  boolean isValueSecondPerson(int slot)
  {
    return m_SecondPersonValues.get(slot);
  }

  /**
   * Returns a string representation of this <code>EntityInstance</code>, consisting of this <code>EntityInstance</code>
   * 's identifying attribute (if available) and its {@link com.oracle.determinations.engine.Entity}.
   * 
   * @return A string representation of this <code>EntityInstance</code>
   */
  @Override
  public String toString()
  {
    // Shows "?" when the entity has no identifying attribute or the attribute has no value.
    Object identValue = (m_Entity.getIdentifyingAttribute() == null) ? null
      : m_Entity.getIdentifyingAttribute().getValue(this);
    if (identValue == null)
      identValue = "?";
    return "EntityInstance { " + m_Entity + "; identifier=" + m_Identifier + "; id='"
      + identValue + "'" + " }";
  }

  String getDescription()
  {
    Object identValue = (m_Entity.getIdentifyingAttribute() == null) ? null
      : m_Entity.getIdentifyingAttribute().getValue(this);
    if (identValue == null)
    {
      return getName();
    }
    return identValue.toString() + " (" + getName() + ")";
  }

  /**
   * Nulling m_Booleans makes isDeleted() return true for good. markRestored() clears only the
   * flag, so an invalidated instance stays deleted.
   */
  final void invalidate()
  {
    m_Booleans = null;
    m_Values = null;
    m_DirtyRules = null;
    m_UserData = null;
    m_Relationships = null;
    m_MarkedDeleted = true;
  }

  /**
   * Indicates whether this <code>EntityInstance</code> has been deleted.
   * 
   * @return <code>true</code> if this <code>EntityInstance</code> has been deleted.
   */
  public boolean isDeleted()
  {
    return m_MarkedDeleted || m_Booleans == null;
  }

  /**
   * Keeps all storage, so markRestored() can bring the instance back.
   */
  void markDeleted()
  {
    m_MarkedDeleted = true;
  }

  void markRestored()
  {
    m_MarkedDeleted = false;
  }

  /**
   * Sets a flag to indicate that the given child <code>entity</code> relationship has been fully populated (from the
   * current position on) with instances that are related to this <code>EntityInstance</code> via containment.
   * 
   * This can have a crucial effect on the recursive evaluation of determination attributes. In particular, in
   * conjunction with the negation-as-failure attributes, a complete containment relationship will allow for proving
   * <code>false</code> on a universal query over all instances of the <code>entity</code> when there are no
   * pre-existing instances of that relationship.
   * 
   * While relationship instances can be added to or removed from these relationship lists in the decision engine as a
   * result of rule executions, sometimes it is desirable for the user to explicitly indicate that the set of entity
   * instances held by a relationship is complete (so that proving <code>false</code> can succeed) or incomplete (so
   * that proving <code>false</code> will fail, pending completion). To do so, the <code>markContainmentComplete</code>
   * method can be invoked with <code>true</code> or <code>false</code> as <code>complete</code> flag parameters.
   * 
   * The completeness flag of an inferred entity cannot be changed.
   * 
   * @param complete <code>true</code> if the relationship instances of the given <code>entity</code> are fully
   *        populated, or <code>false</code> if the set of entity instances is not known to be fully populated.
   * @param entity The child entity contained by this <code>EntityInstance</code>.
   * 
   * @seealso Session
   */
  public void markContainmentComplete(boolean complete, Entity entity)
  {
    Entity containmentParent = getEntity();
    Entity containmentChild = entity;
    // This entity must be the source of the child's containment relationship.
    if (!containmentChild.getContainingRelationship().getSourceEntity()
      .equals(containmentParent))
    {
      throw new IllegalArgumentException("Entity " + containmentParent.getName()
        + " does not contain entity " + containmentChild.getName());
    }

    // cannot be inferred
    if (containmentChild.isInferred())
    {
      throw new IllegalArgumentException("Entity " + containmentChild.getName()
        + " is an inferred entity. The completeness flag is controlled "
        + "by the engine cannot be manually changed.");
    }

    boolean currentComplete = isContainmentComplete(entity);
    // An unchanged flag records no undo entry and requests no think.
    if (currentComplete == complete)
      return; // Do nothing if the completeness flag didn't change

    // The flag changes before the undo record is made, and the record keeps the previous value.
    // The session is then told it must reason again.
    markContainmentCompleteInternal(complete, entity);
    if (m_Session.hasActiveTransaction())
    {
      ContainmentCompletenessOperation op = new ContainmentCompletenessOperation(this,
        entity, currentComplete);
      m_Session.recordOperation(op);
    }

    m_Session.requireThink();
  }

  /**
   * A missing list already reads as incomplete, so a list is created only when marking complete.
   * If withContainmentComplete returns the same list, nothing is set and nothing is dirtied.
   */
  void markContainmentCompleteInternal(boolean complete, Entity entity)
  {
    Relationship containmentRel = entity.getContainingRelationship();
    EntityInstanceList relInst = (EntityInstanceList) getRelationshipValue(
      entity.getContainingRelationship());
    if (relInst == null)
    {
      if (complete)
      {
        // An empty list marked complete lets a query over all child instances prove false.
        setRelationship(containmentRel,
          new EntityInstanceList(new EntityInstance[0], Boolean.TRUE));
      }
    }
    else
    {
      EntityInstanceList newInst = relInst.withContainmentComplete(complete);
      if (newInst != relInst)
      {
        setRelationship(containmentRel, newInst);
      }
    }
  }

  /**
   * Indicates whether a list of instances of a given child <code>entity</code> that is fully contained by this
   * <code>EntityInstance</code> can be considered to be fully populated or not.
   * 
   * A <code>false</code> answer indicates that the list of instances of <code>entity</code> currently stored on this
   * <code>EntityInstance</code> is not fully populated, and that the population of the list is expected to continue. A
   * <code>true</code> value indicates that this currently stored list of instances is believed to be complete.
   * 
   * @param entity The child entity contained by this <code>EntityInstance</code>.
   * 
   * @return <code>true</code> if the relationship instances are fully populated (from that point on), or
   *         <code>false</code> if the set is not believed to be fully populated.
   */
  public boolean isContainmentComplete(Entity entity)
  {
    Entity containmentParent = getEntity();
    Entity containmentChild = entity;
    // A global entity has no containing relationship, so it is rejected first.
    if (containmentChild.isGlobal())
      throw new IllegalArgumentException("Entity " + containmentParent.getName()
        + " does not contain entity " + containmentChild.getName());

    if (containmentChild.getParentEntity() != containmentParent)
    {
      throw new IllegalArgumentException("Entity " + containmentParent.getName()
        + " does not contain entity " + containmentChild.getName());
    }

    EntityInstanceCollection relInst = getRelationshipValue(
      entity.getContainingRelationship());
    // Only Boolean.TRUE counts as complete. A missing list, null or FALSE all read as false.
    return (relInst == null) ? false
      : relInst.isComplete() == Boolean.TRUE ? true : false;
  }

  /**
   * Returns the {@link EntityInstance} containing the specified <code>EntityInstance</code>.
   *
   * @return The {@link EntityInstance} containing the specified <code>EntityInstance</code> or <code>null</code> if
   *         this <code>EntityInstance</code> is not contained.
   */
  public EntityInstance getContainingEntityInstance()
  {
    Relationship containingRelationship = this.getEntity().getContainingRelationship();
    if (containingRelationship != null)
    {
      /*
       * The containing instance is reached through the reverse of the containment relationship
       */
      Relationship revRel = containingRelationship.getSymmetricRelationship();
      // The containing instance can be found only through the reverse relationship, so one is
      // required.
      if (revRel == null)
        throw new IllegalStateException("No reverse defined for containment relationship "
          + containingRelationship.getName());
      EntityInstance containingInstance = revRel.getTarget(this);
      return containingInstance;
    }
    return null;
  }

  /**
   * Returns the parent {@link EntityInstance}. The root <code>EntityInstance</code> does not have a parent so anytime
   * <code>getParent</code> is invoked on it, it will return <code>null</code>.
   * 
   * @return The parent {@link EntityInstance} or <code>null</code> (root <code>EntityInstance</code>).
   */
  public EntityInstance getParent()
  {
    // The global entity is the root and has no parent. Other entities resolve through their
    // containment relationship.
    return (!this.m_Entity.isGlobal())
      ? this.m_Entity.getContainingRelationship().getSource(this)
      : null;
  }

  /**
   * Returns a {@link List} of children {@link EntityInstance}s. For the <code>entity</code> provided an instance of
   * <code>Entity</code> must be contained by the current <code>EntityInstance</code>.
   *
   * @param entity An <code>Entity</code> contained by the current <code>EntityInstance</code>.
   *
   * @return A <code>List</code> of child <code>EntityInstance</code>s.
   */
  public List<EntityInstance> getChildren(Entity entity)
  {
    Relationship containingRelationship = entity.getContainingRelationship();
    // The parent is matched by entity name.
    if (!containingRelationship.getSourceEntity().getName().equals(m_Entity.getName()))
      throw new IllegalArgumentException(
        "entity '" + entity.getName() + "' is not a child of this instance's entity.");

    return containingRelationship.getKnownTargets(this);
  }

  /**
   * Sets the value of <code>Attribute</code> associated with <code>attrName</code> in this <code>EntityInstance</code>.
   * If this <code>EntityInstance</code>'s {@link com.oracle.determinations.engine.Entity} <b>does not</b> have an
   * instance of <code>Attribute</code> with the name <code>attrName</code> an <code>IllegalArgumentException</code>
   * will be thrown.
   * 
   * @param attrName
   * @param value
   * 
   * @seealso {@link com.oracle.determinations.engine.Session}
   */
  public void setAttributeValue(String attrName, Object value)
  {
    Attribute attr = m_Entity.getAttribute(attrName);
    if (attr == null)
      throw new IllegalArgumentException(
        "entity '" + m_Entity.getName() + "' does not contain attribute '" + attrName
          + "'.");

    attr.setValue(this, value);
  }

  /**
   * Returns the value of <code>Attribute</code> associated with <code>attrName</code> in this
   * <code>EntityInstance</code>. If this <code>EntityInstance</code>'s {@link com.oracle.determinations.engine.Entity}
   * <b>does not</b> have an instance of <code>Attribute</code> with the name <code>attrName</code> an
   * <code>IllegalArgumentException</code> will be thrown.
   * 
   * @param attrName
   * 
   * @seealso {@link com.oracle.determinations.engine.Session}
   */
  public Object getAttributeValue(String attrName)
  {
    Attribute attr = m_Entity.getAttribute(attrName);
    if (attr == null)
      throw new IllegalArgumentException(
        "entity '" + m_Entity.getName() + "' does not contain attribute '" + attrName
          + "'.");

    return attr.getValue(this);
  }

  /**
   * Retrieves the {@link RuleScriptEntityInstanceObject}. The <code>RuleScriptEntityInstanceObject</code> is a proxy
   * for the current <code>EntityInstance</code>.
   *
   * @return The <code>RuleScriptEntityInstanceObject</code> used to proxy the current <code>EntityInstance</code>.
   *
   * @seealso RuleScript
   */
  public RuleScriptEntityInstanceObject getScriptObject()
  {
    return m_ScriptObject;
  }

  /**
   * Sets the {@link RuleScriptEntityInstanceObject}. The <code>RuleScriptEntityInstanceObject</code> is a proxy for
   * the current <code>EntityInstance</code>.
   *
   * @param value The <code>RuleScriptEntityInstanceObject</code> used to proxy the current <code>EntityInstance</code>.
   *
   * @seealso RuleScript
   */
  public void setScriptObject(RuleScriptEntityInstanceObject value)
  {
    if (isDeleted())
    {
      throw new IllegalArgumentException("This instance has been deleted");
    }

    m_ScriptObject = value;
  }

  /**
   * The relationship must start at this entity, because its slot is local to the entity.
   */
  EntityInstanceCollection getRelationshipValue(Relationship rel)
  {
    if (rel.getSourceEntity() != m_Entity)
    {
      throw new IllegalArgumentException(
        "Relationship does not belong to this type of entity");
    }
    return m_Relationships[rel.getSlotInEntity()];
  }

  void setRelationship(Relationship rel, EntityInstanceCollection relInstance)
  {
    // Containment relationships must hold an EntityInstanceList; markContainmentCompleteInternal
    // casts to it.
    if (rel.isContainmentRelationship()
      && !(relInstance instanceof EntityInstanceList))
    {
      throw new IllegalArgumentException(
        "Containment relationship should always be a list of instances");
    }

    // Every call marks the relationship dirty here and in the session, even if the same collection
    // is set again.
    m_DirtyRelationships[rel.getSlotInEntity()] = true;
    m_Relationships[rel.getSlotInEntity()] = relInstance;
    m_Session.setDirty(rel);
  }

  boolean isDirtyRelationship(Relationship rel)
  {
    return m_DirtyRelationships[rel.getSlotInEntity()];
  }

  void setDirtyRelationship(Relationship rel)
  {
    m_DirtyRelationships[rel.getSlotInEntity()] = true;
    m_Session.setDirty(rel);
  }

  void cleanRelationship(Relationship rel)
  {
    // This is the only place a dirty relationship flag is cleared.
    m_DirtyRelationships[rel.getSlotInEntity()] = false;
  }
}
