/*
 * Answers row lookups for the batch data set from a key-value index of serialized CSV rows. The
 * index is either built from the meta-data and loader by CSVIndexBuilder during construction, or
 * passed in already built. A lookup turns each requested value into the same key CSVIndexBuilder
 * wrote. It then decodes every entry stored under that key into a DataRow and drops rows it has
 * already returned. close releases the index.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.csvset.fastkv.KVReader;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableColumn;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.exceptions.DataException;
import com.oracle.determinations.batch.exceptions.ReaderException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.engine.Uncertain;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVDataInterface
  implements DataInterface, Closeable{
  private static final Logger LOGGER=LogManager.getLogger(CSVDataInterface.class);
  
  /**
   * Index read by every lookup; when it is null, lookups return an empty list and close does
   * nothing.
   */
  private KVReader index;
  
  @SuppressWarnings("unused")
  public CSVDataInterface(MetaData set,CSVLoader loader,WorkingDirectory workingDirectory){
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Initialising CSV data interface from meta-data");
    }

    // If building fails, the IOException is rethrown unchecked, so no interface with a missing
    // index is created.
    try {
      index=CSVIndexBuilder.buildIndexes(set, loader, workingDirectory).getKVReader();
    } catch (IOException ex) {
      throw new ReaderException("Error building index", ex);
    }
  }

  /**
   * Uses the given index as it is; the loader is not kept.
   */
  public CSVDataInterface(KVReader index, @SuppressWarnings("unused") CSVLoader loader){
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Initialising CSV data interface from existing index");
    }
    
    this.index=index;
  }


  @Override
  public List<DataRow> lookupMultiRows(DataTable table,String field,Set<Object> match){
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Lookup multiple rows: table="+table+", field="+field+", matches="+match);
    }
    // The single-column form is the map form with a one-entry constraint.
    DataTableColumn column=table.getColumnByName(field);
    HashMap<DataTableColumn,Set<Object>> constraint=new HashMap<DataTableColumn,Set<Object>>();
    constraint.put(column,match);
    
    return lookupMultiRows(table,constraint);
  }

  /**
   * Constraints combine as a union: a row is returned if any constrained column holds any of that
   * column's values. For example, {id: {1, 2}, parent: {1}} looks up three keys, and a row found
   * under both id 1 and parent 1 is returned once, at the place it was first found.
   */
  @Override
  public List<DataRow> lookupMultiRows(DataTable table,Map<DataTableColumn,Set<Object>> constraint){
    List<DataRow> result=new ArrayList<DataRow>();
    // Row keys already added to the result, so a row reached through several keys is kept once, in
    // first-found order.
    Set<String> resultPresent=new HashSet<String>();
    
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Lookup multiple rows with constraints: table="+table.getSource()+", constraint="+constraint);
    }
    
    if (index != null) {
      for(DataTableColumn column : constraint.keySet()){
        Set<Object> matchSet=constraint.get(column);
  
        for(Object v : matchSet){
          // Null and uncertain values are skipped, because rows holding them in a column are never
          // written to that column's index.
          if(null != v && Uncertain.INSTANCE != v){
            byte[] key=CSVIndexBuilder.indexKey(table,column,v);
            
            try{
              byte[] data=index.lookup(key);
              
              if(null != data){
                // lookup gives the first entry under the key and next(key) each further one until
                // null, so every row sharing a non-unique value is returned.
                do{
                  DataRow row=CSVIndexBuilder.parseDatabaseEntry(table,data);
                  String rowkey=table.buildRowKey(row);
                  
                  if(!resultPresent.contains(rowkey)){
                    resultPresent.add(rowkey);
                    result.add(row);
                  }
                }while(null!=(data=index.next(key)));
              }
            }catch(IOException ex){
              throw new ReaderException("Failed to lookup multi-rows",ex);
            }
          }
        }
      }
    }
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug("Lookup complete: #rows="+result.size());
    }

    return result;
  }
  
  /**
   * Tolerates a null index.
   */
  public void close() throws DataException {
    try {
      if (index != null) {
        index.close();
      }
    } catch (IOException ex) {
      throw new DataException("IOException when closing data inteface",ex);
    }

  }

}
