package com.oracle.determinations.connector.plugin.integration;

/**
 * Constants used by the integration data adaptor.
 */
public class IntegrationConstants {

    /** The JSON key holding an object's identifier. */
    public static final String JSON_KEY_ID = "@id";

}
