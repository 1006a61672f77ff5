/*
 * Abstract holder pairing a hub identifier with an OPA identifier; both are set by the constructor
 * and only read through getters.
 */
package com.oracle.determinations.connector.core.mapping;

public abstract class MappingInfo {
    private String hubId;
    private String opaId;

    /**
     * Neither identifier is checked, so either may be null.
     */
    protected MappingInfo(String hubId, String opaId) {
        this.hubId = hubId;
        this.opaId = opaId;
    }

    public String getHubId()    { return hubId; }
    public String getOPAId()    { return opaId; }
}
