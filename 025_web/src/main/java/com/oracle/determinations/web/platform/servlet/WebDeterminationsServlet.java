/*
 * Serves interview requests: at start-up it loads configuration, builds one shared servlet context
 * and registers plugin event handlers. Each GET or POST gets or creates a per-session
 * LocalSessionContext kept in the HttpSession, fires an on-request event, and looks up an Action
 * by the action segment of the request URI. The session is then validated, and the action builds a
 * Response: getResource for GET, submit with the request parameters for POST. doResponse fires an
 * on-write-response event that may swap the Response, then writes it according to its type. Any
 * Throwable is turned into an error Response by ErrorRenderer and written through the same
 * doResponse path.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.web.platform.context.ServletContextProxy;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.actions.Action;
import com.oracle.determinations.web.platform.controller.actions.ActionRegistry;
import com.oracle.determinations.web.platform.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.web.platform.controller.responses.DisplayErrorScreenResponse;
import com.oracle.determinations.web.platform.controller.responses.DisplayResourceResponse;
import com.oracle.determinations.web.platform.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.web.platform.controller.responses.ExternalRedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.FourOhFourResponse;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.eventmodel.events.OnRequestEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnWriteResponseEvent;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnRequestEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnWriteResponseEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.ServletEventHandler;
import com.oracle.determinations.web.platform.exceptions.error.CookiesDisabledError;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletRegisterArgs;
import com.oracle.determinations.web.platform.resources.DefaultResourceLoader;
import com.oracle.determinations.web.platform.templatingengine.ErrorRenderer;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Acts as its own EventDispatchContainer: it passes itself to EventUtils.fireEvent, and the
 * dispatcher it exposes is the one filled with plugin handlers in initPlugins.
 */
public class WebDeterminationsServlet extends HttpServlet implements EventDispatchContainer {


    private static final long serialVersionUID = -8341381076238048784L;
	/**
	 * Session attribute holding the LocalSessionContext. Its presence is also what
	 * checkCookiesEnabled treats as proof of an existing server session.
	 */
	static final String CONTEXT_KEY = "SessionContext";
    private static final String CONFIG_FILE_NAME = "application.properties";
    private static final String CONFIG_FILE_RESOURCE_PATH = "configuration";

    private static final String GET_REQUEST_TYPE = "GET";
    private static final String POST_REQUEST_TYPE = "POST";

    /**
     * Chunk size shared by the character copy loops for screens and text resources and by the byte
     * copy loop for binary resources.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Built once in init and shared by every request and session; each new LocalSessionContext
     * receives it as its config.
     */
    private WebDeterminationsServletContext context;

    private static final Logger logger = Logger.getLogger(WebDeterminationsServlet.class);
    /**
     * The marker query parameter (CookieSet=true) is added to the cookie-test redirect; the dummy
     * cookie uses OWDDummyCookie as both its name and its value.
     */
    static final String OWD_DUMMY_COOKIE_QPARAM = "CookieSet";
    static final String OWD_DUMMY_COOKIE_QVAL = "true";
    static final String OWD_DUMMY_COOKIE = "OWDDummyCookie";

    /**
     * Stays null until initPlugins runs at the end of init.
     */
    private EventDispatcher eventDispatcher;

    @Override
    public void init(ServletConfig servletConfig)
            throws ServletException {
        // Runs before anything else so the inherited servlet config is stored before the context
        // is built from it.
        super.init(servletConfig);
        // Resolves to "configuration/application.properties".
        String path = CONFIG_FILE_RESOURCE_PATH + "/" + CONFIG_FILE_NAME;
        HaleyExtendedProperties configProperties = new DefaultResourceLoader().loadProperties(path, true);
        context = new WebDeterminationsServletContext(new ServletContextProxy(servletConfig.getServletContext()),
                                                      configProperties);
        // Must follow context creation, because the plugin registry and the register args both
        // come from the context.
        initPlugins();
    }

