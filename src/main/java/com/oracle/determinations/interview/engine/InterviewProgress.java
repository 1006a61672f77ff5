/*
 * Reports interview progress as a list of items plus a fraction complete.
 */
package com.oracle.determinations.interview.engine;

import java.util.List;

public interface InterviewProgress {
	
	public List getItems();
	   
  public double getFractionComplete();
}
