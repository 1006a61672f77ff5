/*
 * Handles a request to start an interview. Any existing session is discarded and the request's
 * user is authenticated, with "guest" used when none is given. A rulebase and a locale are then
 * resolved. If either one cannot be settled, a selection screen is shown whose links are start
 * URIs built by constructResourceURI. Otherwise createInterviewSession builds the session, which
 * is attached to the user session and announced by an event. A case is loaded if a case ID is
 * given, and the browser is redirected to a goal or to the summary screen.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.plugins.data.DataAdaptorPlugin;
import com.oracle.determinations.interview.engine.plugins.data.XDSDataAdaptor;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.datamodel.info.LocaleSelectionTitleInfoMessage;
import com.oracle.determinations.web.platform.eventmodel.events.OnInterviewSessionCreatedEvent;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.oracle.determinations.web.platform.exceptions.error.FailedToLoadCaseError;
import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.exceptions.error.NoResourcesForLocaleError;
import com.oracle.determinations.web.platform.templatingengine.ScreenRenderer;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts an interview session. Creates a new interview session object, loads the case specificed
 * by the entity/case id and then redirects the user to a specific goal investigation. The handling
 * ascribed is: If no specific goal is indicated then redirect to the Summary page.
 */
public class StartSessionAction extends Action {

    /**
     * Action name that constructResourceURI places first in every start URI it builds.
     */
    public static final String NAME = "startsession";
    private static final Logger logger = Logger.getLogger(StartSessionAction.class);

    /**
     * Package-private, so only code in this package can create instances directly.
     */
    StartSessionAction() {
    }

