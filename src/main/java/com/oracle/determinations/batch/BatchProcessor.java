/*
 * Runs a batch of rule cases either as the master, which may start extra worker processes, or as
 * one of those workers when the SLAVE option is set. The constructor creates a summary, a working
 * directory and an empty set of workers. execute() parses the configuration into a case provider
 * and a case output, starts workers on the master only, then reads each case, thinks it, and
 * either outputs it or counts it as ignored. Workers get their options partly on the command line
 * and partly on stdin, and they write per-worker files in the working directory; the master merges
 * their summary files when it finishes. cleanUp shares the worker set and the working directory,
 * destroying the workers and deleting the directory.
 */
package com.oracle.determinations.batch;

import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.DeterminationsBatchConfigurationParser;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.event.CaseEvent;
import com.oracle.determinations.batch.exceptions.DeterminationsBatchException;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.batch.local.Slave;
import com.oracle.determinations.batch.local.SlaveInvoker;
import com.oracle.determinations.batch.local.SlaveSet;
import com.oracle.determinations.batch.log.CaseLogger;
import com.oracle.determinations.batch.process.think.ProcessThink;
import com.oracle.determinations.util.LoggerUtil;
import com.oracle.determinations.util.TimeUtil;

import java.text.MessageFormat;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

public class BatchProcessor {

  private static final Logger MAIN_LOGGER = LoggerUtil.getMainLogger();
  private static final CaseLogger CASE_ERROR_LOGGER = LoggerUtil.getCaseErrorLogger();
  private static final CaseLogger CASE_WARNING_LOGGER = LoggerUtil.getCaseWarningLogger();

  private static final String JVM_TIMEZONE_WARNING = "**************************************************\n"
      + "*** WARNING: Default JVM time zome is not GMT. ***\n"
      + "***    Date and time values read from input    ***\n"
      + "***    may be parsed incorrectly               ***\n"
      + "**************************************************";
  /**
   * Per-worker file names are built as prefix + worker id + suffix, e.g. worker 2 gets
   * "slave-2.summary", "slave-2.coverage" and "slave-2-csv" in the working directory.
   */
  private static final String FILE_PREFIX_SLAVE = "slave-";
  private static final String FILE_SUFFIX_CSV = "-csv";
  private static final String FILE_SUFFIX_COVERAGE = ".coverage";
  private static final String FILE_SUFFIX_SUMMARY = ".summary";

  private final DeterminationsBatchConfiguration configOptions;
  private BatchSummary batchSummary;
  private WorkingDirectory workingDirectory;
  private SlaveSet slaveSet;

  public BatchProcessor(String processorName, DeterminationsBatchConfiguration configOptions) {
    this.configOptions = configOptions;
    this.batchSummary = new BatchSummary(processorName);
    this.workingDirectory = new WorkingDirectory();
    this.slaveSet = new SlaveSet();
  }

  public BatchSummary getBatchSummary() {
    return this.batchSummary;
  }

  public boolean isSlaveProcess() {
    return this.configOptions.isOptionSet(Option.SLAVE);
  }

  public boolean isMasterProcess() {
    return !this.isSlaveProcess();
  }

  /**
   * Workers are allowed only on a master and only when PROCESSORS is set above 1; e.g.
   * PROCESSORS=1 or no PROCESSORS keeps all work in this process.
   */
  private boolean slavesPermitted() {
    if (this.isSlaveProcess()) {
      // Cannot have slave slaves
      return false;
    }
    return this.configOptions.isOptionSet(Option.PROCESSORS) && this.configOptions.getIntegerValue(Option.PROCESSORS).intValue() > 1;
  }

  /**
   * Starts PROCESSORS - 1 workers with ids 1 to N-1, because this process counts as one processor;
   * e.g. PROCESSORS=4 starts workers 1, 2 and 3. If a start throws a RuntimeException, every
   * worker already added is destroyed before the exception is rethrown, so none is left running.
   */
  private void invokeSlaves() {
    try {
      if (this.slavesPermitted()) {
        int slaveCount = this.configOptions.getIntegerValue(Option.PROCESSORS).intValue() - 1;
        for (int workerId = 1; workerId <= slaveCount; workerId++) {
          this.slaveSet.add(this.invokeSlave(workerId));
        }
      }
    } catch (RuntimeException ex) {
      for (Slave slave : this.slaveSet.getSlaves()) {
        slave.destroy();
      }
      throw ex;
    }
  }

