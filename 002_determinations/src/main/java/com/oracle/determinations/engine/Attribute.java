package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;
import java.util.Map;

/**
 * Per-instance state (value, user data, person type, gender value) is read and written through the
 * EntityInstance passed to each method. Name, entity, value type and properties take no instance
 * and belong to the attribute itself.
 */
public interface Attribute
{
  String getName()
  ;

  /**
   * Returns the attribute's entity.
   * @return The entity.
   */
  Entity getEntity()
  ;

  /**
   * Tests whether the attribute is the target of at least one rule.
   * @return true if the attribute has at least one rule targetting it, otherwise false.
   */
  boolean hasInfluencedRules()
  ;

  /**
   * Tests whether an instance of this attribute is the target of at least one rule.
   * @return true if an instance of the attribute has at least one rule targetting it, otherwise false.
   */
  boolean hasInfluencingRule()
  ;

  /**
   * Tests whether an instance of this attribute is the target of at least one heuristic rule.
   * @return true if an instance of the attribute has at least one heuristic rule targetting it, otherwise false.
   */
  boolean hasInfluencingHeuristicRule()
  ;

  InferencingType getInferencingType()
  ;


  /**
   * Gets a list of Question objects representing the questions that could be asked based on the current state of the decision.
   * @return A List containing zero or more Question objects.
   */
  List getAllQuestions(EntityInstance declaration)
  ;

  /**
   * Gets an optional Question object representing the next question that should be asked between the base attributes and this decision, based on the current state
   * of the decision.
   * @return A Question object if one is required, otherwise null if the attribute is known.
   */
  Question getNextQuestion(EntityInstance declaration)
  ;

  /**
   * Gets a decision report for this attribute's current solve state.
   * @return The decision report.
   */
  DecisionReportNode getDecisionReport(EntityInstance declaration)
  ;

  /**
   * Gets a decision report for this attribute's current solve state, such that the report shows only relevant nodes
   * or all of them (some of which may be irrelevant). Any already-solved child nodes are also
   * included in the report.
   * @param flag Pass DecisionReportFlag.RELEVANT to filter the report to relevant nodes, or DecisionReportFlag.ALL to include all nodes including irrelevant ones.
   * @return The decision report.
   */
  DecisionReportNode getDecisionReport(EntityInstance declaration, DecisionReportFlag flag)
  ;

  /**
   * Gets a decision report for this attribute's current solve state, such that the report shows only relevant nodes
   * or all of them (some of which may be irrelevant). Any already-solved child nodes are also
   * included in the report.
   * @param flag Pass DecisionReportFlag.RELEVANT to filter the report to relevant nodes, or DecisionReportFlag.ALL to include all nodes including irrelevant ones.
   * @param showSilent True to include silent nodes.
   * @param showInvisible True to include invisible nodes.
   * @return The decision report.
   */
  DecisionReportNode getDecisionReport(EntityInstance declaration, DecisionReportFlag flag, boolean showSilent, boolean showInvisible)
  ;

  /**
   * Gets a decision report for this attribute's current solve state, such that the report shows only relevant nodes
   * or all of them (some of which may be irrelevant). Any already-solved child nodes are also
   * included in the report. Only those values changing in the given date range are shown.
   * @param flag Pass DecisionReportFlag.RELEVANT to filter the report to relevant nodes, or DecisionReportFlag.ALL to include all nodes including irrelevant ones.
   * @param showSilent True to include silent nodes.
   * @param showInvisible True to include invisible nodes.
   * @param startDate The start date.
   * @param endDate The end date.
   * @return The decision report.
   */
  DecisionReportNode getDecisionReport(EntityInstance declaration, DecisionReportFlag flag, boolean showSilent, boolean showInvisible, YearMonthDay startDate, YearMonthDay endDate)
  ;

  /**
   * Gets a decision report for this attribute's current solve state, such that the report shows only relevant nodes
   * or all of them (some of which may be irrelevant). Any already-solved child nodes are also
   * included in the report. Only those values changing in the given date range are shown.
   * @param options The options to control the report.
   * @return The decision report.
   */
  DecisionReportNode getDecisionReport(EntityInstance declaration, DecisionReportOptions options)
  ;

