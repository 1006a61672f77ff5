/*
 * Contract for a source of runtime settings: a typed getter for each configuration area, a refresh
 * call, and a stream for a named rulebase at a given version.
 */
package com.oracle.determinations.util.configuration;

import java.io.InputStream;

public interface RuntimeConfigurationProvider
{
  public RuntimeWDConfiguration getWDConfiguration();
  public RuntimeDSConfiguration getDSConfiguration();
  public RuntimeDeployments getDeployments();
  public RuntimeDataServices getDataServices();
  public void refresh();

  public InputStream loadRulebase(String rulebaseName, long rulebaseVersion);
}
