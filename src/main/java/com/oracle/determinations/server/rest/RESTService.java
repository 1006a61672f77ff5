/*
 * Contract for REST services: gives the servlet context and looks up rulebase deployment info for
 * a tenant bundle, either for all services or for one service name.
 */
package com.oracle.determinations.server.rest;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;

import java.util.List;

public interface RESTService {

  public DSServletContext getServletContext();
  
  public List<RuntimeActiveDeployment> getAllRulebaseInfos( String tenantBundle );
  
  public RuntimeActiveDeployment getRulebaseInfo( String tenantBundle, String serviceName );
  
}
