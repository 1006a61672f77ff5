/*
 * Holds an array of target instances together with a completeness value that is TRUE, null
 * (unknown), Uncertain.INSTANCE or OTHER_TARGETS_POSSIBLE, and answers three-valued membership
 * questions from them. withoutTarget and withContainmentComplete return a new list, or the
 * receiver itself when nothing would change, and withTarget always builds a new one; none of them
 * alter the receiver. Targets are compared by identity throughout, and equivalence also compares
 * completeness and target order.
 */
package com.oracle.determinations.engine;

import java.util.Iterator;
import java.util.List;

public class EntityInstanceList
      implements EntityInstanceCollection
{
   /**
    * Shared empty list whose completeness is Uncertain.INSTANCE.
    */
   public static final EntityInstanceList UNCERTAIN_VALUE =
         new EntityInstanceList(new EntityInstance[0], Uncertain.INSTANCE);

   // if completeness value is this, then we don't know if the list is closed or not
   public static final Object OTHER_TARGETS_POSSIBLE = new Object();

   /**
    * The array passed to the array constructor is kept as given; the list constructor builds a
    * fresh one.
    */
   protected EntityInstance[] m_Targets;
   protected Object m_Completeness;

   public EntityInstanceList(List<EntityInstance> targets, Object completeness)
   {
      this(targets.toArray(new EntityInstance[targets.size()]), completeness);
   }

   public EntityInstanceList(EntityInstance[] targets, Object completeness)
   {
      if (targets == null) {
         throw new IllegalArgumentException("an array of targets must be provided");
      }
      m_Targets = targets;
      // Any other completeness object is rejected, because the identity checks elsewhere handle
      // only these four.
      if (completeness != Boolean.TRUE &&
          completeness != null &&
          completeness != Uncertain.INSTANCE &&
          completeness != OTHER_TARGETS_POSSIBLE) {
         throw new IllegalArgumentException("completeness can only be true, unknown or uncertain");
      }
      m_Completeness = completeness;
   }

   public EntityInstanceList(EntityInstance singleTarget)
   {
      m_Targets = new EntityInstance[] { singleTarget };
      m_Completeness = Boolean.TRUE;
   }

   /**
    * Returns TRUE for a listed target. Otherwise it returns FALSE when completeness is TRUE and
    * null for a hypothetical instance. For any other instance it returns FALSE when the list is
    * closed and null only under OTHER_TARGETS_POSSIBLE. So with completeness null, an unlisted
    * non-hypothetical instance gives FALSE, while under OTHER_TARGETS_POSSIBLE it stays unknown.
    */
   @Override
   public Object isTarget(EntityInstance targetInstance)
   {
      for (int i = 0; i < m_Targets.length; i++) {
         if (m_Targets[i] == targetInstance) {
            return Boolean.TRUE;
         }
      }

      if (m_Completeness == Boolean.TRUE) {
         return Boolean.FALSE;
      }

      if (targetInstance.isHypothetical()) {
         // TODO should we make hypothetical instances always closed?
         return null;
      }

      return isClosed() ? Boolean.FALSE : null;
   }

   @Override
   public Object isComplete()
   {
      // OTHER_TARGETS_POSSIBLE is reported as unknown, so callers see only TRUE, null or
      // Uncertain.INSTANCE.
      if (m_Completeness == OTHER_TARGETS_POSSIBLE) {
         return null;
      }

      return m_Completeness;
   }

   /**
    * Closed for every completeness except OTHER_TARGETS_POSSIBLE, and that includes unknown
    * (null).
    */
   public boolean isClosed()
   {
      return m_Completeness == null ||
             m_Completeness == Boolean.TRUE ||
             m_Completeness == Uncertain.INSTANCE;
   }

   /**
    * Appends the new target to a copy and keeps the same completeness; rejects null and any
    * instance already listed.
    */
   public EntityInstanceList withTarget(EntityInstance newTarget)
   {
      if (newTarget == null) {
         throw new IllegalArgumentException("can't target a null entity instance");
      }

      EntityInstance[] newTargets = new EntityInstance[m_Targets.length + 1];
      for (int i = 0; i < m_Targets.length; i++) {
         if (m_Targets[i] == newTarget) {
            throw new IllegalArgumentException("entity instance is already a target");
         }
         newTargets[i] = m_Targets[i];
      }
      newTargets[m_Targets.length] = newTarget;

      return new EntityInstanceList(newTargets, m_Completeness);
   }

   /**
    * Removes the first identical target by copying the parts before and after it: for [a, b, c]
    * without b, a goes to index 0 and c to index 1. An absent target returns this list itself.
    */
   @Override
   public EntityInstanceList withoutTarget(EntityInstance removeTarget)
   {
      for (int i = 0; i < m_Targets.length; i++) {
         if (m_Targets[i] == removeTarget) {
            EntityInstance[] newTargets = new EntityInstance[m_Targets.length - 1];
            System.arraycopy(m_Targets, 0, newTargets, 0, i);
            System.arraycopy(m_Targets, i + 1, newTargets, i, m_Targets.length - i - 1);
            return new EntityInstanceList(newTargets, m_Completeness);
         }
      }
      return this;
   }

   /**
    * Maps true to TRUE and false to null, so a list whose completeness is uncertain or
    * OTHER_TARGETS_POSSIBLE always yields a new list here.
    */
   public EntityInstanceList withContainmentComplete(boolean completeness)
   {
      Object newCompleteness = completeness ? Boolean.TRUE : null;
      if (m_Completeness == newCompleteness) {
         return this;
      }
      else {
         return new EntityInstanceList(m_Targets, newCompleteness);
      }
   }

   /**
    * Order matters, so [a, b] and [b, a] are not equivalent; any collection that is not an
    * EntityInstanceList is never equivalent.
    */
   @Override
   public boolean isEquivalent(EntityInstanceCollection otherCollection)
   {
      if (!(otherCollection instanceof EntityInstanceList)) {
         return false;
      }

      EntityInstanceList otherList = (EntityInstanceList)otherCollection;

      Object otherCompleteness = otherList != null ? otherList.m_Completeness : null;
      if (m_Completeness != otherCompleteness) {
         return false;
      }

      // TODO should we sort list to avoid ordering influencing comparison?
      if (m_Targets.length != otherList.m_Targets.length) {
         return false;
      }
      for (int i = 0; i < m_Targets.length; i++) {
         if (m_Targets[i] != otherList.m_Targets[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Iterates over the target array in order; remove is unsupported.
    */
   @Override
   public Iterable<EntityInstance> trueTargets()
   {
      return new Iterable<EntityInstance>() {
         @Override
         public Iterator<EntityInstance> iterator() {
            return new Iterator<EntityInstance>() {
               private int idx = 0;

               @Override
               public void remove() {
                  throw new UnsupportedOperationException();
               }

               @Override
               public boolean hasNext() {
                  return idx < m_Targets.length;
               }

               @Override
               public EntityInstance next() {
                  return m_Targets[idx++];
               }
            };
         }
      };
   }
}
