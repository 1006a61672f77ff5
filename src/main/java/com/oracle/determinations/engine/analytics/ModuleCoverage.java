/*
 * Groups marker coverage for one module, keyed by marker id. reportCoverage feeds a session's
 * value set into the matching MarkerCoverage, merge folds several modules of the same name
 * together, and write and read store the name followed by each marker's data.
 */
package com.oracle.determinations.engine.analytics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleCoverage {
   private String m_ModuleUniqueName;
   
   private Map m_Expressions = new HashMap();
   
   public ModuleCoverage(String moduleUniqueName) {
      m_ModuleUniqueName = moduleUniqueName;
   }
   
   public String getModuleUniqueName() {
      return m_ModuleUniqueName;
   }
   
   public MarkerCoverage getCoverage(String marker) {
      return (MarkerCoverage) m_Expressions.get( marker );
   }
   
   /**
    * Creates the marker entry on the first report, then adds each value in the set once. Because a
    * set holds each value at most once, one call adds at most one count per value. For example,
    * the sets {true,false} and then {true} leave true counted twice and false once.
    */
   void reportCoverage(String markerId, Set valueSet) {
      MarkerCoverage exprCoverage = (MarkerCoverage) m_Expressions.get( markerId );
      if( exprCoverage == null ) {
         exprCoverage = new MarkerCoverage( markerId );
         m_Expressions.put( markerId, exprCoverage );
      }
      
      Iterator valueIter = valueSet.iterator();
      while( valueIter.hasNext() ) {
         Object val = valueIter.next();
         exprCoverage.addRelevantValue( val );
      }
   }
   
   public static ModuleCoverage merge(ModuleCoverage[] modules) {
      // A single module is returned as the same instance, not a copy.
      if( modules.length == 1 ) {
         return modules[0];
      }
      
      // The name comes from the first module; the inputs share that name because Coverage.merge
      // groups modules by name.
      ModuleCoverage merged = new ModuleCoverage( modules[0].m_ModuleUniqueName );
      for( int moduleIdx = 0;moduleIdx < modules.length;++moduleIdx ) {
         ModuleCoverage module = modules[moduleIdx];
         Iterator exprIter = module.m_Expressions.values().iterator();
         while( exprIter.hasNext() ) {
            MarkerCoverage newExprCoverage = (MarkerCoverage) exprIter.next();
            MarkerCoverage existingExprCoverage = (MarkerCoverage) merged.m_Expressions.get( newExprCoverage.getMarkerId() );
            
            if( existingExprCoverage == null ) {
               merged.m_Expressions.put( newExprCoverage.getMarkerId(), newExprCoverage );
            } else {
               // A marker id that is already present is combined with the incoming coverage; an id
               // seen only once keeps the incoming MarkerCoverage object itself.
               MarkerCoverage mergedExpr = MarkerCoverage.merge( new MarkerCoverage[]{newExprCoverage,existingExprCoverage} );
               merged.m_Expressions.put( newExprCoverage.getMarkerId(), mergedExpr );
            }
         }
      }
      
      return merged;
   }

   public void write(DataOutput output) throws IOException {
      output.writeUTF( m_ModuleUniqueName );
      output.writeInt( m_Expressions.size() );
      Iterator exprIter = m_Expressions.values().iterator();
      while( exprIter.hasNext() ) {
         ((MarkerCoverage)exprIter.next()).write(output);
      }
   }
   
   public static ModuleCoverage read(DataInput input) throws IOException {
      String moduleUniqueName = input.readUTF();
      ModuleCoverage moduleCoverage = new ModuleCoverage( moduleUniqueName );
      
      int expressionCount = input.readInt();
      for( int i=0;i<expressionCount;++i ) {
         MarkerCoverage exprCoverage = MarkerCoverage.read( input );
         moduleCoverage.m_Expressions.put( exprCoverage.getMarkerId(), exprCoverage );
      }
      
      return moduleCoverage;
   }
}
