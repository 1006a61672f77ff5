/*
 * Reads a batch request of JSON one case at a time. The factory instance has no rulebase or walker
 * and only hands out per-request instances through getInstance, each bound to one rulebase and one
 * walker. The first call to getBatchConfig or read consumes the request's opening outcomes or
 * allOutcomes property into a BatchConfig and steps into the cases array. After that, each read
 * parses the next array element through the CaseParser and checks its identifier against those
 * already returned. The walker only moves forward, so the request must put the outcomes property
 * before cases.
 */
package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.BatchConfig;
import com.oracle.determinations.server.batch.event.BatchCaseReadErrorEvent;
import com.oracle.determinations.server.rest.batch.CaseParser;
import com.oracle.determinations.server.rest.batch.CaseProvider;
import com.oracle.determinations.server.rest.batch.ConfigParser;
import com.oracle.determinations.util.json.JSONParseException;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWalkerException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CaseProvider1227 implements CaseProvider {

  private final Logger LOGGER = LogManager.getLogger(CaseProvider1227.class);

  private final ConfigParser configParser;
  private final CaseParser caseParser;

  private final Rulebase rulebase;
  private final JSONWalker jsonWalker;

  /**
   * Identifiers of every case this instance has returned from read, kept for the whole request so
   * a later repeat can be detected.
   */
  private final Set<Object> idSet = new HashSet<Object>();
  
  /**
   * Becomes true only once the cases array has been entered; if any step of checkInitialised
   * throws, it stays false.
   */
  private boolean initialised = false;
  private BatchConfig batchConfig = null;
  
  /**
   * Factory instance constructor.
   *
   * @param configParser parser for the outcomes configuration
   * @param caseParser   parser for the individual cases
   * @return a provider without rulebase or JSON source
   */
  public static CaseProvider getFactoryInstance(final ConfigParser configParser, final CaseParser caseParser) {
    // With a null rulebase and walker this instance serves as a template for getInstance; read and
    // getBatchConfig work on the walker and so need an instance from getInstance.
    return new CaseProvider1227(configParser, caseParser, null, null);
  }

  /**
   * Constructor.
   * 
   * @param configParser parser for the outcomes configuration
   * @param caseParser   parser for the individual cases
   * @param rulebase     the rulebase the cases are read for
   * @param jsonWalker   the source of the JSON request data
   */
  private CaseProvider1227(final ConfigParser configParser, final CaseParser caseParser, final Rulebase rulebase, final JSONWalker jsonWalker) {
    super();
    this.configParser = configParser;
    this.caseParser = caseParser;
    this.rulebase = rulebase;
    this.jsonWalker = jsonWalker;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.oracle.determinations.server.rest.batch.CaseProvider#getInstance(com.oracle.determinations.engine.Rulebase, com.oracle.determinations.util.json.JSONWalker)
   */
  @Override
  public CaseProvider getInstance(final Rulebase rulebase, final JSONWalker jsonWalker) {
    return new CaseProvider1227(this.configParser, this.caseParser, rulebase, jsonWalker);
  }

  /**
   * On first use, reads the outcomes configuration and enters the cases array.
   */
  private void checkInitialised() {
    if (!this.initialised) {
      try {
        // Enter the request object and its outcomes property
        this.jsonWalker.enterRequiredObject();
        String propertyName = this.jsonWalker.enterProperty();
        // The first property must be one of the two outcome names; a request whose object starts
        // with cases fails here.
        if (!StringUtils.equals("outcomes", propertyName) && !StringUtils.equals("allOutcomes", propertyName)) {
          throw new RESTBadRequestException("Expected 'outcomes' or 'allOutcomes' property but found '" + propertyName + "'");
        }
        try {
          this.batchConfig = new BatchConfig();
          // Any exception from the config parser, including walker errors, is rewrapped as a bad
          // request that names the property being parsed.
          this.configParser.parseConfig(this.jsonWalker, this.batchConfig, this.rulebase);
          this.jsonWalker.leaveProperty();
        } catch (Exception e) {
          throw new RESTBadRequestException("Error parsing '" + propertyName + "' property: " + e.getMessage());
        }
        
        // Enter the cases array
        propertyName = this.jsonWalker.enterProperty();
        // A null name means the request object ended right after the outcomes property.
        if (propertyName == null || !propertyName.equals("cases")) {
          throw new RESTBadRequestException("Expected 'cases' property but found '" + propertyName + "'");
        }
        
        try {
          this.jsonWalker.enterRequiredArray();
        } catch (JSONWalkerException e) {
          throw new RESTBadRequestException("Error reading value of 'cases' property: " + e.getMessage());
        }
      } catch (JSONWalkerException e) {
        this.LOGGER.error("Error reading JSON request data: " + e.getMessage());
        throw new RESTBadRequestException("Error reading JSON request data: " + e.getMessage());
      }
      this.initialised = true;
    }
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.oracle.determinations.server.rest.batch.CaseProvider#getBatchConfig()
   */
  @Override
  public BatchConfig getBatchConfig() {
    checkInitialised();
    return this.batchConfig;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.oracle.determinations.server.rest.batch.CaseProvider#read()
   */
  @Override
  public BatchCase read() {
    try {
      checkInitialised();
      
      // Enter the next object in the cases array
      if (!this.jsonWalker.enterObject()) {
        this.LOGGER.debug("No more cases to read");
        return null;
      }
      
      // Datetime values in the case are read in the rulebase's time zone.
      BatchCase cas = this.caseParser.parseCase(this.jsonWalker, this.rulebase, this.rulebase.getTimeZone());
      // The parser stops inside the case object, so leaving it here puts the walker back in the
      // array, ready for the next enterObject.
      this.jsonWalker.leaveObject();
      // Determine if the case identifier has been repeated and raise error
      validateCase(cas);
      return cas;
    } catch (JSONWalkerException | JSONParseException e) {
      this.LOGGER.error("Error reading JSON request data: " + e.getMessage());
      throw new RESTBadRequestException("Error reading JSON request data: " + e.getMessage());
    }
  }
  
  private void validateCase(BatchCase batchCase) {
    Object id = batchCase.getId();
    if (this.idSet.contains(id)) {
      // Any events from parsing are discarded so the duplicate error is the only one reported; for
      // ids "a", "b", "a", only the third case gets it.
      batchCase.clearErrorAndWarningEvents();
      batchCase.addErrorEvent(new BatchCaseReadErrorEvent(batchCase, "Case identifier already used by prior case."));
    } else {
      this.idSet.add(id);
    }
  }

  @Override
  public void writeExample(JSONWriter jsonWriter) {
    jsonWriter.object();
    // Always writes the outcomes name, though reading also accepts allOutcomes.
    jsonWriter.key("outcomes");
    this.configParser.writeExample(jsonWriter, this.rulebase);
    jsonWriter.key("cases").array();
    this.caseParser.writeExample(jsonWriter, this.rulebase);
    jsonWriter.endArray();
    jsonWriter.endObject();
  }
}
