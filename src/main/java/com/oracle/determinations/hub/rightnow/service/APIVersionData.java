/*
 * Keeps blacklist state for one API version: the wrapped APIVersion, concurrent sets of enum names
 * and hierarchy names, and the last maximum enum list size. Callers add and query names and can
 * take sorted TreeSet copies. updateMaxEnumListSize empties the enum blacklist when the limit
 * grows or becomes zero, and clearBlackLists resets everything.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.util.text.StringUtils;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

final class APIVersionData
{
   private static final int TYPICAL_BLACKLIST_SIZE = 81;
   private final APIVersion m_APIVersion;
   /**
    * ConcurrentHashMap-backed, so adds and lookups from several threads need no outside locking;
    * 81 is only the initial capacity.
    */
   private final Set<String> m_EnumBlackList = Collections.newSetFromMap(new ConcurrentHashMap<>(TYPICAL_BLACKLIST_SIZE));
   private final Set<String> m_HierarchyBlackList = Collections.newSetFromMap(new ConcurrentHashMap<>());

   /**
    * Volatile so a size written by one thread is seen by the next update on another.
    */
   private volatile int m_LastMaxEnumListSize = 0;

   APIVersionData(APIVersion apiVersion)
   {
      m_APIVersion = Objects.requireNonNull(apiVersion);
   }

   String getVersionString()
   {
      return m_APIVersion.getVersion();
   }

   boolean versionMatches(APIVersion version)
   {
      // Identity comparison, true only for the same instance.
      return m_APIVersion == version;
   }

   void addToEnumBlackList(String enumToAdd)
   {
      m_EnumBlackList.add(enumToAdd);
   }

   boolean enumBlackListContains(String enumToCheck)
   {
      return m_EnumBlackList.contains(enumToCheck);
   }

   boolean enumBlackListIsEmpty()
   {
      return m_EnumBlackList.isEmpty();
   }

   TreeSet<String> copyOfEnumBlackList()
   {
      // Sorted snapshot; later adds do not change it.
      return new TreeSet<>(m_EnumBlackList);
   }

   String enumBlackListToString()
   {
      return StringUtils.join(m_EnumBlackList, ", ");
   }

   void addToHierarchyBlackList(String hierarchyToAdd)
   {
      m_HierarchyBlackList.add(hierarchyToAdd);
   }

   boolean hierarchyBlackListContains(String hierarchyToCheck)
   {
      return m_HierarchyBlackList.contains(hierarchyToCheck);
   }

   TreeSet<String> copyOfHierarchyBlackList()
   {
      return new TreeSet<>(m_HierarchyBlackList);
   }

   /**
    * Clears the enum blacklist when the maximum enum list size grows, or when it drops to 0 from a non-zero value.
    * @param maxEnumListSize - the new maximum enum list size
    */
   void updateMaxEnumListSize(int maxEnumListSize)
   {
      int lastMaxEnumListSize = m_LastMaxEnumListSize;

      // With last 10: new 20 clears, new 5 keeps, new 0 clears; 0 after 0 keeps.
      if ( maxEnumListSize > lastMaxEnumListSize || (maxEnumListSize == 0 && lastMaxEnumListSize != 0) )
      {
         m_EnumBlackList.clear();
      }

      m_LastMaxEnumListSize = maxEnumListSize;
   }

   void clearBlackLists()
   {
      m_EnumBlackList.clear();
      m_HierarchyBlackList.clear();
      // Reset to 0 so the next positive size counts as growth.
      m_LastMaxEnumListSize = 0;
   }
}
