/*
 * Exposes a web service connector's settings: endpoint URL, credentials, service version,
 * WS-Security and timestamp flags, bearer token parameter, SOAP action pattern, a trust store and
 * a private key store builder.
 */
package com.oracle.determinations.connector.core.webservice.config;

import java.security.KeyStore;

public interface IConnectorProperties {
    public String getUrl();
    public String getPassword();
    public String getServiceVersion();
    public String getUsername();
    public boolean useWSSSecurity();
    public boolean useWSSTimestamp();
    public String getAuthBearerTokenParam();
    public String getSOAPActionPattern();
    public KeyStore getTrustStore();
    public KeyStore.Builder getPrivateKeyStore();
}
