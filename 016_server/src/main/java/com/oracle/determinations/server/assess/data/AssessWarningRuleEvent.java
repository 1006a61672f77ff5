package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.InferencingEvent;

/**
 *  Class representing the event corresponding to a "Warning(message)"
 *  function call.
 *
 */
public class AssessWarningRuleEvent extends AssessRuleEvent
{
  /**
   *  The message.
   */
  private String msg = this.params;


  /**
   * Constructor.
   * 
   * @param event the inferencing event
   */
  public AssessWarningRuleEvent( InferencingEvent event )
  {
    // The msg field initializer runs after super returns, so msg already holds params.
    super( event );
    // Strips at most one leading and one trailing double quote: "Check age" in quotes becomes
    // Check age.
    if( this.params.startsWith( "\"" ))
      msg = msg.substring( 1 );
    if( msg.endsWith( "\"" ))
      msg = msg.substring( 0, msg.length() - 1 );
  }


  /**
   * The message.
   * 
   * @return the message
   */
  public String getMessage()
  {
    return this.msg;
  }

}