    private void initPlugins() {
        // Maps each event class to the handler interface that receives it; the dispatcher is built
        // before any plugin is registered.
        HashMap eventsAndHandlers = new HashMap(2);
        eventsAndHandlers.put(OnRequestEvent.class, OnRequestEventHandler.class);
        eventsAndHandlers.put(OnWriteResponseEvent.class, OnWriteResponseEventHandler.class);
        eventDispatcher = new EventDispatcher(eventsAndHandlers);
        List plugins = context.getPluginRegistry().instantiatePlugins(WebDeterminationsServletPlugin.class,
                                                                      new WebDeterminationsServletRegisterArgs(context));
        for (Object obj: plugins) {
            // Only plugins implementing ServletEventHandler are registered; any other plugin is
            // logged at WARN and dropped.
            if (ServletEventHandler.class.isAssignableFrom(obj.getClass())) {
                eventDispatcher.registerHandler((ServletEventHandler)obj);
                logger.info("Registering Interview Session event handler: " + obj.toString());
            } else {
                logger.log(Level.WARN,
                            "An unrecognised plugin of " + obj.getClass().toString() +
                            " was registered against the servlet - ignoring.");
            }
        }
    }

    protected void doGet(HttpServletRequest httpServletRequest,
                         HttpServletResponse httpServletResponse) throws ServletException, IOException {
        try {
            // If the container passes a different request type, the ClassCastException is caught
            // below and rendered as an error screen.
            WebDeterminationsServletRequest request = (WebDeterminationsServletRequest)httpServletRequest;
            // Check we have a session cookie and forward onto processing request
            if (checkCookiesEnabled(request, httpServletResponse) == false)
                return;
            // Runs only after the cookie check, so a session's LocalSessionContext first appears
            // on the request that passes the check.
            LocalSessionContext ctx = getOrCreateContext(httpServletRequest.getContextPath(), context, httpServletRequest);
            // fire 'on request' event
            EventUtils.fireEvent(this, new OnRequestEvent(ctx, httpServletRequest, GET_REQUEST_TYPE));
            URI requestURI = request.getInteractiveRequestURI();
            logger.debug("Processing uri: '" + requestURI.toString() + "'");
            Action action = ActionRegistry.getAction(requestURI.getAction());
            //check that the session was still valid (if required) for the request
            ctx.validateRequest(requestURI, action.requiresSession());
            logger.debug("Processing matching action: '" + action.getClass().getCanonicalName() + "'");
            Response response = action.getResource(ctx, requestURI);
            doResponse(response, request.getContextPath(), httpServletResponse);
        } catch (Throwable e) {
            doException(httpServletRequest, httpServletResponse, e);
        }
    }

    protected void doPost(HttpServletRequest httpServletRequest,
                          HttpServletResponse httpServletResponse) throws ServletException, IOException {
        try {
            // Unlike GET, the URI is read before the session context is fetched, and the cookie
            // test is skipped.
            WebDeterminationsServletRequest request = (WebDeterminationsServletRequest)httpServletRequest;
            // no session cookie check is made for POST requests
            URI requestURI = request.getInteractiveRequestURI();
            logger.debug("Processing uri: '" + requestURI.toString() + "'");
            LocalSessionContext ctx = getOrCreateContext(request.getContextPath(), context, request);
            // fire 'on request' event
            EventUtils.fireEvent(this, new OnRequestEvent(ctx, httpServletRequest, POST_REQUEST_TYPE));
            Action action = ActionRegistry.getAction(requestURI.getAction());
            //check that the session was still valid (if required) for the request
            ctx.validateRequest(requestURI, action.requiresSession());
            logger.debug("Processing matching action: '" + action.getClass().getCanonicalName() + "'");
            // submit receives the raw request parameter map in place of the getResource call made
            // for GET.
            Response response = action.submit(ctx, requestURI, request.getParameterMap());
            doResponse(response, request.getContextPath(), httpServletResponse);
        } catch (Throwable e) {
            doException(httpServletRequest, httpServletResponse, e);
        }
    }

    private LocalSessionContext getOrCreateContext(String contextPath,
                                                   WebDeterminationsServletContext config,
                                                   HttpServletRequest request) {
        // getSession() creates an HttpSession when none exists, so a session context can always be
        // stored.
        HttpSession httpSession = request.getSession();
        Object context = httpSession.getAttribute(CONTEXT_KEY);
        if (context == null) {
            context = new LocalSessionContext(contextPath, config);
            // store the context
            httpSession.setAttribute(CONTEXT_KEY, context);
        }
        // The cast fails if the session holds an object of another type under CONTEXT_KEY.
        return (LocalSessionContext)context;
    }

