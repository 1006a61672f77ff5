/*
 * Compiles a regular expression with java.util.regex.Pattern and hands out Matcher wrappers around
 * matchers for given input text. The constructor is private, so compile is the only way to create
 * one.
 */
package com.oracle.determinations.util.regex;

/**
 * Wrapper exposing a subset of the java.util.regex.Pattern API.
 */

public final class Pattern
{
	private final java.util.regex.Pattern patternImpl;
	
	private Pattern(java.util.regex.Pattern aPattern) {
		patternImpl = aPattern;
	}

	/**
	 * A malformed expression makes java.util.regex.Pattern.compile throw PatternSyntaxException,
	 * which reaches the caller unchanged.
	 */
	public static Pattern compile(String regEx) {
		java.util.regex.Pattern patternImpl = java.util.regex.Pattern.compile(regEx);
		return new Pattern(patternImpl);
	}
	
	public Matcher matcher(String input) {
		return new Matcher(patternImpl.matcher(input));
	}

}
