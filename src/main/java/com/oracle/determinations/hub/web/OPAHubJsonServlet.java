/*
 * Serves actions that answer in JSON, with one OPAHubJsonServletTenant per tenant. GET and POST
 * both go to doAction, which asks TenantSingletons for the current tenant's object and hands the
 * request to it. That object sets the request encoding and rejects requests that fail the XSS
 * check or that reach a linked hub. It then resolves an action from its ActionRegistry, authorizes
 * JsonActions and submits the action, writing each failure as a JSON fault with its own status
 * code. The static template engine is created in init and shared by every tenant's object; destroy
 * tears down each existing tenant object before clearing it.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.exception.HubNotLoggedInException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LinkedHubAccessDeniedException;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.JsonAction;
import com.oracle.determinations.hub.web.action.JsonError;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.logging.ActionLogger;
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
 * Handles requests for actions which return JSON responses.
 *
 *
 */
public class OPAHubJsonServlet extends HttpServlet {
        
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = LogManager.getLogger(OPAHubJsonServlet.class);	
    /**
     * Set by init and read by every tenant's doAction when actions are resolved; it is null after
     * destroy.
     */
    private static TemplateEngine templateEngine;
    
    /** 
     * For every tenant, a single tenant instance will be created. This gives an instance of ActionRegistry 
     * and ActionLogger for each tenancy. 
     */    
    public static class OPAHubJsonServletTenant {
    		
    	/**
    	 * Registry of all actions available from this servlet running the current tenancy.
    	 */
    	private ActionRegistry actionRegistry;
    		
    	/**
    	 * ActionLogger of this tenancy.
    	 */
    	private ActionLogger actionLogger;
    		
