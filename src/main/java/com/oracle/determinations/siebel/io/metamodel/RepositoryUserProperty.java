/*
 * Holds a fixed key and value pair of strings, both set at construction and returned as Object.
 * setValue always throws UnsupportedOperationException, so the pair never changes after creation.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.Serializable;

public final class RepositoryUserProperty implements Serializable {

	public RepositoryUserProperty(String key, String value) {
		m_Key = key;
		m_Value = value;
	}

	public Object getKey() {
		return m_Key;
	}

	public Object getValue() {
		return m_Value;
	}

	public Object setValue(Object value) {
		throw new UnsupportedOperationException();
	}

	private final String m_Key;

	private final String m_Value;

	private static final long serialVersionUID = -2149784302239337703L;
}
