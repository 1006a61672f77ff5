/*
 * Accumulates coverage across evaluation sessions. Each added session increases a session count,
 * adds its goal attributes, and routes each relevant marker's value set into a ModuleCoverage for
 * that marker's module id. Several Coverage objects are combined by merge, which groups their
 * modules by unique name and hands each group to ModuleCoverage.merge. write and read store goals,
 * then modules, then the session count, and read must consume the fields in exactly that order.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.eval.ExpressionMarker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Coverage {
   private final Set m_GoalAttributes = new HashSet();
   /**
    * Module coverage keyed by module name; Hashtable rejects null keys, so a marker with a null
    * module id would throw in addSession.
    */
   private final Hashtable m_Modules = new Hashtable();
   private int m_SessionCount = 0;
   
   public void addSession(SessionCoverage coverage) {
      m_SessionCount++;
      m_GoalAttributes.addAll( coverage.getAttributes() );
      
      Iterator exprIter = coverage.getCoverage().getRelevantExpressions().iterator();
      while(exprIter.hasNext()) {
         ExpressionMarker marker = (ExpressionMarker) exprIter.next();
         // The module entry is created the first time a module id is seen, so later markers of
         // that module accumulate into the same ModuleCoverage.
         ModuleCoverage moduleCoverage = (ModuleCoverage) m_Modules.get( marker.getModuleId() );
         if( moduleCoverage == null ) {
            moduleCoverage = new ModuleCoverage( marker.getModuleId() );
            m_Modules.put( marker.getModuleId(), moduleCoverage );
         }
         
         // Tell the expression coverage about all the values it was relevant for
         Set valueSet = coverage.getCoverage().getRelevantValues( marker );
         moduleCoverage.reportCoverage( marker.getMarkerId(), valueSet );
      }
   }
   
   public ModuleCoverage getModuleCoverage(String moduleUniqueName) {
      return (ModuleCoverage) m_Modules.get( moduleUniqueName );
   }
   
   /**
    * Asks each module in turn and returns the first hit, or null if no module has the marker.
    * Hashtable iteration order is not fixed, so if two modules share a marker id, either one may
    * be returned.
    */
   public MarkerCoverage getCoverage(String marker) {
      Iterator iter = m_Modules.values().iterator();
      while( iter.hasNext() ) {
         ModuleCoverage module = (ModuleCoverage)iter.next();
         MarkerCoverage exprCoverage = module.getCoverage( marker );
         if( exprCoverage != null ) {
            return exprCoverage;
         }
      }
      return null;
   }

   
   public ModuleCoverage[] getAllModules() {
      ModuleCoverage[] ret = new ModuleCoverage[ m_Modules.values().size() ];
      m_Modules.values().toArray( ret );
      return ret;
   }
   
   public Set getGoals() {
      return Collections.unmodifiableSet(m_GoalAttributes);
   }
   
   public int getSessionCount() {
      return m_SessionCount;
   }
   
   /**
    * Sums session counts, unites goals and collects every ModuleCoverage under its unique name
    * before merging each group. For example, inputs with 3 and 2 sessions that both cover module A
    * yield 5 sessions and one merged A. An empty array yields an empty Coverage.
    */
   public static Coverage merge(Coverage[] coverage) {
      Coverage merged = new Coverage();
      
      Hashtable allModules = new Hashtable();
      for( int i=0;i<coverage.length;++i ) {
         merged.m_SessionCount += coverage[i].m_SessionCount;
         merged.m_GoalAttributes.addAll( coverage[i].m_GoalAttributes );
         
         Iterator moduleIterator = coverage[i].m_Modules.values().iterator();
         while( moduleIterator.hasNext() ) {
            ModuleCoverage module = (ModuleCoverage)moduleIterator.next();
            List moduleList = (List)allModules.get( module.getModuleUniqueName() );
            if( moduleList == null ) {
               moduleList = new ArrayList();
               allModules.put( module.getModuleUniqueName(), moduleList );
            }
            moduleList.add( module );
         }
      }
      
      // Create merged ModuleCoverage objects
      Iterator keyIter = allModules.keySet().iterator();
      while( keyIter.hasNext() ) {
         Object key = keyIter.next();
         List modulesList = (List) allModules.get(key);
         ModuleCoverage[] modules = new ModuleCoverage[ modulesList.size() ];
         modulesList.toArray( modules );
         // Each group holds at least one module, because a list is only created just before a
         // module is added to it. A group of one gets that same instance back from
         // ModuleCoverage.merge, so the result shares it with its input.
         merged.m_Modules.put( key, ModuleCoverage.merge( modules ) );
      }
      
      return merged;
   }
   
   public void write(DataOutput output) throws IOException {
      output.writeInt( m_GoalAttributes.size() );
      Iterator goalIter = m_GoalAttributes.iterator();
      while( goalIter.hasNext() ) {
         EntityAttributeName goalAttrName = (EntityAttributeName) goalIter.next();
         goalAttrName.write( output );
      }
      
      output.writeInt( m_Modules.size() );
      Iterator moduleIter = m_Modules.values().iterator();
      while( moduleIter.hasNext() ) {
         Object moduleObj = moduleIter.next();
         ((ModuleCoverage)moduleObj).write( output );
      }
      
      output.writeInt( m_SessionCount );
   }
   
   public static Coverage read(DataInput input) throws IOException {
      Coverage coverage = new Coverage();
      
      int goalAttributesCount = input.readInt();
      for( int i=0;i < goalAttributesCount; ++i ) {
         coverage.m_GoalAttributes.add( EntityAttributeName.read( input ) );
      }
      
      int moduleCount = input.readInt();
      for( int i=0;i < moduleCount; ++i ) {
         ModuleCoverage module = ModuleCoverage.read( input );
         // Modules are keyed again by their stored unique name, which has to equal the module id
         // used in addSession for later lookups to find them.
         coverage.m_Modules.put( module.getModuleUniqueName(), module );
      }
      
      coverage.m_SessionCount = input.readInt();
      
      return coverage;
   }
}
