package com.oracle.determinations.web.platform.datamodel.info;

/**
 * Describes an information message sent by the application.
 */
public interface InformationMessage
{
    /**
     * Gets a english verssion of the message.
     * 
     * @return the message
     */
    String getMessage();
}
