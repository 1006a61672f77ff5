/*
 * Reports whether a data service endpoint can be reached. submit works in two phases. First it
 * checks the login and, when the constructor was given an ID, loads that service; a failure there
 * writes an error response and returns. Then it writes a JSON success object with a timestamp and
 * a service_status. A status_detail is added when the access test failed with a
 * DataServiceAccessException message. The no-argument constructor leaves the service null, which
 * gives the status "No service".
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tests whether a data service endpoint is accessible.
 * @see com.oracle.determinations.hub.model.MetaDataEndPointRegistry#confirmAccessible(DataService)
 */
public class JsonTestEndpoint extends JsonAction {

  private static final Logger log = LogManager.getLogger(JsonTestEndpoint.class);

  /**
   * Request path constant for this action.
   */
  public static final String URI =  "/data/testendpoint";
  private final String m_ServiceId;

  public JsonTestEndpoint() {
    m_ServiceId = null;
  }

  public JsonTestEndpoint(final String serviceId) {
    m_ServiceId = serviceId;
  }

  @Override
  public void submit() throws ServletException, IOException {
    log.debug("submit");
    HttpServletResponse response = getResponse();

    PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);

    DataService service = null;
    try {
      assertLoggedIn(ctx);
      final DataServiceService serviceService = ServiceLocator.getInstance().getDataServiceService();
      if (m_ServiceId != null) {
        // The ID comes as a string. A non-numeric value makes Integer.valueOf throw, which the
        // generic catch below passes to handleException.
        Integer id = Integer.valueOf(m_ServiceId);
        service = serviceService.getById(id, ctx);
      }
    } catch (HubPermissionException e) {
      handlePermissionsException(e);
      return;
    } catch (HubRuntimeException e) {
      log.error("Error getting connection " + e.toString(), e);
      try {
        // A HubRuntimeException is written straight out as a JSON fault rather than through
        // handleException. If that write fails, the IOException is rethrown wrapped in a
        // ServletException.
        JSONUtil.writeJsonFault(response, e, (byte) 2);
      } catch (IOException ex) {
        log.error("Error writing Json fault", ex);
        throw new ServletException(ex);
      }
      return;
    } catch (Exception e) {
      log.error("Cannot retrieve connection " + e.toString(), e);
      handleException(e);
      return;
    }

    try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
      writer.object();
      final String timestamp = JSONUtil.getCurrentDateTime();
      writer.key("timestamp").value(timestamp);

      if (service == null) {
        writer.key("service_status").value("No service");
      } else {
        // Starts false, so any exception during the check reports "Access test failed". Only a
        // DataServiceAccessException also supplies a detail message.
        boolean serviceAccessible = false;
        String detail = null;
        try {
          serviceAccessible = MetaDataEndPointRegistry.getInstance().confirmAccessible(service);
        } catch (DataServiceAccessException e) {
          detail = e.getMessage();
        } catch (Exception e) {
          log.error("Unexpected error while checking if accessible", e);
        }

        // The password check takes precedence over the test result. A RightNow-type service with
        // no encoded password reports "No password" even when the access test passed.
        if (service.isRightNowType() && service.getEncodedServicePassword() == null) {
          writer.key("service_status").value("No password");
        } else if(!serviceAccessible) {
          writer.key("service_status").value("Access test failed");
          if (detail != null)
          {
            //Replace any \n with spaces to avoid breaks in the string
            detail = detail.replace("\n", " ");
            writer.key("status_detail").value(detail);
          }
        } else {
          writer.key("service_status").value("Access test passed");
        }
      }
      writer.endObject();
    } catch (IOException e) {
      log.error("JSON Exception", e);
      // Write failures become a ServletException, while other errors go to handleException.
      throw new ServletException(e);
    } catch (Exception e) {
      log.error("Error testing endpoint", e);
      handleException(e);
    }
    // Reached after the writer has closed, including when handleException was called inside the
    // try.
    response.flushBuffer();
    log.debug("JsonTestEndpoint finished");
  }
}
