package com.oracle.determinations.interview.engine;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filename filter that can be used to select only Interview Rulebase files (by convention these files must have
 * an extension of ".zip").
 */
public class RulebaseFilenameFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String name)
	{
		// The match is case-sensitive, so "RB.ZIP" is rejected. The directory argument is not
		// used.
		return name.endsWith(".zip");
	}
}
