package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.AssessConfig;

/**
 *  An outcome that may be attached to an attribute value or relationship.
 */
public abstract class AssessOutcome
{

  /*
   * The identifier of the outcome.
   */
  protected String id;

  /*
   * The style.
   */
  protected byte knownOutcomeStyle;
  /**
   * Style used when the value is unknown. generate copies one of the two into the report; 0 gives
   * a report with no children.
   */
  protected byte unknownOutcomeStyle;

  /*
   * The entity instance associated with this outcome.
   */
  protected AssessEntityInstance parent;

  /*
   * The decision report for this outcome
   */
  protected AssessDecisionReport dr = null;


  /**
   * Constructor.
   * 
   * @param id
   * @param style
   */
  AssessOutcome( String id, byte style )
  {
    // The same style serves both known and unknown values.
    this( id, style, style );
  }

  /**
   * Constructor.
   * 
   * @param id
   * @param knownStyle
   * @param unknownStyle
   */
  AssessOutcome( String id, byte knownStyle, byte unknownStyle )
  {
    this.id                   = id;
    this.knownOutcomeStyle   = knownStyle;
    this.unknownOutcomeStyle = unknownStyle;
  }


  /**
   * Returns the outcome's identifier.
   * 
   * @return the outcome's identifier
   */
  public String getId()
  {
    return this.id;
  }

  /**
   * Returns the style known outcomes are reported in.
   * 
   * @return the style known outcomes are reported in.
   */
  public byte getKnownOutcomeStyle()
  {
    return this.knownOutcomeStyle;
  }
  
  /**
   * Returns the style unknown outcomes are reported in.
   * 
   * @return the style unknown outcomes are reported in.
   */
  public byte getUnknownOutcomeStyle()
  {
    return this.unknownOutcomeStyle;
  }

  /**
   * Returns the parent entity instance.
   * 
   * @return AssessEntityInstance
   */
  public AssessEntityInstance getParent()
  {
    return this.parent;
  }

  /**
   * The AssessDecisionReport for this outcome; may be NULL
   * 
   * @return dr
   * 
   * @see AssessDecisionReport
   */
  public AssessDecisionReport getResult()
  {
    // Null until populateResult runs.
    return this.dr;
  }

  /**
   * Generates the decision report for this outcome.
   * 
   * @param config
   * @param session
   */
  public void populateResult( AssessConfig config, Session session )
  {
    // The parent must be set first, as by AssessEntityInstance.addOutcome, since generate resolves
    // the engine instance through it. Replaces any earlier report.
    this.dr = AssessDecisionReport.generate( this, config, session );
  }

  /*
   * INTERNAL use only.
   */
  void setParent( AssessEntityInstance parent )
  {
    // Called by AssessEntityInstance when the outcome is added (this instance) or removed (null).
    this.parent = parent;
  }

}
