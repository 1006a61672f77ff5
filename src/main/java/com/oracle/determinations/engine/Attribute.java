package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.exceptions.ValidationException;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.util.regex.Pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attribute represents a Haley attribute
 * (the "symbols" of the rules).
 * An Attribute object is defined by its name and
 * its entity which makes it unique.
 */

public final class Attribute implements Serializable, ModelItem {
  
  // Property keys provided by Hale
  public static final String
    MAX_VAL_PROPERTY = "max-value",
    MIN_VAL_PROPERTY = "min-value",
    REG_EXP_PROPERTY = "validate-regexp";
  // -- instance fields --

  /** Name of the attribute */
  private final String m_Name;

  /** Slot position to store the attribute value in an entity instance */
  private final int m_Slot;

  /** Entity associated with this attribute */
  private final Entity m_Entity;

  /** Type of the attribute */
  private final byte m_Type;
  
  /** AbstractRule that has this attribute as its basecase */
  private AbstractRule m_ProvingRule;
  
  /** 
   * Rules that this attribute can influence, or null if none
   */
  private List m_InfluencedRules;
  
  /** Custom properties */
  private Map m_Properties;
  
  /** Silent predicate */
  private Expression m_SilentExpression;
  
  /** Invisible predicate */
  private Expression m_InvisibleExpression;
  
  /** Optional gender handler for text attribute */
  private GenderHandler m_Gender;
  
  /** The set of rules which are dirtied for all instances when this attribute is affected */
  private Set m_DirtyAllRules = new HashSet();
  
  /** Dirty tree of rules affected by this attribute */
  private RuleDirtyTree m_DirtyTree = new RuleDirtyTree();
  
  /** Flag to indicate if this attribute is a gender attribute */
  private boolean m_IsGenderAttribute = false;
  
  /** Flag to indicate if 2nd person is supported for the value */
  private boolean m_SupportsSecondPerson;
  
  /** Flag to indicate if display should be unformatted */
  private boolean m_IsDisplayUnformatted;

	/** Flag to indicate if time should be displayed with seconds */
	private boolean m_IsDisplaySeconds;
  
  /** Flag to indicate if this is a task auto setting a value */
  private boolean m_IsGlobalAutoValue;

  private String m_EnumerationId;
  private Attribute m_EnumFilterAttribute;
  private RuleScript m_ProvingScript;
  private final List<RuleScript> m_DirtyRuleScripts = new ArrayList<RuleScript>();
  private boolean m_PublicName = true;
  private boolean m_SeedableByQueryParameter = false;
  
  /** Serialisation uid */
  private static final long serialVersionUID = -2509240001271686956L;
  
  //-- constructor --
  
  /**
   * Instantiates a new Attribute as part of an initial
   * population of the attributes of a given entity.  Only
   * for use by entity.
   */
  protected Attribute(String name, byte ruleburstType, Entity entity, int slot) {
    // Name, entity, type and slot are fixed for the life of the attribute. Properties start as an
    // empty map and the gender handler as GENERIC, so the getters never return null before the
    // setters run.
    m_Entity = entity;
    m_Name = name;
    m_Type = ruleburstType;
    m_Slot = slot;
 
    // Initialise properties to empty map
    m_Properties = Collections.EMPTY_MAP;
    
    // Set default gender handler
    m_Gender = GenderHandler.GENERIC;
  }

  // -- public methods --
  

  /**
   * Gets the silent expression for the attribute
   * @return the silent expression
   */
  public Expression getSilentExpression() {
    return m_SilentExpression;
  }

  /**
   * Sets the silent expression for the attribute
   * @param silentExpression the silent expression
   */
  public void setSilentExpression(Expression silentExpression) {
	  m_SilentExpression = silentExpression;
  }
  
  /**
   * Gets the invisible expression for the attribute
   * @return the invisible expression
   */
  public Expression getInvisibleExpression() {
    return m_InvisibleExpression;
  }

  /**
   * Sets the invisible expression for the attribute
   * @param invisibleExpression the invisible expression
   */
  public void setInvisibleExpression(Expression invisibleExpression) {
	  m_InvisibleExpression = invisibleExpression;
  }
  
  /**
   * Sets the rule that proves this attribute, if any
   * @param rule
   */
  protected void setProvingRule(AbstractRule rule) {
	  m_ProvingRule = rule;
  }
  
  /**
   * Sets the custom properties
   * @param properties
   */
  protected void setProperties(Map properties) {
	  // The map is wrapped, not copied, so later changes to the passed map show through
	  // getProperties. Callers of the getters cannot change it.
	  m_Properties = Collections.unmodifiableMap(properties);
  }
  
  /**
   * Returns the associated entity
   */
  public Entity getEntity() {
    return m_Entity;
  }
  
  /**
   * Returns the associated entity
   */
  protected Entity getLocalEntity() {
    return m_Entity;
  }

  /**
   * Returns the attribute name
   */
  public String getName() {
    return m_Name;
  }
  
  /**
   * Returns the attribute slot
   */
  public int getSlot() {
    return m_Slot;
  }
  
  /**
   * Sets the gender handler of this attribute
   * @param handler
   */
  protected void setGenderHandler(GenderHandler handler) {
	  // The handler must be non-null and belong to this attribute's entity. The check runs before
	  // assignment, so a rejected handler leaves the current one in place. The gender flag on the
	  // gender attribute is only ever set to true here, never cleared when a handler is replaced.
	  if (!handler.isSameEntity(this)) {
		  throw new IllegalArgumentException("Gender attribute should be in the same entity as the corresponding attribute");
	  }
	  m_Gender = handler;
	  if (m_Gender.getGenderAttribute() != null) {
		  m_Gender.getGenderAttribute().isGenderAttribute(true);
	  }
  }
  
  /**
   * Returns the gender handler of this attribute
   * @return gender handler of this attribute
   */
  protected GenderHandler getGenderHandler() {  
	  return m_Gender;
  }
  
  /**
   * Returns true if this attribute is a gender attribute, false otherwise
   */
  public boolean isGenderAttribute() {
	  return m_IsGenderAttribute;
  }
  
  /**
   * Sets the flag on whether this attribute is a gender attribute
   * @param flag
   */
  protected void isGenderAttribute(boolean flag) {
	  m_IsGenderAttribute = flag;
  }
  
  /**
   * Adds a rule to the list of rules that reference this attribute
   * @param rule
   */
  protected void addReferencingRule(AbstractRule rule) {
	  // The list is created lazily, so m_InfluencedRules stays null for an attribute no rule
	  // reads, and that null is what inferValue and setValue pass on. The same rule added twice
	  // appears twice.
	  if (m_InfluencedRules == null) {
		  // Hint at 5 elements so only has one array allocation
		  // until more than 5 rules reference this attribute in
		  // the rulebase
		  m_InfluencedRules = new ArrayList(5);
	  }
	  m_InfluencedRules.add(rule);
  }
  
