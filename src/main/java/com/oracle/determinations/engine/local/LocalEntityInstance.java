package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.TemporalValue;
import com.oracle.determinations.util.collections.OPABitSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Local implementation of the EntityInstance interface, as required by the underlying expert system engine. In addition to the standard methods
 * required by the user API, a number of additional methods are provided to access the underlying storage objects for this class.  These 
 * specialised methods allow the engine to access the individual entity instance slots directly.
 *
 * @see com.oracle.determinations.engine.EntityInstance
 */
public final class LocalEntityInstance 
    implements EntityInstance, Serializable 
{
    
    // ----------------------------------------------------------------------
    // Declare member variables.
    // ----------------------------------------------------------------------

    /** The session that created this entity instance. */
    protected final LocalSession   m_Session;

    /** The entity to which this entity instance belongs. */
    private final LocalEntity      m_Entity;

    /** 
     * Array storing the underlying slots for the boolean and enumerated boolean attributes of this objects entity,
     * indexed by their unique slot index within the session. 
     */
    private byte[]                 m_Booleans;

    /**
     * Array storing the underlying slots for the non-booleand attributes of this objects entity, indexed by their
     * unique slot index within the session. 
     */
    private Object[]               m_Values;

    /** 
     * Array storing the underlying slots for the hidden attributes of this objects entity, indexed by their
     * unique hidden slot index within the session. 
     */    
    private Object[]               m_HiddenValues;    

    /** The unique identifier for this instance within the owning session. */
    private final int              m_Identifier;

    /** This instances name, as determined by the user. */
    private String                 m_Name;

    /** 
     * An array of boolean flags indicating which rules associated with this entity are dirty.  This array 
     * is indexed by the rules identifier within the session.
     */
    private boolean[]              m_DirtyRules;

    /** 
     * A bit set indicating which of the boolean values within this instance has been set directly by the
     * user.
     */
    private final OPABitSet      m_UserSetBooleans;
    
    /** 
     * A bit set indicating which of the Text, Number, DateTime and Format attibute values within this 
     * instance has been set directly by the user.
     */    
    private final OPABitSet      m_UserSetValues;
    
    /** 
     * A bit set indicating which of the Text, Number, DateTime and Format attibute values within this 
     * instance was set directly by the user as a second person entry.
     */    
    private final OPABitSet      m_SecondPersonValues;
    
    /**
     * Map used to store arbitrary properties and their values, which can be used by client applications, but
     * which are ignored by the engine.
     */
    private Map                    m_UserData;
    
    /**
     * Temporal boolean values keyed by slot index, created on the first temporal write.
     * setBooleanValue keeps an entry here for exactly those slots whose byte is 4.
     */
    private Map                    m_TemporalBooleanMap;
    /**
     * When true, setBooleanValue and setNonBooleanValue throw IllegalArgumentException, so a
     * hypothetical instance never holds written values.
     */
    private boolean                m_Hypothetical;


    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long      serialVersionUID = 993539005758282651L;


    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------


    /**
     * Protected constructor, called by the LocalSession.
     *
     * @param session The session to which this object belongs.
     * @param entity The entity to which this instance belongs.
     * @param instanceId The unique identifier for this instance, within the session.
     * @param instanceName The name for this instance, as given by the user.
     * @param isHypothetical True if and only if this an hypothetical entity instance.
     */
    protected LocalEntityInstance (LocalSession session, LocalEntity entity, int instanceId, String instanceName, boolean isHypothetical)
    {
        m_Session                       = session;
        m_Entity                        = entity;
        m_Hypothetical                  = isHypothetical;
        
        int nBooleanCount               = entity.getBooleanCount();
        int nValueCount                 = entity.getValueCount();
        int nRuleCount                  = entity.getRulebase().getRuleCount();
        
        boolean bHasProvingRules        = m_Entity.hasProvingRules();
        boolean bHasRelationshipRules   = m_Entity.hasRelationshipRules();

        // New arrays start with every boolean byte at 0, which toString counts as unknown, and
        // every value slot at null.
        m_Booleans                      = new byte [nBooleanCount];
        m_UserSetBooleans               = new OPABitSet (nBooleanCount);
        m_Values                        = new Object [nValueCount];
        m_HiddenValues                  = new Object [entity.getHiddenAttributeCount()];
        m_UserSetValues                 = new OPABitSet (nValueCount);
        m_SecondPersonValues            = new OPABitSet (nValueCount);
                
        // The dirty array is only allocated when the entity has proving rules. isDirty, clearDirty
        // and markDirtyImmediate with a non-negative id therefore need that array to exist. It is
        // sized by the whole rulebase's rule count and indexed by rule id.
        if (bHasProvingRules) {
            m_DirtyRules = new boolean [nRuleCount];
        }

        m_Identifier   = instanceId;
        m_Name         = instanceName;

        LocalRulebase rulebase  = (LocalRulebase)session.getRulebase();
        AbstractRule[] rules    = rulebase.getOrderedRules();
        
        // Every rule concluding on this entity starts dirty, so the next inference evaluates it
        // for the new instance.
        if (bHasProvingRules)
        {
            for (int i = 0; i < rules.length; i++)
            {
                if (rules[i].getEntity() == entity) {
                    markDirtyImmediate (rules[i]);
                }
            }
        }
        
        // A new instance can change relationship conclusions that involve its entity, so those
        // rules are dirtied on the global instance. Nothing is marked when no global instance
        // exists yet. globalEI.markDirtyImmediate throws IllegalStateException for a rule whose
        // entity is not the global instance's entity.
        if (bHasRelationshipRules)
        {
            LocalEntityInstance globalEI = (LocalEntityInstance)m_Session.getGlobalEntityInstance();
            if (globalEI !=null) {
                for (int i = 0; i < rules.length; i++)
                {
                    if (rules[i] instanceof RelationshipRule)
                    {
                        Relationship r = ((RelationshipRule)rules[i]).getConcludingRelationship();
                        if (r.getSourceEntity() == entity || r.getTargetEntity() == entity)
                            globalEI.markDirtyImmediate (rules[i]);
                    }
                }
            }
        }
    }


    // ----------------------------------------------------------------------
    // Standard Methods
    // ----------------------------------------------------------------------


    /**
     * Returns the entity object to which this instance belongs.
     *
     * @return The parent entity for this instance.
     * @see com.oracle.determinations.engine.Entity
     */
    public final Entity getEntity() 
    {
        return m_Entity;
    }


    /**
     * Returns an identifying number for this entity instance, unique within its session.
     */
    public final int getIdentifier()
    {
        return m_Identifier;
    }


    /**
     * Get the name of this entity instance.
     *
     * @return The name of the entity instance, which can be null
     */
    public String getName()
    {
        return m_Name;
    }


    /** 
     * Sets the name of this entity instance.
     *
     * @param name The new name for this entity instance.
     * @throws NullPointerException is name is null
     */
    public void setName (String name)
    {
        // A null name is rejected before any state changes.
        if (name == null) {
            throw new NullPointerException ("EntityInstance name cannot be null");
        }
        
        // Renaming to the current name skips the session update and the log entry.
        if (name.equals (m_Name)) {
            return;
        }
        
        String oldName = m_Name;
        // The session is updated before m_Name changes, so if the rename throws, this instance
        // keeps its old name. oldName is null on a first naming.
        m_Session.renameEntityInstance (m_Entity, oldName, name);
        
        m_Name = name;
        EngineLoggingManager.INSTANCE.logRenameEntityInstance (m_Session, this, oldName, name);
    }


    /**
     * Returns true is this is an hypothetical entity instance.
     *
     * @return true if and only if this is a hypothetical entity instance.
     */
    public boolean isHypothetical ()
    {
        return m_Hypothetical;
    }


    /** 
     * Marks the given rule dirty in the context of this specific entity instance.
     *
     * @param r The rule to mark a dirty.
     * @throws IllegalStateException if the entity of the given rule is not the entity of this instance
     */
    public void markDirtyImmediate (AbstractRule r)
    {
        int nRuleId = r.getID();
        // Negative rule ids are ignored here, in isDirty (reads as clean) and in clearDirty.
        if (nRuleId<0) return;

        // The session-wide dirty flag is set before the entity check, so it stays set even when
        // the exception below is thrown.
        m_Session.markRuleDirty (nRuleId);
        LocalEntity ent = r.getEntity();
        if (ent == m_Entity) {
            m_DirtyRules[nRuleId] = true;
            return;
        }
        
        throw new IllegalStateException ("Something wrong in markDirtyImmediate");
    }


    public final Session getSession ()
    {
        return m_Session;
    }


    public final LocalSession getLocalSession ()
    {
        return m_Session;
    }

    
    // ----------------------------------------------------------------------
    // Local interface methods, used to get and set the underlying attribute data structures
    // ----------------------------------------------------------------------


    protected boolean isDirty (int nRuleId)
    {
        if (nRuleId<0) return false;
        return m_DirtyRules[nRuleId];
    }


    protected void clearDirty (int nRuleId)
    {
        if (nRuleId<0) return;
        m_DirtyRules[nRuleId] = false;
    }


    protected Object getNonBooleanValue (int nSlotIndex)
    {
        return m_Values[nSlotIndex];
    }

    protected Object getHiddenValue (int nSlotIndex)
    {
        return m_HiddenValues[nSlotIndex];
    }
    
    protected byte getBooleanByteValue (int nSlotIndex)
    {
        return m_Booleans[nSlotIndex];
    }
    

    protected boolean setBooleanValue (int nSlotIndex, LocalAttribute attr, Object objValue, List lstRules, boolean bUserSet)
    {
        if (m_Hypothetical) {
            throw new IllegalArgumentException ("Cannot set values on a hypothetical entity instances");
        }
        
        boolean bTemporalValue = objValue instanceof TemporalValue;
        TemporalValue tv = null;
        byte result;
        if (bTemporalValue) {
            // 4 marks a temporal boolean value
            result = 4;
            tv = HaleyBooleanValue.normalizeTemporalBoolean ((TemporalValue)objValue);
        }
        else {
            result = HaleyBooleanValue.getByteValueFromObject (objValue);
        }
        
        // A value set by the user wins: a non-user write to a user-set slot is ignored completely
        // and returns false.
        boolean bWasUserSet = m_UserSetBooleans.get (nSlotIndex);

        if (bWasUserSet && !bUserSet) {
            return false;
        }
        
        // An unchanged value only updates the user-set bit. No event is fired and no rule is
        // dirtied. Temporal values are compared after normalization, against the stored normalized
        // value.
        byte prevResult = m_Booleans[nSlotIndex];
        if (result == prevResult) {
            if (result == 4) {
                if (tv.equals (getBooleanTemporal (nSlotIndex))) {
                    // The user-set bit is never set for an unknown (0) value.
                    if (bUserSet != bWasUserSet) {
                        if (!bUserSet) {
                            m_UserSetBooleans.unset (nSlotIndex);
                        }
                        else if (result != 0) {
                            m_UserSetBooleans.set (nSlotIndex);
                        }
                    }
                    return false;
                }
            }
            else {
                if (bUserSet != bWasUserSet) {
                    if (!bUserSet) {
                        m_UserSetBooleans.unset (nSlotIndex);
                    }
                    else if (result != 0) {
                        m_UserSetBooleans.set (nSlotIndex);
                    }
                }
                return false;
            }
        }

        // The event is fired before the slot is written, so during the event the instance still
        // holds the previous value.
        m_Session.fireAttributeChangeEvent (this, attr, objValue, bUserSet);

        m_Booleans [nSlotIndex] = result;
        // Keeps the temporal map in step with the byte. clearBooleanTemporal throws if a slot
        // leaving state 4 has no entry.
        if (result == 4) {
            setBooleanTemporal (nSlotIndex, tv);
        }
        else if (prevResult == 4) {
            clearBooleanTemporal (nSlotIndex);
        }

        // Afterwards the bit is set only for a known value written by the user. A user write of
        // unknown, or any inferred write, clears it.
        if (bUserSet)
        {
            if (result == 0) {
                if (bWasUserSet)
                    m_UserSetBooleans.unset (nSlotIndex);
            }
            else {
                if (!bWasUserSet)
                    m_UserSetBooleans.set (nSlotIndex);
            }
        }
        else 
        {
            if (bWasUserSet) {
                m_UserSetBooleans.unset (nSlotIndex);
            }
        }
        
        attr.dirtyAffectedRules (this);
        // When the user withdraws a value to unknown, its proving rule is dirtied for this
        // instance so the value can be inferred again.
        if (result == 0)
        {
            if (bUserSet && attr.getProvingRule () != null) {
                markDirtyImmediate (attr.getProvingRule ());
            }
        }         
        return true;
    }  

    
    /**
     * Throws unless an entry exists, so callers only read slots whose byte is 4.
     */
    protected TemporalValue getBooleanTemporal (int slot)
    {
        Integer key = new Integer (slot);
        if (m_TemporalBooleanMap == null || !m_TemporalBooleanMap.containsKey (key)) {
            throw new RuntimeException ("Internal engine exception: Missing boolean temporal value");
        }
        return (TemporalValue)m_TemporalBooleanMap.get (key);
    }
    
    
    protected void setBooleanTemporal (int slot, TemporalValue tv)
    {
        Integer key = new Integer (slot);
        if (m_TemporalBooleanMap == null) {
            m_TemporalBooleanMap = new HashMap ();
        }
        m_TemporalBooleanMap.put (key, tv);
    }
    
    
    protected void clearBooleanTemporal (int slot)
    {
        Integer key = new Integer (slot);
        if (m_TemporalBooleanMap == null || !m_TemporalBooleanMap.containsKey (key)) {
            throw new RuntimeException ("Internal engine exception: Missing boolean temporal value");
        }
        m_TemporalBooleanMap.remove (key);
    }
    

    protected boolean setNonBooleanValue (int nSlotIndex, LocalAttribute attr, Object objValue, List lstRules, boolean bUserSet)
    {
        if (m_Hypothetical) {
            throw new IllegalArgumentException ("Cannot set values on a hypothetical entity instances");
        }

        // Global auto values go to the hidden slots, and nSlotIndex then indexes m_HiddenValues.
        // There is no user-set bookkeeping and no equality check; the event always reports a
        // non-user write, and the method always returns true.
        if(attr.isGlobalAutoValue()){
            m_Session.fireAttributeChangeEvent (this, attr, objValue, false);
            m_HiddenValues [nSlotIndex] = objValue;
        } else {
            
            boolean bWasUserSet = m_UserSetValues.get (nSlotIndex);
            if (bWasUserSet && !bUserSet) {
                return false;
            }
            // The identity test also covers null replacing null. Equal but distinct objects are
            // caught by the equals test below.
            if (objValue == m_Values[nSlotIndex]) {
                if (bUserSet != bWasUserSet) {
                    if (!bUserSet) {
                        m_UserSetValues.unset (nSlotIndex);
                    }
                    else if (objValue != null) {
                        m_UserSetValues.set (nSlotIndex);
                    }
                }
                return false;
            }

            if (objValue != null && objValue.equals (m_Values[nSlotIndex])) {
                if (bUserSet != bWasUserSet) {
                    m_UserSetValues.setValue (nSlotIndex, bUserSet);
                }
                return false;
            }
            
            // The event is fired before the store, as in setBooleanValue.
            m_Session.fireAttributeChangeEvent (this, attr, objValue, bUserSet);
            m_Values[nSlotIndex] = objValue;

            if (bUserSet)
            {
                if (objValue == null) {
                    if (bWasUserSet)
                        m_UserSetValues.unset (nSlotIndex);
                }
                else {
                    if (!bWasUserSet)
                        m_UserSetValues.set (nSlotIndex);
                }
            }
            else 
            {
                if (bWasUserSet) {
                    m_UserSetValues.unset (nSlotIndex);
                }

            }
        }
        attr.dirtyAffectedRules (this);
        
        // A user write of null re-dirties the proving rule, on the hidden-value path as well.
        if (objValue == null && bUserSet)
        {
            if (attr.getProvingRule () != null) {
                markDirtyImmediate (attr.getProvingRule ());
            }
        }     
        return true;    
    }  
    
    
    protected boolean isUserSet (int nSlotIndex, byte nDataType)
    {
        // data type 1 denotes a boolean attribute
        if (nDataType == 1) {
            return m_UserSetBooleans.get (nSlotIndex);
        }
        return m_UserSetValues.get (nSlotIndex);
    }
    

    protected void setUserData (String strName, Object objValue)
    {
        // Created on first use, so getUserData returns null for every name until something is
        // stored.
        if (m_UserData == null) {
            m_UserData = new HashMap ();
        }
            
        m_UserData.put (strName, objValue);
    }

    
    protected Object getUserData (String strName)
    {
        if (m_UserData == null) {
            return null;
        }
        
        return m_UserData.get (strName);
    }
    

    /**
     * Independent of the user-set bits; setNonBooleanValue never changes this flag.
     */
    protected void setValueSecondPerson (int nSlotIndex, boolean bSecondPersonValue)
    {
        if (bSecondPersonValue) {
            m_SecondPersonValues.set (nSlotIndex);
        }
        else {
            m_SecondPersonValues.unset (nSlotIndex);
        }
    }
    
    
    protected boolean isValueSecondPerson (int nSlotIndex)
    {
        return m_SecondPersonValues.get (nSlotIndex);
    }
    
    

    // ----------------------------------------------------------------------
    // Utility methods to retrieve summary information about this entity instance
    // ----------------------------------------------------------------------


    public int getUserSetCount()
    {
        int nCount = m_UserSetBooleans.count ();
        nCount += m_UserSetValues.count ();
        return nCount;
    }


    /**
     * Any non-zero byte counts, so uncertain (3) and temporal (4) booleans are included.
     */
    public int getKnownBooleanValueCount()
    {
        int nKnown = 0;
        for (int i = 0; i < m_Booleans.length; i++)
        {
            if (m_Booleans [i] != 0) {
                nKnown++;
            }
        }   
        return nKnown;
    }


    /**
     * Uncertain.INSTANCE counts as known here, unlike in toString.
     */
    public int getKnownValueCount()
    {
        int nKnown = 0;
        for (int i = 0; i < m_Values.length; i++)
        {
            if (m_Values [i] != null) {
                nKnown++;
            }
        }
        return nKnown;
    }


    @Override
    public String toString()
    {
        int nUnknownValues = 0;
        int nUncertainValues = 0;
        int nKnownValues = 0;
        
        int nUserSet = m_UserSetBooleans.count ();
        nUserSet += m_UserSetValues.count ();

        for (int i = 0; i < m_Booleans.length; i++)
        {
            byte b = m_Booleans [i];
            // Byte 0 is unknown, 3 is uncertain, and any other value is known.
            switch (b)
            {
                case 0:
                    ++nUnknownValues;
                    break;
                    
                case 3:
                    ++nUncertainValues;
                    break;
                    
                default:
                    ++nKnownValues;
            }
        }

        for (int i = 0; i < m_Values.length; i++)
        {
            Object o = m_Values [i];
            if (o == null) {
                ++nUnknownValues;
            }
            else if (o == Uncertain.INSTANCE) {
                ++nUncertainValues;
            }
            else {
                ++nKnownValues;
            }
        }        
        
        // "dirty rules" reports the length of the dirty array (the rulebase rule count), or 0 when
        // it was never allocated, not how many rules are dirty.
        return "EntityInstance { Entity = " + m_Entity.toString() + " ; identifier = " + m_Identifier + " ; dirty rules = " + ( m_DirtyRules == null ? 0 : m_DirtyRules.length ) + " ; user set values = " + nUserSet + " ; known values = " + nKnownValues + " ; unknown values = " + nUnknownValues + " ; uncertain values = " + nUncertainValues + " }";
    }


    // ----------------------------------------------------------------------
    // Internal methods
    // ----------------------------------------------------------------------


    protected final void invalidate()
    {
        // After this, slot reads and writes throw NullPointerException. The bit sets, name and
        // temporal map are left as they are.
        m_Booleans      = null;
        m_Values        = null;
        m_HiddenValues  = null;
        m_DirtyRules    = null;
        m_UserData      = null;
    }
    
    public void markContainmentComplete (boolean isComplete, Entity ent)
    {
        // Obtain the containment relationship
        Entity source = getEntity();
        Entity target = ent;
        if(!target.getContainingRelationship().getSourceEntity().equals( source )){
            throw new IllegalArgumentException("Entity " + source.getName() + " does not contain entity " + target.getName());
        }
        LocalRelationship  destination = (LocalRelationship)target.getContainingRelationship();
        RelationshipRegistry r = m_Session.getRelationships();
        // Set up the relationship instance data structure
        r.setUserSet( destination, this, isComplete );
        if(r.setComplete (destination, this, isComplete ? Boolean.TRUE:null)){
            m_Session.requireThink();
            m_Session.markEntityDirty(m_Entity);
        }
    }

    public boolean isContainmentComplete (Entity ent)
    {
        Entity source = getEntity();
        Entity target = ent;
        // Global entities have no parent and are rejected before getParentEntity is used.
        if(target.isGlobal()|| !target.getParentEntity().equals(source)){
            throw new IllegalArgumentException("Entity " + source.getName() + " does not contain entity " + target.getName());
        }
        LocalRelationship containmentRelationship = (LocalRelationship)target.getContainingRelationship();

        return containmentRelationship.isKnown(this);
    }
    
    public EntityInstance getContainingEntityInstance()
    {
        Relationship r = getEntity().getContainingRelationship();
        if ( r != null ) {
            Relationship invr = r.getSymmetricRelationship();
            if(invr==null){throw new IllegalStateException("No reverse defined for containment relationship "+ r.getName());}
            EntityInstance container = invr.getTarget(this);
            return container;
        }
        return null;
    }

    public List getChildren(Entity entity)
    {
        Relationship containingRelationship = entity.getContainingRelationship();
        if (!containingRelationship.getSourceEntity().getName().equals(m_Entity.getName())) {
            throw new IllegalArgumentException("entity '"+entity.getName() + "' is not a child of this instance's entity.");
        }
        // Once containment is known, every target is returned; otherwise only the targets known so
        // far. The entity check compares names, not entity objects.
        return containingRelationship.isKnown(this) ? containingRelationship.getAllTargets(this) : containingRelationship.getKnownTargets(this);
    }
}
