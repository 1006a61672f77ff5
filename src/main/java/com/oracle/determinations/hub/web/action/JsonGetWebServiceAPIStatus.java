/*
 * Reports whether the web services API allows anonymous access. The integer setting is read from
 * the config property service and reduced to a two-state JSON answer under AllowAnonymous,
 * alongside an explicit false Error flag. Any exception is logged and passed to the base handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action to retrieve the restricted/unrestricted status of the web services API property.
 *
 */
public final class JsonGetWebServiceAPIStatus extends JsonAction
{
  /** The action's logger */
  private static final Logger log = LogManager.getLogger(JsonGetWebServiceAPIStatus.class);

  public static final String URI = "/web_service/status";

  /* (non-Javadoc)
   * @see com.oracle.determinations.hub.web.action.JsonAction#submit()
   */
  @Override
  public void submit() throws ServletException, IOException
  {
    // The service is looked up before the try block, so a failure here is not routed through
    // handleException.
    ConfigPropertyService propertyService = ServiceLocator.getInstance().getConfigPropertyService();    
    try
    {
      int webserviceAPISetting = propertyService.getWebServiceAPIStatus();
      // Either of the two anonymous-access constants counts as unrestricted; any other setting
      // value maps to restricted.
      boolean webserviceAPIUnrestricted = webserviceAPISetting == ConfigPropertyService.WEB_SERVICE_API_ALLOW_ANONYMOUS || webserviceAPISetting == ConfigPropertyService.WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY;

      HttpServletResponse response = getResponse();
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
      {
        writer.object();
        // Error is always false on this path; exceptions skip to the catch block and are reported
        // by handleException instead.
        writer.key("Error").value(false);
        writer.key("AllowAnonymous").value(webserviceAPIUnrestricted ? "unrestricted" : "restricted");
        writer.endObject();
      }
    }
    catch(Exception ex)
    {
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }
}
