package com.oracle.determinations.server.services;

import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.TimeZone;

/**
 * Defines a set of actions that a DS web service supports.  Each instance of an action is intended to
 * directly correlate with a specific web service request.
 *
 */
public interface ServiceAction {

    /**
     * Gets the name of the service action.
     *
     * @return The name of the action.
     */
    public String getName();

    /**
     * Gets the SOAP action that uniquely identifies the action within the service.
     *
     * @return The SOAP action.
     */
    public String getSoapAction();

    /**
     * Gets the language that will be used to perform operations that result in externalised strings.
     *
     * @return The language of the current session.
     */
    public String getLanguage();

    /**
     * Gets the time zone within which action date/times are relative.
     *
     * @return The time zone applicable to the service.
     */
    public TimeZone getTimeZone();

    /**
     * Gets the parent service to which this action is associated.
     *
     * @return The parent service.
     */
    public NativeService getParentService();

    /**
     * Processes a DS web service request.
     *
     * @param request The ServiceRequest to process.
     * @return The generated XML body fragment for the service response.
     */
    public XMLStringBufferWriter process(SOAPServiceRequest request);
}
