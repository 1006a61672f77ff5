package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * An interface that allows a modularized implementation of JSON writing for
 * {@link BatchCase} objects within a {@link BatchResponse}.
 *
 */
public interface CaseWriter {

  /**
   * One overload returns the case as a JSONObject. The other streams it straight into the given
   * writer.
   */
  JSONObject writeCase( BatchCase responseCase );
  void writeCase( JSONWriter w, BatchCase responseCase );
  void writeExample( JSONWriter w, Rulebase engineRulebase );

}
