/*
 * Declares the client the runtime uses to obtain its configuration, load policy model bytes,
 * resolve project version identifiers and integration settings, and send events. It also
 * authenticates callers or issues bearer tokens for a given deployment service. The string
 * constants name configuration sections such as deployments, projects, keystores and users, plus
 * the antivirus section and its clamd location entry.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.json.JSONArray;

import java.io.InputStream;

public interface RuntimeBackplaneClient
{
    String CONFIG_PROPS_KEY = "configprops";
    String ACSCONFIG_KEY = "acsconfig";
    String LOGCONFIG_KEY = "logconfig";
    String DEPLOYMENTS_KEY = "deployments";
    String PROJECTS_KEY = "projects";
    String DATASERVICES_KEY = "dataservices";
    String KEYSTORES_KEY = "keystores";
    String CERTIFICATES_KEY = "certificates";
    String ANTIVIRUS = "antivirus";
    String ANTIVIRUS_CLAMD_LOCATION = "clamd_location";
    String USERS_KEY = "users";


    /**
     * Takes the configuration already held, a refresh flag, and connect and read timeouts in
     * milliseconds.
     */
    RuntimeConfiguration requestUpdatedConfiguration(RuntimeConfiguration existingConfiguration, boolean refresh, int connectTimeoutMS, int readTimeoutMS);

    /**
     * Loads the policy model bytes with an input stream.
     * @param identifier The identifier of the policy model.
     * @return An opened input stream with the loaded bytes.
     */
    InputStream loadPolicyModel(String identifier);

    String getProjectVersionIdentifier(String projectIdentifier, String version);

    RuntimeIntegrationConfiguration getIntegrationConfiguration(String id);

    void sendEvents(JSONArray events);

    /**
     * Each authentication method checks credentials for a project against the DeploymentService
     * being called.
     */
    AuthenticationResult authenticateCookie(String cookieValue, String project, DeploymentService service);

    AuthenticationResult authenticateBasic(String username, String password, String project, DeploymentService service);

    AuthenticationResult authenticateBearerToken(String securityToken, String project, DeploymentService service);

    String generateBearerToken(String clientId, String clientSecret, DeploymentService service);

    void clearAuthenticationCache();
}
