package com.oracle.determinations.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the data that the end user can see/request for a relationship instance.
 */
public final class RelationshipInstanceData implements Serializable
{
   /**
    * Keep fixed so that serialized instances stay readable.
    */
   private static final long serialVersionUID = 3357955703967351105L;

   private final EntityInstanceData m_EntityInstance;
   private final String m_RelationshipName;
   private boolean m_Unknown;
   private boolean m_Uncertain;
   private boolean m_UserSet;
   private boolean m_Inferred;
   private boolean m_IsContainment;
   private List m_Targets;
   private List m_KnownNotTargets;
   private String m_Text; // Relationship question text
   private String m_SubstitutedText; // Relationship question text with any substitutions resolved
   private String m_TargetEntity;
   private boolean m_Changed;

   /**
    * Constructs a new RelationshipInstanceData from the associated entity instance
    * with the given relationship name. The new relationship is set to <em>unknown</em>.
    */
   RelationshipInstanceData(EntityInstanceData entInst, String relName)
   {
      m_Unknown = true;
      m_Uncertain = false;
      m_UserSet = false;
      m_Targets = Collections.emptyList();
      m_KnownNotTargets = Collections.emptyList();
      m_Text = null;
      m_SubstitutedText = null;
      m_TargetEntity = null;
      m_Changed = false;

      m_EntityInstance = entInst;
      m_RelationshipName = relName;
   }

   public EntityInstanceData getEntityInstance()
   {
      return m_EntityInstance;
   }

   public String getTargetEntity()
   {
      return m_TargetEntity;
   }

   public void setTargetEntity(String targetEntity)
   {
      m_TargetEntity = targetEntity;
   }

   /**
    * Marks this relationship as <em>known</em>, having the given list of targets.
    */
   public void setKnown(List targets)
   {
      // The change is raised before the fields are updated. Passing a list equal to the current
      // targets while already known raises no change.
      if (m_Unknown || m_Uncertain || !m_Targets.equals(targets))
         onChanged();
      m_Unknown = false;
      m_Uncertain = false;
      // The list is kept as given, not copied, so later edits by the caller show through
      // getTargets().
      m_Targets = targets;
   }

   /**
    * Marks this relationship as <em>known</em>, having the given entity instance as
    * its only target. This method replaces any previous target(s) with the given one.
    */
   public void setKnown(EntityInstanceData entInstData)
   {
      List targets = new ArrayList();
      targets.add(entInstData);
      setKnown(targets);
   }

   /**
    * Marks this relationship as <em>unknown</em> and clears any known or unknown targets.
    */
   public void setUnknown()
   {
      // Nothing is raised when the relationship is already unknown with both lists empty.
      if (!m_Unknown || m_Targets.size() != 0 || m_KnownNotTargets.size() != 0)
         onChanged();
      m_Unknown = true;
      m_Uncertain = false;
      m_Targets = Collections.emptyList();
      m_KnownNotTargets = Collections.emptyList();
   }

   /**
   * Marks this relationship as <em>unknown</em> and replaces any known or unknown targets with those
   * provided.
   */
   public void setUnknown(List knownTargets, List knownNotTargets)
   {
      // Like setKnown, the given lists are stored without copying.
      if (!m_Unknown || !m_Targets.equals(knownTargets) || !m_KnownNotTargets.equals(knownNotTargets))
         onChanged();
      m_Unknown = true;
      m_Uncertain = false;
      m_Targets = knownTargets;
      m_KnownNotTargets = knownNotTargets;
   }

   /**
    * Marks this relationship as <em>uncertain</em>.
    */
   public void setUncertain()
   {
      setUncertain(Collections.emptyList(), Collections.emptyList());
   }

   /**
    * Marks this relationship as <em>uncertain</em> and replaces any known or unknown targets with those
    * provided.
    */
   public void setUncertain(List knownTargets, List knownNotTargets)
   {
      // Only inferred relationships accept this state, so setInferred(true) must come before any
      // call here. Otherwise the call throws and no state changes.
      if (!m_Inferred)
         throw new IllegalStateException("Static (non-inferred) relationships cannot be set to uncertain");
      if (!m_Uncertain || !m_Targets.equals(knownTargets) || !m_KnownNotTargets.equals(knownNotTargets))
         onChanged();
      m_Unknown = false;
      m_Uncertain = true;
      m_Targets = knownTargets;
      m_KnownNotTargets = knownNotTargets;
   }

