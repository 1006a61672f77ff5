/*
 * Formats Boolean values as one of two configurable strings and parses those strings back, as a
 * java.text.Format. format appends the true or false string to the caller's buffer. parseObject
 * compares the text at the ParsePosition index with the true string, then the false string,
 * ignoring case, and moves the index past whichever matches. parseObject reads both strings
 * directly, so they must be set through the constructor or setters first; a null string there
 * fails on length().
 */
package com.oracle.determinations.engine.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public final class BooleanFormat
        extends Format {

    private String m_TrueValue;
    private String m_FalseValue;

    private static final long serialVersionUID = -7667689663660064532L;

    public BooleanFormat() {}

    public BooleanFormat(String trueValue,
                         String falseValue) {
        m_TrueValue = trueValue;
        m_FalseValue = falseValue;
    }

    public String getTrueValue() {
        return (m_TrueValue);
    }

    public void setTrueValue(String trueValue) {
        m_TrueValue = trueValue;
    }

    public String getFalseValue() {
        return (m_FalseValue);
    }

    public void setFalseValue(String falseValue) {
        m_FalseValue = falseValue;
    }

    public StringBuffer format(Object obj,
                               StringBuffer toAppendTo,
                               FieldPosition pos) {
        // Identity with the shared constants covers the common case; any other Boolean instance
        // reaches the unboxing branch below.
        if (obj == Boolean.TRUE) {
            toAppendTo.append(m_TrueValue);
        }
        else if (obj == Boolean.FALSE) {
            toAppendTo.append(m_FalseValue);
        }
        else if (obj instanceof Boolean) {
            Boolean value;

            value = (Boolean) obj;
            toAppendTo.append((value.booleanValue()) ? m_TrueValue : m_FalseValue);
        }
        else {
            throw new IllegalArgumentException("Caanot format object as a boolean value");
        }

        return (toAppendTo);
    }

    public Object parseObject(String source,
                              ParsePosition status) {
        int trueLen;
        int falseLen;
        int startIndex;

        trueLen = m_TrueValue.length();
        falseLen = m_FalseValue.length();

        startIndex = status.getIndex();

        // The true string is tried first, so it wins when both match at the index. Example: with
        // true value "Yes", source "A yes" and index 2, the match ignores case and the index moves
        // to 5.
        if (source.regionMatches(true, startIndex, m_TrueValue, 0, trueLen)) {
            status.setIndex(startIndex + trueLen);
            return (Boolean.TRUE);
        }
        else if (source.regionMatches(true, startIndex, m_FalseValue, 0, falseLen)) {
            status.setIndex(startIndex + falseLen);
            return (Boolean.FALSE);
        }

        // With no match the index stays where it was, which Format.parseObject(String) treats as a
        // failure.
        return (null);
    }

    public Object clone() {
        return (super.clone());
    }

    public String toString() {
        StringBuffer buf;

        buf = new StringBuffer(50);
        buf.append("BooleanFormat { trueValue = ").append(m_TrueValue);
        buf.append(", falseValue = ").append(m_FalseValue);
        buf.append(" }");

        return (buf.toString());
    }

}
