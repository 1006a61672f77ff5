package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.server.batch.BatchConfig;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * An interface that allows a modularized implementation of JSON parsing for
 * {@link BatchConfig} objects within a {@link BatchRequest}.
 *
 */
public interface ConfigParser {

  /**
   * Results go into the BatchConfig passed in, which the caller creates, rather than into a
   * returned object.
   */
  void parseConfig( JSONWalker walker, BatchConfig config, Rulebase engineRulebase );
  void writeExample( JSONWriter w, Rulebase engineRulebase );

}
