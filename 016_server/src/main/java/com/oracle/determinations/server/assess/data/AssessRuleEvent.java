package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.InferencingEvent;

/**
 *  Class representing a rule event.
 */
public class AssessRuleEvent 
{

  /*
   * The event's name.
   */
  protected String name;
  /*
   * The raw parameters.
   */
  protected String params;
  /*
   * The parsed parameters.
   */
  protected String[] parsedParams;
  /*
   * The decision report.
   */
  protected AssessDecisionReport decisionReport;
  /*
   * The target entity instance identifier.
   */
  protected AssessEntityInstanceIdentifier ident;


  /**
   * Constructor.
   * 
   * @param event the underlying engine inferencing event
   */
  public AssessRuleEvent( InferencingEvent event )
  {
    this.name    = event.getName();
    this.parsedParams = event.getParsedParameters();
    // Kept raw; the warning and error subclasses strip surrounding quotes from it.
    this.params = event.getParameters();
    // Always style 2 with silent, invisible and relationship resolution off, so relationship and
    // inferred attribute nodes are flattened out of this report.
    this.decisionReport  = AssessDecisionReport.generate(event.getDecisionReport(), false, false, false, (byte) 2);
    // Built from engine names directly, so for the global entity this does not equal
    // GLOBAL_IDENTIFIER unless the engine names are both "global".
    this.ident = new AssessEntityInstanceIdentifier( event.getEntityInstance().getEntity().getName(), event.getEntityInstance().getName() );
  }

  /**
   * The name of the rule.
   * 
   * @return the name of the rule
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * The raw parameters.
   * 
   * @return the raw parameters
   */
  public String getParameters()
  {
    return this.params;
  }

  /**
   * The parameters, parsed for easier consumption.
   * 
   * @return the parsed parameters, 
   */
  public String[] getParsedParameters()
  {
    return this.parsedParams;
  }

  /**
   * The decision report for this rule.
   * 
   * @return the decision report for this rule
   */
  public AssessDecisionReport getDecisionReport()
  {
    return this.decisionReport;
  }

  /**
   * The identifier for the target entity instance.
   * 
   * @return the identifier for the target entity instance
   */
  public AssessEntityInstanceIdentifier getEntityInstanceIdentifier()
  {
    return this.ident;
  }

}
