/*
 * Lists six comparison operators, each holding a readable phrase; the phrase is fixed per constant
 * and is what both getDescription and toString expose.
 */
package com.oracle.determinations.engine.eval;

public enum TemporalCompareType {
    EQUALS ("equal"),         // "="
    GREATER_THAN_EQUALS ("greater than or equal"), // ">="
    GREATER_THAN ("greater than"),      // ">"
    LESS_THAN ("less than"),         // "<"
    LESS_THAN_EQUALS ("less than or equal"),  // "<="
    NOT_EQUALS ("not equal")     //"<>"
    ;
    
    private final String description;
    
    private TemporalCompareType(String desc){
        this.description = desc;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // For example, LESS_THAN prints as TemporalCompareType {less than}.
        return "TemporalCompareType {" + description + '}';
    }
    
    
}
