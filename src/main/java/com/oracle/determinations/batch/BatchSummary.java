/*
 * Holds the name, the start and finish times and the processed and ignored case counts of one
 * batch run, and stores them in a binary summary file. start() stamps the start time and clears
 * the finish time and the processed count. finish() stamps the finish time, sets this run's
 * counts, then adds the counts read from each worker's summary file. write and read use the same
 * field order after a marker byte sequence.
 */
package com.oracle.determinations.batch;

import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.batch.local.Slave;
import com.oracle.determinations.batch.local.SlaveSet;
import com.oracle.determinations.util.BinaryInputStream;
import com.oracle.determinations.util.BinaryOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchSummary {

  private static final Logger LOGGER = LogManager.getLogger(BatchSummary.class);

  /**
   * Written at the start of every summary and checked byte by byte on read, so a file without it
   * fails with an IOException.
   */
  protected static byte[] MARKER = new byte[] {'s','u','m','m','a','r','y',(byte)0x8C,(byte)0x8A,(byte)0x92,(byte)0x92,(byte)0x9E,(byte)0x8D,(byte)0x86};

  private String name;
  private long startTime;
  private long finishTime;
  private long processedCases;
  private long ignoredCases;

  public BatchSummary(String name) {
    this.name = name;
  }

  private BatchSummary(String name, long startTime, long finishTime, long processedCases, long ignoredCases) {
    this.name = name;
    this.startTime = startTime;
    this.finishTime = finishTime;
    this.processedCases = processedCases;
    this.ignoredCases = ignoredCases;
  }

  public String getName() {
    return this.name;
  }

  public void start() {
    this.startTime = System.currentTimeMillis();
    // ignoredCases is not cleared here; it gets its value in finish.
    this.finishTime = 0;
    this.processedCases = 0;
  }

  public long getStartTime() {
    return this.startTime;
  }

  /**
   * The counts passed in belong to this process, and each worker's file counts are added to them.
   * E.g. 100 saved here plus worker files holding 120 and 80 give 300.
   */
  public void finish(long processedCases, long ignoredCases, SlaveSet slaveSet) {
    this.finishTime = System.currentTimeMillis();
    this.processedCases = processedCases;
    this.ignoredCases = ignoredCases;
    if (slaveSet != null) {
      // Merge in slave summary results
      for (Slave slave : slaveSet.getSlaves()) {
        this.merge(slave.getSummaryPath());
      }
    }
  }

  /**
   * A missing or unreadable worker file is logged as a warning and skipped, so the totals leave
   * out that worker and the run does not fail.
   */
  private void merge(String filePath) {
    try {
      if (BatchSummary.LOGGER.isDebugEnabled()) {
        BatchSummary.LOGGER.debug("Merging summary file: filePath=" + filePath);
      }
      BatchSummary slaveSummary = BatchSummary.read(filePath);
      this.processedCases += slaveSummary.getProcessedCases();
      this.ignoredCases += slaveSummary.getIgnoredCases();
    } catch (IOException ex) {
      BatchSummary.LOGGER.warn("Could not merge summary file '" + filePath + "': " + ex.getMessage());
    }
  }

  public long getFinishTime() {
    return this.finishTime;
  }

  /**
   * Gives a duration only after finish; after start alone finishTime is 0, so the result is
   * negative.
   */
  public long getTotalTime() {
    return this.finishTime - this.startTime;
  }

  public long getProcessedCases() {
    return this.processedCases;
  }

  public long getIgnoredCases() {
    return this.ignoredCases;
  }

  /**
   * The field order here must match read(DataInput) exactly.
   */
  public void write(DataOutput dataOutput) throws IOException {
    dataOutput.write(BatchSummary.MARKER);
    dataOutput.writeUTF(this.name);
    dataOutput.writeLong(this.startTime);
    dataOutput.writeLong(this.finishTime);
    dataOutput.writeLong(this.processedCases);
    dataOutput.writeLong(this.ignoredCases);
  }

  /**
   * An IOException is rethrown as an OutputException that names the file.
   */
  public void write(String fileName) throws OutputException {
    try {
      BinaryOutputStream binaryOutput = new BinaryOutputStream(new FileOutputStream(fileName));
      try {
        this.write(binaryOutput);
      } finally {
        binaryOutput.close();
      }
    } catch (IOException ex) {
      throw new OutputException("I/O exception occurred when writing summary file '" + fileName + "': " + ex.getMessage(), ex);
    }
  }

  /**
   * Any marker byte that does not match throws before a field is read. The fields are then read in
   * the order write(DataOutput) uses.
   */
  public static final BatchSummary read(DataInput dataInput) throws IOException {
    for (int i = 0; i < BatchSummary.MARKER.length; i++) {
      if (dataInput.readByte() != BatchSummary.MARKER[i]) {
        throw new IOException("Summary marker was not present");
      }
    }
    String name = dataInput.readUTF();
    long startTime = dataInput.readLong();
    long finishTime = dataInput.readLong();
    long processedCases = dataInput.readLong();
    long ignoredCases = dataInput.readLong();
    return new BatchSummary(name, startTime, finishTime, processedCases, ignoredCases);
  }

  public static final BatchSummary read(String fileName) throws IOException {
    BinaryInputStream inputStream = new BinaryInputStream(new FileInputStream(fileName));
    try {
      return BatchSummary.read(inputStream);
    } finally {
      inputStream.close();
    }
  }

}
