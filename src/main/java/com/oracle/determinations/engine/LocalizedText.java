/*
 * Supplies display words for one locale: unknown and uncertain text for each value type, plus the
 * words for true, false, male and female.
 */
package com.oracle.determinations.engine;

public interface LocalizedText {
    String getLanguageLocale();

    String getUnknown(byte valueType);

    String getUncertain(byte valueType);

    String getTrue();

    String getFalse();

    String getMale();

    String getFemale();

}