  /**
   * Adds a rule to the set of rules that need to be dirtied for all
   * instances when this attribute is affected
   * @param rule
   */
  protected void addDirtyAllRule(AbstractRule rule) {
	  // This is a set, so a rule added twice is dirtied once.
	  m_DirtyAllRules.add(rule);
  }
  
  /**
   * Adds a rule to the tree of rules that need dirty flag changed if this
   * instance is dirtied
   * @param rule
   * @param relationshipChain
   */
  protected void addDirtyRule(AbstractRule rule, List relationshipChain) {
	  m_DirtyTree.addDirtyRule(rule, relationshipChain);
  }
  
  /**
   * Dirties the rules affected by this attribute by using the
   * dirty all tree and dirty flag tree
   * @param instance
   */
  public void dirtyAffectedRules(EntityInstance instance) {
	  // Loop through rules using the all approach
	  Iterator allRulesIter = m_DirtyAllRules.iterator();
	  // Dirty-all rules are dirtied across the whole session first; only then is the per-instance
	  // tree walked.
	  while(allRulesIter.hasNext()) {
		  AbstractRule rule = (AbstractRule) allRulesIter.next();
		  rule.dirtyAllInstances(instance.getSession());
	  }    
	  
	  // now dirty the dirty flag rules tree
	  m_DirtyTree.dirtyAffectedRules(instance);
	  // and the rule scripts that read this attribute
	  for (RuleScript script : m_DirtyRuleScripts) {
		  instance.getSession().markRuleScriptDirty(script);
	  }
  }
  
  /**
   * Returns true if this attribute is used in other rules in the rulebase,
   * false otherwise
   */
  public boolean hasInfluencedRules() {
	  // This is the same emptiness test getInferencingType uses for its influenced-rules check.
	  return m_InfluencedRules != null && !m_InfluencedRules.isEmpty();
  }
  
  /**
   * Returns true if this attribute is proven by a non-heuristic rule in the
   * rulebase, false otherwise
   */
  public boolean hasInfluencingRule() {
	  // When a proving rule exists, exactly one of this and hasInfluencingHeuristicRule is true.
	  // With none, both are false.
	  return m_ProvingRule != null && !m_ProvingRule.isHeuristicRule();
  }
  
  /**
   * Returns true if this attribute is proven by a heuristic rule in the
   * rulebase, false otherwise
   */
  
  public boolean hasInfluencingHeuristicRule() {
	  return m_ProvingRule != null && m_ProvingRule.isHeuristicRule();
  }
  
  /**
   * Returns the inferencing type
   */
  
  public InferencingType getInferencingType() {  
    boolean influences = (m_InfluencedRules != null && !m_InfluencedRules.isEmpty());
    
    // A heuristic proving rule counts the same as no proving rule here. With influenced rules this
    // gives BASE_LEVEL_ATTR, without them STANDALONE_ATTR. A non-heuristic rule gives
    // INTERMEDIATE_ATTR with influenced rules and GOAL_ATTR without.
    if ((m_ProvingRule == null || m_ProvingRule.isHeuristicRule())) {
        if (influences) {
          return InferencingType.BASE_LEVEL_ATTR;    
        }
        return InferencingType.STANDALONE_ATTR;
    }
    
    if (influences) {
      return InferencingType.INTERMEDIATE_ATTR;
    }
    
    return InferencingType.GOAL_ATTR;
  }
  
  /**
   * Gets all the questions that may be asked by this attribute.
   * This method can be expensive to run.
   * Note - If the value is already known an IllegalStateException is thrown.
   * 
   * @param instance Instance of attribute to get all questions for
   * @return List of Questions this attribute may ask
   */
  public List getAllQuestions(EntityInstance instance) {
    // A temporal value with any unknown span still passes, so questions can be generated for a
    // partly known value. Only a value with no unknown span throws.
    if (!isEverUnknown(instance)) {
      throw new IllegalStateException("Value of attribute is known, cannot generate question report");
    }
    
    
    EngineLogger.INSTANCE.logGetAllQuestions(this, instance);
    // Get the all questions report
    AllQuestionsReporter reporter = new AllQuestionsReporter();
    backwardChain(instance, reporter, Relevance.ALWAYS);
    return reporter.getAllQuestions();    
  }
  
  /**
   * Gets the next question to ask for the current instance.
   * Note - If the value is already known an IllegalStateException is thrown.
   * 
   * @param instance Instance of attribute to get next question for
   * @return Question, null if none required
   */
  public Question getNextQuestion(EntityInstance instance) {
    // If value already known, throw an exception
    if (!isEverUnknown(instance)) {
      throw new IllegalStateException("Value of attribute is known, cannot generate question report");
    }
    
    
    EngineLogger.INSTANCE.logGetNextQuestion(this, instance);
    
    // Get the next question report
    NextQuestionReporter reporter = new NextQuestionReporter();
    backwardChain(instance, reporter, Relevance.ALWAYS);
    return reporter.getQuestion();
    
  }
  
  /**
   * Gets the decision report which describes the reason that the attribute has
   * its value. Report only contains relevant nodes from the original tree
   * 
   * @param instance Instance of attribute to get report for
   * @return root DecisionReportNode of the report
   */
  public DecisionReportNode getDecisionReport(EntityInstance instance) {
	  return getDecisionReport(instance, DecisionReportOptions.RELEVANT);
  }
  
  /**
   * Backwards chain but with options for the decision report
   */
  public DecisionReportNode getDecisionReport(EntityInstance instance, DecisionReportFlag flags) {
	  if (flags == null) {
		  throw new IllegalArgumentException("decision report flags cannot be null");
	  }
	
	  // Only DecisionReportFlag.RELEVANT selects the relevant-only report; any other non-null flag
	  // gives the full report.
	  return getDecisionReport(instance, DecisionReportOptions.relevant(flags == DecisionReportFlag.RELEVANT));
  }
  
  /**
   * Backwards chain but with options for the decision report
   */
  public DecisionReportNode getDecisionReport(EntityInstance instance, DecisionReportFlag flags,
	  boolean includeSilent, boolean includeInvisible) {
	  
	  if (flags == null) {
		  throw new IllegalArgumentException("decision report flags cannot be null");
	  }
	  
	  DecisionReportOptions options = DecisionReportOptions.relevant(flags == DecisionReportFlag.RELEVANT).
	  	withSilentInvisible(includeSilent, includeInvisible);
	  	
	  return getDecisionReport(instance, options);
  }
  
