/*
 * Routes SOAP traffic for the hub. GET serves the WSDL or a 404 page, while POST looks up an
 * action, authenticates it when needed, records the audit and runs it. The outer servlet keeps the
 * template engine and the GSE flag in static fields set by init. It hands each request to a
 * per-tenant OPAHubSoapServletTenant obtained from TenantSingletons. Each tenant object builds its
 * own ActionRegistry, and under external IDCS identity management an OAuth token validator, both
 * reading that static state, so init must have run before the first tenant is created.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.exception.ForceChangePasswordException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LinkedHubAccessDeniedException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.exception.NoActionFoundException;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthTokenValidator;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.AuthorisedSoapAction;
import com.oracle.determinations.hub.web.action.DisplaySlaveSiteErrorAction;
import com.oracle.determinations.hub.web.action.DisplayWsdlAction;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Servlet that dispatches SOAP requests to the {@link Action} implementation found through the
 * {@link ActionRegistry}. If none is found then it returns a 404 Not Found page.
 * <br><br>
 * A separate {@link OPAHubSoapServletTenant} instance is kept for each tenant.
 */
public class OPAHubSoapServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(OPAHubSoapServlet.class);
    /**
     * Shared by every tenant. It is created in init and cleared in destroy, so templates can only
     * be rendered between those two calls.
     */
    private static TemplateEngine templateEngine = null;
    /**
     * Read from the enableGSEOperations init parameter. Boolean.parseBoolean gives false when the
     * parameter is absent or is anything other than "true" ignoring case. Only tenant objects
     * built after init see the value.
     */
    private static boolean enableGSE = false;

    @Override
    public void init(ServletConfig config) throws ServletException {
        templateEngine = new TemplateEngine();
        enableGSE = Boolean.parseBoolean(config.getInitParameter("enableGSEOperations"));
    }

    @Override
    public void destroy() {
        templateEngine = null;
        // Only tenant objects that already exist are destroyed here.
        for (OPAHubSoapServletTenant tenant : TenantSingletons.getExistingSingletons(OPAHubSoapServletTenant.class)) {
            tenant.destroy();
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Each request goes to the current tenant's own instance, so each tenant works with its
        // own registry and validator.
        TenantSingletons.getTenantSingleton(OPAHubSoapServletTenant.class).doGet(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        TenantSingletons.getTenantSingleton(OPAHubSoapServletTenant.class).doPost(request, response);
    }

    /**
     * Per-tenant request handling. The constructor takes the Tenant but reads all its services
     * through ServiceLocator.
     */
    public static class OPAHubSoapServletTenant {
        private ActionRegistry actionRegistry = null;
        /**
         * Stays null unless identity management is external IDCS and the validator was obtained.
         * When it is null, authorised actions are given no validator.
         */
        private OAuthTokenValidator oauth;

        public OPAHubSoapServletTenant(Tenant tenant) {
            actionRegistry = new ActionRegistry(ServiceLocator.getInstance().getConfigPropertyService(), enableGSE);
            try {
                IdentityManagementService idmService = ServiceLocator.getInstance().getIdentityManagementService();
                if (idmService.getIdentityManagement() == IdentityManagement.EXTERNAL_IDCS) {
                    this.oauth = idmService.getIDCSConnection().getTokenValidator();
                }
            } catch (Exception e) {
                // The failure is logged rather than thrown, so the tenant still serves requests
                // with oauth left null.
                log.error("Error initializing IDCS token validator", e);
            }
        }

        public void destroy() {
            actionRegistry = null;
        }

        public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                IOException {
            log.debug("OPAHubSoapServlet GET");
            // Called before any parameter is read, because the servlet API only honours a request
            // encoding that is set before parameters are read.
            WebUtil.setRequestCharacterEncoding(request);
            // A linked hub does not serve SOAP. A GET on it gets an error page rendered by
            // DisplaySlaveSiteErrorAction.
            if (ServiceLocator.getInstance().isLinkedHub()) {
                DisplaySlaveSiteErrorAction.writeSlaveSiteError(request, response, templateEngine);
            } else {
                final String pathInfo = WebUtil.getDecodedUTF8URL(request, true);
                // Only a request to the servlet root that carries a wsdl parameter, e.g. a query
                // of just ?wsdl, shows the WSDL. A GET with any path info, or without that
                // parameter, gets the 404 page.
                if (pathInfo == null && request.getParameter("wsdl") != null) {
                    final Action action = new DisplayWsdlAction();
                    action.init(request, response, templateEngine);
                    try {
                        action.submit();
                    } finally {
                        // The audit is committed even when submit throws.
                        Action.commitAudit(action);
                    }
                } else {
                    final String uri = request.getRequestURI();
                    // The SOAPAction header value, if there is one, is shown on the 404 page
                    // beside the URI.
                    final String soapAction = ActionRegistry.getSOAPActionHeader(request);
                    write404NotFoundPage(response, soapAction, uri);
                }
            }
        }

        public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                IOException {
            log.debug("OPAHubSoapServlet POST");
            Action soapAction = null;
            WebUtil.setRequestCharacterEncoding(request);
            // Declared outside the try so the login-failure catch can mark it as failed. It stays
            // null for actions that are not an AuthorisedSoapAction.
            Audit audit = null;
            boolean auth = false;
            try {
                if (ServiceLocator.getInstance().isLinkedHub()) {
                    // Reported as a client fault but with HTTP status 500. The exception is built
                    // with the master hub URL.
                    SOAPUtil.writeSoapFault(response, "LinkedSiteAccessDenied", new LinkedHubAccessDeniedException(
                            ServiceLocator.getInstance().getMasterHubUrl()), SOAPUtil.SOAP_ERROR_CLIENT, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                // Throws NoActionFoundException when no action matches, and the first catch turns
                // that into the 404 page.
                soapAction = actionRegistry.getSoapAction(request, response, templateEngine);
                if (soapAction instanceof AuthorisedSoapAction) {
                    // Fetched before authenticate so that a login failure, whether returned or
                    // thrown, can be recorded on it.
                    audit = Action.getCurrentAudit(soapAction);
                    if (this.oauth != null) {
                        ((AuthorisedSoapAction) soapAction).setOAuthTokenValidator(this.oauth);
                    }
                    // authenticate either returns false or throws a login exception. Both paths
                    // end in the same LoginFailed fault with status 403.
                    auth = ((AuthorisedSoapAction) soapAction).authenticate();
                    if (!auth) {
                        if (audit != null) {
                            audit.setFail("Login failed");
                        }
                        SOAPUtil.writeSoapFault(response, "LoginFailed", new LoginFailedException(),
                                SOAPUtil.SOAP_ERROR_CLIENT, HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }
            } catch (NoActionFoundException e) {
                write404NotFoundPage(response, e.getSoapAction(), e.getUri());
                return;
            } catch (HubRuntimeException e) {
                // A general hub error becomes a SOAP fault built from the exception itself.
                SOAPUtil.writeSoapFault(response, e);
                return;
            } catch (LoginTokenExpiredException | LoginFailedException | InvalidTokenException e) {
                if (audit != null) {
                    audit.setFail("Login failed");
                }
                SOAPUtil.writeSoapFault(response, "LoginFailed", e, SOAPUtil.SOAP_ERROR_CLIENT, HttpServletResponse.SC_FORBIDDEN);
                return;
            } catch (ForceChangePasswordException e) {
                SOAPUtil.writeSoapFault(response, "PasswordChangeRequired", e, SOAPUtil.SOAP_ERROR_CLIENT, HttpServletResponse.SC_FORBIDDEN);
                return;
            } catch (HubPermissionException e) {
                // Permission errors are reported with the fault code FeatureNotEnabled and status
                // 403.
                SOAPUtil.writeSoapFault(response, "FeatureNotEnabled", e, SOAPUtil.SOAP_ERROR_CLIENT, HttpServletResponse.SC_FORBIDDEN);
                return;
            } finally {
                // Runs on every exit from the try, including the early returns, so failed lookups
                // and logins are audited. soapAction may still be null here.
                Action.commitAudit(soapAction);
            }

            // the action runs outside the fault handling above
            try {
                // Reached only when the lookup and any authentication succeeded. Exceptions from
                // submit propagate to the container, and the audit is committed again in the
                // finally.
                soapAction.submit();
            } finally {
                Action.commitAudit(soapAction);
            }
        }

        private void write404NotFoundPage(HttpServletResponse response, String soapAction, String uri)
                throws IOException {
            // The status is set before the writer is obtained and the body is written.
            WebUtil.setWebResponse(response, HttpServletResponse.SC_NOT_FOUND);

            final VelocityContext ctx = new VelocityContext();
            ctx.put("uri", uri);
            ctx.put("soapAction", soapAction);
            // Either value may be null, as for a GET that has no SOAPAction header.
            templateEngine.evaluate("hub/templates/soap404.vm", ctx, response.getWriter());
        }
    }

}