  /**
   * The worker id goes into OFFSET and into the names of the per-worker files. The returned Slave
   * keeps the output and summary paths so that the master can find those files after the run.
   */
  private Slave invokeSlave(int workerId) {
    SlaveInvoker invoker = BatchProcessor.getSlaveInvoker();
    // Stays null unless OUTPUT is set without DBOUTPUT, and that null is then stored on the Slave.
    String outputPath = null;
    String summaryPath = this.workingDirectory.getAbsoluteSubPath(BatchProcessor.FILE_PREFIX_SLAVE + workerId + BatchProcessor.FILE_SUFFIX_SUMMARY);
    for (String systemParam : this.configOptions.getSlaveSystemParams()) {
      invoker.addSystemParam(systemParam);
    }
    invoker.addCmdLineParam(Option.INTERACTIVE, "30");
    invoker.addCmdLineParam(Option.SLAVE);
    invoker.addCmdLineParam(Option.RULEBASE, this.configOptions.getStringValue(Option.RULEBASE));
    invoker.addCmdLineParam(Option.OFFSET, "" + workerId);
    invoker.addCmdLineParam(Option.PROCESSORS, this.configOptions.getStringValue(Option.PROCESSORS));
    invoker.addCmdLineParam(Option.SUMMARY, summaryPath);
    invoker.addCmdLineParam(Option.DELIMITER, this.configOptions.getStringValue(Option.DELIMITER));
    if (this.configOptions.isOptionSet(Option.BLOCK_SIZE)) {
      invoker.addCmdLineParam(Option.BLOCK_SIZE, this.configOptions.getStringValue(Option.BLOCK_SIZE));
    }
    if (this.configOptions.isOptionSet(Option.LIMIT)) {
      invoker.addCmdLineParam(Option.LIMIT, this.configOptions.getStringValue(Option.LIMIT));
    }
    if (this.configOptions.isOptionSet(Option.CONFIG)) {
      invoker.addCmdLineParam(Option.CONFIG, this.configOptions.getStringValue(Option.CONFIG));
    }
    if (this.configOptions.isOptionSet(Option.CSV)) {
      invoker.addStdInParam(Option.CSV, this.configOptions.getStringValue(Option.CSV));
      invoker.addStdInParam(Option.DB, this.configOptions.getStringValue(Option.DB));
    }
    if (this.configOptions.isOptionSet(Option.DATABASE)) {
      invoker.addStdInParam(Option.DATABASE, this.configOptions.getStringValue(Option.DATABASE));
      if (this.configOptions.isOptionSet(Option.DRIVER)) {
        invoker.addStdInParam(Option.DRIVER, this.configOptions.getStringValue(Option.DRIVER));
      }
      if (this.configOptions.isOptionSet(Option.DRIVER_SRC)) {
        invoker.addStdInParam(Option.DRIVER_SRC, this.configOptions.getStringValue(Option.DRIVER_SRC));
      }
      if (this.configOptions.isOptionSet(Option.USER_ID)) {
        invoker.addStdInParam(Option.USER_ID, this.configOptions.getStringValue(Option.USER_ID));
      }
      if (this.configOptions.isOptionSet(Option.PASSWORD)) {
        invoker.addStdInParam(Option.PASSWORD, this.configOptions.getStringValue(Option.PASSWORD));
      }
    }
    // DBOUTPUT takes precedence over OUTPUT. With file output, each worker writes to its own path
    // in the working directory and not to the configured OUTPUT location.
    if (this.configOptions.isOptionSet(Option.DBOUTPUT)) {
      invoker.addStdInParam(Option.DBOUTPUT);
    } else if (this.configOptions.isOptionSet(Option.OUTPUT)) {
      outputPath = this.workingDirectory.getAbsoluteSubPath(BatchProcessor.FILE_PREFIX_SLAVE + workerId + BatchProcessor.FILE_SUFFIX_CSV);
      invoker.addStdInParam(Option.OUTPUT, outputPath);
    }
    if (this.configOptions.isOptionSet(Option.BASE)) {
      invoker.addStdInParam(Option.BASE, this.configOptions.getStringValue(Option.BASE));
    }
    if (this.configOptions.isOptionSet(Option.EXPORT)) {
      invoker.addStdInParam(Option.EXPORT, this.configOptions.getStringValue(Option.EXPORT));
    }
    // Each worker writes coverage to its own file in the working directory and not to the
    // configured coverage path.
    if (this.configOptions.isOptionSet(Option.COVERAGE)) {
      invoker.addStdInParam(Option.COVERAGE, this.workingDirectory.getAbsoluteSubPath(BatchProcessor.FILE_PREFIX_SLAVE + workerId + BatchProcessor.FILE_SUFFIX_COVERAGE));
    }
    if (this.configOptions.isOptionSet(Option.ANALYSIS_ID)) {
      invoker.addStdInParam(Option.ANALYSIS_ID, this.configOptions.getStringValue(Option.ANALYSIS_ID));
      invoker.addStdInParam(Option.ANALYSIS_DB, this.configOptions.getStringValue(Option.ANALYSIS_DB));
      if (this.configOptions.isOptionSet(Option.ANALYSIS_DRV)) {
        invoker.addStdInParam(Option.ANALYSIS_DRV, this.configOptions.getStringValue(Option.ANALYSIS_DRV));
      }
      if (this.configOptions.isOptionSet(Option.ANALYSIS_DRV_SRC)) {
        invoker.addStdInParam(Option.ANALYSIS_DRV_SRC, this.configOptions.getStringValue(Option.ANALYSIS_DRV_SRC));
      }
      if (this.configOptions.isOptionSet(Option.ANALYSIS_UID)) {
        invoker.addStdInParam(Option.ANALYSIS_UID, this.configOptions.getStringValue(Option.ANALYSIS_UID));
      }
      if (this.configOptions.isOptionSet(Option.ANALYSIS_PWD)) {
        invoker.addStdInParam(Option.ANALYSIS_PWD, this.configOptions.getStringValue(Option.ANALYSIS_PWD));
      }
    }
    if (this.configOptions.isOptionSet(Option.WIA_LOG)) {
      invoker.addStdInParam(Option.WIA_LOG, this.configOptions.getStringValue(Option.WIA_LOG));
    }
    if (this.configOptions.isOptionSet(Option.DBOUTPUT)) {
      invoker.addStdInParam(Option.DBOUTPUT);
    }
    BatchProcessor.MAIN_LOGGER.info("Starting worker process " + workerId);
    Slave slave = invoker.start();
    slave.setIdentifier(workerId + "");
    slave.setOutputPath(outputPath);
    slave.setSummaryPath(summaryPath);
    return slave;
  }

