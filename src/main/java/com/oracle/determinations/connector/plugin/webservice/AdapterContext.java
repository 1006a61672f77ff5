/*
 * Holds per-adapter state for one rulebase's web service connector: its fixed mapping and
 * rulebase, connector properties looked up by the mapping's data source name, an entity instance
 * mapping, a filtered map of request parameters, a query cache and a checkpoint id. The instance
 * mapping can be replaced with an empty one or rebuilt from a serialised string. The authorized
 * role and user are not held here but passed straight on to the authorization container.
 * Properties are resolved in the constructor and again in resetState, and each getRequestContext
 * call hands the stored map and the current properties to the params updater before returning the
 * map.
 */
package com.oracle.determinations.connector.plugin.webservice;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.connector.core.RequestParamsUpdater;
import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.util.HashMap;
import java.util.Map;

public class AdapterContext {

  static final String ENTITY_INSTANCE_MAPPING_KEY = "ent-inst-mappings";
  private static final String QUERY_PARAM_SEED_DATA = "seedData";

  private final Mapping mapping;
  private final InterviewRulebase interviewRulebase;
  private EntityInstanceMapping entInstMapping;
  private Map<String, String> requestContext = new HashMap<>();
  private RuntimeDataService properties;
  /**
   * Created once per context; resetState does not clear it, so cached queries outlive a reset.
   */
  private final QueryCache queryCache = new QueryCache();

  private final RuntimeConfigurationProvider propertiesProvider;
  private final RequestParamsUpdater paramsUpdater;

  private final AuthorizationContainer authContainer;

  /**
   * Null until setCheckpointId is called, and resetState leaves it unchanged.
   */
  private String m_CheckpointId;

  public AdapterContext(Mapping rbMapping, InterviewRulebase interviewRulebase,
      RuntimeConfigurationProvider propertiesProvider, RequestParamsUpdater updater,
      AuthorizationContainer authContainer) {
    this.propertiesProvider = propertiesProvider;
    this.authContainer = authContainer;
    this.mapping = rbMapping;
    this.entInstMapping = new EntityInstanceMapping();
    this.interviewRulebase = interviewRulebase;
    this.paramsUpdater = updater;

    // Resolved by the mapping's data source name; resetState repeats this same lookup.
    properties = propertiesProvider.getDataServices().getByName(mapping.getDataSourceName());
  }

  /**
   * Starts a fresh entity instance mapping and re-resolves properties, while the request context,
   * query cache and checkpoint id keep their values.
   */
  void resetState() {
    entInstMapping = new EntityInstanceMapping();
    properties = propertiesProvider.getDataServices().getByName(mapping.getDataSourceName());
  }

  public EntityInstanceMapping getEntityInstanceMapping() {
    return entInstMapping;
  }

  /**
   * Discards any entries collected in the current mapping and replaces it with one rebuilt from
   * the serialised string.
   */
  void restoreInstanceMapping(String serialisedInstMapping) {
    entInstMapping = EntityInstanceMapping.createFrom(serialisedInstMapping);
  }

  public Map<String, String> getRequestContext() {
    // Update request context params from configurator before returning
    paramsUpdater.updateRequestParams(properties, requestContext);
    // Returns the stored map itself, not a copy, so any changes the caller makes remain in this
    // context.
    return requestContext;
  }

  void setRequestContext(Map<String, String> requestContext) {
    // Copies into a new map instead of keeping the caller's, so later edits to the argument do not
    // reach this context; for example, {ACS-Session-ID, region} keeps only region.
    this.requestContext = new HashMap<>(requestContext.size());

    for (Map.Entry<String, String> paramEntry : requestContext.entrySet()) {
      String paramName = paramEntry.getKey();
      String paramValue = paramEntry.getValue();
      switch (paramName) {
        // Reserved parameters are not kept in the request context
        case "ACS-Agent-ID":
        case "ACS-IP-Address":
        case "ACS-Session-ID":
        case "ACS-Deploy-Name":
        case QUERY_PARAM_SEED_DATA:
        case "instance-mapping":
        case "product-version":
        case "connector-service-version":
          break;
        default:
          this.requestContext.put(paramName, paramValue);
      }
    }
  }

  /**
   * Only delegates to the shared authorization container, so nothing is stored on this object.
   */
  public void setAuthorizedRole(String authorizedRole) {
    authContainer.setAuthorizedRole(authorizedRole);
  }

  public void setAuthorizedUser(String authorizedUser) {
    authContainer.setAuthorizedUser(authorizedUser);
  }

  public QueryCache getQueryCache() {
    return queryCache;
  }

  public Mapping getMapping() {
    return mapping;
  }

  public RuntimeDataService getConnectorProperties() {
    return properties;
  }

  public String getCheckpointId() {
    return m_CheckpointId;
  }

  public void setCheckpointId(String id) {
    m_CheckpointId = id;
  }

  public String getVersionedRulebaseName() {
    return this.interviewRulebase.getVersionedName();
  }
}
