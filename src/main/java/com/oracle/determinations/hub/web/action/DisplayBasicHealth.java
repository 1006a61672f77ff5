/*
 * Renders a basic health-check page through a Velocity template, reporting database, RightNow data
 * service, memcached and clamd status. The database is probed first. Only when it answers are the
 * data service, memcached and clamd checked, each in its own try so one failure does not stop the
 * others. The HTTP status is 200 only when both the database and the data-service lookup succeed,
 * and 500 otherwise; memcached and clamd results are shown but never change the status.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.ServiceCommandConfig;
import com.oracle.determinations.hub.runtime.livecache.LiveConnectionCacheManager;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayBasicHealth extends Action
{
  private static final Logger log = LogManager.getLogger(DisplayBasicHealth.class);

  public static final String URI = "/alive/basic";

  private static final String Template = "hub/templates/health_check.vm";

  @Override
  public void submit() throws ServletException, IOException
  {
    final HttpServletResponse response = getResponse();
    boolean dataServiceOK = false;
    boolean dsAccessible = false;
    boolean databaseConnectionOK = false;
    // These start as configured so that, when the database check fails and they are never probed,
    // the page shows them configured with the "could not test" message.
    boolean memcachedConfigured = true;
    boolean memcachedEnabled = false;
    String memcachedMessage = "could not test";
    boolean clamdConfigured = true;
    boolean clamdEnabled = false;
    String clamdMessage = "could not test";
    final String asSuccessMesage = "could not test";
    final boolean asConfigured = false;
    DataService ds = null;
    try
    {
      // Any exception from the connection-factory test marks the database as down; the exception
      // itself is not logged.
      ServiceLocator.testConnectionFactory();
      databaseConnectionOK = true;
    }
    catch (Exception e)
    {
      log.warn("Database health check failed");
    }

    ServiceLocator locator = ServiceLocator.getInstance();
    if (databaseConnectionOK)
    {
      try
      {
        // Set before the lookup so it stays true when no RIGHT_NOW service exists; only an
        // exception from the block clears it.
        dataServiceOK = true;
        DataServiceService serviceService = locator.getDataServiceService();
        ServiceCommandConfig config = new ServiceCommandConfig();
        config.setWaitForDbConnection(ConnectionFactory.WaitForConnection.SHORT);
        ds = serviceService._getByType(DataServiceType.RIGHT_NOW, config);
        if (ds != null)
        {
          ConnectionStatusLogWriter logWriter = LiveConnectionCacheManager.getConnectionStatusLogWriterForDataService(ds);
          // Accessibility is only tested when a data service exists; otherwise dsAccessible stays
          // false and the page later reports no data service.
          dsAccessible = (MetaDataEndPointRegistry.getInstance().confirmAccessible(ds, logWriter));
        }
      }
      catch (Exception e)
      {
        dataServiceOK = false;
      }

      // memcached
      try
      {
        MemcachedProperties properties = locator.getConfigPropertyService()._getMemcachedProperties();
        // Configured means the properties are both valid and enabled; a lookup failure is reported
        // as error and skips the connection test.
        memcachedConfigured = properties.isValid() && properties.isEnabled();
      }
      catch (HubRuntimeException ex)
      {
        log.error("Error getting memcached configuration", ex);
        memcachedMessage = "error";
        memcachedConfigured = false;
      }
      if (memcachedConfigured)
      {
        memcachedEnabled = locator.isMemcachedEnabled();
        if (memcachedEnabled)
        {
          try
          {
            // The returned status is discarded; only whether the test throws decides between
            // enabled and error.
            locator.testAndGetMemcachedConnectionStatus();//cause a test to be run
            memcachedMessage = "enabled";
          }
          catch (HubRuntimeException ex)
          {
            log.error("Error getting memcached connection status", ex);
            memcachedMessage = "error";
          }
        }
        else
        {
          memcachedMessage = "not enabled";
        }
      }

      // get clamd configuration
      try
      {
        String clamdLocation = locator.getConfigPropertyService()._getClamdLocation();
        // A null location means not configured and skips the server probe; otherwise the message
        // is replaced by enabled or failed after probing.
        clamdConfigured = (clamdLocation != null);
        clamdMessage = clamdConfigured ? "configured" : "not configured";
      }
      catch (HubRuntimeException ex)
      {
        log.error("Error getting clamd configuration", ex);
        clamdMessage = "error";
        clamdConfigured = false;
      }
      if (clamdConfigured)
      {
        try
        {
          clamdEnabled = locator.getClamdDAO().isServerAvailable();
          clamdMessage = clamdEnabled ? "enabled" : "failed";
        }
        catch (RuntimeException | Error ex)
        {
          // Both RuntimeException and Error are caught, so a failed probe is reported as error
          // instead of aborting the page.
          log.error("Error getting clamd connection status", ex);
          clamdEnabled = false;
          clamdMessage = "error";
        }
      }
    }

    final VelocityContext context = getTemplateEngine().initBasicContext(getRequest());

    String dbStatus;
    String dsStatus;
    final boolean success;
    // Example: the database is up but the service lookup throws, which gives 500 with dbStatus
    // success and dsStatus failed. If the database is up and the lookup returns null, the result
    // is 200 with dsStatus "no data service".
    if (dataServiceOK && databaseConnectionOK)
    {
      WebUtil.setWebResponseOK(getRequest(), getResponse());
      dbStatus = "success";
      dsStatus = "success";
      success = true;
      if (ds == null)
      {
        dsStatus = "no data service";
      }
      else if (!dsAccessible)
      {
        // An inaccessible service with a password points to a connection problem, and one without
        // a password to missing configuration; either way the response stays 200.
        if (ds.hasServicePassword())
        {
          dsStatus = "could not access dataservice - check message logs";
        }
        else
        {
          dsStatus = "no password configured";
        }
      }
    }
    else
    {
      WebUtil.setWebResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      dbStatus = databaseConnectionOK ? "success" : "failed";
      dsStatus = dataServiceOK ? "success" : "failed";
      success = false;
    }

    context.put("success", success);
    context.put("dbStatus", dbStatus);
    context.put("dsStatus", dsStatus);
    context.put("memcachedConfigured", memcachedConfigured);
    context.put("memcachedEnabled", memcachedEnabled);
    context.put("memcachedMessage", memcachedMessage);
    context.put("clamdConfigured", clamdConfigured);
    context.put("clamdEnabled", clamdEnabled);
    context.put("clamdMessage", clamdMessage);
    context.put("asConfigured", asConfigured);
    context.put("asSuccessMessage", asSuccessMesage);

    getTemplateEngine().evaluate(Template, context, getResponse());
  }
}
