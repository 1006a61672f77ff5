/*
 * Defines the property names used as keys in JSON documents, as public string constants grouped by
 * topic: errors and environment, titles and names, links and samples, outcomes, cases and decision
 * reports, and summary counts and timings. The class holds no state or behaviour, and callers read
 * the constants directly.
 */
package com.oracle.determinations.server.util.json;

/**
 * Each field is a compile-time constant, so Java copies its value into every class that reads it.
 * Changing a value means recompiling those classes too, or they keep the old key.
 */
public class JsonConstants
{

  public static final String JsonErrorProperty = "error";
  public static final String JsonEnvironmentProperty = "environment";

  public static final String JsonTitleProperty = "title";
  public static final String JsonDetailProperty = "detail";
  public static final String JsonNameProperty = "name";
  
  public static final String JsonEntityProperty = "entity";
  public static final String JsonItemsProperty = "items";
  public static final String JsonLinksProperty = "links";
  public static final String JsonRelProperty = "rel";
  public static final String JsonHrefProperty = "href";
  public static final String JsonMethodProperty = "method";
  /**
   * This value carries an "o:" prefix, unlike the plain keys around it, so lookups must include
   * that prefix exactly.
   */
  public static final String JsonSamplesProperty = "o:samples";
  public static final String JsonDescriptionProperty = "description";
  public static final String JsonRequestProperty = "request";
  public static final String JsonResponseProperty = "response";

  public static final String JsonOutcomesProperty = "outcomes";
  public static final String JsonAllOutcomesProperty = "allOutcomes";
  public static final String JsonCasesProperty = "cases";
  public static final String JsonCaseProperty = "case";
  public static final String JsonOutcomeIdProperty = "id";
  public static final String JsonShowSilentProperty = "showSilent";
  public static final String JsonShowInvisibleProperty = "showInvisible";
  public static final String JsonResolveIndecisionRelationshipsProperty = "resolveIndecisionRelationships";
  public static final String JsonKnownOutcomeStyleProperty = "knownOutcomeStyle";
  public static final String JsonUnknownOutcomeStyleProperty = "unknownOutcomeStyle";
  public static final String JsonIdProperty = "@id";
  public static final String JsonErrorsProperty = "@errors";
  public static final String JsonWarningsProperty = "@warnings";
  public static final String JsonValueProperty = "value";
  public static final String JsonDecisionProperty = "decision";
  public static final String JsonRuleTagsProperty = "ruleTags";
  public static final String JsonAlreadyProvenByProperty = "alreadyProvenBy";
  public static final String JsonDecisionReportsProperty = "@decisionReports";
  public static final String JsonAlreadyProvenIdProperty = "@alreadyProvenId";
  public static final String JsonAttributeIdProperty = "attributeId";
  public static final String JsonRelationshipIdProperty = "relationshipId";
  public static final String JsonTargetsProperty = "targets";
  public static final String JsonTextProperty = "text";
  public static final String JsonEntityIdProperty = "entityId";
  public static final String JsonInstanceIdProperty = "instanceId";
  public static final String JsonTypeProperty = "type";
  public static final String JsonInferredProperty = "inferred";
  public static final String JsonHypotheticalInstanceProperty = "hypotheticalInstance";
  public static final String JsonReferenceTagsProperty = "referenceTags";
  public static final String JsonChildrenProperty = "children";
  
	/**
	 * These keys hold summary figures: counts of cases read, processed and ignored, plus the
	 * processor's duration in seconds and its rate in cases per second.
	 */
	public static final String JsonSummaryProperty = "summary";
	public static final String JsonCasesReadProperty = "casesRead";
	public static final String JsonCasesProcessedProperty = "casesProcessed";
	public static final String JsonCasesIgnoredProperty = "casesIgnored";
	public static final String JsonProcessorDurationSec = "processorDurationSec"; 
	public static final String JsonProcessorCasesPerSec = "processorCasesPerSec"; 
}