  /**
   * Backwards chain but with options for the decision report
   */
  public DecisionReportNode getDecisionReport(EntityInstance instance, DecisionReportFlag flags,
  	  boolean includeSilent, boolean includeInvisible, YearMonthDay startDate, YearMonthDay endDate) {
  	  
  	  if (flags == null) {
  		  throw new IllegalArgumentException("decision report flags cannot be null");
  	  }
  	  
  	  if (startDate == null || endDate == null) {
  		  throw new IllegalArgumentException("start/end date of decision report cannot be null");
  	  }
  	
  	  DecisionReportOptions options = DecisionReportOptions.relevant(flags == DecisionReportFlag.RELEVANT).
	  	withSilentInvisible(includeSilent, includeInvisible).withDateRange(startDate, endDate);	
  		  
  	return getDecisionReport(instance, options);
  }
  
  /**
   * Backwards chain but with options for the decision report
   */
  public DecisionReportNode getDecisionReport(EntityInstance instance, DecisionReportOptions options) {
	  if (options == null) {
		  throw new IllegalArgumentException("decision report options cannot be null");
	  }
	  // Validate the options before use
	  options.validate();
    
	  EngineLogger.INSTANCE.logDecisionReport(this, instance);
    
	  DecisionReporter reporter = new DecisionReporter(options);
	  // The filter wraps the reporter, so the root node is always read from the reporter itself,
	  // whichever of the two backward chaining was given. The start and end dates of the options
	  // bound the relevance.
	  if (options.isShowSilent() || options.isShowInvisible()) {
		  SilentInvisibleReportFilter filter = new SilentInvisibleReportFilter(reporter,
			  options.isShowSilent(), options.isShowInvisible());
		  backwardChain(instance, filter, new Relevance(options.getStartDate(), options.getEndDate()));
	  } else {
		  backwardChain(instance, reporter, new Relevance(options.getStartDate(), options.getEndDate()));
	  }
	  
	  return reporter.getRootNode();
  }
  
  /**
   * Gets the relevant attributes needed for this attribute
   * @param instance
   * @return relevant attributes, from the containment model and attribute
   * relevancy report
   */
  public RelevanceReport getRelevanceReport(EntityInstance instance) {
	  // Set up the report
	  RelevanceReport relevance = new RelevanceReport(m_Entity.getRulebase());
	  RelevanceReporter reporter = new RelevanceReporter(relevance);
	  
	  // Backward chain
	  backwardChain(instance, reporter, Relevance.ALWAYS);
	  
	  // Now apply to the containment model to add any additional relevant data
	  Session localSession = instance.getSession();
	  ContainmentModel model = m_Entity.getRulebase().getContainmentModel();
	  // This runs after backward chaining so the containment model adds to what the chain already
	  // marked in the same report.
	  model.markRequiredData(localSession, relevance);
	  return relevance;
  }
  
  /**
   * Returns the dependencies report of the attribute
   * @return dependencies report of the attribute
   */
  public DependenciesReport getDependenciesReport() {
	  DependenciesBuilder builder = new DependenciesBuilder(m_Entity.getRulebase());
	  builder.build(this);
	  return builder.getReport();
  }
  
  /**
   * Builds the diagnostics report for the given attribute.
   * This may be expensive to run
   * @param instance EntityInstance the attribute is calculated on
   * @param silent flag passed to the question report
   * @return the QuestionReport
   */
  public QuestionReport getDiagnostics(EntityInstance instance, boolean silent) {
    // Build the report by backward chaining
    QuestionReport reporter = new QuestionReport(silent);
    backwardChain(instance, reporter, Relevance.ALWAYS);
    return reporter;
  }
  
  /**
   * Performs a backward chain procedure, reporting to the given reporter
   * @param instance
   * @param reporter
   */
  public void backwardChain(EntityInstance instance, BackwardChainReporter reporter,
		  Relevance attributeRelevance) {
	  // quick safety check
	  if (instance.getEntity() != m_Entity) {
		  throw new IllegalArgumentException("Entity instance does not match expected entity");
	  }
	  // The silent predicate is evaluated once per chain, with a null first argument. It counts as
	  // silent only when it yields Boolean.TRUE; null or FALSE both mean not silent.
	  boolean silent = (m_SilentExpression != null && m_SilentExpression.evaluate(null, instance) == Boolean.TRUE);
	  // startBackwardChain and endBackwardChain bracket every call, the leaf case included.
	  reporter.startBackwardChain(instance);
	  
		// Only backward chain if not already set
	  if (m_ProvingRule != null && ! instance.isUserSet(m_Slot, m_Type)) {
		  if (reporter.enterAttributeInstance(instance, this, silent, false, attributeRelevance)) {
			  m_ProvingRule.backwardChain(instance, reporter, attributeRelevance);
			  reporter.leaveAttributeInstance(instance, this, silent, false);
		  }
	  } else {
		  reporter.markAttributeInstance(instance, this, false, attributeRelevance);
	  }
	  
	  reporter.endBackwardChain();
  }
  /**
   * Gets the rule which proves this attribute, or null
   * if there is no such rule
   * @return proving rule, or null if none exists
   */
  public AbstractRule getProvingRule() {
	  return m_ProvingRule;
  }
  
  /**
   * Returns true if this attribute's value is unknown, false if it is known.
   */
  
  public boolean isUnknown(EntityInstance instance) {
    
    if (instance.getEntity()!=m_Entity) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }
    
    // For booleans a state byte of 0 means unknown. This reads the slot directly, so unlike
    // isEverUnknown it ignores a global auto value and treats a temporal boolean as known even if
    // part of its horizon is unknown.
    if (m_Type==AttributeType.BOOLEAN) {
      return instance.getBooleanByteValue(this.m_Slot)==OPABooleanValue.UNKNOWN; 
    }
    
