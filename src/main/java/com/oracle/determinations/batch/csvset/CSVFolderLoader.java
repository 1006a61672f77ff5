/*
 * Loads tables from a folder of delimited files, one table per file whose name ends in ".csv" in
 * any case. Each table is named by its file name without that extension. On construction it checks
 * that the folder is readable, reads the first line of each matching file and stores it by table
 * name as the header. read later opens a table's file for iteration over all its rows.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.exceptions.ReaderException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVFolderLoader implements CSVLoader {
    private static final Logger log = LogManager.getLogger(CSVFolderLoader.class);
    private char delimiter;
    private File dataFolder;
    /**
     * Maps table name to the values from the first line of that table's file; getHeaders returns
     * this same map.
     */
    HashMap<String, String[]> headers = new HashMap<String, String[]>();


    public CSVFolderLoader(char delimiter,  
                           String folder)  {
      this.delimiter  = delimiter;
  
      this.dataFolder = new File(folder);
  
      if(!dataFolder.isDirectory()||!dataFolder.canRead()){
        throw new ReaderException("Cannot read from data folder "+ dataFolder);
      }
      int fileCount = 0;
      for (File f : dataFolder.listFiles()){
        String name = f.getName();
        if (name.toLowerCase().endsWith(".csv")){
          fileCount ++;
          // Drops the four-character extension, so "Claims.CSV" gives "Claims".
          String baseName = name.substring(0, name.length()-4);
          scanFile(f, baseName);        
        }
      }
      if (fileCount == 0){
        log.warn("No csv files found in directory " +folder);
       }
    }

    private void scanFile(File f, String name){
      try {
        // The reader is closed in the finally block even if reading the header line fails, and an
        // IOException from opening or reading stops construction with a ReaderException.
        CSVReader reader = new CSVReader(BetterFileReader.open(f), delimiter);
        try{
          String[] values = reader.readLine();
          headers.put(name, values);
        }
        finally{
          reader.close();
        }
      }
      catch(IOException ex){
        throw new ReaderException("Failed to scan file", ex);
      }
    }

    public File getCSVFolderDirectory(){
      return dataFolder;
    }

    public Iterator<CSVRow> read(String name) {
      try {
        // Opens "<name>.csv" inside the folder; a failure to open is rethrown unchecked.
        return new CSVReaderIterator(new File(dataFolder,name+".csv"),delimiter);
      } catch (IOException ex) {
        throw new ReaderException("Failed to read file",ex);
      }
  }

  public  Map<String, String[]> getHeaders(){
    return this.headers;
  }
}
