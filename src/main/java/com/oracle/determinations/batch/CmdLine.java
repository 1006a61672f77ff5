package com.oracle.determinations.batch;

import com.oracle.determinations.batch.config.DeterminationsBatchConfiguration;
import com.oracle.determinations.batch.config.DeterminationsBatchConfigurationParser;
import com.oracle.determinations.batch.config.InputStreamConfigurationParser;
import com.oracle.determinations.batch.config.Option;
import com.oracle.determinations.batch.config.StringArrayConfigurationParser;
import com.oracle.determinations.batch.dataset.ConfigurationParser;
import com.oracle.determinations.batch.exceptions.ConfigurationException;
import com.oracle.determinations.batch.exceptions.DeterminationsBatchException;
import com.oracle.determinations.util.LoggerUtil;
import com.oracle.determinations.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The main command line class for stand alone processing.
 *
 */
public class CmdLine {
  /** Single instance of main logger */
  private static final Logger MAIN_LOGGER = LoggerUtil.getMainLogger();

  /** Product name */
  private static final String PRODUCT_NAME = "Oracle Intelligent Advisor Batch Processor";
  /** Usage header for use with Help */
  private static final String HELP_HEADER = "Oracle Intelligent Advisor Batch Processor command line options:";

  /** This is the name of the Worker.  Used in the threadname. */
  private static final String NAME_WORKER = "Worker";
  /** This is the name of the Master.  Used in the threadname. */
  private static final String NAME_MASTER = "Master";

  /** GMT time zone */
  private static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");

  /**
   * Print the Help to standard output.
   * We are only going to print it here, so we can just define it so.
   */
  private static final void printHelp() {
    StringBuffer helpText = new StringBuffer();
    helpText.append(HELP_HEADER).append('\n');
    Option.appendHelp(helpText);
    System.out.println(helpText.toString());
  }

  /**
   * Print the Version to standard output.
   * We are only going to print it here, so we can just define it so.
   */
  private static final void printVersion() {
    System.out.println(PRODUCT_NAME + " v12.2.19.436");
  }
  
  /**
   * Return the Thread name for the current process.
   * 
   * @param configuration - Current configuration being used.
   * 
   * @return - the Thread Name for the current process.
   */
  private static final String getProcessorName(final DeterminationsBatchConfiguration configuration) {
    String processorName = NAME_MASTER;
    if (configuration.isOptionSet(Option.SLAVE)) {
      // Only a worker reads OFFSET. With offset 3 the name is Worker 3; otherwise it is Master.
      int offset = configuration.getIntegerValue(Option.OFFSET);
      processorName = NAME_WORKER + " " + offset;
    }
    return processorName;
  }

