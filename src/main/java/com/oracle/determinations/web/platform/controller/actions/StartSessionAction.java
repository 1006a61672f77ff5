/*
 * Starts a new interview session and decides whether to offer a saved checkpoint first. The
 * constructor discards any session context the request already had and creates a fresh one. GET
 * and POST then share processRequest, which loads the rulebase named in the URI, settles the
 * locale and works out whether to look for a checkpoint. It then resumes the checkpoint, shows a
 * checkpoint choice screen or starts a normal session, using either the JSON or the legacy
 * interview path. Any runtime failure becomes an error response, and the new context is destroyed.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.ScreenRenderer;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;
import com.oracle.determinations.web.util.WebUtil;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *         This class handles the request to start a new session.
 *         Any current session context is destroyed and a new context is created.
 */
public class StartSessionAction extends Action {

    /**
     * Values of the first additional URI parameter. Check forces a checkpoint lookup. Ignore
     * suppresses the lookup that a secure request would otherwise get. Resume forces the lookup
     * and skips the choice screen.
     */
    static final String CP_LEGACY_ACTION_CHECK = "checkcheckpoint";
    static final String CP_LEGACY_ACTION_IGNORE = "ignorecheckpoint";
    static final String CP_LEGACY_ACTION_RESUME = "resumecheckpoint";

    /**
     * Action name, also used as the first segment of the ignore URL built in
     * getLegacyCheckpointScreen.
     */
    public static final String NAME = "startsession";

    private static final Logger logger = LogManager.getLogger(StartSessionAction.class);

