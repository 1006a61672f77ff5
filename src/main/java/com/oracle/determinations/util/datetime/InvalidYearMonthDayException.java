package com.oracle.determinations.util.datetime;

/**
 * Thrown when text has the form of a date but names a day that does not exist, such as
 * 31/02/2020.
 */
public class InvalidYearMonthDayException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidYearMonthDayException(String value) {
        super("The date '" + value + "' does not exist");
    }
}