    return instance.getNonBooleanValue(this.m_Slot)==null; 
  }
  
  /**
   * Returns true if this attribute is ever unknown, meaning its value is
   * unknown or has unknown values in its horizon
   * 
   * @param instance The instance being queried
   * @return True if the value of this attribute is unknown or its effective dated
   * value contains 1 or more unknown values in its horizon, false otherwise.
   */
  public boolean isEverUnknown(EntityInstance instance) {
	  // This goes through evaluate, so global auto values and temporal horizons are both
	  // considered. A non-null, non-temporal value, Uncertain included, counts as known.
	  Object result = evaluate(instance);
	  // A simple null value is unknown
	  if (result == null) {
		  return true;
	  }
	  
	  if (result instanceof TemporalValue) {
		  TemporalValue tv = (TemporalValue) result;
		  return tv.isEverUnknown();
	  }
	  
	  return false;
  }
  
  /**
   * Returns true if this attribute's value is uncertain, false if not.
   * 
   * @param instance EntityInstance for the current request.
   * @return boolean True if uncertain, false if known
   */
  public boolean isUncertain(EntityInstance instance) {
      
      
      if (instance.getEntity()!=m_Entity) {
          throw new IllegalArgumentException("Entity instance does not match expected entity");
      }
      
      // State byte 3 marks uncertain for booleans. Other types compare with the Uncertain
      // singleton by identity.
      if (m_Type==AttributeType.BOOLEAN) {
          return instance.getBooleanByteValue(this.m_Slot)==OPABooleanValue.UNCERTAIN; 
      }
      
      return instance.getNonBooleanValue(this.m_Slot)==Uncertain.INSTANCE; 
      
  }
  
  /**
   * Sets an inferred value for the attribute
   * @param instance
   * @param value
   */
  protected void inferValue(EntityInstance instance, Object value) {
	  // These are the same setters setValue uses, but with the final flag false and no
	  // normalization, validation or think request.
	  if(m_Type==AttributeType.BOOLEAN) {
		  instance.setBooleanValue(this, value, false);
		  
	  } else {
		  instance.setNonBooleanValue(this, value, false);
	  }
  }
  

  /**
   * Sets the value of this attribute in the entity instance and marks it
   * as user-set.
   */
  
  public void setValue(EntityInstance instance, Object value) {
    
    if (instance.getEntity()!=m_Entity) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }
    
    // Don't allow attributes to be set during a think: this includes from a custom 
    // function or anywhere else.
    Session session = instance.getSession();
    // These checks run before anything is written, so a rejected call changes no slot and requests
    // no think.
    if (session.isThinking()) {
      throw new IllegalStateException("Attribute cannot be set during a think cycle (eg. custom function)");
    }
    
    if (instance.isHypothetical()) {
      throw new IllegalArgumentException("Cannot set values on a hypothetical entity instance");
    }
    
    // Ensure the set temporal value is internally ordered.
    if (value instanceof TemporalValue) {
    	TemporalValue tv = (TemporalValue) value;
    	tv.ensureChangePointsOrdered();
    }
    
    // Boolean values bypass normalization and the min, max and pattern checks entirely.
    if (this.m_Type==AttributeType.BOOLEAN) {
      if (instance.setBooleanValue(this, value, true)) {
        session.requireThink();
      }
    } else {
      
    	// Change points are ordered first, then the value is normalized for its type, and only
    	// then validated. Min, max and pattern are therefore compared with the value as it will be
    	// stored. Null and Uncertain skip normalization and are stored as given.
    	Object outputValue = value;
    	
    	// If a multi-valued attribute is being set, normalize and set it wholesale
    	if (value instanceof TemporalValue) {
    		TemporalValue tv = (TemporalValue)value;
    		// A temporal value whose type code has no normalizer throws instead of being stored
    		// unnormalized.
    		if (m_Type == AttributeType.DATE) {
    			outputValue = DateTimeUtils.normalizeTemporalDate(tv);
    		} else if (m_Type == AttributeType.DATETIME) {
    			outputValue = DateTimeUtils.normalizeTemporalDateTime(tv);
    		} else if ((m_Type & 0xc) != 0) {
    			outputValue = NumberUtils.normalizeTemporalNumber(tv);
    		} else if (m_Type == AttributeType.TEXT) {
    			outputValue = TextUtils.normalizeTemporalText(tv);
    		} else if (m_Type == AttributeType.TIME_OF_DAY) {
    			outputValue = TimeOfDayUtils.normalizeTemporalTimeOfDay(tv);
    		} else {
    			throw new IllegalStateException("Cannot determine type of attribute to set temporal value");
    		}
    		
    	}
    	// Simple Java values -- either set by Hale or by Java
    	else if (value != null && value != Uncertain.INSTANCE) {
    		// Apply formatting if possible to the value
    		if (m_Type==AttributeType.DATE) {
    			outputValue = DateTimeUtils.normalizeDate(value);      
    		} else if(m_Type==AttributeType.DATETIME) {
    			outputValue = DateTimeUtils.normalizeDateTime(value);
    		} else if ((m_Type & 0xc) != 0) {
    			outputValue = NumberUtils.normalizeNumber((Number)value);
    		} else if(m_Type==AttributeType.TEXT) {
    			outputValue = TextUtils.normalizeText((String)value);
    		} else if (m_Type == AttributeType.TIME_OF_DAY) {
    			outputValue = TimeOfDayUtils.normalizeTimeOfDay((TimeOfDay)value);
    		} else {
    			throw new IllegalStateException("Cannot determine type of attribute to set value");
    		}
    	}
      
      // Validate against the max, min and regular expression properties
      checkInputValidation(outputValue);
      
      // Reached only after checkInputValidation accepted the value. A ValidationException leaves
      // the slot as it was. A think is requested only when the setter returns true.
      if (instance.setNonBooleanValue(this, outputValue, true)) {
        session.requireThink();
      }
    }
  }
  

  /**
   * Universal formatter which uses the default formatting for the locale's
   * respective values
   * @param instance EntityInstance to retrieve formatted value for
   * @return formatted value according to the type
   */
  public String getFormattedValue(EntityInstance instance) {
	  Session session = instance.getSession();
	  Object v = evaluate(instance);
	  return session.getFormatter().format(m_Type, v, this, instance);
	  
  }
  
  /**
   * Returns value which can be a simple Java value (including Uncertain) 
   * or a TemporalValue
   */
  public Object getValue(EntityInstance instance) {
	  return evaluate(instance);
  }
  
  /**
   * Evaluates the value of this attribute as stored in the entity instance.
   */
  public Object evaluate(EntityInstance instance) {
    
    if (instance.getEntity()!=m_Entity) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }
    
    // A global auto value is read from the hidden store before the type is looked at, so the
    // normal slot is never consulted for such attributes, boolean or not.
    if (isGlobalAutoValue()) {
      return Rulebase.ATTR_GLOBAL_CURRENT_DATE.equals(m_Name)
        ? (Object) instance.getSession().getCurrentDate() : instance.getSession().getCurrentDateTime();
    }
    
    if (m_Type == AttributeType.BOOLEAN) {
      
      byte result = instance.getBooleanByteValue(m_Slot);
      // Boolean slots hold a state byte. The value 4 marks a temporal value kept separately; every
      // other byte is turned into an object by OPABooleanValue.
      if (result == OPABooleanValue.TEMPORAL) {
      	return instance.getBooleanTemporal(m_Slot);
      }
      
      // Evaluate the Haley attribute
      return OPABooleanValue.getObjectFromByteValue(result);
      
    } else {
    	
      Object value = instance.getNonBooleanValue(m_Slot);
      return value;
    }
  }
  
  /**
   * Returns true if the entity instance value for this attribute
   * was user-set via a call to Attribute.setValue
   */
  public boolean isUserSet(EntityInstance instance) {
	  if (instance.getEntity() != m_Entity) {
		  throw new IllegalArgumentException("Entity instance does not match expected entity");
	  }
	  return instance.isUserSet(m_Slot, m_Type);
  }
  
  /**
   * Returns true if the entity instance value for this attribute
   * was inferred by Hale itself. Returns false if there is no value.
   * @throws IllegalArgumentException if the instance does not belong to this attribute's entity
   */
  
  public boolean isInferred(EntityInstance instance) {
    
    if (instance.getEntity()!=m_Entity) {
      throw new IllegalArgumentException("Entity instance does not match expected entity");
    }
    
    if (m_Type == AttributeType.BOOLEAN) {
      if (instance.getBooleanByteValue(m_Slot)==OPABooleanValue.UNKNOWN) {
        return false;
      }
    } else {
      if (instance.getNonBooleanValue(m_Slot)==null) {
        return false;
      }
    }
    
    return instance.isUserSet(m_Slot, m_Type)==false;
  }
  
  
  /**
   * Assigns 'user data' to an entity instance, keyed by this attribute
   * @param instance
   * @param data
   */
  public void setUserData(EntityInstance instance, Object data) {
	  EngineLogger.INSTANCE.logSetUserData(this, instance, data);
	  // User data is keyed by the attribute name, not by this object.
	  instance.setUserData(m_Name, data);
  }
  
  /**
   * Gets any 'user data' assigned to an entity instance via the '#setUserData' method, 
   * or null.
   * @param instance
   * @return user data , or null
   */
  public Object getUserData(EntityInstance instance) {
	  return instance.getUserData(m_Name);
  }

  // *-- Text augmentation facilities  --
  
 
  /**
   * Returns the pre-substitution text for this attribute for a given sentence form,
   * in the default locale.
   * If no sentence text information could be found, returns null.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  public String getText(SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  return getRawText(sentenceForm);
  }

  /**
   * Returns the text for this attribute for a given sentence form,
   * substituted in the context of the given entity instance.
   * If no sentence text information could be found, returns null.
   * 
   * @param instance
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  public String getText(EntityInstance instance, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  return getSubstitutedText(instance, sentenceForm);
  }

  /**
   * Returns the pre-substitution sentence text for this attribute for a given sentence form,
   * in the default locale.
   * If no sentence text information could be found, returns null.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  public String getRawText(SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  return getRawText(m_Entity.getRulebase().getDefaultSentenceText(), sentenceForm);
  }
  
  /**
   * Returns the pre-substitution sentence text for this attribute for a given sentence form,
   * in the context defined in the given session, if any.
   * If the session parameter is null, the default locale sentence text is used instead.
   * If no sentence text information could be found, returns null.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  public String getRawText(Session session, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  SentenceText sentenceText = null;
	  // A null session falls back to the rulebase default sentence text.
	  if (session != null) {
		  sentenceText = session.getSentenceText();
	  } else {
		  sentenceText = m_Entity.getRulebase().getDefaultSentenceText();
	  }
	  return getRawText(sentenceText, sentenceForm);
  }
  
  /**
   * Returns the pre-substitution sentence text for this attribute for a given sentence form,
   * in the context defined in the given locale string.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the locale is not supported by the rulebase,
   * or if the sentence form is null or unknown
   */
  public String getRawText(String locale, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  SentenceText sentenceText = null;
	  // An unsupported locale throws rather than returning null the way a missing session text
	  // does.
	  sentenceText = m_Entity.getRulebase().sentenceTextForLocale(locale);
	  if (sentenceText == null) {
		  throw new IllegalArgumentException("locale is not supported by rulebase: "+locale);
	  }
	  return getRawText(sentenceText, sentenceForm);
  }
  
  /*
   * Returns the appropriate raw text from the given sentence text collection for a given sentence form
   * If the sentence text collection is null, returns null.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  private String getRawText(SentenceText sentenceText, SentenceForm sentenceForm) {
	  // A missing sentence text returns null before the form is checked, so a null form is
	  // rejected only when text exists.
	  if (sentenceText == null) {
		  return null;
	  }
	  
	  if (sentenceForm == null) {
		  throw new IllegalArgumentException("Sentence form does not match a value in SentenceForm class");
	  }
	  
	  if (sentenceForm == SentenceForm.BASIC) {
		  return sentenceText.getBaseText(this);
		  
	  } else if (sentenceForm == SentenceForm.QUESTION) {
		  return sentenceText.getQuestionText(this);
		  
	  } else if (sentenceForm == SentenceForm.POSITIVE) {
		  return sentenceText.getPositiveText(this);
		  
	  } else if (sentenceForm == SentenceForm.NEGATIVE) {
		  return sentenceText.getNegativeText(this);
		  
	  } else if (sentenceForm == SentenceForm.UNCERTAIN) {
		  return sentenceText.getUncertainText(this);
		  
	  } else if (sentenceForm == SentenceForm.TEXT) {
		  return sentenceText.getPhraseText(this);
		  
	  } else {
		  // CURRENT and UNKNOWN are accepted only by getSubstitutedText; here they end in this
		  // exception.
		  throw new IllegalArgumentException("Unknown sentence form encountered");
	  }
  }
  
  
  
  /**
   * Returns the post-substitution sentence text for this attribute for a given sentence form,
   * in the default locale.
   * If no sentence text information could be found, returns null.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  public String getStaticText(SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  return getStaticText(m_Entity.getRulebase().getDefaultSentenceText(), sentenceForm);
  }
  
  /**
   * Returns the post-substitution sentence text for this attribute for a given sentence form,
   * in the context defined in the given session, if any.
   * If the session parameter is null, the default locale sentence text is used instead.
   * If no sentence text information could be found, returns null.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  public String getStaticText(Session session, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  SentenceText sentenceText = null;
	  if (session != null) {
		  sentenceText = session.getSentenceText();
	  } else {
		  sentenceText = m_Entity.getRulebase().getDefaultSentenceText();
	  }
	  return getStaticText(sentenceText, sentenceForm);
  }
  
  /**
   * Returns the post-substitution sentence text for this attribute for a given sentence form,
   * in the context defined in the given locale.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the locale is not supported by the rulebase,
   * or if the sentence form is null or unknown
   */
  public String getStaticText(String locale, SentenceForm sentenceForm) throws IllegalStateException, IllegalArgumentException {
	  // An unsupported locale throws rather than returning null the way a missing session text
	  // does.
	  SentenceText sentenceText = m_Entity.getRulebase().sentenceTextForLocale(locale);
	  if (sentenceText == null) {
		  throw new IllegalArgumentException("locale is not supported by rulebase: "+locale);
	  }
	  return getStaticText(sentenceText, sentenceForm);
  }
  
  /*
   * Returns the appropriate static text from the given sentence text collection for a given sentence form
   * If the sentence text collection is null, returns null.
   * 
   * @param sentenceForm
   * @throws IllegalArgumentException if the sentence form is null or unknown
   */
  private String getStaticText(SentenceText sentenceText, SentenceForm sentenceForm) {
	  if (sentenceText == null) {
		  return null;
	  }
	  
	  if (sentenceForm == null) {
		  throw new IllegalArgumentException("Sentence form does not match a value in SentenceForm class");
	  }
	  
	  if (sentenceForm == SentenceForm.BASIC) {
		  return sentenceText.getSubstitutedBaseText(this);
		  
	  } else if (sentenceForm == SentenceForm.QUESTION) {
		  return sentenceText.getSubstitutedQuestionText(this);
		  
	  } else if (sentenceForm == SentenceForm.POSITIVE) {
		  return sentenceText.getSubstitutedPositiveText(this);
		  
	  } else if (sentenceForm == SentenceForm.NEGATIVE) {
		  return sentenceText.getSubstitutedNegativeText(this);
		  
	  } else if (sentenceForm == SentenceForm.UNCERTAIN) {
		  return sentenceText.getSubstitutedUncertainText(this);
		  
	  } else if (sentenceForm == SentenceForm.TEXT) {
	    return sentenceText.getSubstitutedPhraseText(this);
		  
	  } else {
		  throw new IllegalArgumentException("Unknown sentence form encountered");
	  }
  }
  
  /**
   * Returns the post-substitution sentence text for this attribute for a given sentence form
   * in the context of a specified entity instance.
   * If the session has no sentence text, returns null.
   * 
   * @param instance
   * @param sentenceForm
   * @return the substituted text
   */
  public String getSubstitutedText(EntityInstance instance, SentenceForm sentenceForm)
		throws IllegalArgumentException
  {
	  SentenceText sentenceText = instance.getSession().getSentenceText();
	  // The sentence text comes only from the instance's session, with no fallback to the rulebase
	  // default.
	  if (sentenceText == null) {
		  return null;
	  }
	  
	  if (sentenceForm == null) {
		  throw new IllegalArgumentException("Sentence form does not match a value in SentenceForm class");
	  }
	  
	  // Unlike the raw and static forms, this also accepts CURRENT and UNKNOWN, and substitutes in
	  // the context of the given instance.
	  if (sentenceForm == SentenceForm.BASIC) {
		  return sentenceText.getSubstitutedBaseText(this, instance);
		  
	  } else if (sentenceForm == SentenceForm.CURRENT) {
		  return sentenceText.getSubstitutedCurrentText(this, instance);
		  
	  } else if (sentenceForm == SentenceForm.QUESTION) {
		  return sentenceText.getSubstitutedQuestionText(this, instance);
		  
	  } else if (sentenceForm == SentenceForm.POSITIVE) {
		  return sentenceText.getSubstitutedPositiveText(this, instance);
		  
	  } else if (sentenceForm == SentenceForm.NEGATIVE) {
		  return sentenceText.getSubstitutedNegativeText(this, instance);
		  
	  } else if (sentenceForm == SentenceForm.UNCERTAIN) {
		  return sentenceText.getSubstitutedUncertainText(this, instance);
		  
	  } else if (sentenceForm == SentenceForm.UNKNOWN) {
		  return sentenceText.getSubstitutedUnknownText(this, instance);
		  
	  } else if (sentenceForm == SentenceForm.TEXT) {
	    return sentenceText.getSubstitutedPhraseText(this, instance);
		  
	  } else {
		  throw new IllegalArgumentException("Unknown sentence form encountered");
	  }
  }
  
  // *-- Person-type utility methods --

  /**
   * Returns the person type of this attribute's value in the entity instance.
   * Only text attributes can be second person.
   */
  public PersonType getPersonType(EntityInstance instance) {
  
	  // Non-text attributes are always third person. The instance is not read in that case, so it
	  // may be null.
	  if (m_Type != AttributeType.TEXT) {
		  return PersonType.THIRD_PERSON;
	  }
	  
	  boolean secondPerson = instance.isValueSecondPerson(this.m_Slot);
	  
	  if (secondPerson) {
		  return PersonType.SECOND_PERSON;
	  } 
	  return PersonType.THIRD_PERSON;
  }

  /**
   * Sets the person-type for this text attribute's value in the entity instance, such that
   * it can be substituted for when used in sentence text.
   */
  public void setPersonType(EntityInstance instance, PersonType personType) {
    if (this.m_Type!=AttributeType.TEXT) {
      throw new IllegalStateException("Can only set a person type on a text attribute");
    }
    // Any person type other than SECOND_PERSON is stored as third person.
    boolean secondPerson = personType==PersonType.SECOND_PERSON;
    instance.setValueSecondPerson(this.m_Slot, secondPerson);
  }
  
  /**
   * Returns true if this attribute explicitly supports 2nd person
   */
  public boolean supportsSecondPerson() {
	  return m_SupportsSecondPerson;
  }
  
  /**
   * Makes the attribute support second person
   */
  public void setSupportsSecondPerson() {
	  m_SupportsSecondPerson = true;
  }
  
  /**
   * Returns the value type of this attribute. Values are defined in
   * AttributeType
   */
  public byte getValueType() {
	  return m_Type;
  }
  
  /**
   * Returns the default gender of this attribute
   * @return default gender type of this attribute
   */
  public GenderType getDefaultGender() {
	  return m_Gender.getDefaultGender();
  }
  
  /**
   * Returns the gender attribute for this attribute
   * @return gender attribute if found, or null if no
   * gender attributes found in this entity
   */
  public Attribute getGenderAttribute() {
	  return m_Gender.getGenderAttribute();
  }

  /**
   * Returns the value of the gender attribute
   * @param ei EntityInstance to fetch value for
   * @return GenderType
   */
  public GenderType getGenderValue(EntityInstance ei) {
	  return m_Gender.getGenderValue(ei);
  }
  /**
   * Returns the property value for the given key, or null
   */
  public String getPropertyValue(String key) {
    return (String) m_Properties.get(key);
  }
  
  /**
   * Returns property value or a default if no value found
   */
  public String getPropertyValue(String key, String defaultValue) {
    String value = null;
    // A missing key and a null value both give the default. checkInputValidation relies on this to
    // treat an unset bound as no bound.
    if(m_Properties.containsKey(key)) {
      value = (String) m_Properties.get(key);
    }
    if(value!=null) {
      return value;
    }
    
    return defaultValue;
  }

  /**
   * Returns an unmodifiable map of properties, encoded as strings => strings
   */
  public Map getProperties() {
    return m_Properties;
  }
  
  /**
   * Returns a string representation of this object for debugging purposes
   */
  @Override
  public String toString() {
    
    return "Attribute {"+m_Name+" ("+AttributeType.toString(m_Type)+"), "+m_Entity+'}';

  }

