/*
 * Maps text columns between database, text and engine forms. It trims database strings and turns
 * Uncertain and null into the empty string or a database null on output.
 */
package com.oracle.determinations.batch.dataset.parser;

import com.oracle.determinations.batch.exceptions.ValueParserException;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;

public class StringValueFormatter implements ValueFormatter {

	@Override
	public Object parseDatabaseValue(
			Object value, String tableName, String columnName, AttributeEnumeration enumeration)
			throws ValueParserException {
		if (value == null) {
			// A null database value becomes the empty string, unless an enumeration is given that
			// has no entry for the empty string, in which case it becomes Uncertain.
			if (enumeration != null) {
				if (enumeration.getValue("") != null) {
					return "";
				} else {
					return Uncertain.INSTANCE;
				}
			} else {
				return "";
			}
		}
		return value.toString().trim();
	}

	@Override
	public Object parseStringValue(String value, String tableName, String columnName)
			throws ValueParserException {
		// Returned untouched, with no trimming, and null stays null.
		return value;
	}

	@Override
	public String formatAsString(Object value, String tableName, String columnName) {
		if (value instanceof TemporalValue) {
			throw new ValueParserException("TemporalValue output is not supported");
		}
		if (value == null) {
			return "";
		}
		if (value == Uncertain.INSTANCE) {
			return "";
		}
		return value.toString();
	}

	@Override
	public Object formatForDatabase(Object value, String tableName, String columnName) {
		if (value instanceof TemporalValue) {
			throw new ValueParserException("TemporalValue output is not supported");
		}
		if (value == null) {
			return null;
		}
		if (value == Uncertain.INSTANCE) {
			return null;
		}
		// Any other object is written as its toString text.
		return value.toString();
	}
}
