package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWriter;

import java.util.TimeZone;

/**
 * An interface that allows a modularized implementation of JSON parsing for
 * {@link BatchCase} objects.
 *
 */
public interface CaseParser {

  /**
   * Parses the provided data using the parsing mechanism specific to a single version of the
   * Batch API. At the end, parses a single case's worth of data in whatever way the parser
   * knows how, and returns a {@link BatchCase} object containing relevant data.
   *
   * @param walker the JSONWalker over the data of a single case to be evaluated.
   *
   * @param engineRulebase the Rulebase against which the case will be evaluated
   * @param timeZone the time zone in which entity values provided as dates and times will be parsed
   *
   * @return a {@link BatchCase} object containing the parsed case data.
   */
  BatchCase parseCase( JSONWalker walker, Rulebase engineRulebase, TimeZone timeZone );

  /**
   * Used to generate examples of case POST data for the docs, in the format the parser knows how to handle.
   *
   * @param w the JSONWriter instance that should be engaged to write the case input example.
   * @param engineRulebase the Rulebase which defines all the entities and such.
   */
  void writeExample( JSONWriter w, Rulebase engineRulebase );
}
