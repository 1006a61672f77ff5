package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;

import java.util.UUID;

/**
 * A {@link BatchContext} houses an in-use {@link InterviewRulebase} for a single batch
 * assessment run. It is used as a local context store for data and resources that are
 * relevant to processing within that single run, and is provided to other logic that needs
 * to be aware.
 *
 */
public class BatchContext implements InstrumentationDispatchContainer {

  private final InterviewRulebase interviewRulebase;
  private final String locale;
  private final int maximumBatchSizeMb;
  private final DSServletContext servletContext;
  /**
   * A new random ID is generated for each context, so two runs never share one even with the same
   * rulebase and locale.
   */
  private final String uid = UUID.randomUUID().toString();
  private final InstrumentationDispatcher instrumentationDispatcher;

  /**
   * Constructs a {@link BatchContext} object using the {@link InterviewRulebase} provided and
   * associated locale. Its maximum batch size comes from the DCDS setting available via the
   * provided {@link DSServletContext}.
   *
   * @param interviewRulebase the {@link InterviewRulebase} used for this batch request.
   * @param locale the locale to be used during this batch request.
   * @param servletContext the {@link DSServletContext} from which instrumentation plugins are loaded.
   * @param serviceVersion the service version from which the instrumentation plugins are being loaded.
   */
  public BatchContext( InterviewRulebase interviewRulebase,
                       String locale,
                       DSServletContext servletContext,
                       String serviceVersion ) {
    this.interviewRulebase = interviewRulebase;
    this.locale = locale;
    // The limit is read once, so a config change does not affect a batch already in progress.
    this.maximumBatchSizeMb = servletContext.getConfig().getBatchRequestMaxMB();
    this.servletContext = servletContext;

    // The dispatcher and all other fields must be set before the plugin loop, because the register
    // args receive this partly built context and plugins may read from it.
    this.instrumentationDispatcher = new InstrumentationDispatcher();

    // Let's load instrumentation plugins
    for ( Object plugin : servletContext.getPluginRegistry().instantiatePlugins(
        BatchContextInstrumentationPlugin.class, new BatchContextInstrumentationRegisterArgs( servletContext, this, serviceVersion ) ) ) {

      // Each instantiated plugin is cast, so anything that is not a
      // BatchContextInstrumentationPlugin fails here with a ClassCastException and aborts
      // construction.
      this.instrumentationDispatcher.registerInstrumentationPlugin( (BatchContextInstrumentationPlugin)plugin );
    }
  }

  /**
   * Return the {@link InterviewRulebase} in use for this {@link BatchContext}.
   *
   * @return the in-use {@link InterviewRulebase}.
   */
  public InterviewRulebase getInterviewRulebase() {
    return this.interviewRulebase;
  }

  /**
   * Return the locale in use for this {@link BatchContext}.
   *
   * @return the in-use locale.
   */
  public String getLocale() {
    return this.locale;
  }

  /**
   * Return the {@link DSServletContext} in use for this {@link BatchContext}.
   *
   * @return the {@link DSServletContext}.
   */
  public DSServletContext getDSServletContext() {
    return this.servletContext;
  }

  /**
   * Return the maximum batch size in MB that can be processed in a single batch request.
   *
   * @return the maximum size in MB of a batch request.
   */
  public int getMaximumBatchSizeMb() {
    return this.maximumBatchSizeMb;
  }

  /**
   * Return the {@link InstrumentationDispatcher} used for this {@link BatchContext}.
   *
   * @return the {@link InstrumentationDispatcher} for this {@link BatchContext}.
   */
  public InstrumentationDispatcher getInstrumentationDispatcher() {
    return instrumentationDispatcher;
  }

  /**
   * Gets an ID for the batch context.
   * @return the random unique ID of this batch context.
   */
  public String getUid() {
    return uid;
  }
}
