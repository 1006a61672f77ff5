package com.oracle.determinations.hub.runtime.logging;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.logging.LogRecord;
import com.oracle.determinations.util.json.JSONObject;

/**
 * Backend for server side action logging and for the client side logging script. NullActionLogger
 * is the implementation that does nothing.
 */
public interface ActionLogger {
    /**
     * Written as an HTML comment, so it does not show if it lands in a rendered page.
     */
    public static final String LOG_SCRIPT_SIGNAL = "<!-- Log Script -->";

    /**
     * NullActionLogger returns false here and from isClientLoggingScriptRequired, and null from
     * every generate method.
     */
    public boolean isEnabled();

    /**
     * Checked separately from isEnabled, so an enabled logger may still need no client script.
     */
    public boolean isClientLoggingScriptRequired();

    /**
     * Logs an Action to the backend.
     * 
     * @param logRecord
     *            The Object Graph that represents the Action
     * @throws HubRuntimeException
     */
    public void logAction(LogRecord logRecord) throws HubRuntimeException;

    /**
     * Generates the object required to log client side information. This is using the server configured provider.
     * 
     * @return the JSONObject describing the client logging
     * @throws HubRuntimeException
     */
    public JSONObject generateClientLoggingObject(String tid, String product, String resource, String deployment)
            throws HubRuntimeException;

    /**
     * Generates the object required to log client side information. This is using the server configured provider.
     * 
     * @return the JSONObject describing the client logging
     * @throws HubRuntimeException
     */
    @Deprecated
    public JSONObject generateClientLoggingObject(String tid, String product) throws HubRuntimeException;

    /**
     * Returns the ACS Engagement URL without any parameters.
     * 
     * @return The base Engagement URL
     * @throws HubRuntimeException
     */
    public String generateACSEngagementURL() throws HubRuntimeException;

    /**
     * Returns the ACS Logging URL without any parameters.
     * 
     * @return The base Logging URL
     * @throws HubRuntimeException
     */
    public String generateACSLoggingURL() throws HubRuntimeException;

    /**
     * Generates the JavaScript code required to log client side information. This is using the server configured
     * provider.
     * 
     * @return the JavaScript code to embed in the page
     * @throws HubRuntimeException
     */
    public String generateClientLoggingScript(String tid, String product, String resource, String deployment)
            throws HubRuntimeException;

    /**
     * Generates the JavaScript code required to log client side information. This is using the server configured
     * provider.
     *
     * @return the JavaScript code to embed in the page
     * @throws HubRuntimeException
     */
    @Deprecated
    public String generateClientLoggingScript(String tid, String product) throws HubRuntimeException;

    /**
     * Allows the action logger to tidy up and shutdown.
     */
    public void shutdown();
}
