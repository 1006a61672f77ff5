package com.oracle.determinations.connector.core.servicecloud.config;

/**
 * The connection settings of the service-cloud data service: the Connect web services endpoint,
 * the integration user, the application name sent in each request header, and the shared secrets
 * that sign contact tokens.
 */
public interface IConnectorProperties
{
    String getUrl();

    String getUsername();

    String getPassword();

    String getApplicationName();

    /** The shared secret of SHA-256 contact tokens, or null. */
    String getRNSharedSecret();

    /** The shared secret of legacy SHA-1 contact tokens, or null. */
    String getSharedSecret();
}