    @Override
    public Response getResource(SessionContext context, URI requestURI) {
        // Destroying first means a start request never continues an earlier interview, even if it
        // then stops at a selection screen.
        if (context.hasActiveSession())
            // destroy the active session if this is a startsession call
            context.destroySession();

        InterviewEngine engine = context.getServletContext().getInterviewEngine();

        Response response = null;

        // A null user ID and an empty one are both treated as "guest" before authentication.
        String userId = (requestURI.getUserID() == null || requestURI.getUserID().equals("")) ? "guest"
                : requestURI.getUserID();
        SecurityToken token = engine.getSecurityService().authenticateUser(userId);

        /**
         * Determine the rulebase for this interview - either it's been provided in the requestURI
         * or we'll need to display a choice dialog.
         */
        InterviewRulebase rulebase = null;
        // A rulebase named in the URI takes priority. Without one, a rulebase is picked
        // automatically only when exactly one is listed, so zero or several rulebases leave it
        // null.
        if (requestURI.getRulebase().length() > 0) {
            // If this lookup yields null, the selection logic below handles it the same way as no
            // rulebase being named.
            rulebase = getInterviewRulebase(context, token, requestURI.getRulebase());
        } else {
            RulebaseService rbService = context.getServletContext().getInterviewEngine().getRulebaseService();
            InterviewRulebase[] rulebases = rbService.listRulebases(token);

            if (rulebases.length == 1) {
                rulebase = rulebases[0];
            }
        }

        /*
         * If we weren't able to complete rulebase selection, display dialog
         */
        if (rulebase == null) {
            // The list is fetched again because this branch is also reached when a rulebase was
            // named in the URI but could not be resolved.
            RulebaseService rbService = context.getServletContext().getInterviewEngine().getRulebaseService();
            InterviewRulebase[] rulebases = rbService.listRulebases(token);

            // With exactly one rulebase, for example when an unknown name was given, the browser
            // is redirected to a start URI for that rulebase. The case ID is kept and no locale or
            // goal is set, so the next request resolves it through the first branch.
            if (rulebases.length == 1) {
                // redirect to the only available rulebase
                response = new RedirectResponse(constructResourceURI(token.getIdentifier(),
                        rulebases[0].getIdentifier(), null, requestURI.getCaseID(), null));
            } else {
                // display the ruleabase selection screen
                HaleyExtendedProperties properties = new HaleyExtendedProperties();

                // The screen title comes from the message bundle chosen by the requested locale,
                // which may be empty at this point.
                String title = context.getServletContext().getMessageService()
                        .getMessageBundleOrDefault(requestURI.getLocale()).getString("select-rulebase-screen-title");

                properties.addProperty("title", title);

                // enumerate through the list of rulebases adding a link for each to the properties.
                for (InterviewRulebase rb : rulebases) {
                    // Each link is the context path plus the encoded path of a start URI for that
                    // rulebase, carrying the same case ID, and then passed through the URL
                    // rewriter. With no rulebases the list stays empty.
                    String rulebaseURL = context.getContextPath()
                            + constructResourceURI(token.getIdentifier(), rb.getIdentifier(), null,
                                    requestURI.getCaseID(), null).getEncodedURIPath();

                    properties.add("rulebases", rb.getName(),
                            context.getURLRewriter().getURL(rulebaseURL, false));
                }

                // The base URI "." is passed along with the original request URI so the template
                // can resolve relative paths.
                String html = ScreenRenderer.getHTMLPage(context, properties, "start_screen.vm", new URI("."),
                        requestURI);

                response = new DisplayScreenResponse("text/html", html);
            }
            // No interview session exists yet; it is created only when the user follows one of the
            // links.
            return response;
        }

        String locale = null;
        // A locale in the URI wins. Otherwise a locale is chosen automatically only when the
        // rulebase offers exactly one.
        if (requestURI.getLocale().length() > 0) {
            locale = requestURI.getLocale();

        } else if (rulebase.getLocales().length == 1) {
            locale = rulebase.getLocales()[0];
        }

        /*
         * If we weren't able to complete locale selection, display dialog
         */
        if (locale == null) {
            // Locale selection screen: one entry per locale the rulebase offers, each linking to a
            // start URI that fixes both rulebase and locale.
            HaleyExtendedProperties properties = new HaleyExtendedProperties();

            /*
             * Get reference to Messages service and fetch the message
             */
            String title = context.getServletContext().getMessageService().getMessage(
                    new LocaleSelectionTitleInfoMessage(rulebase.getName()),
                    context.getServletContext().getConfiguration().getDefaultLocale());
            properties.addProperty("title", title);

            // Display names come from the default locale's appearance properties under the key
            // "locale-" plus the code. For "en-GB" the key is "locale-en-GB", and if that key is
            // absent the text falls back to "en-GB".
            String defaultLocale = context.getServletConfiguration().getDefaultLocale();
            HaleyExtendedProperties appearanceProperties = context.getServletContext().getAppearanceProperties(
                    defaultLocale);

            List collection = new ArrayList();

            for (String rbLocale : rulebase.getLocales()) {
                // Each entry stores the locale under both "key" and "locale" and the URL under
                // both "value" and "url", so a template may read either name.
                HaleyExtendedProperties localeEntry = new HaleyExtendedProperties();

                // The link repeats the rulebase and case ID and adds this locale, so the next
                // request passes both selection checks.
                String localeURL = context.getContextPath()
                        + constructResourceURI(token.getIdentifier(), rulebase.getIdentifier(), rbLocale,
                                requestURI.getCaseID(), null).getEncodedURIPath();

                String rewrittenURL = context.getURLRewriter().getURL(localeURL, false);

                localeEntry.addProperty("key", rbLocale);
                localeEntry.addProperty("locale", rbLocale);
                localeEntry.addProperty("value", rewrittenURL);
                localeEntry.addProperty("url", rewrittenURL);

                String displayName = appearanceProperties.getString("locale-" + rbLocale, rbLocale);
                localeEntry.addProperty("text", displayName);
                collection.add(localeEntry);
            }

            properties.setProperty("locales", collection);
            String html = ScreenRenderer.getHTMLPage(context, properties, "locale_selection_screen.vm", new URI(""),
                    requestURI);

            response = new DisplayScreenResponse("text/html", html);
            return response;
        }

        // This call can throw NoResourcesForLocaleError before any session is attached to the
        // context.
        InterviewSession session = createInterviewSession(context, rulebase, locale);
        // put the interview session on this user session.
        ((LocalSessionContext) context).setInterviewSession(session, token);

        // fire the interview session created event.
        OnInterviewSessionCreatedEvent event = new OnInterviewSessionCreatedEvent(context, requestURI, session);
        ((LocalSessionContext) context).getEventDispatcher().fireEvent(context, event);

        // check if we have a user-supplied caseId
        String caseId = requestURI.getCaseID();

        // Only a null case ID skips loading; an empty string is still passed to loadData.
        if (null != caseId) {
            // load the case data.
            TransactionResult result = session.loadData(token, caseId);
            // log any transaction errors/warnings
            logTransactionErrorsAndWarnings(caseId, result, context);

            // On a failed load the session just attached is destroyed before throwing, so the user
            // is left without an active interview.
            if (!result.isSuccess()) {
                context.destroySession();
                throw new FailedToLoadCaseError(caseId, result);
            }
            // The case ID is recorded on the context only after a successful load.
            context.setCaseID(caseId);
        }

        /*
         * Given we have deliberately indicated a goal id, we will now redirect there. Place
         * validation here to ensure that this was a valid goal id. Otherwise redirect to the
         * Summary page.
         */
        URI firstSessionURI;
        InterviewGoal goal = null;
        // The first additional URI parameter is taken as a goal ID. An unknown ID raises an error
        // instead of falling back to the summary screen.
        if (requestURI.hasAdditionalParameter(0)) {
            goal = session.getGoalService().getGoalById(requestURI.getAdditionalParameter(0));
            if (goal == null)
                throw new WebDeterminationsException("No such goal: " + requestURI.getAdditionalParameter(0));
        }

        // With a valid goal the redirect goes to that goal's investigation; with no goal parameter
        // it goes to the summary screen.
        if (goal != null) {
            firstSessionURI = InvestigateAction.constructResourceURI(context, goal.getId(), null);
        } else {
            firstSessionURI = ScreenAction.constructSummaryScreenURI(context);
        }

        response = new RedirectResponse(firstSessionURI);

        return response;
    }

