package com.oracle.determinations.web.platform.datamodel.info;

/**
 * Describes an information message relevant to data processing (e.g. load or save case).
 */
public interface DataInfoMessage extends InformationMessage
{
    /**
     * Returns the case ID.
     * 
     * @return the case ID
     */
    String getCaseID();
}
