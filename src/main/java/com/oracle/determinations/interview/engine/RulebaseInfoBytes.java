/*
 * Pairs a rulebase's metadata with its raw bytes; the array is stored and returned as given,
 * without copying.
 */
package com.oracle.determinations.interview.engine;

public final class RulebaseInfoBytes
{
	private final RulebaseInfo info;
	private final byte[] bytes;

	public RulebaseInfoBytes(RulebaseInfo info, byte[] bytes)
	{
		this.info = info;
		this.bytes = bytes;
	}

	public RulebaseInfo getInfo()
	{
		return this.info;
	}

	public byte[] getBytes()
	{
		return this.bytes;
	}
}
