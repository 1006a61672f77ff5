/*
 * Builds and reads a key-value index of CSV rows. buildIndexes picks, for each table, the
 * primary-key columns and every column a data mapping relationship uses as a key. It then passes
 * over the table's rows once per such column and writes each row's serialized form under a key
 * made from table index, column index and value. indexKey rebuilds that key at lookup time, and
 * parseDatabaseEntry decodes what buildDatabaseEntry wrote, so both must keep the same byte
 * layout. The result carries the finished reader and the largest number of base-table rows indexed
 * under one column.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.csvset.fastkv.KVReader;
import com.oracle.determinations.batch.csvset.fastkv.KVWriter;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.DataType;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.exceptions.ReaderException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVIndexBuilder{
  private static final Logger LOGGER=LogManager.getLogger(CSVIndexBuilder.class);

  /**
   * Entry markers: 1 or 2 before each column tells whether a value follows, and 3 or 4 after the
   * columns tells whether an error message follows.
   */
  private static final byte MARKER_VALUE_UNCERTAIN=1;
  private static final byte MARKER_VALUE_PRESENT=2;
  private static final byte MARKER_ERROR_EXISTS=3;
  private static final byte MARKER_ERROR_NOT_FOUND=4;
  
  /**
   * Key layout is one byte of table index, one byte of column index, then the value as a double,
   * long or modified-UTF-8 string. The value must have the Java type of its column (Double, Long,
   * String), and other column types throw ReaderException. For example, table 2, column 0 and Long
   * 7 give 10 bytes: 1 + 1 + 8.
   */
  public static byte[] indexKey(DataTable table,DataTableColumn column,Object v){
    try{
      if(LOGGER.isDebugEnabled()){
        LOGGER.debug("Building CSV index key: table="+table.getSource()+", column="+column.getName()+", value="+v);
      }
      ByteArrayOutputStream bas=new ByteArrayOutputStream();
      DataOutputStream stream=new DataOutputStream(bas);
      
      DataType fieldType=column.getColumnType();
      
      stream.writeByte(table.getTableIndex());
      stream.writeByte(column.getIndex());
      
      if(DataType.NUMBER==fieldType){
        stream.writeDouble((Double)v);
      }else if(DataType.INTEGER==fieldType){
        stream.writeLong((Long)v);
      }else if(DataType.TEXT==fieldType){
        stream.writeUTF((String)v);
      }else{
        throw new ReaderException("Unsupported index type '"+fieldType+"'");
      }
      
      return bas.toByteArray();
    }catch(IOException ex){
      throw new ReaderException("CSV index key generation failed",ex);
    }
  }
  
  /**
   * Reads one marker per column in the table's column order, so the columns must match those used
   * when the entry was built. Values land at col.getIndex(), and any marker other than
   * MARKER_VALUE_UNCERTAIN is read as followed by a value. The row gets no identity.
   */
  public static DataRow parseDatabaseEntry(DataTable table,byte[] data){
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Parsing data row from raw data: table="+table.getSource());
    }
    ByteArrayInputStream bis=new ByteArrayInputStream(data);
    DataInputStream stream=new DataInputStream(bis);
    
    try{
      Object[] rowdata=new Object[table.getColumns().size()];
      
      for(DataTableColumn col:table.getColumns()){
        byte present=stream.readByte();
        
        if(present==MARKER_VALUE_UNCERTAIN){
          rowdata[col.getIndex()]=Uncertain.INSTANCE;
        }else{
          DataType type=col.getColumnType();
          
          if(DataType.NUMBER==type){
            rowdata[col.getIndex()]=new Double(stream.readDouble());
          }else if(DataType.INTEGER==type){
            rowdata[col.getIndex()]=new Long(stream.readLong());
          }else if(DataType.DATE==type){
            rowdata[col.getIndex()]=YearMonthDay.fromValue(stream.readInt());
          }else if(DataType.DATETIME==type){
            rowdata[col.getIndex()]=new Date(stream.readLong());
          }else if(DataType.TIME==type){
        	// Time is stored as three shorts in hour, minute, second order, matching
        	// buildDatabaseEntry.
        	int h = stream.readShort();
        	int m = stream.readShort();
        	int s = stream.readShort();
            rowdata[col.getIndex()]=new TimeOfDay(h,m,s);
          }else if(DataType.BOOLEAN==type){
            rowdata[col.getIndex()]=stream.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
          }else if(DataType.TEXT==type){
            rowdata[col.getIndex()]=stream.readUTF();
          }else{
            throw new ReaderException("Unsupported serialize type '"+type+"'");
          }
        }
      }
      
      String errorMessage=null;
      
      // Any error marker other than MARKER_ERROR_EXISTS means no message follows.
      byte errorState=stream.readByte();
      
      if(errorState==MARKER_ERROR_EXISTS){
        errorMessage=stream.readUTF();
      }
      
      return new DataRow(table,rowdata,null,errorMessage);
    }catch(IOException ex){
      throw new ReaderException("Failed to parse database entry",ex);
    }
  }
  
  /**
   * Serializes every column of the row in table order, followed by the error marker and message.
   * Null and uncertain are both written as MARKER_VALUE_UNCERTAIN, so both read back as
   * Uncertain.INSTANCE. For example, an INTEGER 5 then a null TEXT with no error gives 1 + 8 + 1 +
   * 1 = 11 bytes.
   */
  private static byte[] buildDatabaseEntry(DataRow row){
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Building database entry: table="+row.getTable().getSource()+", rowKey="+row.buildRowKey());
    }
    ByteArrayOutputStream bas=new ByteArrayOutputStream();
    DataOutputStream stream=new DataOutputStream(bas);
    
    try{
      for(DataTableColumn col:row.getTable().getColumns()){
        Object v=row.getField(col);
        
        if(null!=v&&Uncertain.INSTANCE!=v){
          stream.writeByte(MARKER_VALUE_PRESENT);
          
          DataType type=col.getColumnType();
          
          if(DataType.NUMBER==type){
            stream.writeDouble((Double)v);
          }else if(DataType.INTEGER==type){
            stream.writeLong((Long)v);
          }else if(DataType.DATE==type){
            stream.writeInt(((YearMonthDay)v).getDateValue());
          }else if(DataType.DATETIME==type){
            stream.writeLong(((Date)v).getTime());
          }else if(DataType.TIME==type){
            TimeOfDay tod = (TimeOfDay) v;
            stream.writeShort(tod.getHour());
            stream.writeShort(tod.getMinute());
            stream.writeShort(tod.getSecond());
          }else if(DataType.BOOLEAN==type){
            stream.writeBoolean((Boolean)v);
          }else if(DataType.TEXT==type){
            stream.writeUTF((String)v);
          }else{
            row.setErrorMessage("Unsupported serialize type '"+type+"'");
          }
        }else{
          stream.writeByte(MARKER_VALUE_UNCERTAIN);
        }
      }
      
      // The error check follows the column loop, so a message set for an unsupported type is
      // written too.
      if(row.hasErrorMessage()){
        stream.writeByte(MARKER_ERROR_EXISTS);
        stream.writeUTF(row.getErrorMessage());
      }else{
        stream.writeByte(MARKER_ERROR_NOT_FOUND);
      }
    }catch(IOException ex){
      throw new ReaderException("Failed to build database entry",ex);
    }
    
    return bas.toByteArray();
  }

  /**
   * Reads the table's whole file once for this column and builds a DataRow from each line's raw
   * strings. It writes one entry per row whose column value is present and returns how many were
   * written. Rows without a value are skipped, with a warning only when the column is primary.
   */
  private static int buildIndex(KVWriter writer,CSVLoader loader,DataTable table,DataTableColumn column){
    int count=0;

    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Building index: table="+table.getSource()+", column="+column.getName());
    }
    
    try{
      Iterator<CSVRow> reader= loader.read(table.getSource());
      try{
      
      while(reader.hasNext()){
        String[] values=reader.next().data;
        DataRow row=new DataRow(table,values,null);
        
        if(row.getField(column) == null || row.getField(column)==Uncertain.INSTANCE){
          if(column.isPrimary()){
            LOGGER.warn("Cannot index row in table '"+table.getSource()+"'. Row has no index key");
          }
        }else{
          writer.addRow(indexKey(table,column,row.getField(column)),buildDatabaseEntry(row));
          count++;
        }
      }
      
      }finally{
        ((Closeable)reader).close();
      }
      
      return count;
    }catch(IOException ex){
      throw new ReaderException("Failed to build index",ex);
    }
  }
  
  public static CSVIndexBuilderResult buildIndexes(MetaData set, CSVLoader loader, WorkingDirectory workingDirectory)
   throws IOException {
    LOGGER.debug("Building all indexes");

    
    int caseCount=0;
    
    // A single writer holds the indexes of every table, and complete() after the loop gives one
    // reader covering them all.
    KVWriter writer = new KVWriter(workingDirectory);
    
    for(DataTable table : set.getAllTables()){
      // A set, so a column named by several relationships or also primary is indexed only once.
      Set<DataTableColumn> indexColumns=new HashSet<DataTableColumn>();
      
      for(DataTableColumn col : table.getColumns()){
        if(col.isPrimary()){
          indexColumns.add(col);
        }
      }
      
      // Scans every table's relationships for ones naming this table as target, source or
      // intermediate table, and adds the key column each one uses here.
      for(DataTable reftable : set.getAllTables()){
        for(DataMappingRelationship reln : reftable.getDataMappingRelationships()){
          if(reln.getTargetTable().equals(table.getSource())){
            indexColumns.add(table.getColumnByName(reln.getTargetKey()));
            
            DataTableColumn targetKeyColumn=table.getColumnByName(reln.getTargetKey());
            
            // A target key naming no column stops index building with a message naming the
            // relationship and table.
            if(targetKeyColumn==null){
              throw new ReaderException("The target key column '"+reln.getTargetKey()+"' for the relationship '"+reln.getName()+"' does not exist in table '"+table.getSource()+"'");
            }
            
            indexColumns.add(targetKeyColumn);
          }
          
          if(reln.getSourceTable().equals(table.getSource())){
            indexColumns.add(table.getColumnByName(reln.getSourceKey()));
          }
              
          // Only relationships with an intermediate table add the intermediate source and target
          // keys.
          if(reln.getInterTable()!=null && reln.getInterTable().equals(table.getSource())){
            indexColumns.add(table.getColumnByName(reln.getInterSourceKey()));
            indexColumns.add(table.getColumnByName(reln.getInterTargetKey()));
          }
        }
      }

      // Each index column costs a full pass over the table's file.
      for(DataTableColumn column : indexColumns){
        int count=buildIndex(writer,loader,table,column);
        
        // caseCount keeps the largest count over the index columns of the base table, so rows
        // left out of one column's index are still counted. It stays 0 if no base table matches.
        if(set.getBaseTable() == table){
          LOGGER.debug("Setting base table rows to "+count);
          caseCount=Math.max(caseCount,count);
        }
      }
    }
    
    KVReader reader=writer.complete();
    
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Index building complete");
    }
    
    return new CSVIndexBuilderResult(reader, caseCount);
  }

  /**
   * Writes two upper-case hex digits per byte, high nibble first. For example, bytes {0x1F, 0xA0}
   * give "1FA0". Masking with 0xF after the shift drops the sign bits of negative bytes.
   */
  final public static String hexDebug(byte[] data) {
    String hexDigit="0123456789ABCDEF";
    
    StringBuffer result=new StringBuffer();
    
    for(int idx=0;idx<data.length;idx++){
      byte b=data[idx];
      result.append(hexDigit.charAt((b>>4)&0xF));
      result.append(hexDigit.charAt(b&0xF));
    }
    
    return result.toString();
  }
}