    /**
     * The context set up by the superclass, if any, is destroyed before a new one is created. If
     * destroySession reports NoActiveSessionError, the error is only logged so that creation still
     * goes ahead.
     */
    StartSessionAction(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {
        super(contextCache, servletCtx, request);

        // Destroy any existing context, then create a new one
        try {
            if (context != null) {
                contextCache.destroySession(context);
            }
        } catch (NoActiveSessionError ex) {
            logger.info("resume session called with a session ID that doesn't exist. Ignoring...");
        }
        this.context = contextCache.createContext(servletCtx, request);
    }

    /**
     * GET and POST differ only in whether a delegated legacy action is driven through getResource
     * or submit.
     */
    @Override
    public Response doGetResource() {
        return processRequest(false);
    }

    @Override
    public Response doSubmit() {
        return processRequest(true);
    }

    /**
     * Every path assigns response. Exceptions are caught as RuntimeException, so whatever is
     * caught is returned as an error page rather than propagated.
     */
    @SuppressWarnings("deprecation")
    private Response processRequest(boolean isSubmit) {
        URI uri = request.getInterviewRequestURI();

        Response response;

        try {
            // Fails with FourOhFourError if the URI names no rulebase or the rulebase cannot be
            // loaded.
            InterviewRulebase rb = getRulebase(uri);

            // Copy of the decoded request parameters
            HashMap<String, String> requestParams = new HashMap<>(request.getDecodedParameterMap());

            // define locale (default for rulebase if necessary)
            String locale = uri.getLocale();
            // An empty locale falls back to the rulebase default. A locale that was given but is
            // not supported is rejected, not replaced.
            if (StringUtils.isEmpty(locale)) {
                locale = rb.getDefaultLocale();
            } else if (!rb.supportsLocale(locale)) {
                throw new LocaleNotSupportedError(uri.getRulebase(), locale);
            }

            // if the user resumes directly we need to skip checks and resume immediately
            boolean immediateResume = uri.hasAdditionalParameter(0) &&
                uri.getAdditionalParameter(0).equals(CP_LEGACY_ACTION_RESUME);

            // check for a checkpoint on secure connections unless ignore has been forced by URL,
            // or whenever check/resume has been forced by URL
            boolean doCheck = shouldCheckForCheckpoint(
                request.hasSecureParam(),
                uri.hasAdditionalParameter(0) && uri.getAdditionalParameter(0).equals(CP_LEGACY_ACTION_IGNORE),
                uri.hasAdditionalParameter(0) && (immediateResume ||
                    uri.getAdditionalParameter(0).equals(CP_LEGACY_ACTION_CHECK)));

            // Worked cases for doCheck: a secure request with no extra parameter gives (true,
            // false, false), so the check runs. A non-secure request with checkcheckpoint gives
            // true. A secure request with ignorecheckpoint gives false. checkpointAvailable is not
            // called when doCheck is false.
            if (doCheck && context.checkpointAvailable(rb, requestParams)) {
               if (immediateResume) {
                       // immediate resume
                       if (rb.useJSONInterview()) {
                           // handle the resume directly
                           response = ResumeSessionAction.generateJsonResumeScreen(contextCache, context, request, uri, rb);
                       } else {
                           // The legacy resume is built from this action and runs as GET or POST
                           // to match the incoming request.
                           LegacyResumeSessionAction action = new LegacyResumeSessionAction(this);
                           response = isSubmit ? action.submit() : action.getResource();
                           // Takes over whatever context the legacy resume ended with, so the
                           // error cleanup below acts on that context.
                           context = action.context;
                       }
               } else {
                   // return checkpoint screen
                   // remove special internal seed data param
                   String seedData = requestParams.remove("seedData");
                   // The removal happens on the copied map, so seedData is not forwarded as an
                   // ordinary parameter to the checkpoint options. A null seedData gives a null
                   // JSON object.
                   if (rb.useJSONInterview()) {
                       JSONObject seedDataObj = (seedData!=null) ? new JSONObject(seedData) : null;
                       // The absolute base URL for the checkpoint links: server path followed by
                       // the context's virtual path.
                       String reqUrl = WebUtil.getServerPath(request) + context.getVirtualContextPath();
                       String opaUniqueUser = request.getParameter("opauniqueuser");
                       JSONObject checkpointScreenData = JSONController.getCheckpointOptions(context, reqUrl, opaUniqueUser, rb.getName(), request.getDeploymentNamespace(), locale, requestParams, seedDataObj, false, context.isSecure(), false);
                       response = JSONController.generateHTMLScreen(context.getApplicationContext(), context, URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath()), checkpointScreenData, 200);
                   } else {
                       // false here means a first offer of the checkpoint, so the screen includes
                       // a resume link.
                       response = getLegacyCheckpointScreen(request, context, contextCache.getContextPath(), rb, locale, false);
                   }
               }
            } else {
               // normal start session
               if (rb.useJSONInterview()) {
                   // The request cookies are handed to the adaptor before startSession, so they
                   // are in place while the session starts.
                   context.getAdaptorCookieUpdater().setRequestCookies(request.getCookies());
                   // pass the request params into the new session
                   JSONObject json = JSONController.startSession(context, rb.getName(), locale,
                       request.getDecodedParameterMap());
                   response = JSONController.generateHTMLScreen(context.getApplicationContext(), context, URIUtils.generateStaticResourceBaseUri(contextCache.getContextPath()), json, 200);
               } else {
                   // The legacy start session action is given the resolved locale, not the raw URI
                   // locale.
                   LegacyStartSessionAction action = new LegacyStartSessionAction(this, rb, locale);
                   response = isSubmit ? action.submit() : action.getResource();
               }
            }
        } catch (RuntimeException ex) {
            // The failed session is removed from the cache and the field cleared, so no
            // half-started context stays registered.
            response = getErrorResponse(ex);
            destroySessionContext();
        }

        return response;
    }

