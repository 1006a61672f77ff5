/*
 * Reads one table's rows from a CSV row iterator and turns each into a DataRow. It starts after an
 * initial offset, skips a fixed stride of rows between reads and optionally stops after a limit of
 * rows read.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.DataTableReader;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVDataTableReader implements DataTableReader{
  private static final Logger LOGGER=LogManager.getLogger(CSVDataTableReader.class);

  private DataTable dataTable;
  private Iterator<CSVRow> iterator;
  /**
   * Rows skipped between two returned rows. With offset 1 and stride 2, rows 1, 4 and 7 (counting
   * from 0) are returned.
   */
  private int stride;
  /**
   * Zero or less means no limit.
   */
  private int limit;
  
  private int readCount;
  
  public CSVDataTableReader(DataTable dataTable,Iterator<CSVRow> iterator,int stride,int offset,int limit){
    this.dataTable=dataTable;
    this.iterator=iterator;
    this.stride=stride;
    
    this.limit=limit;
    
    skipAhead(offset);
  }

  @Override
  public void close(){
    // Do nothing
  }

  public void skipAhead(int rowsToSkip){
    LOGGER.debug("Skipping ahead: rowsToSkip="+rowsToSkip);
    
    for(int i=0;i<rowsToSkip;i++){
      // Stops quietly at the end of the data, and readNext then reports the end.
      if(iterator.hasNext()){
        iterator.next();
      }
    }
  }

  @Override
  public DataRow readNext(){
    if(limit>0&&readCount>=limit){
      LOGGER.debug("No more rows to read. Limit has been reached: limit="+limit);
      
      return null;
    }
    
    // No skip before the first read, so the offset alone sets the first row.
    if(readCount>0){
      skipAhead(stride);
    }

    if(!iterator.hasNext()){
      LOGGER.debug("No more rows to read. End of data has been reached: readCount="+readCount);
      
      return null;
    }
    
    CSVRow csvRow=iterator.next();
    DataRow dataRow=new DataRow(dataTable, csvRow.data, csvRow.identity);
    readCount++;
    
    LOGGER.debug("Next row read: rowKey="+dataRow.buildRowKey());
    
    return dataRow;
  }

}
