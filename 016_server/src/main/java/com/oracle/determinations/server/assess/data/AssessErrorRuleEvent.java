package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.InferencingEvent;

/**
 *  Child class of AssessRuleEvent, it represents the error
 *  message when Error function is invoked.
 */
public final class AssessErrorRuleEvent extends AssessRuleEvent
{
  /**
   * The message.
   */
  private String msg = this.params;


  /**
   * Constructor.
   * 
   * @param event the underlying engine inferencing event
   */
  public AssessErrorRuleEvent( InferencingEvent event )
  {
    // The msg field initializer runs after super returns, so msg already holds params.
    super( event );
    // Strips at most one leading and one trailing double quote: "Bad date" in quotes becomes Bad
    // date.
    if( this.params.startsWith( "\"" ))
      msg = msg.substring( 1 );
    if( msg.endsWith( "\"" ))
      msg = msg.substring( 0, msg.length() - 1 );
  }


  /**
   * Returns the message.
   * 
   * @return the message
   */
  public String getMessage()
  {
    return this.msg;
  }

}
