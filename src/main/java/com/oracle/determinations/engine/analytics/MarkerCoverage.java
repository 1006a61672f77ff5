/*
 * Counts, for one expression marker id, how often each value was recorded as relevant, keeping one
 * ValueCoverage per distinct value. addRelevantValue creates or increments an entry, merge
 * combines several markers value by value, and write and read store the id followed by the value
 * entries.
 */
package com.oracle.determinations.engine.analytics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MarkerCoverage {
   private String m_ExpressionMarkerId;
   
   /**
    * Maps each distinct value to its ValueCoverage; HashMap accepts a null key, so a null value is
    * counted like any other.
    */
   private Map m_RelevantValues = new HashMap();
   
   MarkerCoverage(String expressionMarkerId) {
      m_ExpressionMarkerId = expressionMarkerId;
   }
   
   void addRelevantValue(Object val) {
      // The first sighting creates the entry, and increment runs in both cases, so a new value
      // starts with one increment.
      ValueCoverage valCoverage = (ValueCoverage) m_RelevantValues.get( val );
      if( valCoverage == null ) {
         valCoverage = new ValueCoverage( val );
         m_RelevantValues.put( val, valCoverage );
      }
      valCoverage.increment();
   }
   
   public boolean contains(Object val) {
      return m_RelevantValues.containsKey( val );
   }
   
   public String getMarkerId() {
      return m_ExpressionMarkerId;
   }
   
   public Collection getRelevantValues() {
      return Collections.unmodifiableCollection( m_RelevantValues.values() );
   }
   
   /**
    * The merged id comes from the first input, so callers pass markers that share one id. A
    * value's first ValueCoverage goes into the result unchanged; later inputs with the same value
    * are combined with it through ValueCoverage.merge.
    */
   public static MarkerCoverage merge(MarkerCoverage[] markers) {
      if( markers.length == 0 ) {
         throw new IllegalArgumentException("must supply at least one expression coverage to merge");
      }
      
      MarkerCoverage merged = new MarkerCoverage( markers[0].m_ExpressionMarkerId );
      for( int i=0;i < markers.length; ++i ) {
         Iterator keysIter = markers[i].m_RelevantValues.keySet().iterator();
         while( keysIter.hasNext() ) {
            Object value = keysIter.next();
            ValueCoverage existingValueCoverage = (ValueCoverage) merged.m_RelevantValues.get(value);
            ValueCoverage newValueCoverage = (ValueCoverage) markers[i].m_RelevantValues.get(value);
            
            if( existingValueCoverage == null ) {
               merged.m_RelevantValues.put( value, newValueCoverage );
            } else {
               merged.m_RelevantValues.put( value, ValueCoverage.merge( new ValueCoverage[]{existingValueCoverage,newValueCoverage} ) );
            }
         }
      }
      
      return merged;
   }

   void write(DataOutput output) throws IOException {
      output.writeUTF( m_ExpressionMarkerId );
      output.writeInt( m_RelevantValues.size() );
      Iterator keyIter = m_RelevantValues.keySet().iterator();
      while( keyIter.hasNext() ) {
         ValueCoverage valCoverage = (ValueCoverage) m_RelevantValues.get( keyIter.next() );
         valCoverage.write(output);
      }
   }
   
   static MarkerCoverage read(DataInput input) throws IOException {
      String markerId = input.readUTF();
      MarkerCoverage exprCoverage = new MarkerCoverage( markerId );
      
      int valueCount = input.readInt();
      for( int i=0; i < valueCount; ++i ) {
         ValueCoverage valCoverage = ValueCoverage.read( input );
         // Entries are keyed again by the value stored in each ValueCoverage.
         exprCoverage.m_RelevantValues.put( valCoverage.value(), valCoverage );
      }
      
      return exprCoverage;
   }
}
