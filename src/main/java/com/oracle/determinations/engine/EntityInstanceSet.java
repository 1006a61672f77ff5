package com.oracle.determinations.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The value of an inferred relationship: one byte per possible target instance, indexed by the
 * target's identifier, in the encoding of RelationshipRegistry (0 no entry, 1 TRUE, 2 FALSE, 3
 * uncertain). The array is stored without copying and must not be changed afterwards.
 */
public class EntityInstanceSet
      implements EntityInstanceCollection
{
   private final Session m_Session;
   private final Entity m_TargetEntity;
   private final byte[] m_Targets;
   private final Object m_Completeness;

   /**
    * @param targets one byte per target instance id; null for no targets
    * @param completeness TRUE when the listed targets are all the targets, otherwise null or
    *        Uncertain
    */
   public EntityInstanceSet(Session session, Entity targetEntity, byte[] targets, Object completeness)
   {
      m_Session = session;
      m_TargetEntity = targetEntity;
      m_Targets = targets != null ? targets : new byte[0];
      m_Completeness = completeness;
   }

   public static byte isTargetToEnum(Object isTarget)
   {
      return RelationshipRegistry.isTargetToEnum(isTarget);
   }

   @Override
   public Object isTarget(EntityInstance inst)
   {
      int id = inst.getIdentifier();
      Object value = id < m_Targets.length ? RelationshipRegistry.enumToIsTarget(m_Targets[id]) : null;
      if (value != null) {
         return value;
      }
      // Not listed: false only when the list is known to be complete
      return m_Completeness == Boolean.TRUE ? Boolean.FALSE : null;
   }

   @Override
   public Object isComplete()
   {
      return m_Completeness;
   }

   @Override
   public EntityInstanceCollection withoutTarget(EntityInstance inst)
   {
      int id = inst.getIdentifier();
      if (id >= m_Targets.length || m_Targets[id] == 0) {
         return this;
      }
      byte[] newTargets = m_Targets.clone();
      newTargets[id] = 0;
      return new EntityInstanceSet(m_Session, m_TargetEntity, newTargets, m_Completeness);
   }

   @Override
   public boolean isEquivalent(EntityInstanceCollection other)
   {
      if (!(other instanceof EntityInstanceSet)) {
         return false;
      }
      EntityInstanceSet o = (EntityInstanceSet) other;
      if (m_Completeness != o.m_Completeness) {
         return false;
      }
      int len = Math.max(m_Targets.length, o.m_Targets.length);
      for (int i = 0; i < len; i++) {
         byte a = i < m_Targets.length ? m_Targets[i] : 0;
         byte b = i < o.m_Targets.length ? o.m_Targets[i] : 0;
         if (a != b) {
            return false;
         }
      }
      return true;
   }

   @Override
   public Iterable<EntityInstance> trueTargets()
   {
      return new Iterable<EntityInstance>() {
         @Override
         public Iterator<EntityInstance> iterator() {
            return new Iterator<EntityInstance>() {
               private int idx = advance(0);

               private int advance(int from) {
                  while (from < m_Targets.length && (m_Targets[from] != 1 || m_Session.getEntityInstanceById(m_TargetEntity, from) == null)) {
                     from++;
                  }
                  return from;
               }

               @Override
               public boolean hasNext() {
                  return idx < m_Targets.length;
               }

               @Override
               public EntityInstance next() {
                  if (!hasNext()) {
                     throw new NoSuchElementException();
                  }
                  EntityInstance result = m_Session.getEntityInstanceById(m_TargetEntity, idx);
                  idx = advance(idx + 1);
                  return result;
               }

               @Override
               public void remove() {
                  throw new UnsupportedOperationException();
               }
            };
         }
      };
   }
}