  /**
   * Always writes to the main logger; forStdOut also echoes the message to the console.
   */
  private void logInfo(String logMessage, boolean forStdOut) {
    BatchProcessor.MAIN_LOGGER.info(logMessage);
    if (forStdOut) {
      System.out.println(logMessage);
    }
  }

  /**
   * Drops the message in worker processes, so only the master reports to the log and console
   * through this path.
   */
  private void logMasterInfo(String logMessage, boolean forStdOut) {
    if (this.isMasterProcess()) {
      this.logInfo(logMessage, forStdOut);
    }
  }

  /**
   * The summary is started before configuration parsing, so the measured time includes setup.
   * Workers are started only after parsing succeeds. The inner finally waits for every worker
   * before it finalises and closes the output. The outer finally always records the counts, merges
   * the worker summaries, and, in a worker, writes that worker's summary for the master.
   */
  public void execute() throws DeterminationsBatchException {
    if (!TimeZone.getDefault().equals(TimeZone.getTimeZone("GMT"))) {
      this.logMasterInfo(BatchProcessor.JVM_TIMEZONE_WARNING, true);
    }
    this.logMasterInfo("Master process started", true);
    this.batchSummary.start();
    this.workingDirectory.createDirectory();
    int totalCases = 0;
    int ignoredCases = 0;
    CaseProvider caseProvider = null;
    CaseOutput caseOutput = null;
    CaseProcess caseProcess = null;
    try {
      DeterminationsBatchConfigurationParser configParser = new DeterminationsBatchConfigurationParser(this.configOptions, this.workingDirectory,
          this.slaveSet);
      configParser.parseConfiguration();
      this.logMasterInfo("Parsed configuration options", false);
      caseProvider = configParser.getCaseProvider();
      caseOutput = configParser.getCaseOutput();
      caseProcess = new ProcessThink();
      if (this.isMasterProcess()) {
        this.invokeSlaves();
      }
      try {
        int totalCaseCount = configParser.getTotalCaseCount();
        this.logMasterInfo(MessageFormat.format("Batch processor will process {0} cases", totalCaseCount), true);
        int localCaseCount = configParser.getLocalCaseCount();
        // Sets the progress step: a dot every 1% of local cases and a percentage every 10%, where
        // the +1 keeps the divisor above zero. E.g. 250 local cases give progressOnePct=3 and
        // progressTenPct=30, so a dot prints every 3 cases and "10%" prints at case 30.
        int progressOnePct = localCaseCount / 100 + 1;
        int progressTenPct = progressOnePct * 10;
        Case c = null;
        while ((c = caseProvider.readNextCase()) != null) {
          caseProcess.think(c);
          // A case with any error is counted as ignored and is never output. Other cases get their
          // inferred entities bound before output, and then their first warning, if any, is
          // logged.
          if (BatchProcessor.logCaseError(c)) {
            ignoredCases++;
          } else {
            caseOutput.bindInferredEntities(c);
            caseOutput.output(c);
            BatchProcessor.logCaseWarning(c);
          }
          totalCases++;
          if (this.isMasterProcess()) {
            if (totalCases % progressTenPct == 0) {
              String pctComplete = (totalCases/progressOnePct) + "%";
              this.logMasterInfo(pctComplete + " processed", false);
              System.out.print(pctComplete);
            } else if (totalCases % progressOnePct == 0) {
              System.out.print(".");
            }
          }
        }
        this.logMasterInfo("100% processed", true);
      } finally {
        this.logMasterInfo("Waiting for slave processors to finish", true);
        this.slaveSet.waitForAll();
        this.logMasterInfo("All slave processors finished", false);
        this.logMasterInfo("Finalising output", true);
        caseOutput.finalise();
        caseProvider.close();
        caseOutput.close();
      }
    } finally {
      // caseOutput is null when configuration parsing failed, and zero saved cases are then
      // reported. The saved count comes from the output and not from totalCases.
      int savedCases = (caseOutput != null) ? caseOutput.getCaseCount() : 0;
      this.batchSummary.finish(savedCases, ignoredCases, this.slaveSet);
      // The worker writes its summary to the SUMMARY path that the master passed in invokeSlave,
      // which the master reads back in BatchSummary.finish. The worker then deletes its own
      // working directory.
      if (this.isSlaveProcess()) {
        this.batchSummary.write(this.configOptions.getStringValue(Option.SUMMARY));
        this.workingDirectory.delete();
      }
      // Runs on every exit path, so workers still held are destroyed and the working directory is
      // removed even after a failure.
      this.cleanUp();
      String timeTaken = TimeUtil.getFormattedTime(this.batchSummary.getTotalTime());
      String done = MessageFormat.format("{0} finished processing. Cases processed: {1}. Cases ignored: {2}. Time taken: {3}",
          Thread.currentThread().getName(), savedCases, ignoredCases, timeTaken);
      this.logInfo(done, false);
    }
  }

