package com.oracle.determinations.util.http;

/**
 * The outcome of matching one value against a list of q-value tokens (Accept or
 * Accept-Encoding): the q-value of the most specific matching token, and how specific that match
 * was. Results order by q-value alone.
 */
public final class QValueResult implements Comparable<QValueResult>
{
	/** No token matched: components 0 and q 0. */
	public static final QValueResult NO_MATCH = new QValueResult(0, 0f);

	private final int components;
	private final float q;

	public QValueResult(int components, float q)
	{
		this.components = components;
		this.q = q;
	}

	/**
	 * How many parts of the matching token were named rather than wildcards, plus one: 0 means no
	 * token matched, 1 a full wildcard ("*" or "*&#47;*"), higher a more specific token
	 * ("gzip" 2; "text/*" 2, "text/html" 3).
	 */
	public int getComponents()
	{
		return components;
	}

	/** The q-value of the match, 0 when nothing matched. */
	public float getQ()
	{
		return q;
	}

	public int compareTo(QValueResult other)
	{
		return Float.compare(q, other.q);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof QValueResult && ((QValueResult) o).components == components && ((QValueResult) o).q == q;
	}

	@Override
	public int hashCode()
	{
		return components * 31 + Float.floatToIntBits(q);
	}

	@Override
	public String toString()
	{
		return "QValueResult{components=" + components + ", q=" + q + "}";
	}
}
