/*
 * Holds an ordered list of Coverage objects and saves or loads them as one binary file. The layout
 * is a fixed header byte sequence, the engine version string, the item count, then each Coverage
 * in list order. read checks the header and the version before it reads any item.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.util.BinaryInputStream;
import com.oracle.determinations.util.BinaryOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CoverageSet {
   private List m_CoverageItems = new ArrayList();
   
   /**
    * Index i follows the order of add calls, and for a loaded set the order stored in the file.
    */
   public Coverage get(int i) {
      return (Coverage)m_CoverageItems.get( i );
   }
   
   public int size() {
      return m_CoverageItems.size();
   }
   
   public Coverage[] toArray() {
      Coverage[] coverageItems = new Coverage[ m_CoverageItems.size() ];
      m_CoverageItems.toArray( coverageItems );
      return coverageItems;
   }
   
   public void add(Coverage coverage) {
      m_CoverageItems.add( coverage );
   }
   
   /**
    * Fixed header bytes, written first and compared byte by byte on read so that files of another
    * kind are rejected.
    */
   private static byte[] MARKER = new byte[] { 99,111,118,101,114,97,103,101,-100,-112,-119,-102,-115,-98,-104,101 };
   
   public void write(String filename) throws IOException {
      BinaryOutputStream outStream = new BinaryOutputStream( new FileOutputStream(filename) );
      try {
         write( (DataOutput)outStream );
      } finally {
         // The stream is closed in finally, so the file handle is released even when writing
         // fails.
         outStream.close();
      }
   }
   
   public void write(DataOutput output) throws IOException {
      output.write( MARKER );
      output.writeUTF( Version.VERSION_ID );
      output.writeInt( m_CoverageItems.size() );
      for( int i=0;i < m_CoverageItems.size(); ++i ) {
         Coverage coverage = (Coverage) m_CoverageItems.get( i );
         coverage.write( output );
      }
   }
   
   public static CoverageSet read(String filename) throws IOException {
      BinaryInputStream inStream = new BinaryInputStream( new FileInputStream( filename ) );
      try {
         return read( (DataInput)inStream );
      } finally {
         inStream.close();
      }
   }
   
   public static CoverageSet read(DataInput input) throws IOException {
      for( int i=0;i<MARKER.length;++i ) {
         if( input.readByte() != MARKER[i] ) {
            throw new IOException("Coverage marker was not present");
         }
      }
      
      String storedVersion = input.readUTF();
      // Only data written with exactly the current VERSION_ID string is accepted; any other
      // version fails before any Coverage is read.
      if( !Version.VERSION_ID.equals( storedVersion ) ) {
         throw new IOException("Coverage data was saved from a different version of the determinations engine");
      }
      
      CoverageSet coverageSet = new CoverageSet();
      int coverageCount = input.readInt();
      for( int i=0;i<coverageCount;++i ) {
         Coverage coverage = Coverage.read( input );
         coverageSet.m_CoverageItems.add( coverage );
      }
      
      return coverageSet;
   }
}