/**
 * Validate an inputValue.
 * If a MAX-VAL property has been specified, the inputValue should not be greater than MAX-VAL. 
 * If a MIN-VAL property has been specified, the inputValue should not be less than MIN-VAL. 
 * If REG-EXP has been specified, the inputValue should match the regular expression specified in REG-EXP. 
 * If any of these tests fail, a ValidationException will be thrown.
 * @param value, is the value to be validated.
 */

public void checkInputValidation(Object value) {
	if (m_Type == AttributeType.BOOLEAN) {
        // No validation for boolean attributes. No exception is thrown.
		return;
	}	
	
	// Keep the max, min and String factors in string format and convert to the value type	
	String maxValStr = getPropertyValue(MAX_VAL_PROPERTY, "");
	String minValStr = getPropertyValue(MIN_VAL_PROPERTY, "");
	String regExpStr = getPropertyValue(REG_EXP_PROPERTY, "");

	Object max = null;
	Object min = null;
		
	// Type codes 4 and 8 are the ones getValueByType turns into Double, so one mask test catches
	// both: 4 & 0xc = 4 and 8 & 0xc = 8, while 1, 2, 16 and 64 give 0.
	if ((m_Type & 0xc) != 0) {
		// Bounds are parsed from their property strings on every call, so a malformed min-value or
		// max-value surfaces as a parse exception during setValue, not when the properties are
		// set.
		max = maxValStr.equals("")? null : (Double)getValueByType(maxValStr, m_Type);
		min = minValStr.equals("")? null : (Double)getValueByType(minValStr, m_Type);		
	
	} else if ((m_Type & 0x50) != 0) {
		max = maxValStr.equals("")? null : (Date)getValueByType(maxValStr, m_Type);
		min = minValStr.equals("")? null : (Date)getValueByType(minValStr, m_Type);
		
	} else if ((m_Type & ~0x7f) != 0) {
		max = maxValStr.equals("")? null : (TimeOfDay)getValueByType(maxValStr, m_Type);
		min = minValStr.equals("")? null : (TimeOfDay)getValueByType(minValStr, m_Type);
	}
		
	// A temporal value is checked change point by change point, and one failing point rejects the
	// whole value. Unknown and uncertain points are skipped.
	if(value instanceof TemporalValue) {
		TemporalValue tv = (TemporalValue)value;
		// Apply the validation at each change point
		for(int i=0;i<tv.size();i++) {
			Object val = tv.getValue(i);
			if(val!=null && val != Uncertain.INSTANCE) {
				checkInputValidation(val, max, min, regExpStr);
			}
		}
	} else {
		checkInputValidation(value, max, min, regExpStr);		
	}
}