    /**
     * Builds the legacy checkpoint page. Base resource properties are combined with the rulebase's
     * appearance configuration and its messages for the locale. A resume URL or a failed-resume
     * flag is added, and then an ignore URL. The page template is rendered and then evaluated
     * against those properties.
     */
    static Response getLegacyCheckpointScreen(WebDeterminationsServletRequest request, LocalSessionContext context,
            String contextPath, InterviewRulebase rb, String locale, boolean wasFailedResume) {

        URI uri = request.getInterviewRequestURI();
        String rulebase = uri.getRulebase();

        // Get configs
        OPAExtendedProperties properties = ResourceManager.getResourceProperties(
            contextPath,
            URIUtils.generateStaticResourceBaseUri(contextPath),
            URIUtils.generateResourceBaseUri(contextPath, rulebase, locale),
            rulebase,
            locale);
        ResourceManager resourceManager = context.getApplicationContext().getResourceManager(rb);
        properties.combine(resourceManager.getConfiguration("appearance"));
        properties.combine(resourceManager.getMessageService(locale).getAllMessageProperties());

        String resumeUrl;
        // A failed resume gets only the flag and no resume link, so the page can still offer the
        // ignore link.
        if (wasFailedResume) {
            properties.addProperty("was_failed_resume", wasFailedResume);
        } else {
            // Set checkpoint resume URL into value to pass to checkpoint screen
            String[] infaceParam = new String[3 + uri.getAdditionalParams().length];
            // Example: rulebase Benefits, locale en-US and extra parameter checkcheckpoint give
            // resumesession, Benefits, en-US, checkcheckpoint. The original extra parameters are
            // carried over into the resume path.
            infaceParam[0] = "resumesession";
            infaceParam[1] = rulebase;
            infaceParam[2] = locale;


            for (int i = 0; i < uri.getAdditionalParams().length; i++) {
                infaceParam[i + 3] = uri.getAdditionalParameter(i);
            }

            // Get encoded URL for resume session
            resumeUrl = context.getVirtualContextPath() +  URI.getEncodedURIPath(
                request.getDecodedParameterMap(), infaceParam);

            properties.addProperty("checkpoint_resume_url", resumeUrl);
        }

        // Set new session URL into value to pass to checkpoint screen

        // Get encoded URL for new session
        String ignoreUrl = context.getVirtualContextPath() + URI.getEncodedURIPath(
            request.getDecodedParameterMap(),
            new String[] {NAME, rulebase, locale, CP_LEGACY_ACTION_IGNORE});

        // The ignore link restarts this action with ignorecheckpoint. shouldCheckForCheckpoint
        // then receives (secure, true, false) and returns false, so the session starts without a
        // checkpoint lookup.
        properties.addProperty("checkpoint_ignore_url", ignoreUrl);

        // Render content
        String cpScreenTemplate = ScreenRenderer.getHTMLPage(context, resourceManager,
                locale, properties, "checkpoint-content.vm", null, uri);

        TemplatingEngine engine = resourceManager.getTemplateEngine();
        return new DisplayScreenResponse("text/html", engine.evaluate(properties, cpScreenTemplate));
    }

    /**
     * A check or resume action always wins. Otherwise only a secure request without an ignore
     * action checks. An ignore action on a non-secure request changes nothing, because that
     * request would not check anyway.
     */
    protected static boolean shouldCheckForCheckpoint(boolean isAgentConnection, boolean hasIgnoreAction,
                                                      boolean hasCheckOrResumeAction) {
        if (hasCheckOrResumeAction) return true;
        if (isAgentConnection && !hasIgnoreAction) return true;
        return false;
    }

    /**
     * Strips a trailing version from the rulebase name before loading it. Benefits:3 and
     * Benefits:Latest both load Benefits. Benefits:beta is not a number, so it is kept whole.
     * lastIndexOf means a:b:3 becomes a:b.
     */
    private InterviewRulebase getRulebase(URI uri) {
        String rulebase = uri.getRulebase();

        if (rulebase.length() > 0) {
            try {
                // check for a version specified in the rulebase name (should be
                // <path>:<version> or <path>:Latest or just <path>)
                int idx = rulebase.lastIndexOf(':');
                if (idx > -1) {
                    String version = rulebase.substring(idx + 1);
                    if (version.equals("Latest")) {
                        rulebase = rulebase.substring(0, idx);
                    } else {
                        try {
                            Integer.parseInt(version);
                            rulebase = rulebase.substring(0, idx);
                        } catch(NumberFormatException ex) { /* ignore, its not an integer (safe behaviour) */ }
                    }

                    // chopping the version off the rulebase path *must* be done with config refresh
                    // or will result in a rulebase that isn't defined in the config (if has a version other than Latest)
                    if (rulebase.length() < uri.getRulebase().length()) {
                        // The refresh runs only when something was actually cut off, which the
                        // shorter length shows.
                        servletCtx.forceConfigRefresh();
                    }
                }
                return servletCtx.getPolicyModelManager().getPolicyModel(request.getDeploymentNamespace(), rulebase,
                    DeploymentService.INTERVIEW, true);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // Any load failure, including from the refresh, is logged and reported as not
                // found, using the possibly stripped name.
                throw new FourOhFourError("Can not load rulebase \"" + rulebase + "\": " + ex.getMessage());
            }
        } else {
            throw new FourOhFourError("No rulebase specified");
        }
    }


    /**
     * Returns false because this action creates its own session instead of needing an existing
     * interview.
     */
    @Override
    public boolean requiresInterview() {
        // Perform custom check for interview.
        return false;
    }

    /**
     * Clearing the field makes a repeated call do nothing.
     */
    private void destroySessionContext() {
        if (context != null) {
            contextCache.destroySession(context);
            context = null;
        }
    }
}
