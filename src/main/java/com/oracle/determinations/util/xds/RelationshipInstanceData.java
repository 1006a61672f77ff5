package com.oracle.determinations.util.xds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is part of the Oracle Determinations XML Data Structure (XDS). An XDS document represents the runtime context of a set of entity instances.
 */
public final class RelationshipInstanceData implements Serializable
{
	private static final long serialVersionUID = 3357955703967351105L;
	
	/**
	 * (Package access only) Constructor.
	 * 
	 * @param entInst           the entity instance that owns this relationship instance.
	 * @param relationshipName  the name of this relationship instance.
	 */
	/*
	 * package
	 */ RelationshipInstanceData(EntityInstanceData entInst, String relationshipName)
	{
		// A new instance starts unknown, not uncertain, not user-set and not changed, with empty
		// target and non-target lists.
		m_EntityInstance = entInst;
		m_RelationshipName = relationshipName;
	}
	/**
	 * Gets the entity instance data that owns this relationship instance.
	 * 
	 * @return the entity instance data that owns this relationship instance.
	 */
	public EntityInstanceData getEntityInstance()
	{
		return m_EntityInstance;
	}
	/**
	 * Sets the relationship instance to a known state.  This means that the relationship is known to
	 * point to the given targets.
	 * 
	 * @param targets  the list of {@link EntityInstanceData} associated as targets of this relationship.
	 * 
	 * @see #setKnown(EntityInstanceData)
	 * @see #setUnknown()
	 * @see #setUnknown(List,List)
	 * @see #setUncertain()
	 * @see #setUncertain(List,List)
	 */
	public void setKnown(List targets)
	{
		// Change detection compares the old state with the new, so onChanged must stay ahead of
		// the field updates. The list is stored as given, not copied, so later edits to the
		// caller's list are not seen as a change. Known non-targets are left as they were.
		if (m_Unknown
		||	m_Uncertain
		||	!m_Targets.equals(targets))
		{
			onChanged();
		}
		m_Unknown = false;
		m_Uncertain = false;
		m_Targets = targets;
	}
	/**
	 * Sets the relationship instance to a known state.  This means that the relationship is known to
	 * point to the given target.
	 * 
	 * @param entInstData  the entity instance associated as a target of this relationship.
	 * 
	 * @see #setKnown(List)
	 * @see #setUnknown()
	 * @see #setUnknown(List,List)
	 * @see #setUncertain()
	 * @see #setUncertain(List,List)
	 */
	public void setKnown(EntityInstanceData entInstData)
	{
		// The single target is wrapped in a fresh one-element list. A null argument becomes a list
		// holding null.
		List targets = new ArrayList();
		targets.add(entInstData);
		setKnown(targets);
	}
	/**
	 * Sets the relationship instance to an unknown state.  This means that the relationship may possibly
	 * point to any number of entity instances.
	 * 
	 * @see #setKnown(List)
	 * @see #setKnown(EntityInstanceData)
	 * @see #setUnknown(List,List)
	 * @see #setUncertain()
	 * @see #setUncertain(List,List)
	 */
	public void setUnknown()
	{
		// Both lists are cleared here. So a state that is already unknown but still holds known
		// targets or non-targets counts as a change.
		if (!m_Unknown
		||	m_Targets.size() != 0
		||	m_KnownNotTargets.size() != 0
		)
		{
			onChanged();
		}
		m_Unknown = true;
		m_Uncertain = false;
		m_Targets = Collections.EMPTY_LIST;
		m_KnownNotTargets = Collections.EMPTY_LIST;
	}
	/**
	 * Sets the relationship to the given set of known targets and known non-targets.  The relationship
	 * remains unknown, but may definitely point to the allowed targets and definitely does not point
	 * to any of the known non-targets.
	 * 
	 * @param knownTargets     the list of {@link EntityInstanceData} objects that are known targets of this relationship.
	 * @param knownNotTargets  the list of {@link EntityInstanceData} objects that are known non-targets of this relationship.
	 */
	public void setUnknown(List knownTargets, List knownNotTargets)
	{
		// List equality is element-wise and order-sensitive. The same targets in another order
		// therefore mark the relationship changed.
		if (!m_Unknown
		||	!m_Targets.equals(knownTargets)
		||	!m_KnownNotTargets.equals(knownNotTargets)
		)
		{
			onChanged();
		}
		m_Unknown = true;
		m_Uncertain = false;
		m_Targets = knownTargets;
		m_KnownNotTargets = knownNotTargets;
	}
	/**
	 * Sets the inferred relationship to an uncertain state.  This means that the relationship has
	 * been inferred to possibly point to a set of entity instances, but has not yet been inferred
	 * definitely point to those entity instances.
	 * <p>
	 * Only inferred relationships may be set to an uncertain state.  Static relationships must either
	 * be unknown or known. 
	 * 
	 * @throws IllegalStateException  if this relationship is not inferred.
	 * 
	 * @see #setKnown(List)
	 * @see #setKnown(EntityInstanceData)
	 * @see #setUnknown(List,List)
	 * @see #setUnknown()
	 * @see #setUncertain(List,List)
	 */
	public void setUncertain()
	{
		// The empty lists go through the full overload, so the inferred check applies here too.
		setUncertain(Collections.EMPTY_LIST, Collections.EMPTY_LIST);
	}
	/**
	 * Sets an inferred relationship to an uncertain state with the given collections of known 
	 * targets and known non-targets.  This means that the relationship is inferred to possibly 
	 * point to any number of entity instances.
	 * <p>
	 * Only inferred relationships may be set to an uncertain state.  Static relationships must either
	 * be unknown or known. 
	 * 
	 * @param knownTargets     the list of {@link EntityInstanceData} objects associated as known targets of this relationship.
	 * @param knownNotTargets  the list of {@link EntityInstanceData} objects associated as known not-targets of this relationship.
	 * 
	 * @throws IllegalStateException  if this relationship is not inferred.
	 * 
	 * @see #setKnown(List)
	 * @see #setKnown(EntityInstanceData)
	 * @see #setUnknown(List,List)
	 * @see #setUnknown()
	 * @see #setUncertain()
	 */
	public void setUncertain(List knownTargets, List knownNotTargets)
	{
	    // This check comes before any state change, so a rejected call leaves the flags, the lists
	    // and the changed flag untouched.
	    if (!m_Inferred)
	    {
	    	throw new IllegalStateException("Static (non-inferred) relationships cannot be set to uncertain");
	    }
		if (!m_Uncertain
		||	!m_Targets.equals(knownTargets)
		||	!m_KnownNotTargets.equals(knownNotTargets)
		)
		{
			onChanged();
		}
		// Unknown and uncertain are exclusive. Every state setter clears the flag it does not set.
		m_Unknown = false;
		m_Uncertain = true;
		m_Targets = knownTargets;
		m_KnownNotTargets = knownNotTargets;
	}
	/**
	 * Gets a value indicating whether this relationship instance is unknown.  An unknown relationship
	 * may still hold known targets and known non-targets, available through {@link #getKnownTargets}
	 * and {@link #getKnownNotTargets}.
	 * 
	 * @return {@code true} if this relationship instance is unknown.
	 * 
	 * @see #getKnownTargets
	 * @see #getKnownNotTargets
	 */
	public boolean isUnknown()
	{
		return m_Unknown;
	}
	/**
	 * Gets a value indicating whether this relationship instance is uncertain.  Uncertain relationships
	 * are inferred relationships which have been inferred to possibly point to a set of entity instances,
	 * but have not yet been inferred definitely point to those entity instances.
	 * 
	 * @return {@code true} if this relationship instance is uncertain.
	 * 
	 * @see #getKnownTargets
	 * @see #getKnownNotTargets
	 */
	public boolean isUncertain()
	{
		return m_Uncertain;
	}
	/**
	 * Gets a value indicating whether this relationship instance is inferred or static.
	 * 
	 * @return {@code true} if this relationship instance is inferred.
	 */
	public boolean isInferred()
	{
		return m_Inferred;
	}
	/**
	 * Sets the inferred flag of this relationship instance.
	 * 
	 * @param inferred  {@code true} if this relationship instance is inferred.
	 */
	public void setInferred(boolean inferred)
	{
		// Only an actual flip marks the instance changed; repeating the same value does not. The
		// containment and primary direction setters follow the same rule.
		if (m_Inferred != inferred)
		{
			onChanged();
		}
		m_Inferred = inferred;
	}
	/**
	 * Gets a value indicating whether this relationship instance is a containment relationship or not.
	 * 
	 * @return {@code true} if this relationship instance is a containment relationship.
	 */
	public boolean isContainment()
	{
		return m_IsContainment;
	}
	/**
	 * Gets a value indicating whether this relationship instance is a primary direction relationship or not.
	 * 
	 * @return {@code true} if this relationship instance is a primary direction relationship.
	 */
	public boolean isPrimaryDirection()
	{
		return m_IsPrimaryDirection;
	}
	/**
	 * Sets the containment flag of this relationship instance.
	 * 
	 * @param isContainment  {@code true} if this relationship instance is a containment relationship.
	 */
	public void setContainment(boolean isContainment)
	{
		if (m_IsContainment != isContainment)
		{
			onChanged();
		}
		m_IsContainment = isContainment;
	}
	/**
	 * Sets the primary direction flag of this relationship instance.
	 * 
	 * @param isPrimaryDirection  {@code true} if this relationship is a primary direction relationship.
	 */
	public void setIsPrimaryDirection(boolean isPrimaryDirection)
	{
		if (m_IsPrimaryDirection != isPrimaryDirection)
		{
			onChanged();
		}
		m_IsPrimaryDirection = isPrimaryDirection;
	}
	/**
	 * Gets the text of this relationship instance.
	 * <p>
	 * @return the text of this relationship instance.
	 */
	public String getText()
	{
		return m_Text;
	}
	/**
	 * Sets the text of this relationship instance.
	 * 
	 * @param text  the new text of this relationship instance.
	 */
	public void setText(String text)
	{
		// Unlike the state setters, the text and user-set setters never mark the instance changed.
		m_Text = text;
	}
	/**
	 * For a relationship that is known to have one or more targets, gets the list of targets.
	 * If no targets have yet been set, then an empty collection is returned.
	 * 
	 * @return for a relationship that is known to have one or more targets, the list of targets;
	 *         otherwise, an empty collection.
	 * 
	 * @see #isUnknown
	 * @see #getKnownNotTargets
	 */
	public List getTargets()
	{
		return Collections.unmodifiableList(m_Targets);
	}
	/**
	 * Gets the list of entity instances that are known not to be targets of this relationship.
	 * If no known non-targets have yet been set, then an empty collection is returned.
	 * 
	 * @return the list of entity instances known not to be targets of this relationship;
	 *         otherwise, an empty collection.
	 * 
	 * @see #isUnknown
	 * @see #getKnownTargets
	 */
	public List getKnownNotTargets()
	{
		return Collections.unmodifiableList(m_KnownNotTargets);
	}
	/**
	 * For an unknown relationship, gets the list of entity instances that are known to be targets of
	 * this relationship.  If no known targets have yet been set, then an empty collection is returned.
	 * 
	 * @return for an unknown relationship, the list of entity instances known to be targets of this relationship;
	 *         otherwise, an empty collection.
	 * 
	 * @see #isUnknown
	 * @see #getKnownNotTargets
	 */
	public List getKnownTargets()
	{
		// This returns the same list as getTargets. Whether it means definite or possible targets
		// depends on isUnknown.
		return Collections.unmodifiableList(m_Targets);
	}
	/**
	 * Gets the name of the relationship represented by this relationship instance.
	 * 
	 * @return the name of the relationship represented by this relationship instance.
	 */
	public String getRelationshipName()
	{
		return m_RelationshipName;
	}
	/**
	 * Gets a value indicating whether this relationship instance has changed.
	 * The property returns {@code true} if any of the state associated with this relationship instance
	 * has changed since the last time this property was manually set to {@code false}.
	 * 
	 * @return {@code true} if this relationship instance has changed.
	 * 
	 * @see #setChanged
	 */
	public boolean isChanged()
	{
		return m_Changed;
	}
	/**
	 * Sets a value indicating whether this relationship instance has changed.
	 * 
	 * @param changed  a value indicating whether or not this relationship instance has changed.
	 * 
	 * @see #isChanged
	 */
	public void setChanged(boolean changed)
	{
		// This is the only place the changed flag is cleared. Every state setter only ever sets
		// it.
		m_Changed = changed;
	}
	/**
	 * Sets the value that indicates whether the relationship has been set by the user.
	 * 
	 * @param userSet is {@code true} if the relationship has been set by the user
	 */
	public void setUserSet(boolean userSet)
	{
		m_UserSet = userSet;
	}
	/**
	 * True if the relationship has been set by the user.
	 */
	public boolean isUserSet()
	{
		return m_UserSet;
	}
	/**
	 * Internal notification callback.
	 */
	private void onChanged()
	{
		m_Changed = true;
	}
	/**
	 * The name of this relationship instance.
	 */
	private final String m_RelationshipName;
	/**
	 * The entity instance that owns this relationship instance.
	 */
	private final EntityInstanceData m_EntityInstance;
	/**
	 * (Internal state) Flag indicating whether this relationship instance is unknown or known.
	 */
	private boolean m_Unknown = true;
	/**
	 * (Internal state) Flag indicating whether this relationship instance is uncertain or known or unknown.
	 */
	private boolean m_Uncertain = false;
	/**
	 * (Internal state) Flag indicating whether this relationship instance is user-set or not
	 */
	private boolean m_UserSet = false;
	/**
	 * (Internal state) Flag indicating whether this relationship instance is inferred or static.
	 */
	private boolean m_Inferred;
	/**
	 * (Internal state) Flag indicating whether this relationship instance is a containment relationship or not.
	 */
	private boolean m_IsContainment;
	/**
	 * (Internal state) Flag indicating whether this relationship instance is a primary direction relationship or not.
	 */
	private boolean m_IsPrimaryDirection;
	/**
	 * The list of targets of this relationship instance.
	 * <p>
	 * If {@link #m_Unknown} is {@code false}, this contains the {@link EntityInstanceData}
	 * targets of this relationship instance.
	 * If {@link #m_Unknown} is {@code true}, this array contains 
	 * {@link EntityInstanceData} objects that represent the known possible targets of this
	 * relationship instance.  If no relationship targets have been stored, then this
	 * array is empty.
	 */
	private List m_Targets = Collections.EMPTY_LIST;
	/**
	 * If {@link #m_Unknown} is {@code true}, this array contains 
	 * {@link EntityInstanceData} objects that represent the entity instances that are known
	 * not to be targets of this relationship instance.  If no relationship 
	 * targets have been stored, then this array is empty.
	 */
	private List m_KnownNotTargets = Collections.EMPTY_LIST;
	/**
	 * (Internal state) The text of this relationship instance.
	 */
	private String m_Text = null;
	/**
	 * (Internal state) Condition that is set to {@code true} if the instance has changed since
	 * {@link #setChanged} was last called.
	 */
	private boolean m_Changed = false;
}