/**
 * Checks for validation. Accepts the converted value, the max, and the min values.
 * Null or Uncertain values are not validated.
 * @param value is the value to check the validation for.
 * @param maxVal is the max allowed value of the attribute, or null (any max)
 * @param minVal is the min allowed value of the attribute, or null (any min)
 */

private void checkInputValidation(Object value, Object maxVal, Object minVal, String regExpStr) {
	
	// Null and Uncertain pass every check, so min, max and pattern never block clearing a value or
	// setting it uncertain.
	if(value == null || value == Uncertain.INSTANCE) {
		return;		
	}
	
	if ((m_Type & 0xc) != 0) {
		applyMaxMinValidation((Double)value, (Double)maxVal, (Double)minVal);
		// Now apply the regular expression validation
		if(regExpStr.length()>0) {
			// Numbers are matched against Double.toString, so an input of 5 is tested as "5.0",
			// and very large or small values appear in exponent form. A pattern written for plain
			// digits rejects them.
			applyRegEx(value.toString(), regExpStr);
		}
	} else if (m_Type == AttributeType.DATE) {
		
		// Date values are days; the bounds are compared with the day's engine date.
		Date day = (value instanceof YearMonthDay) ? ((YearMonthDay)value).toEngineDate() : (Date)value;
		applyMaxMinValidation(day, (Date)maxVal, (Date)minVal, false);
		// Now apply the regular expression validation
		if(regExpStr.length()>0) {
			applyRegEx(HaleyDateFormat.format(day), regExpStr);
		}
		
	} else if (m_Type == AttributeType.DATETIME) {
		
		applyMaxMinValidation((Date)value, (Date)maxVal, (Date)minVal, true);
		// Now apply the regular expression validation
		if(regExpStr.length()>0) {
			applyRegEx(HaleyDateFormat.formatDateTime((Date)value), regExpStr);
		} 
	} else if (m_Type == AttributeType.TIME_OF_DAY) {
	  
	  TimeOfDay theTimeOfDay = (TimeOfDay)value;
	  TimeOfDay minTimeOfDay = (TimeOfDay)minVal;
	  TimeOfDay maxTimeOfDay = (TimeOfDay)maxVal;
	  
	  // An input equal to the min or max time of day passes; only one strictly outside the range
	  // fails.
	  if ((maxTimeOfDay != null) && (maxTimeOfDay.compareTo(theTimeOfDay) < 0)) {
	    throw new ValidationException("The time of day can not be later than "+maxTimeOfDay.toString());
	  }
	  // Check now the min val
      if ((minTimeOfDay != null) && (minTimeOfDay.compareTo(theTimeOfDay) > 0)) {
        throw new ValidationException("The time of day can not be earlier than "+minTimeOfDay.toString());
      }
      // Now apply the regular expression validation
      if(regExpStr.length()>0) {
        applyRegEx(theTimeOfDay.toString(), regExpStr);
      }
	  
    } else if(m_Type == AttributeType.TEXT) {
    	
		// Now apply the regular expression validation
		if(regExpStr.length()>0) {
			applyRegEx((String)value, regExpStr);
		}
	}
}