  RelevanceReport getRelevanceReport(EntityInstance declaration)
  ;

  /**
   * Takes no entity instance. A DependenciesReport records attributes and relationships by their
   * slot within each entity of one rulebase, not by instance.
   */
  DependenciesReport getDependenciesReport()
  ;


  /**
   * Tests whether the attribute is currently eligible to be solved.
   * @return True if the attribute is not known, otherwise false.
   */
  boolean isUnknown(EntityInstance declaration)
  ;

  /**
   * Tests whether the attribute might have a null value.  If it is not currently
   * known, then possibly it may always have a null value.
   * When a true value is returned it is because the attribute may have either a null
   * or a non-null value.  When a false value is returned, then the value will never be null.
   * @return True if the attribute is not known or can have a null value, otherwise false.
   */
  boolean isEverUnknown(EntityInstance declaration)
  ;

  // if the rule uses this attribute and is uncertain depending on values
  // true ==> it will not be known in all cases
  // false ==> depending on values, it will always be known
  // suppose myNum is notNil
  // this rule:   if myNum = 400 then ...
  // will be uncertain
  // this rule:  if myNum > 200 then ...
  // will not be uncertain
  boolean isUncertain(EntityInstance vd)
  ;

  /**
   * Sets the value of the attribute to be the specified value.
   * @param value The new values for the attribute.
   */
  void setValue(EntityInstance vd, Object value)
  ;

  /**
   * Returns the value of the attribute.
   */
  Object getValue(EntityInstance vd)
  ;

  String getFormattedValue(EntityInstance declaration)
  ;


  /**
   * Matches AttributeChangeEvent.isUserSet, which tells a value the user set apart from a system
   * calculation.
   */
  boolean isUserSet(EntityInstance vd)
  ;

  boolean isInferred(EntityInstance vd)
  ;


  /**
   * Sets the extra user-specified data associated with this attribute instance.
   * @param userData The Object to associated with this attribute instance.
   */
  void setUserData(EntityInstance vd, Object userData)
  ;

  /**
   * Gets the extra user-specified data associated with this attribute instance.
   * @return An Object or null if no extra data has been associated.
   */
  Object getUserData(EntityInstance vd)
  ;

  // returns the text without interpolating the values of any substitution attributes nor using any
  // substitution texts
  String getText(SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;

  String getText(EntityInstance declaration, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;

  /**
   * The overloads below take a Session or an entity instance id in place of an EntityInstance.
   */
  String getRawText(SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;

  String getRawText(Session declaration, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;
  
  String getRawText(String entityInstanceId, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;


  // returns the text without interpolating the values of any substitution attributes
  // but using any substitution texts defined for the substitution attributes
  String getStaticText(SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;

  String getStaticText(Session declaration, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;

  String getStaticText(String entityInstanceId, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;


  // returns the text interpolating the values of any substitution attributes
  String getSubstitutedText(EntityInstance declaration, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException
  ;


  PersonType getPersonType(EntityInstance declaration)
  ;

  void setPersonType(EntityInstance declaration, PersonType type)
  ;

  boolean supportsSecondPerson()
  ;

  /**
   * Returns a byte code rather than a type object. DependenciesEntity gives code 1 its own range
   * of bits, placed after the value slots.
   */
  byte getValueType()
  ;

  Attribute getGenderAttribute()
  ;

  boolean isGenderAttribute()
  ;

  GenderType getDefaultGender()
  ;

  GenderType getGenderValue(EntityInstance declaration)
  ;

  /**
   * The two-argument form takes a default value as well as the name. Both forms look up the same
   * properties that getProperties returns.
   */
  String getPropertyValue(String name, String defaultValue)
  ;

  String getPropertyValue(String name)
  ;

  Map getProperties()
  ;

  String getUserValidationMessage(EntityInstance declaration)
  ;

  boolean isDisplayUnformatted()
  ;

  boolean isDisplaySeconds()
  ;
}