   /**
    * Removes an entity instance from the list of known or unknown targets.
    *
    * @param entInst  EntityInstanceData object to remove.
    */
   public void removeTarget(EntityInstanceData entInst)
   {
      for (int i=0; i<m_Targets.size(); i++)
      {
         if (m_Targets.get(i) == entInst)
         {
            // The list is copied before removal so that a list a caller passed in is never
            // altered. Only the first entry identical to entInst (compared with ==, not equals) is
            // removed.
            m_Targets = new ArrayList(m_Targets);
            m_Targets.remove(i);
            onChanged();
            break;
         }
      }
      for (int i=0; i<m_KnownNotTargets.size(); i++)
      {
         if (m_KnownNotTargets.get(i) == entInst)
         {
            m_KnownNotTargets = new ArrayList(m_KnownNotTargets);
            m_KnownNotTargets.remove(i);
            onChanged();
            break;
         }
      }
   }

   /**
    * Indicates whether this relationship is <em>unknown</em>.
    */
   public boolean isUnknown()
   {
      return m_Unknown;
   }

   /**
    * Indicates whether this relationship is <em>uncertain</em>.
    */
   public boolean isUncertain()
   {
      return m_Uncertain;
   }

   /**
    * Indicates whether this relationship is <em>inferred</em>.
    * Non-inferred relationships cannot be set as uncertain.
    */
   public boolean isInferred()
   {
      return m_Inferred;
   }

   /**
    * Sets whether this relationship is <em>inferred</em>.
    * Non-inferred relationships cannot be set as uncertain.
    */
   public void setInferred(boolean inferred)
   {
      if (m_Inferred != inferred)
         onChanged();
      m_Inferred = inferred;
   }

   /**
    * Indicates whether this relationship represents containment.
    */
   public boolean isContainment()
   {
      return m_IsContainment;
   }

   /**
    * Sets whether this relationship represents containment.
    */
   public void setContainment(boolean isContainment)
   {
      if (m_IsContainment != isContainment)
         onChanged();
      m_IsContainment = isContainment;
   }


   /**
    * Retrieves the question text for this relationship.
    */
   public String getText()
   {
      return m_Text;
   }

   /**
    * Sets the question text for this relationship.
    */
   public void setText(String text)
   {
      // Text, substituted text, target entity and user-set updates never raise the change flag.
      m_Text = text;
   }

   /**
    * Returns a list of EntityInstanceData objects which represent the
    * targets of this relationship. This method is equivalent to getKnownTargets().
    * If there are no targets, an empty list is returned.
    */
   public List getTargets()
   {
      // This is the same list as getKnownTargets(), as an unmodifiable view that tracks later
      // replacements only until the field is reassigned.
      return Collections.unmodifiableList(m_Targets);
   }

   /**
    * Returns a list of EntityInstanceData objects which represent any entity
    * instances which are known <b>not</b> to be targets of this relationship.
    * If there are no known non-targets, an empty list is returned.
    */
   public List getKnownNotTargets()
   {
      return Collections.unmodifiableList(m_KnownNotTargets);
   }

   /**
    * Returns a list of EntityInstanceData objects which represent any known targets
    * of this relationship. If there are no known targets, an empty list is returned.
    */
   public List getKnownTargets()
   {
      return Collections.unmodifiableList(m_Targets);
   }

   public String getRelationshipName()
   {
      return m_RelationshipName;
   }

   /**
    * Indicates whether this relationship's state has been changed since
    * the change flag was last cleared.
    */
   public boolean isChanged()
   {
      return m_Changed;
   }

   /**
    * Sets the 'Changed' state of the relationship.
    */
   public void setChanged(boolean changed)
   {
      // Clearing this flag leaves the entity instance's relationship flag as it is.
      m_Changed = changed;
   }

   /**
    * Indicates whether this relationship's state was set by the user.
    * @return True if the relationship was set by the user, false if the relationship
    * was not set by the user or was cleared by the user.
    */
   public boolean isUserSet()
   {
      return m_UserSet;
   }

   /**
    * Sets whether this relationship's state was set by the user.
    * @param userSet True if the relationship is set by the user, false if the relationship state
    * is retrieved by inferencing or has been cleared by the user.
    */
   public void setUserSet(boolean userSet)
   {
      m_UserSet = userSet;
   }

   /**
    * Return the question text for this relationship including substitutions.
    * @return String containing relationship question text.
    */
   public String getSubstitutedText()
   {
      return m_SubstitutedText;
   }

   /**
    * Sets the question text for this relationship including substitutions.
    * @param substitutedText String containing relationship question text.
    */
   public void setSubstitutedText(String substitutedText)
   {
      m_SubstitutedText = substitutedText;
   }

   /**
    * Flags both this relationship and its owning entity instance. The entity instance must not be
    * null, or every state change fails here.
    */
   private void onChanged()
   {
      m_Changed = true;
      m_EntityInstance.setRelationshipChanged(true);
   }
}
