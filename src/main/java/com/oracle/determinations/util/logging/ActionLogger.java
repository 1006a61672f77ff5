package com.oracle.determinations.util.logging;

import com.oracle.determinations.util.json.JSONObject;

/**
 * Backend for server side action logging and for the client side logging script.
 * ActionCaptureServiceActionLogger writes the actions to files; the hub's NullActionLogger does
 * nothing. Failures are thrown unchecked.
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
     */
    public void logAction(LogRecord logRecord);

    /**
     * Generates the object required to log client side information. This is using the server configured provider.
     * 
     * @return the JSONObject describing the client logging
     */
    public JSONObject generateClientLoggingObject(String tid, String product, String resource, String deployment);

    /**
     * Generates the object required to log client side information. This is using the server configured provider.
     * 
     * @return the JSONObject describing the client logging
     */
    @Deprecated
    public JSONObject generateClientLoggingObject(String tid, String product);

    /**
     * Returns the ACS Engagement URL without any parameters.
     * 
     * @return The base Engagement URL
     */
    public String generateACSEngagementURL();

    /**
     * Returns the ACS Logging URL without any parameters.
     * 
     * @return The base Logging URL
     */
    public String generateACSLoggingURL();

    /**
     * Generates the JavaScript code required to log client side information. This is using the server configured
     * provider.
     * 
     * @return the JavaScript code to embed in the page
     */
    public String generateClientLoggingScript(String tid, String product, String resource, String deployment);

    /**
     * Generates the JavaScript code required to log client side information. This is using the server configured
     * provider.
     *
     * @return the JavaScript code to embed in the page
     */
    @Deprecated
    public String generateClientLoggingScript(String tid, String product);

    /**
     * Allows the action logger to tidy up and shutdown.
     */
    public void shutdown();
}
