/*
 * Lists the accepted API versions, each carrying a text equal to its constant name, which
 * getVersion and toString return.
 */
package com.oracle.determinations.hub.rightnow;

/**
 * Enumeration Class to hold possible values for API Version
 */
public enum APIVersion {
    v1_2 ("v1_2"),
    v1_4("v1_4");
    String  text;
    APIVersion(String val){
        text = val;
    }

    public String getVersion(){
        return text;
    }

    public String toString(){
        return text;
    }

    /**
     * Null maps to null; any string other than exactly v1_2 or v1_4 throws.
     */
    public static APIVersion fromString(String val){
        if(val==null) return null;
        switch(val) {
        case "v1_2":
            return v1_2;

        case "v1_4":
            return v1_4;

        default:
            throw new IllegalArgumentException("Unknown version string");

        }
    }

}
