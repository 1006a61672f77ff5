package com.oracle.determinations.interview.engine.screens;

/**
 * Input interview control for number attributes.
 */
final public class NumberInputInterviewControl
  extends LocalAbstractInputInterviewControl
  implements InputInterviewControl
{
	
	/**
	 * Holds no state of its own; all behaviour comes from the superclass.
	 */
	public NumberInputInterviewControl(){
		
	}
}