  /**
   * Main entry point.
   *
   * @param args - command line arguments.
   */
  public static void main(final String[] args) {
    /* Keep track of the current time zone, because we are going to set it
       to GMT, and we need to set it back when we are done. */
    TimeZone originalTZ = TimeZone.getDefault();
    /* Set the time zone.  If times are left out of the determination
       date, we always want this to default to midnight GMT. */
    TimeZone.setDefault(TZ_GMT);

    /* Initialise the logging system */
    initLogging(args);

    /* Keep track of when this process started */
    long timeStarted = System.currentTimeMillis();

    // A ConfigurationException from parsing skips the summary. It is only logged, and main returns
    // without an error exit status.
    try {
      /* Create the configuration object */
      DeterminationsBatchConfiguration configuration = new DeterminationsBatchConfiguration();
      /* Build one of the configuration parsers, in this case, we use a String Array parser */
      ConfigurationParser cmdLineParser = new StringArrayConfigurationParser(configuration, args);
      /* Get the configuration options from the parser, and set them on the configuration instance,
         which we hold onto for all future references. */
      cmdLineParser.getConfigurationOptions();

      if (configuration.isOptionSet(Option.VERSION)) {
        printVersion();
        /* If version isn't the only option on the command line, we are going to let the rest carry on */
        if (configuration.getOptionsSetCount() == 0) {
          // The return sits inside the try, so the finally still restores the original time zone.
          return;
        }
      }

      // Standard input is read after the command line, so interactive options add to the parsed
      // ones, and the help and empty-configuration checks below see both sources.
      if (configuration.isOptionSet(Option.INTERACTIVE)) {
        /* Build one of the configuration parsers, in this case, we use an InputStream parser, such as that
           for parsing standard input, passing the value of the interactive option. */
        ConfigurationParser sysInParser = new InputStreamConfigurationParser(configuration, System.in,
                                                                             configuration.getIntegerValue(Option.INTERACTIVE));
        /* Get the configuration options from the parser, and set them on the configuration instance. */
        sysInParser.getConfigurationOptions();
      }

      // Help is checked after interactive input, so asking for help there also stops the run
      // before any processing.
      if (configuration.isOptionSet(Option.HELP) || configuration.isOptionSet(Option.QUESTION)) {
        printHelp();
        return;
      }

      /* If we don't have a configuration file AND we don't have any options set,
         we must print the help and exit. */
      if (!DeterminationsBatchConfigurationParser.defaultConfigFileExists() && configuration.getOptionsSetCount() == 0) {
        printHelp();
        return;
      }

      String processorName = getProcessorName(configuration);
      // The thread is named before the processor is built, so its log lines already carry Master
      // or Worker n.
      Thread.currentThread().setName(processorName);

      /* Create a batch processor */
      BatchProcessor batchProcessor = new BatchProcessor(processorName, configuration);
      if (batchProcessor.isMasterProcess()) {
        final String msg = "Starting batch process";
        System.out.println(msg);
        MAIN_LOGGER.info(msg);
      }
      /* Create a term to hold whether an exception was caught */
      boolean exceptionCaught = false;

      try {
        // Only an explicit value opens the file log. It is set up inside the inner try, so an
        // IOException from the appender is reported as an unexpected exception and batch execution
        // is skipped.
        if (configuration.isOptionExplicitlySet(Option.WIA_LOG)) {
          initWIALogging(configuration.getStringValue(Option.WIA_LOG));
        }

        /* Execute the batch processing */
        batchProcessor.execute();
      } catch (DeterminationsBatchException dbe) {
        exceptionCaught = true;
        MAIN_LOGGER.fatal(dbe.getMessage(), dbe);
        // System.exit ends the JVM at once, so a failing worker prints no summary and the outer
        // finally does not restore the time zone.
        if (batchProcessor.isSlaveProcess()) {
          // a failing worker process exits with an error status
          System.exit(1);
        }
      } catch (Throwable t) {
        exceptionCaught = true;
        MAIN_LOGGER.fatal("Unexpected exception occurred: " + t.getMessage(), t);
        if (batchProcessor.isSlaveProcess()) {
          // a failing worker process exits with an error status
          System.exit(1);
        }
      }

      /* We have finished the processing */
      if (batchProcessor.isMasterProcess()) {
        // Elapsed time runs from after logging setup, so it includes configuration parsing and any
        // wait for interactive input.
        String timeTaken = TimeUtil.getFormattedTime(System.currentTimeMillis() - timeStarted);
        String message;
        if (exceptionCaught) {
          message = "Exception caught during processing";
        } else {
          message = "Processing completed";
        }
        // Counts are reported whether or not an exception was caught.
        long processed = batchProcessor.getBatchSummary().getProcessedCases();
        long ignored = batchProcessor.getBatchSummary().getIgnoredCases();
        String done = MessageFormat.format("{0}. Total cases processed: {1}. Total cases ignored: {2}. Time taken: {3}",
                                           new Object[] {message, Long.valueOf(processed), Long.valueOf(ignored), timeTaken});
        System.out.println(done);
        MAIN_LOGGER.info(done);
      }
    } catch (ConfigurationException ce) {
      /* A configuration exception has occured */
      MAIN_LOGGER.fatal(ce.getMessage(), ce);
    } finally {
      /* As we have finished, set the timezone back to what it was */
      TimeZone.setDefault(originalTZ);
    }
  }

  /**
   * Initialise logging for dev and production environments.
   *
   * @param args - Command line arguments.
   */
  private static void initLogging(final String[] args)
  {
    // only when no configuration file has been set via system property
    if (System.getProperty("log4j.configurationFile") == null) {
      // Files are looked up in the working directory, and log4j2.xml wins over log4j2.properties
      // when both are readable. Nothing is initialised here if neither can be read.
      File f = new File("log4j2.xml");
      if (f.canRead()) {
        Configuration config =
          ConfigurationFactory.getInstance().getConfiguration(LoggerContext.getContext(), "log4j2.xml", f.toURI());
        Configurator.reconfigure(config);
      } else {
        f = new File("log4j2.properties");
        if (f.canRead()) {
          Configuration config =
            ConfigurationFactory.getInstance().getConfiguration(LoggerContext.getContext(), "log4j.properties", f.toURI());
          Configurator.reconfigure(config);
        }
      }
    }
  }

  /**
   * Initializes the wia run log. This is for support purposes only and is for
   * warn and error messages only. File content is overwritten at each run.
   *
   * @param logfile The absolute path to the wia run logfile.
   * @throws IOException Unable to create file appender, likely a permissions issue on logfile
   */
  private static void initWIALogging(final String logfile)
    throws IOException {
    final FileAppender.Builder appenderBuilder = FileAppender.newBuilder();
    // The threshold filter passes WARN and more severe events and denies the rest.
    appenderBuilder
      .withAppend(false)
      .withFileName(logfile)
      .withName("fileappender")
      .withLayout(PatternLayout.newBuilder().withPattern("%-5p - %m%n").build())
      .withFilter(ThresholdFilter.createFilter(Level.WARN, Filter.Result.ACCEPT, Filter.Result.DENY));
    // The appender joins the configuration of the context that this class's loggers use (not the
    // thread's default context), before the root logger references it.
    final Configuration conf = LoggerContext.getContext(false).getConfiguration();
    final FileAppender fileAppender = appenderBuilder.build();
    fileAppender.start();
    conf.addAppender(fileAppender);

    final LoggerConfig rootConfig = conf.getRootLogger();
    // Setting the root level to WARN holds back INFO and DEBUG for every appender on the root
    // logger, not only this file.
    rootConfig.setLevel(Level.WARN);
    rootConfig.addAppender(fileAppender, null, null);
    LoggerContext.getContext(false).updateLoggers();
  }
}
