package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.ValidationException;

/**
 * The input restrictions of an attribute's values (a range, a pattern): checks a value and
 * describes the restriction.
 */
interface AttributeValueRestrictions
{
    /** Throws ValidationException when the value breaks the restriction. */
    void doCheckInputValidation(String attrName, Object value) throws ValidationException;

    Object getMinValue();

    Object getMaxValue();

    boolean isIntegerOnly();

    String getRegExp();
}