/**
 * Validation for maximum and minimum values of an attribute.
 * @param value the Double representation of the input value
 * @param maxVal is the maximum value of the input value, or null if max not provided.
 * @param minVal is the minimum value of the input value, or null if min not provided.
 */

private static void applyMaxMinValidation(Double value, Double maxVal, Double minVal) {
	  // Check max and then min.
	  if (maxVal != null && maxVal.compareTo(value) < 0) {
	    // Bounds are inclusive: with max 10, a value of 10.0 passes and 10.5 fails.
	    // Double.compareTo orders NaN above every number, so NaN fails any max bound.
	    throw new ValidationException("The value can not be greater than " + maxVal.toString());
	  }

	  // Check now the min val
	  if (minVal != null && minVal.compareTo(value) > 0) {
	    throw new ValidationException("The value can not be less than " + minVal.toString());
	  }
}


private static void applyMaxMinValidation(Date value, Date maxVal, Date minVal, boolean showTime) {
	  // Check max and then min.
	  if (maxVal != null && value.after(maxVal)) {
	    // Date bounds are inclusive too, because after and before are strict comparisons. The
	    // message shows the time only for date-time attributes.
	    throw new ValidationException("The value can not be later than " + (showTime? HaleyDateFormat.formatDateTime(maxVal):HaleyDateFormat.format(maxVal)));
	  }

	  // Check now the min val
	  if (minVal != null && value.before(minVal)) {
	    throw new ValidationException("The value can not be earlier than " + (showTime? HaleyDateFormat.formatDateTime(minVal):HaleyDateFormat.format(minVal)));
	  }
}

/**
 * Validation for regular expressions. 
 * Throws an exception if the input value does not match the regular expression.
 * @param value is the value to be validated, must not be null
 * @param regExpStr is the string representation of the regular expression to be applied to the input value. 
 */
