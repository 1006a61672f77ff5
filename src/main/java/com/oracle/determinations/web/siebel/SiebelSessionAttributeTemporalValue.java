package com.oracle.determinations.web.siebel;

/**
 * Holds temporal data for workitem attribute name and value parsed from a
 * Siebel Session
 */
public final class SiebelSessionAttributeTemporalValue {

    /**
     * These constants are public so callers can compare them with change-point values. This class
     * stores any given value without checking it against them.
     */
    public final static String OPA_UNKNOWN_TEMP_VALUE = "OPA_UNKNOWN";
    public final static String OPA_UNCERTAIN_TEMP_VALUE = "OPA_UNCERTAIN";


    final private String         	changePointDateTime;
    public String getChangePointDateTime() {
        return changePointDateTime;
    }

    final private String      changePointValue;

    /**
     * Constructor for SiebelSessionAttributeTemporalValue.
     */
    public SiebelSessionAttributeTemporalValue(String changePointDateTime, String changePointValue) {
        this.changePointDateTime = changePointDateTime;
        this.changePointValue= changePointValue;
    }


    /**
     * @return outcome string in opa format of this changepoint's value
     */
    public String getChangePointValue() {
        return changePointValue;
    }

}
