package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.BatchConfig;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * Interface that provides the methods of a {@link CaseProvider}, including a factory
 * method for generating further {@link CaseProvider} instances.
 *
 */
public interface CaseProvider {

  /**
   * Generates a new {@link CaseProvider} instance for a single run of a RuleBase.
   *
   * @param engineRulebase the Rulebase against which the cases will be evaluated.
   *
   * @param walker the JSONWalker over the POST data containing the configuration and
   * associated cases to be evaluated.
   *
   * @return a new {@link CaseProvider} returned by this {@link CaseProvider}.
   */
  CaseProvider getInstance( Rulebase engineRulebase, JSONWalker walker );

  /**
   * @return the {@link BatchConfig} for this {@link CaseProvider} instance.
   */
  BatchConfig getBatchConfig();

  /**
   * Reads a single {@link BatchCase} object from the current batch.
   */
  BatchCase read();

  /**
   * Used by the documentation system to write a valid example of the batch request POST data
   * in the case provider's format, using the current parsers/writers.
   *
   * @param w the JSONWriter instance that should be engaged to write the examples
   */
  void writeExample( JSONWriter w );
}
