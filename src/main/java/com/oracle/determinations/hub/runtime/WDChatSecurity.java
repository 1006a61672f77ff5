/*
 * Decides whether an HTTP request may use the chat service. It returns null to allow the request,
 * or an error carrying 403 when the current feature set disables chat, 401 or 403 from the role
 * check, or 500 for any other failure. The public constructor registers feature-set and
 * identity-management listeners with HubRuntimeMonitor so both stay current, and destroy removes
 * them again. The package constructor takes fixed values and registers nothing.
 */
package com.oracle.determinations.hub.runtime;

import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.runtime.cloud.AuthenticationValidation;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.web.platform.plugins.ChatSecurityPlugin;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTUnauthorizedException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WDChatSecurity implements ChatSecurityPlugin
{
  private static final Logger LOGGER = LogManager.getLogger(WDChatSecurity.class);
  /**
   * Stays null under the package constructor, so destroy then does nothing.
   */
  private HubRuntimeMonitor monitor = null;
  private AuthenticationValidation authenticationValidator = null;
  private HubFeatureSet hubFeatureSet;

  private HubRuntimeFeatureSetChangeListener hubFeatureSetListener;
  private HubRuntimeIdentityManagerChangeListener idcsListener = null;

  public WDChatSecurity()
  {
    monitor = HubRuntimeMonitor.getInstance();
    authenticationValidator = new AuthenticationValidation();

    hubFeatureSetListener = new HubRuntimeFeatureSetChangeListener()
    {
      @Override
      public void notify(final HubRuntimeFeatureSetChangeEvent event)
      {
        hubFeatureSet = event.getFeatureSet();
      }
    };
    // Registration returns the current feature set, which seeds the field so validateRequest works
    // before any change event arrives.
    hubFeatureSet = monitor.addHubFeatureSetChangeListener(hubFeatureSetListener);

    idcsListener = new HubRuntimeIdentityManagerChangeListener()
    {
      @Override
      public void notify(final HubRuntimeIdentityManagerChangeEvent event)
      {
        authenticationValidator.updateIdentityManagement(event.identityManagement);
      }
    };
    // In the same way, the identity-management value returned on registration is handed to the
    // validator at once.
    this.authenticationValidator.updateIdentityManagement(monitor.addIdentityManagementChangeListener(idcsListener));
  }

  /**
   * hubFeatureSet must not be null here, or validateRequest throws a NullPointerException on its
   * first check.
   */
  WDChatSecurity(HubFeatureSet hubFeatureSet, AuthenticationValidation authenticationValidator)
  {
    this.hubFeatureSet = hubFeatureSet;
    this.authenticationValidator = authenticationValidator;
  }

  /**
   * Each listener is removed and its field nulled, so a second call removes nothing.
   */
  public void destroy()
  {
    if (monitor != null)
    {
      if (idcsListener != null)
      {
        monitor.removeIdentityManagementChangeListener(idcsListener);
        idcsListener = null;
      }
      if (hubFeatureSetListener != null)
      {
        monitor.removeHubFeatureSetChangeListener(hubFeatureSetListener);
        hubFeatureSetListener = null;
      }
      monitor = null;
    }
  }

  public com.oracle.determinations.interview.engine.data.error.Error validateRequest(HttpServletRequest httpRequest)
  {
    String uri = httpRequest.getPathInfo();
    // The feature check runs before authentication, so a disabled service answers 403 even to
    // unauthenticated callers.
    if (!hubFeatureSet.isEnabledChatService())
    {
      LOGGER.info("Access to disabled Chat Service '" + uri + "'");
      return new HTTPResponseError(403);
    }

    try
    {
      authenticationValidator.verifyRequestRole(httpRequest, "Chat Service");
      return null;
    }
    catch (RESTUnauthorizedException ex)
    {
      LOGGER.info("Unauthorized access to URI '" + uri + "'", ex);
      return new HTTPResponseError(ex.getMessage(), 401);
    }
    catch (RESTForbiddenException ex)
    {
      LOGGER.info("Forbidden access to URI '" + uri + "'", ex);
      return new HTTPResponseError(ex.getMessage(), 403);
    }
    catch (Exception ex)
    {
      LOGGER.error("Error while validating authentication for '" + uri + "'", ex);
      // Only the status is returned to the caller, while the exception itself goes to the log.
      return new HTTPResponseError(500);
    }
  }
}
