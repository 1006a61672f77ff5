/*
 * Declares a token that exposes only a string identifier for its holder.
 */
package com.oracle.determinations.interview.engine;

public interface SecurityToken {

	public String getIdentifier();
}
