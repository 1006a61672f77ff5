/*
 * Handles page requests for each tenant. doGet and doPost open a HubRequestContext and delegate
 * through TenantSingletons to that tenant's OPAHubServletTenant. The tenant object picks an
 * action: the linked-hub error page, the authentication action for "/authenticate", or a registry
 * lookup. It commits the action's audit and then submits it. getLastModified resolves the action
 * the same way with a null response, so that CachingAction timestamps can drive HttpServlet's
 * conditional GET handling. Each tenant object holds the runtime monitor and the updater
 * singletons, and its destroy shuts those updaters down.
 */
package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.runtime.clamav.ClamdAVUpdater;
import com.oracle.determinations.hub.runtime.keystore.KeyStoreCacheUpdater;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatListener;
import com.oracle.determinations.hub.runtime.truststore.TrustStoreCacheUpdater;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.HubRequestContext;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.action.Action;
import com.oracle.determinations.hub.web.action.CachingAction;
import com.oracle.determinations.hub.web.action.DisplaySlaveSiteErrorAction;
import com.oracle.determinations.hub.web.action.WebMessage;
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
 * General servlet for all Hub requests initialised at start and processed based on the URL.
 *
 *
 * @see com.oracle.determinations.hub.web.action.Action
 */
public class OPAHubServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(OPAHubServlet.class);

    /**
     * Set by init and shared by every tenant object; both the servlet's destroy and each tenant
     * object's destroy set it to null.
     */
    private static TemplateEngine templateEngine;

    /**
     * For every tenant, a single tenant instance will be created. This gives an instance of several services,
     * the action registry and the cache updaters.
     */
    public static final class OPAHubServletTenant {

        private HubRuntimeMonitor monitor;
        private HubRuntimeMonitorHeartbeatListener deploymentStatsAggregationListener = null;
        private TrustStoreCacheUpdater trustStoreUpdater;
        private KeyStoreCacheUpdater privateKeyStoreUpdater;
        private ClamdAVUpdater clamdAVUpdater;
        private ActionRegistry actionRegistry;

        // requests on this path are handled by the authentication action
        private static final String EXTERNAL_AUTH_PATH = "/authenticate";

        /**
         * The tenant is used here only for the log line. The other fields are the process-wide
         * instances returned by each class's getInstance.
         */
        public OPAHubServletTenant(Tenant tenant) {
            log.warn("OPAHubServlet started for " + tenant.getName());

            // initialise application singletons
            this.actionRegistry = new ActionRegistry(ServiceLocator.getInstance().getConfigPropertyService());
            this.monitor = HubRuntimeMonitor.getInstance();
            this.trustStoreUpdater = TrustStoreCacheUpdater.getInstance();
            this.privateKeyStoreUpdater = KeyStoreCacheUpdater.getInstance();
            this.clamdAVUpdater = com.oracle.determinations.hub.runtime.clamav.ClamdAVUpdater.getInstance();
        }

        /**
         * An action is chosen first, its audit is committed, and only then is it submitted. Lookup
         * failures either redirect to the start page or answer 403 before anything is submitted.
         */
        void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            Action action = null;

            // Ensure the request character encoding is set before reading any of
            // its parameters
            WebUtil.setRequestCharacterEncoding(request);

            try {
                // Check if the Hub is linked, if so inform the user the
                // functionality is no longer available from this Hub
                if (ServiceLocator.getInstance().isLinkedHub()) {
                    // On a linked hub, the error action is built and initialized directly instead
                    // of coming from the registry, whatever path was requested.
                    action = new DisplaySlaveSiteErrorAction();
                    action.init(request, response, templateEngine);
                } else if (EXTERNAL_AUTH_PATH.equals(request.getServletPath())) {
                    action = actionRegistry.getAuthAction(request, response, templateEngine);
                } else {
                    action = actionRegistry.getAction(request, response, templateEngine);
                }
            } catch (ServletException e) {
                // When the response is not yet committed, the error is stored as a session page
                // message and the browser is redirected to the web application root so that the
                // message can be shown there. When it is already committed, the method returns
                // without writing anything.
                if (!response.isCommitted()) {
                    final WebMessage message =
                            new WebMessage(new LocalizableMessage("Could not get action for path '{0}'",
                                                                  new Object[] {
                                                                                 WebUtil.getDecodedUTF8URL(request, true) }),
                                    WebMessage.ERROR);
                    WebUtil.setSessionPageMessage(request, message);
                    final String start = WebUtil.getWebAppURL(request, "/");
                    response.sendRedirect(response.encodeRedirectURL(start));
                }
                return;
            } catch (final HubPermissionException e) {
                // Only the status is set; no body or redirect is written.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            } finally {
                // This runs on every exit from lookup, so the action may still be null when its
                // audit is committed.
                Action.commitAudit(action);
            }

            try {
                action.submit();
            } catch (final Throwable t) {
                // A failure after the response is committed is dropped without logging, since no
                // error page can replace output already sent.
                if (response.isCommitted()) {
                    return;
                }

                log.error("An error occurred, throwing servlet exception", t);

                throw new ServletException("An error occurred", t);
            } finally {
                Action.commitAudit(action);
            }
        }

        /**
         * HttpServlet calls this before handling a GET; returning -1 means no timestamp, so the
         * page is always regenerated. The registry is called with a null response, and unlike
         * doAction no linked-hub check is made. A failed lookup returns -1 and leaves doAction to
         * report the error.
         */
        protected long getLastModified(final HttpServletRequest request) {
            WebUtil.setRequestCharacterEncoding(request);
            Action action = null;
            try {
                if (EXTERNAL_AUTH_PATH.equals(request.getServletPath())) {
                    action = actionRegistry.getAuthAction(request, null, templateEngine);
                } else {
                    action = actionRegistry.getAction(request, null, templateEngine);
                }
            } catch (final ServletException | IOException | HubPermissionException e) {
                // We don't really need to care here, the error will be thrown
                // by doGet

                // Just don't say we have a last modified
                return -1;
            }

            try {
                // Only a CachingAction supplies a timestamp; any other action, or a failure while
                // reading the timestamp, gives -1.
                if (action instanceof CachingAction) {
                    final long lastModified = ((CachingAction) action).getLastModified();
                    return lastModified;
                } else
                    return -1;
            } catch (final Throwable t) {
                log.error("An error occurred determining lastModified time", t);

                // Just don't say we have a last modified
                return -1;
            }

        }

        /**
         * Each updater is shut down through its static shutdown method, and only when this tenant
         * object holds a reference to it. The heartbeat listener is removed only if both it and
         * the monitor are present. The shared template engine is also cleared.
         */
        public void destroy() {
            if (monitor != null && deploymentStatsAggregationListener != null)
                monitor.removeHeartbeatListener(deploymentStatsAggregationListener);
            deploymentStatsAggregationListener = null;

            if (privateKeyStoreUpdater != null)
                KeyStoreCacheUpdater.shutdown();

            if (trustStoreUpdater != null)
                TrustStoreCacheUpdater.shutdown();

            if (clamdAVUpdater != null)
                ClamdAVUpdater.shutdown();
            monitor = null;

            privateKeyStoreUpdater = null;
            trustStoreUpdater = null;
            clamdAVUpdater = null;

            templateEngine = null;
        }
    }

    /**
     * Servlet initialisation.
     */
    public void init(final ServletConfig config) throws ServletException {
        // instances which are not tenant-specific
        OPAHubServlet.log.warn("OPAHubServlet started");
        templateEngine = new TemplateEngine();
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        // The request context is closed when doAction returns or throws, so it lasts for exactly
        // one request.
        try (HubRequestContext context = new HubRequestContext()) {
            doAction(request, response);
        }

    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        try (HubRequestContext context = new HubRequestContext()) {
            doAction(request, response);
        }
    }

    public void doAction(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        TenantSingletons.getTenantSingleton(OPAHubServletTenant.class)
                .doAction(request, response);
    }

    protected long getLastModified(final HttpServletRequest request) {
        // The same per-tenant object that handles the request also answers the timestamp query.
        return TenantSingletons.getTenantSingleton(OPAHubServletTenant.class)
                .getLastModified(request);
    }

    public void destroy() {
        // Only tenant objects that already exist are destroyed, and then the shared engine is
        // cleared.
        for (OPAHubServletTenant tenant : TenantSingletons.getExistingSingletons(OPAHubServletTenant.class)) {
            tenant.destroy();
        }
        templateEngine = null;
    }
}
