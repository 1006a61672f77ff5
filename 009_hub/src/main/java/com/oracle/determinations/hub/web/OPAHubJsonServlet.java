/*
 * Serves JSON requests, and mobile requests under the /mobile servlet path, by handing every GET
 * and POST to a per-tenant OPAHubJsonServletTenant obtained from TenantSingletons. That tenant
 * object checks the request for illegal characters, asks its ActionRegistry for an action, calls
 * authorize() on JsonAction results, and only then calls submit(). Each rejection is written as a
 * JSON fault with status 500 or 403, and the method returns. The TemplateEngine is one static
 * field created in init and shared by every tenant object, so init must run before requests are
 * served.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.JsonAction;
import com.oracle.determinations.hub.web.action.JsonError;
import com.oracle.determinations.util.localization.LocalizableMessage;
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

/**
 * Dispatches requests for JSON responses to Actions that implement the JsonAction interface.
 */
public class OPAHubJsonServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = LogManager.getLogger(OPAHubJsonServlet.class);

    /**
     * Static and shared by all tenant objects; set in init and cleared in destroy.
     */
    private static TemplateEngine templateEngine;
    
    public static class OPAHubJsonServletTenant {
        /**
         * Built once in the constructor from the config property service and dropped in destroy;
         * every lookup in doAction goes through it.
         */
        private ActionRegistry actionRegistry;
    
        /**
         * Creates the action registry and, when logging is configured, the action logger.
         * 
         * @param tenant
         *            Not used.
         */
        public OPAHubJsonServletTenant(Tenant tenant) {
            final ConfigPropertyService propService = ServiceLocator.getInstance().getConfigPropertyService();
            this.actionRegistry = new ActionRegistry(propService);
            // A HubRuntimeException while reading the logging configuration is logged and rethrown
            // unchecked, so the tenant object is not created at all.
            try {
                boolean acsLogging = propService._hasLoggingConfiguration();
                // Without a logging configuration actionLogger stays null, and mobile actions are
                // then built with a null logger.
                if (acsLogging) {
                    actionLogger = ActionCaptureServiceActionLogger.getInstance();
                }
            } catch (HubRuntimeException e) {
                log.error("Error creating logging service", e);
                throw new RuntimeException("Error creating logging service");
            }

            log.warn("OPAHubJsonServlet started");
        }
    
        /**
         * Used only for mobile action lookups; null unless logging is configured.
         */
        private ActionLogger actionLogger;
        /**
         * Gets an action from the registry with the path specified in the
         * request and then dispatches the action.
         * 
         * @param request
         * @param response
         */
        private void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Set before any parameter is read, including by the illegal-character check below,
            // because the servlet API ignores the encoding once parameters have been parsed.
            WebUtil.setRequestCharacterEncoding(request);
            Action action = null;
            Audit audit = null;
            try {
                // A request rejected here gets a 500 JSON fault with the exception message and
                // returns before any action is looked up, so no audit is created or committed.
                WebUtil.checkRequestForXSS(request);
            } catch (HubRuntimeException e) {
                log.info("Error handling JSON request", e);
                try {
                    JSONUtil.writeJsonFault(
                        response,
                        e.getMessage(),
                        new JsonError("JSON request contains illegal characters", null, null),
                        (byte) 2, 500);
                } catch (IOException ex) {
                    throw new ServletException(ex);
                }
                return;
            }
            try {
                // Requests whose servlet path is /mobile get an action built with the action
                // logger; all others get a plain JSON action.
                if (isMobileContext(request)) {
                    action = actionRegistry.getMobileAction(request, response, templateEngine, actionLogger);
                } else {
                    action = actionRegistry.getJsonAction(request, response, templateEngine);
                }
                // Actions that are not JsonAction skip authorization and go straight on to submit.
                if (action instanceof JsonAction) {
                    audit = Action.getCurrentAudit(action);
                    // A false result marks the audit as failed for lack of permission and answers
                    // 403; the finally block below still commits that audit.
                    boolean auth = ((JsonAction) action).authorize();
                    if (!auth) {
                        if (audit != null) {
                            audit.setFailNoPermission();
                        }
                        JSONUtil.writeJsonFault(
                            response,
                            "You do not have permission to perform that action",
                            new HubPermissionException(
                                new LocalizableMessage("You do not have permission to perform the operation.")
                        ), (byte) 2, 403);
                        return;
                    }
                }
            } catch (ServletException e) {
                log.error("Error getting JSON action", e);
                JsonError message =
                    new JsonError("Could not get JSON action for path", new Object[] { WebUtil
                        .getDecodedUTF8URL(request, true) }, new String[] {
                        "Path"
                    });
                try {
                    JSONUtil.writeJsonFault(response, e.getMessage(), message, (byte) 2, 500);
                } catch (IOException ex) {
                    throw new ServletException(ex);
                }
                return;
            } catch (HubPermissionException e) {
                if (audit != null) {
                    audit.setFail(e);
                }
                try {
                    JSONUtil.writeJsonFault(response, e.getMessage(), e, (byte) 2, 403);
                } catch (IOException ex) {
                    throw new ServletException(ex);
                }
                return;
            } finally {
                // Runs on every exit from the lookup block, including the early returns, so on the
                // normal path the audit is committed once before submit and again after it.
                Action.commitAudit(action);
            }
            try {
                // Any throwable from submit is logged and rethrown wrapped in a ServletException,
                // leaving the error response to the container.
                action.submit();
            } catch (Throwable t) {
                log.error("Error executing JSON action", t);
                throw new ServletException("An error occurred", t);
            } finally {
                Action.commitAudit(action);
            }
        }
    
        private boolean isMobileContext(HttpServletRequest request) {
            String servletPath = request.getServletPath();
            // Exact match only: a servlet path of "/mobile" selects the mobile lookup, while
            // "/json" or "/mobile2" do not.
            return "/mobile".equals(servletPath);
        }
        
        public void destroy() {
            this.actionRegistry = null;
        }
    }

    /**
     * Creates a new TemplateEngine.
     * 
     * @param config
     *            Not used.
     * @throws ServletException
     */
    public void init(ServletConfig config) throws ServletException {
        // Created before requests are served; every tenant object passes this one engine to its
        // registry.
        templateEngine = new TemplateEngine();
        log.warn("OPAHubJsonServlet started");
    }

    public void destroy() {        
        // Only tenant objects that already exist are destroyed; none is created by this loop.
        for(OPAHubJsonServletTenant tenant : TenantSingletons.getExistingSingletons(OPAHubJsonServletTenant.class)) {
            tenant.destroy();
        }

        templateEngine = null;
    }
    
    /**
     * Gets an action from the registry with the path specified in the request
     * and then dispatches the action.
     * 
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doAction(request, response);        
    }

    /**
     * Gets an action from the registry with the path specified in the request
     * and then dispatches the action.
     * 
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doAction(request, response);
    }
    
    public void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Resolved again on each call, so each request goes to the object of the tenant that
        // TenantSingletons currently reports.
        OPAHubJsonServletTenant tenant = (OPAHubJsonServletTenant) TenantSingletons.getTenantSingleton(OPAHubJsonServletTenant.class);
        tenant.doAction(request, response);
    }
}
