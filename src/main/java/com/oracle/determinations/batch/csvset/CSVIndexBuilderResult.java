/*
 * Pairs the index reader made by index building with a case count; the one-argument constructor
 * sets the count to -1.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.csvset.fastkv.KVReader;

public class CSVIndexBuilderResult{
  private final KVReader reader;
  private final int caseCount;
  
  public CSVIndexBuilderResult(KVReader reader,int caseCount){
    this.reader=reader;
    this.caseCount=caseCount;
  }

  public CSVIndexBuilderResult(KVReader reader){
    this.reader=reader;
    this.caseCount=-1;
  }

  public KVReader getKVReader(){
    return reader;
  }

  public int getCaseCount(){
    return caseCount;
  }
}