    private void doResponse(Response response, String contextPath,
                            HttpServletResponse httpServletResponse) {
        try {
            OnWriteResponseEvent event =
                new OnWriteResponseEvent(response, httpServletResponse, context);
            // allow plugins to replace the response - fire the event
            EventUtils.fireEvent(this, event);
            // Handlers can replace the response through the event, so the rest of this method
            // writes whatever the event holds after dispatch.
            response = event.getResponse();

            // An external target URL is used as it is. An internal redirect gets the context path
            // prefixed, e.g. "/web" plus "/screen/x" gives "/web/screen/x".
            if (response instanceof ExternalRedirectResponse) {
                ExternalRedirectResponse redirect = (ExternalRedirectResponse)response;
                String url = redirect.getTargetURL();
                // encodeRedirectURL may append the session id when the container tracks the
                // session by URL rewriting.
                url = httpServletResponse.encodeRedirectURL(url);
                httpServletResponse.sendRedirect(url);
            } else if (response instanceof RedirectResponse) {
                httpServletResponse.setContentType("text/html");
                RedirectResponse redirect = (RedirectResponse)response;
                String url = contextPath + redirect.getURI().getEncodedURIPath();
                url = httpServletResponse.encodeRedirectURL(url);
                httpServletResponse.sendRedirect(url);
            } else if (response instanceof DisplayScreenResponse) {
                DisplayScreenResponse r = (DisplayScreenResponse)response;
                // Error screens get status 500 but are otherwise written like any other screen.
                if (r instanceof DisplayErrorScreenResponse) {
                    httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                httpServletResponse.setContentType(r.getContentType());
                // no-store together with a past Expires value stops browsers from caching
                // interview screens, so the Back button cannot replay stale pages.
                httpServletResponse.addHeader("Cache-Control", "no-store");
                httpServletResponse.addIntHeader("Expires", -1);

                StringReader inputReader = new StringReader(r.getContent());
                PrintWriter outputWriter = httpServletResponse.getWriter();
                char[] outputBuffer = new char[BUFFER_SIZE];
                int bufferLength;
                // Copies the content in 1024-character chunks until read returns -1.
                while ((bufferLength = inputReader.read(outputBuffer, 0, BUFFER_SIZE)) != -1) {
                    outputWriter.write(outputBuffer, 0, bufferLength);
                }
                outputWriter.flush();
                // Commits the response, so the status and headers can no longer change.
                httpServletResponse.flushBuffer();
            } else if (response instanceof DisplayBinaryResourceResponse) {
                DisplayBinaryResourceResponse r = (DisplayBinaryResourceResponse)response;
                // Headers supplied by the response are copied before the body; each key is cast to
                // String.
                for (Object headerObj: r.getHeaders().keySet()) {
                    httpServletResponse.addHeader((String)headerObj, r.getHeader((String)headerObj));
                }
                httpServletResponse.setContentType(r.getResource().getContentType());
                OutputStream os = httpServletResponse.getOutputStream();
                InputStream is = r.getResource().getContentStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int i = 0;
                try {
                    // Copying stops when read returns 0 or -1. The finally block closes the
                    // resource even if a write fails.
                    while ((i = is.read(buffer)) > 0) {
                        os.write(buffer, 0, i);
                    }
                } finally {
                    r.getResource().close();
                }
                httpServletResponse.flushBuffer();
            } else if (response != null && !(response instanceof FourOhFourResponse)) {
                if (response instanceof DisplayResourceResponse) {
                    DisplayResourceResponse r = (DisplayResourceResponse)response;
                    httpServletResponse.setContentType(r.getContentType());
                    StringReader inputReader = new StringReader(r.getContent());
                    PrintWriter outputWriter = httpServletResponse.getWriter();
                    char[] outputBuffer = new char[BUFFER_SIZE];
                    int bufferLength;
                    while ((bufferLength = inputReader.read(outputBuffer, 0, BUFFER_SIZE)) !=
                           -1) {
                        outputWriter.write(outputBuffer, 0, bufferLength);
                    }
                    outputWriter.flush();
                    httpServletResponse.flushBuffer();
                } else {
                    throw new RuntimeException("Unhandled response type: " +
                                               response.getClass().toString());
                }
            } else {
                httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException ex) {
            // IOException is wrapped as unchecked. From the doGet or doPost try blocks it reaches
            // doException; from doException it propagates to the container.
            throw new RuntimeException(ex);
        }
    }

    private void doException(HttpServletRequest httpServletRequest,
                             HttpServletResponse httpServletResponse,
                             Throwable e) throws IOException {
        // Fetching the session context here lets ErrorRenderer work even if the failure happened
        // before the handler created one.
        String contextPath = httpServletRequest.getContextPath();
        // actually creates context if required.
        SessionContext ctx = getOrCreateContext(contextPath, context, httpServletRequest);
        Response errorResponse = ErrorRenderer.renderError(ctx, e);
        doResponse(errorResponse, contextPath, httpServletResponse);
    }

    private boolean checkCookiesEnabled(WebDeterminationsServletRequest httpServletRequest,
                                        HttpServletResponse httpServletResponse) throws IOException {
        URI uri = httpServletRequest.getInteractiveRequestURI();
        HttpSession session = httpServletRequest.getSession();
        String action = uri.getAction();
        // Image and resource requests are never redirected, so static content still loads during
        // the cookie test.
        if (action.equals("images") || action.equals("resources")) {
            // images and resources are always allowed through without the cookie check
            return true;
        }
        // A stored context shows an earlier request on this session passed the check, so cookies
        // (or URL rewriting) are working.
        if (session.getAttribute(CONTEXT_KEY) != null) {
            //We have a server session ... go on through
            return true;
        } else {
            //There is no session. Check for the dummy cookie or the redirect marker parameter
            //to find out whether cookies are enabled at all. If not, an error is displayed.

            if ((uri.hasQueryParam(OWD_DUMMY_COOKIE_QPARAM) == false) &&
                (getCookieValue(httpServletRequest.getCookies(), OWD_DUMMY_COOKIE, null) ==
                 null)) {
                // We try to test if this Browser does cookies.
                Cookie cookie = new Cookie(OWD_DUMMY_COOKIE, OWD_DUMMY_COOKIE);
                // First visit: there is no marker and no dummy cookie. The dummy cookie is set and
                // the browser is redirected to the same URI with CookieSet=true.
                httpServletResponse.addCookie(cookie);
                httpServletResponse.sendRedirect(constructRedirectURL(httpServletRequest));
                return false;
            } else if ((session.getAttribute(CONTEXT_KEY) == null) &&
                       uri.hasQueryParam(OWD_DUMMY_COOKIE_QPARAM) &&
                       (getCookieValue(httpServletRequest.getCookies(), OWD_DUMMY_COOKIE, null) ==
                        null)) {
                //We've done the redirect to check for cookies and no cookie came back,
                //so cookies cannot be enabled in this browser
                uri.removeQueryParam(OWD_DUMMY_COOKIE_QPARAM);
                throw new 
                    CookiesDisabledError(httpServletRequest.getContextPath() + uri.getEncodedURIPath());
            }
            return true;
        }
    }

    /**
     * Changes the request's own URI object by adding the marker parameter, only if it is not
     * already present, then prefixes the context path.
     */
    private String constructRedirectURL(HttpServletRequest httpRequest) {
        WebDeterminationsServletRequest request = (WebDeterminationsServletRequest)httpRequest;
        URI uri = request.getInteractiveRequestURI();
        if (uri.hasQueryParam(OWD_DUMMY_COOKIE_QPARAM) == false)
            uri.setQueryParam(OWD_DUMMY_COOKIE_QPARAM, OWD_DUMMY_COOKIE_QVAL);
        StringBuffer url = new StringBuffer();
        url.append(httpRequest.getContextPath());
        url.append(uri.getEncodedURIPath());
        return url.toString();
    }

    /**
     * Returns the value of the first cookie whose name matches the key. A null array (no cookies
     * sent) or no match returns defaultValue.
     */
    private static Object getCookieValue(Cookie[] cookies, String key, String defaultValue) {
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(key)) {
                    return cookies[i].getValue();
                }
            }
        }
        return defaultValue;
    }


    @Override
    public void destroy() {
        // context is null if init failed before creating it; the interview engine is shut down
        // before the superclass teardown.
        if (context != null) {
            context.getInterviewEngine().destroy();
        }
        super.destroy();
    }

    /**
     * Required by EventDispatchContainer; returns null if called before init.
     */
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }
    //register an event handler
    private void registerEventHandler(ServletEventHandler handler) {
        eventDispatcher.registerHandler(handler);
    }
}
