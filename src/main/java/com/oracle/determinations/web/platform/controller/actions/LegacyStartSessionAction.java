/*
 * Starts a new interview from the request's seed data, using the rulebase and locale supplied at
 * construction. Every seed error is logged, rule event errors also go to a separate hub logger,
 * and a failed transaction renders an error page and destroys the session context. On success it
 * builds the investigate URI for the default goal's screen, then shows an HTML page of localized
 * seed warnings when there are any and redirects straight there when there are none. Any runtime
 * exception also destroys the session context before it is rethrown.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.ErrorRenderer;
import com.oracle.determinations.interview.web.common.templatingengine.ScreenRenderer;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.RedirectResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the StartSessionAction controller for legacy requests. This action starts a new session with the
 * request's seed data. If all data passes, the controller redirects to the interview or displays the seed data
 * warnings, otherwise it renders an error.
 */
final class LegacyStartSessionAction extends Action {

  /**
   * Name of the Interview Action
   */
  public static final String NAME = "startsession";

  /**
   * Logs under the StartSessionAction class name; HUB_LOGGER is a separately named logger used
   * only for the rule event error message.
   */
  private static final Logger logger = LogManager.getLogger(StartSessionAction.class);
  private static final Logger HUB_LOGGER = LogManager.getLogger("OPAHubLogger");

  private final InterviewRulebase rulebase;
  private final String locale;

  /**
   * Rulebase and locale are fixed for the instance and used both to start the interview and to
   * localize the warning messages.
   */
  LegacyStartSessionAction(StartSessionAction action, InterviewRulebase rulebase, String locale) {
    super(action.contextCache, action.servletCtx, action.request);
    this.context = action.context;
    this.rulebase = rulebase;
    this.locale = locale;
  }

  @Override
  public Response doGetResource() {
    return processRequest();
  }

  @Override
  public Response doSubmit() {
    return processRequest();
  }

  @SuppressWarnings("deprecation")
  private Response processRequest() {
    URI requestURI = request.getInterviewRequestURI();

    // Start new interview session
    WebDeterminationsServletContext servletCtx = context.getServletContext();
    try {
      TransactionResult result =
          context.startNewInterview(rulebase.getName(), locale, request.getDecodedParameterMap());

      // Every error is logged with the request URI, and only RuleEventError is also sent to the
      // hub logger with the request path.
      for (com.oracle.determinations.interview.engine.data.error.Error err : result.getErrors()) {
        logger.error("Seed Data transaction error for request '" + request.getRequestURI() + "': "
            + err.getMessage());

        if (err instanceof RuleEventError) {
          HUB_LOGGER.error(String.format(
              "OPA-VAL-002:Seed Data transaction error for request '%s':\nRule error thrown by preseed data.\nMessage: %s",
              requestURI.getUriPath(), err.getMessage()));
        }
      }

      // The error page is rendered before the context is destroyed, for the same reason as the
      // catch below.
      if (!result.isSuccess()) {
        Response errResponse = ErrorRenderer.renderError(requestURI, context.getApplicationContext(),
            request.getDeploymentNamespace(), this.contextCache.getContextPath(), result.getErrors());
        destroySessionContext();
        return errResponse;
      }


      // processRequest declares no checked exceptions, so the WebInterviewException thrown here is
      // unchecked; the catch below therefore destroys the session before it propagates.
      InterviewGoal goal = context.getInterviewSession().getDefaultGoal();
      if (goal == null) {
        throw new WebInterviewException(
            "The Interview can not be started. Unable to determine which goal to investigate.");
      }
      String investigateURI =
          URIUtils.generateInvestigateURI(context, goal.getGoalState(), goal.getScreen().getId())
              .substring(context.getContextPath().length());

      URI firstSessionURI = URI.fromWebDeterminationsURL(investigateURI, "",
          servletCtx.getConfigProvider().getDeployments().getNamespaces());

      // Redirect to interview or display warnings
      if (result.getWarnings().size() > 0) {

        // Each warning is stored under the "warnings" group with keys warn0, warn1 and so on, e.g.
        // two warnings give warn0 and warn1.
        OPAExtendedProperties properties = new OPAExtendedProperties();

        // Use message service to localize warning messages for presentation
        ResourceManager resourceMgr = servletCtx.getResourceManager(this.rulebase);
        MessageService messageService = resourceMgr.getMessageService(locale);

        String title = messageService.getMessage("preseed-warnings-screen-title");
        properties.addProperty("title", title);

        int i = 0;
        for (Warning warn : result.getWarnings()) {
          logger.warn("Seed Data transaction warning for request '" + request.getRequestURI() + "': "
              + warn.getMessage());

          // Rule event warnings keep their own text, other warnings are localized through the
          // message service, and both are HTML-encoded.
          String msg = EncodingUtils.htmlEncode(
              (warn instanceof RuleEventWarning) ? warn.getMessage() : messageService.getMessage(warn));
          properties.add("warnings", "warn" + i, msg);
          i++;
        }

        // firstSessionURI is passed to the warning template, so the page can continue to the
        // interview's first screen.
        String html = ScreenRenderer.getHTMLPage(context, resourceMgr, locale, properties, "warning-content.vm",
            firstSessionURI, requestURI);

        return new DisplayScreenResponse("text/html", html);
      } else {
        return new RedirectResponse(context, firstSessionURI);
      }
    } catch (RuntimeException ex) {
      destroySessionContext();
      throw ex;
    }
  }

  @Override
  public boolean requiresInterview() {
    return false;
  }

  /**
   * The null check makes a repeat call harmless after the context has already been destroyed and
   * cleared.
   */
  private void destroySessionContext() {
    if (this.context != null) {
      this.contextCache.destroySession(this.context);
      this.context = null;
    }
  }
}