  /**
   * Logs only the first error event of the case. Returning true tells execute to skip output for
   * the case.
   */
  private static final boolean logCaseError(Case c) {
    if (c.hasErrors()) {
      String globalId = c.getGlobalId();
      CaseEvent caseEvent = c.getErrorEvents().get(0);
      BatchProcessor.CASE_ERROR_LOGGER.error(c, "Case '" + globalId + "' ignored due to error: " + caseEvent.getMessage());
      return true;
    }
    return false;
  }

  /**
   * Logs only the first warning event of a case that was output.
   */
  private static final boolean logCaseWarning(Case c) {
    if (c.hasWarnings()) {
      String globalId = c.getGlobalId();
      CaseEvent caseEvent = c.getWarningEvents().get(0);
      BatchProcessor.CASE_WARNING_LOGGER.warn(c, "Case '" + globalId + "' processed with warning: " + caseEvent.getMessage());
      return true;
    }
    return false;
  }

  public void cleanUp() {
    BatchProcessor.MAIN_LOGGER.debug("Cleaning up slaves and working directory");
    this.slaveSet.destroyAll();
    this.workingDirectory.delete();
  }

  /**
   * When CmdLine is loaded from a jar, the worker is launched from that jar. Otherwise the listed
   * classes are registered as dependencies and CmdLine is named as the main class.
   */
  private static SlaveInvoker getSlaveInvoker() {
    SlaveInvoker invoker = new SlaveInvoker();
    if (invoker.isResourceFromJar("com/oracle/determinations/batch/CmdLine.class")) {
      invoker.setMainJar("com/oracle/determinations/batch/CmdLine.class");
    } else {
      invoker.addClassDependency("com/oracle/determinations/batch/CmdLine.class");
      invoker.addClassDependency("com/oracle/determinations/engine/Engine.class");
      invoker.addClassDependency("org/apache/logging/log4j/LogManager.class");
      invoker.addClassDependency("org/apache/logging/log4j/core/Logger.class");
      invoker.setMainClass("com.oracle.determinations.batch.CmdLine");
    }
    return invoker;
  }

}