    /**
     * Looks up a rulebase by identifier through the engine's rulebase service and returns whatever
     * that service returns.
     */
    public static InterviewRulebase getInterviewRulebase(SessionContext context, SecurityToken token, String rulebaseIdentifier) {

        RulebaseService rbService = context.getServletContext().getInterviewEngine().getRulebaseService();
        return rbService.getRulebase(token, rulebaseIdentifier);
    }

    /**
     * Creates an engine session for the given rulebase and locale using the context's own security
     * token. Resource bundles for the locale are checked first so an unsupported locale fails
     * before a session is made.
     */
    public static InterviewSession createInterviewSession(SessionContext context, InterviewRulebase rulebase, String locale) {

        if (!context.getServletContext().hasResourceBundlesForLocale(locale))
            throw new NoResourcesForLocaleError(locale);

        // create the interview session
        InterviewSession session = context.getServletContext().getInterviewEngine().createSession(rulebase, locale,
                context.getSecurityToken());
        /*
         * If no data adaptor was registered, use a xds data adaptor
         */
        if (session.getDataAdaptor() == null) {
            // When the engine attached no data adaptor, an XDS adaptor on the configured path is
            // tried. An engine Error is rethrown. Any other failure is only logged, and the
            // session then receives a null adaptor.
            DataAdaptorPlugin dataAdaptor = null;
            try {
                dataAdaptor = new XDSDataAdaptor(context.getServletContext().getConfiguration().getXdsDataPath());
            } catch (RuntimeException ex) {
                Logger.getLogger(StartSessionAction.class).warn("Could not instantiate default data adaptor", ex);
                if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
                    throw ex;
            } catch (Exception ex) {
                Logger.getLogger(StartSessionAction.class).warn("Could not instantiate default data adaptor", ex);
            }
            session.setDataAdaptor(dataAdaptor);
        }

        // Second-person mode is switched on only when the servlet configuration asks for it.
        if (context.getServletConfiguration().enableSecondPerson())
            session.enableSecondPerson();

        return session;
    }

    @Override
    public Response submit(SessionContext context, URI requestURI, Map parameterMap) {
        // This action only starts sessions through a request, so every submission is rejected with
        // an error.
        throw new InvalidActionError(StartSessionAction.NAME, "can not submit to start session action.");
    }

    @Override
    public boolean requiresSession() {
        // No existing session is needed because this action is the one that creates the session.
        return false;
    }

    /**
     * The user part of the URI is the context token's identifier, or "guest" when there is no
     * token. A goal becomes a one-element parameter array, and a null goal adds no parameter.
     */
    public static URI constructResourceURI(SessionContext context, String rulebase, String locale, String caseID,
            String goal) {
        return new URI(StartSessionAction.NAME, rulebase, locale, context.getSecurityToken() != null ? context
                .getSecurityToken().getIdentifier() : "guest", caseID, (goal == null ? null : new String[] { goal }));
    }

    /**
     * Same as above, but the caller supplies the user identifier directly.
     */
    public static URI constructResourceURI(String user, String rulebase, String locale, String caseID, String goal) {
        return new URI(StartSessionAction.NAME, rulebase, locale, user, caseID, (goal == null ? null : new String[] { goal }));
    }

    /**
     * Logs errors and then warnings from a case load; it does not affect whether the load counts
     * as a success. Elements are cast to Error and Warning, so any other element type would throw
     * ClassCastException.
     */
    private void logTransactionErrorsAndWarnings(String caseId, TransactionResult result, SessionContext context) {

        if (!result.getErrors().isEmpty()) {
            logger.error("Transaction result errors for case ID [" + caseId + "]: ");
            for (Object error : result.getErrors())
                logger.error(((com.oracle.determinations.interview.engine.data.error.Error) error).getMessage());
        }
        if (!result.getWarnings().isEmpty()) {
            logger.warn("Transaction result warnings for case ID [" + caseId + "]: ");
            for (Object warning : result.getWarnings())
                logger.warn(((Warning) warning).getMessage());
        }
    }
}
