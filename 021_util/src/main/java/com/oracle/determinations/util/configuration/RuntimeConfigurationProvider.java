/*
 * Defines what a runtime asks of its configuration source. That covers settings, deployments and
 * data services, rulebase streams looked up by deployment identifier, runtime authentication and
 * security checks, refresh, and per-key change listeners.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;

import java.io.InputStream;

public interface RuntimeConfigurationProvider
{
   // Configuration keys
   public final static String
      CONFIG_PROPS_KEY = "configprops",
      ACSCONFIG_KEY = "acsconfig",
      LOGCONFIG_KEY = "logconfig",
      DEPLOYMENTS_KEY = "deployments",
      DATASERVICES_KEY = "dataservices",
      KEYSTORES_KEY = "keystores",
      CERTIFICATES_KEY = "certificates",
      USERS_KEY = "users";
   
   RuntimeConfigurationProperties getRuntimeConfiguration();
   
   RuntimeACSConfiguration getACSConfiguration();
   
   RuntimeDeployments getDeployments();
   
   RuntimeDataServices getDataServices();

   RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier);

   RuntimeSecurityProvider getSecurityProvider();

   /**
    * The file-based implementation rescans on every call, so its refresh does nothing.
    */
   void refresh();
   
   /**
    * The file-based implementation expects an identifier as returned by
    * RuntimeActiveDeployment.getIdentifier, and the caller closes the stream.
    */
   InputStream loadPolicyModel(String identifier);
   
   HttpResponse requestRuntimeAuth(JSONObject data);
   
   void addListener(String configKey, Runnable listener);
   
   void removeListener(String configKey, Runnable listener);
}