        /**
         * Builds this tenant's registry from the config property service. The action logger is set
         * only when the property service reports a logging configuration; otherwise it stays null
         * and is passed on as null to mobile actions. A HubRuntimeException from that check is
         * logged and rethrown as an unchecked exception, so constructing the tenant object fails.
         */
        public OPAHubJsonServletTenant(Tenant tenant) {
        		
        	ConfigPropertyService propService = ServiceLocator.getInstance().getConfigPropertyService();
            actionRegistry = new ActionRegistry(propService);
            
            try {
                boolean acsLogging = propService._hasLoggingConfiguration();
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
         * The steps run in a fixed order: encoding, XSS check, linked-hub check, action lookup
         * with authorization, then submit. Each rejection writes a JSON fault and returns before
         * any action is submitted.
         */
        void doAction(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
	
            // Ensure the request character encoding is set before reading any of
            // its parameters
            WebUtil.setRequestCharacterEncoding(request);
            
            // Scan for illegal characters found in script tags, reject the request
            // if they are present.
            try {
                // A request that fails this check gets status 500 with the client error type. An
                // IOException while writing that fault is rethrown as a ServletException, because
                // no further response can be sent.
                WebUtil.checkRequestForXSS(request);
            } catch (HubRuntimeException e) {
                log.info("Error handling JSON request", e);
                final JsonError message = new JsonError("JSON request contains illegal characters", null, null);
                try {
                    JSONUtil.writeJsonFault(response, e.getMessage(), message, JSONUtil.JSON_ERROR_CLIENT,
                                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException ex) {
                    throw new ServletException(ex);
                }
                return;
            }
            
            // Check if the Hub is linked, if so inform the client the
            // functionality is no longer available from this Hub
            if (ServiceLocator.getInstance().isLinkedHub()) {
                // Status 410 tells the client that this hub no longer serves the call, and the
                // fault message carries the master hub URL taken from the service locator.
                final JsonError message = new JsonError("LinkedHubAccessDenied", null, null);
                JSONUtil.writeJsonFault(response,
                                        LinkedHubAccessDeniedException.getMessage(ServiceLocator.getInstance()
                                                                                                .getMasterHubUrl()),
                                        message, JSONUtil.JSON_ERROR_CLIENT,
                                        HttpServletResponse.SC_GONE);
                return;
            }
            
            Action action = null;
            Audit audit = null;
            try {
                // Only a servlet path of exactly "/mobile" takes the mobile branch, which also
                // receives the tenant's action logger; that logger may be null.
                if (isMobileContext(request)) {
                    action = actionRegistry.getMobileAction(request, response, templateEngine, actionLogger);
                } else {
                    action = actionRegistry.getJsonAction(request, response, templateEngine);
                }
                
                // Only JsonAction instances are authorized here. The audit is fetched first so
                // that a refusal can be recorded as a no-permission failure before the 403 fault
                // is written.
                if (action instanceof JsonAction) {
                    audit = Action.getCurrentAudit(action);
                    final boolean auth = ((JsonAction) action).authorize();
                    if (!auth) {
                        if (audit != null) {
                            audit.setFailNoPermission();
                        }
                        JSONUtil.writeJsonFault(response, "You do not have permission to perform that action",
                                                new HubPermissionException(
                                                                           new LocalizableMessage("You do not have permission to perform the operation.")),
                                                JSONUtil.JSON_ERROR_CLIENT,
                                                HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }
            } catch (ServletException e) {
                // A lookup failure is reported as 500, and the decoded request URL is attached
                // under the key "Path" so the client can see which path failed.
                log.error("Error getting JSON action", e);
                final JsonError message = new JsonError("Could not get JSON action for path",
                                                        new Object[] { WebUtil.getDecodedUTF8URL(request, true), },
                                                        new String[] { "Path" });
                try {
                    JSONUtil.writeJsonFault(response, e.getMessage(), message, JSONUtil.JSON_ERROR_CLIENT,
                                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException ex) {
                    throw new ServletException(ex);
                }
                return;
            } catch (HubNotLoggedInException e) {
                // The audit is set only when lookup succeeded and the action was a JsonAction, so
                // it may be null when this exception comes from the lookup itself.
                if (audit != null) {
                    audit.setFail(e);
                }
                
                try {
                    JSONUtil.writeJsonFault(response, "Unauthorized", e, JSONUtil.JSON_ERROR_CLIENT,
                                            HttpServletResponse.SC_UNAUTHORIZED);
                } catch (IOException ex) {
                    throw new ServletException(ex);
                }
                return;
            } catch (HubPermissionException e) {
                if (audit != null) {
                    audit.setFail(e);
                }
                
                try {
                    JSONUtil.writeJsonFault(response, "Forbidden", e, JSONUtil.JSON_ERROR_CLIENT,
                                            HttpServletResponse.SC_FORBIDDEN);
                } catch (IOException ex) {
                    throw new ServletException(ex);
                } 
                return;
            } finally {
                // This finally runs on every exit from lookup, including the early returns above,
                // so commitAudit may receive a null action.
                Action.commitAudit(action);
            }
            
            try {
                // This is reached only when no branch above returned. Any Throwable from submit is
                // logged and wrapped in a ServletException, and the audit is committed again
                // afterwards.
                action.submit();
            } catch (Throwable t) {
                log.error("Error executing JSON action", t);
                throw new ServletException("An error occurred", t);
            } finally {
            	Action.commitAudit(action);
            }
        }

        /**
         * The match is exact; for example, a servlet path of "/json" takes the JSON branch
         * instead.
         */
        private boolean isMobileContext(final HttpServletRequest request) {
            return "/mobile".equals(request.getServletPath());
        }
        
        /**
         * Only the registry is released; the action logger reference is kept.
         */
        public void destroy() {
        		actionRegistry = null;
        }
    }
    
    /**
     * Servlet initialisation.
     */
    public void init(ServletConfig config) throws ServletException {
        // instances which are not tenant-specific
        this.templateEngine = new TemplateEngine();
        
        log.warn("OPAHubJsonServlet started");
    }
        
    public void destroy() {
    		// Only tenant objects that already exist are destroyed. The shared engine is cleared
    		// after all of them.
    		for (OPAHubJsonServletTenant tenant : TenantSingletons.getExistingSingletons(OPAHubJsonServletTenant.class)) {
    			tenant.destroy();
    		}
    		templateEngine = null;
    }    
    
    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    		doAction(request, response);
    }
    
    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    		doAction(request, response);
    }

	public void doAction(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Every GET and POST goes through this call, so each request is handled by the object
        // belonging to the current tenant.
        TenantSingletons.getTenantSingleton(OPAHubJsonServletTenant.class).doAction(request, response);
	}

}
