/*
 * Wraps a java.util.regex.Matcher created by Pattern.matcher and forwards matches, find, start and
 * end to it, so the wrapped matcher's search position carries over between calls.
 */
package com.oracle.determinations.util.regex;

/**
 * Wrapper exposing a subset of the java.util.regex.Matcher API.
 */

public final class Matcher
{
	private final java.util.regex.Matcher matcherImpl;

	Matcher(java.util.regex.Matcher aMatcher) {
		matcherImpl = aMatcher;
	}

	public boolean matches() {
		return matcherImpl.matches(); 
	}

	public boolean find() {
		return matcherImpl.find(); 
	}

	public int start() {
		return matcherImpl.start(); 
	}

	public int end() {
		return matcherImpl.end(); 
	}

}
