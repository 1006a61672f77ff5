/*
 * Serves a basic health page that reports database, data service, memcached and clamd status
 * through a Velocity template. The database connection is tested first. The other checks run only
 * when that test passes; otherwise their initial values are reported. The HTTP status is 200 only
 * when both the database test and the data service lookup succeed. Memcached, clamd and data
 * service accessibility change only the text shown.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.ServiceCommandConfig;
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

public class DisplayBasicHealth extends Action {

  private static final Logger log = LogManager.getLogger(DisplayBasicHealth.class);

  public static final String URI = "/alive/basic";

  private static final String Template = "hub/templates/health_check.vm";

  @Override
  public void submit() throws ServletException, IOException {
    HttpServletResponse response = getResponse();

    boolean dataServiceOK = false;
    boolean dsAccessible = false;
    boolean databaseConnectionOK = false;
    // These defaults are what the page shows when the database test fails and no other check runs,
    // for example memcachedConfigured true with "could not test".
    boolean memcachedConfigured = true;
    boolean memcachedEnabled = false;
    String memcachedMessage = "could not test";
    boolean clamdConfigured = true;
    boolean clamdEnabled = false;
    String clamdMessage = "could not test";
    String asSuccessMesage = "could not test";
    boolean asConfigured = false;

    DataService ds = null;

    try {
      // Any exception from the connection test marks the database as failed. The warning omits the
      // exception.
      ServiceLocator.testConnectionFactory();
      databaseConnectionOK = true;
    }
    catch (Exception e) {
      log.warn("Database health check failed");
    }

    ServiceLocator locator = ServiceLocator.getInstance();

    if (databaseConnectionOK) {
      try {
        // Set to true before the lookup, so only an exception clears it. A missing RIGHT_NOW
        // service still counts as OK.
        dataServiceOK = true;
        DataServiceService serviceService = locator.getDataServiceService();
        // use short wait for DB connection so we don't block for long
        ServiceCommandConfig config = new ServiceCommandConfig();
        config.setWaitForDbConnection(ConnectionFactory.WaitForConnection.SHORT);
        ds = serviceService._getByType(DataServiceType.RIGHT_NOW, config);
        if (ds != null) {
          // Accessibility is checked only for an existing service, and its result affects only
          // dsStatus, not the HTTP status.
          dsAccessible =
              MetaDataEndPointRegistry.getInstance().confirmAccessible(ds);
        }      
      }
      catch (Exception e) {
        dataServiceOK = false;
      }

      try {
        MemcachedProperties properties = locator.getConfigPropertyService()._getMemcachedProperties();
        // Memcached counts as configured only when its properties are both valid and enabled. A
        // configuration error gives "error" and skips the connection test.
        memcachedConfigured = properties.isValid() && properties.isEnabled();
      }
      catch (HubRuntimeException e) {
        log.error("Error getting memcached configuration", e);
        memcachedMessage = "error";
        memcachedConfigured = false;
      }

      if (memcachedConfigured) {
        // Even when configured, the connection is tested only if the locator reports memcached
        // enabled; otherwise the message is "not enabled".
        memcachedEnabled = locator.isMemcachedEnabled();
        if (memcachedEnabled) {
          try {
            locator.testAndGetMemcachedConnectionStatus();
            memcachedMessage = "enabled";
          }
          catch (HubRuntimeException e) {
            log.error("Error getting memcached connection status", e);
            memcachedMessage = "error";
          }
        }
        else {
          memcachedMessage = "not enabled";
        }
      }

      try {
        String clamdLocation = locator.getConfigPropertyService()._getClamdLocation();
        // A null location means not configured.
        clamdConfigured = clamdLocation != null;
        clamdMessage = clamdConfigured ? "configured" : "not configured";
      }
      catch (HubRuntimeException e) {
        log.error("Error getting clamd configuration", e);
        clamdMessage =  "error";
        clamdConfigured = false;
      }
      if (clamdConfigured) {
        try {
          // Catching both RuntimeException and Error keeps a failing clamd probe from breaking the
          // page. A reachable server gives "enabled" and an unreachable one "failed".
          clamdEnabled = locator.getClamdDAO().isServerAvailable();
          clamdMessage = clamdEnabled ? "enabled" : "failed";
        }
        catch (RuntimeException | Error e) {
          log.error("Error getting clamd connection status", e);
          clamdEnabled = false;
          clamdMessage = "error";
        }
      }
    }

    VelocityContext context = getTemplateEngine().initBasicContext(getRequest());

    String dbStatus;
    String dsStatus;

    boolean success;

    // For example, a database that answers and a lookup that returns null give 200 with dsStatus
    // "no data service".
    if (dataServiceOK && databaseConnectionOK) {
      WebUtil.setWebResponseOK(getRequest(), getResponse());

      dbStatus = "success";
      dsStatus = "success";
      success = true;

      if (ds == null) {
        dsStatus = "no data service";
      }
      else if (!dsAccessible) {
        // An inaccessible service is reported differently depending on whether a service password
        // exists.
        if (ds.hasServicePassword()) {
          dsStatus = "could not access dataservice - check message logs";
        }
        else {
          dsStatus = "no password configured";
        }
      }
    }
    else {
      // If the database test fails, the data service lookup never runs and dataServiceOK stays
      // false, so both statuses read "failed".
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
    // The "as" values are passed with their initial values, false and "could not test".
    context.put("asConfigured", asConfigured);
    context.put("asSuccessMessage", asSuccessMesage);

    getTemplateEngine().evaluate(Template, context, getResponse());
  }
}