private static void applyRegEx(String value, String regExpStr) {
	if (regExpStr!=null && regExpStr.length() > 0) {
        // The pattern is compiled on every call, once per change point for a temporal value.
        Pattern regEx = Pattern.compile(regExpStr);
        if ( regEx!=null && !regEx.matcher(value).matches() ) {
          throw new ValidationException("Invalid value.");
        }
	}
}

/**
 * Maps a type code to the Java type its bound strings are parsed into. Any code not listed, such
 * as 32, throws.
 */
private static Object getValueByType(String val, byte type) {
	switch(type) {
    case AttributeType.NUMBER:
    case AttributeType.CURRENCY: {
    	return Double.valueOf(val);
	} 
    case AttributeType.DATE: {
    	return HaleyDateFormat.parse(val);
    }
    case AttributeType.TEXT: {
    	return val;
    }
    case AttributeType.DATETIME: {
    	return HaleyDateFormat.parse(val);
    }
    case AttributeType.BOOLEAN: {
    	return Boolean.valueOf(val);
    }
    case AttributeType.TIME_OF_DAY: {
    	return TimeOfDay.parse(val);
    }
	} 
	throw new IllegalArgumentException("type: " + type + " is an invalid ruleburst type");	
}


/**
 * Set if the attribute refers to a task auto setting a value
 */
protected void setGlobalAutoValue(boolean isGlobalAutoValue) {
  m_IsGlobalAutoValue = isGlobalAutoValue;
}


/**
 * When true, evaluate returns the instance's hidden value for this slot instead of the normal
 * value.
 */
public boolean isGlobalAutoValue() {
  return m_IsGlobalAutoValue;
}

	/**
	 * Gets the user validation message from the sentence text.
	 *
	 */
	public String getUserValidationMessage(EntityInstance entityInstance) {

		String message = null;
		SentenceText sentenceText = null;

		// With no session the rulebase default text is used. Substitution runs only when a message
		// was found.
		if (entityInstance.getSession() != null) {
			sentenceText = entityInstance.getSession().getSentenceText();
		} else {
			sentenceText = m_Entity.getRulebase().getDefaultSentenceText();
		}

		// Retrieve the user validation message from the sentence text
		if (sentenceText != null) {
			message = sentenceText.getUserValidationMessage(m_Name);
		}

		// If a message is found then perform any variable substitution
		if (message != null) {
			message = SubstitutionUtils.getSubstitutedText(message, entityInstance);
		}

		return message;
	}

	/**
	 * Set the flag on whether to display the value unformatted
	 * @param displayUnformatted true to display unformatted
	 */
	public void setDisplayUnformatted(boolean displayUnformatted) {
		m_IsDisplayUnformatted = displayUnformatted;
	}

	/**
	 * Return if the value should be displayed unformatted
	 * @return true if the display should be unformatted, false otherwise
	 */
	public boolean isDisplayUnformatted() {
		return m_IsDisplayUnformatted;
	}

    /**
     * Set the flag on whether to display seconds
     * @param displaySeconds true if the display should display with seconds
     */
    public void setDisplaySeconds(boolean displaySeconds) {
      m_IsDisplaySeconds = displaySeconds;
    }

	/**
	 * Return if seconds should be displayed
	 * @return true if the display should display with seconds, false otherwise
	 */
	public boolean isDisplaySeconds() {
		return m_IsDisplaySeconds;
	}

	/**
	 * Names the enumeration (an id in rulebase-enumerations.&lt;locale&gt;.xml) whose values this
	 * attribute takes.
	 */
	void setEnumerationId(String enumId) {
		m_EnumerationId = enumId;
	}

	public boolean hasEnumeration() {
		return m_EnumerationId != null;
	}

	/** The attribute's enumeration in the given locale; null when it has none. */
	public AttributeEnumeration getEnumeration(String locale) {
		return m_EnumerationId == null ? null : m_Entity.getRulebase().getEnumeration(m_EnumerationId, locale);
	}

	/** The attribute's enumeration in the locale of the instance's session. */
	public AttributeEnumeration getEnumeration(EntityInstance instance) {
		return getEnumeration(instance.getSession().getLanguage());
	}

	/** The attribute's enumeration in the model's default locale. */
	public AttributeEnumeration getEnumeration() {
		return getEnumeration(m_Entity.getRulebase().getDefaultLocale());
	}

	/**
	 * The attribute whose value decides which of this attribute's enumerated values are allowed;
	 * null when the values are not filtered.
	 */
	public Attribute getEnumFilterAttribute() {
		return m_EnumFilterAttribute;
	}

	void setEnumFilterAttribute(Attribute filterAttribute) {
		m_EnumFilterAttribute = filterAttribute;
	}

	public boolean hasPublicName() {
		return m_PublicName;
	}

	void setPublicName(boolean publicName) {
		m_PublicName = publicName;
	}

	/** Whether an interview may take this attribute's value from a URL query parameter. */
	public boolean isSeedableByQueryParameter() {
		return m_SeedableByQueryParameter;
	}

	void setSeedableByQueryParameter(boolean seedable) {
		m_SeedableByQueryParameter = seedable;
	}

	/**
	 * Adds to the report what this attribute's value for the instance depends on
	 * (RelevanceReport.complete adds the containment data afterwards).
	 */
	public void generateRelevanceData(EntityInstance instance, RelevanceReport relevance) {
		backwardChain(instance, new RelevanceReporter(relevance), Relevance.ALWAYS);
	}

	/** The rule script that concludes this attribute, if any. */
	public RuleScript getProvingScript() {
		return m_ProvingScript;
	}

	void setProvingScript(RuleScript script) {
		m_ProvingScript = script;
	}

	/** Registers a rule script that reads this attribute, to be re-run when it changes. */
	void addDirtyRuleScript(RuleScript script) {
		m_DirtyRuleScripts.add(script);
	}

	/** The max-value property parsed in the attribute's type; null when not set. */
	public Object getMaxValue() {
		String s = getPropertyValue(MAX_VAL_PROPERTY, "");
		return s.equals("") ? null : getValueByType(s, m_Type);
	}

	/** The min-value property parsed in the attribute's type; null when not set. */
	public Object getMinValue() {
		String s = getPropertyValue(MIN_VAL_PROPERTY, "");
		return s.equals("") ? null : getValueByType(s, m_Type);
	}

	/** The validate-regexp property; null when not set. */
	public String getRegExp() {
		String s = getPropertyValue(REG_EXP_PROPERTY, "");
		return s.equals("") ? null : s;
	}

	/** True for number attributes whose integer-only property is "true". */
	public boolean isIntegerOnly() {
		return (m_Type & AttributeType.NUMBER_OR_CURRENCY) != 0 && "true".equals(getPropertyValue("integer-only", "false"));
	}
}
