/*
 * Restores a saved interview from a connector checkpoint for a legacy resume request, whether it
 * arrives as a GET or a POST. It ends any active session, resolves the rulebase and locale from
 * the request URI, reads the checkpoint stream using the decoded request parameters, and restores
 * the session from it. With no restore errors it redirects to investigate the restored goal.
 * Otherwise the errors from the restore or from any exception are gathered into one
 * TransactionResult, an error page is rendered, and the session context is destroyed, except in
 * one case where the start-session checkpoint screen is returned.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataAdaptorError;
import com.oracle.determinations.interview.engine.data.error.SessionResumeError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.common.templatingengine.ErrorRenderer;
import com.oracle.determinations.interview.web.v2_0.controller.responses.RedirectResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the ResumeSessionAction controller for legacy requests. This action checks for an active session
 * and logs out the previous user then retrieves the checkpoint from the connector. If the checkpoint can be be
 * retrieved, it redirects to the interview, otherwise it renders an error.
 */
final class LegacyResumeSessionAction extends Action {

  /**
   * Name of the Interview Action
   */
  public static final String NAME = "resumesession";

  /**
   * Logs under the ResumeSessionAction class name.
   */
  private static final Logger logger = LogManager.getLogger(ResumeSessionAction.class);

  LegacyResumeSessionAction(Action action) {
    super(action.contextCache, action.servletCtx, action.request);
    this.context = action.context;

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
    InterviewRulebase rulebase = null;
    String locale = null;

    if (context.hasActiveSession()) {
      // We have an active session. Destroy the session and log out the
      // previous user.
      context.destroySession();
    }

    // An empty rulebase name in the URI is reported as not found.
    if (requestURI.getRulebase().length() == 0) {
      throw new FourOhFourError("No rulebase specified");
    }

    try {
      // An explicit locale must be supported by the rulebase or the request is not found; an empty
      // locale falls back to the rulebase default.
      rulebase = servletCtx.getPolicyModelManager().getPolicyModel(request.getDeploymentNamespace(),
          requestURI.getRulebase(), DeploymentService.INTERVIEW, true);
      if (requestURI.getLocale().length() > 0) {
        if (!rulebase.supportsLocale(requestURI.getLocale())) {
          throw new FourOhFourError("Rulebase \"" + rulebase.getName() + "\" does not support locale: \""
              + requestURI.getLocale() + "\"");
        }
        locale = requestURI.getLocale();
      } else {
        locale = rulebase.getDefaultLocale();
      }
    } catch (RulebaseNotFoundException ex) {
      throw new FourOhFourError("The specified rulebase is invalid: " + requestURI.getRulebase(), ex);
    }


    // Restore interview session from checkpoint
    TransactionResult result = new TransactionResult();
    // The decoded request parameters go, as a new map, to both the connector read and the restore.
    HashMap<String, String> restoreParams =
        new HashMap<String, String>(request.getDecodedParameterMap());

    // Try-with-resources closes the checkpoint stream on every exit, including the returns inside
    // the block.
    try (InputStream checkpointStream = context.getCheckpointFromConnector(rulebase, restoreParams)) {
      RestoredSession restoredSession =
          context.restoreFromCheckpoint(rulebase, locale, checkpointStream, restoreParams);

      // A SessionRestoreException error is wrapped in a SessionResumeError, and every other error
      // is added as it is.
      for (com.oracle.determinations.interview.engine.data.error.Error error : (List<com.oracle.determinations.interview.engine.data.error.Error>) (List) restoredSession
          .getErrors()) {
        logger.error("Error resuming session: " + error.getMessage());
        if (error instanceof SessionRestoreException) {
          result.addError(new SessionResumeError((SessionRestoreException) error));
        } else {
          result.addError(error);
        }

      }
      for (Warning w : restoredSession.getWarnings()) {
        logger.warn("Warning resuming session: " + w.getMessage());
        result.addWarning(w);
      }
      // Only errors block the resume; with none, the redirect carries a null screen id, so the
      // investigate GET redirects on to the goal's next screen.
      if (restoredSession.getErrors().size() == 0) {
        String investigateUri =
            URIUtils.generateInvestigateURI(context, restoredSession.getGoal().getGoalState(), null)
                .substring(context.getContextPath().length());

        URI resumedScreenURI = URI.fromWebDeterminationsURL(investigateUri, "",
            servletCtx.getConfigProvider().getDeployments().getNamespaces());

        return new RedirectResponse(context, resumedScreenURI);
      }
      // When the mapping file's data source type equals the literal checked here and the only
      // error is a SessionResumeError, StartSessionAction's legacy checkpoint screen is returned
      // instead of an error page. In any other case control falls through to the error rendering
      // below.
      if ("RightNow".equals(RulebaseMappingReader.getDataSourceType(rulebase.getMappingFile()))
          && result.getErrors().size() == 1 && result.getErrors().get(0) instanceof SessionResumeError) {
        return StartSessionAction.getLegacyCheckpointScreen(request, context, this.contextCache.getContextPath(),
            rulebase, locale, true);
      }



    } catch (Exception ex) {

      // Exceptions that carry a TransactionResult have all of its contents copied, and an
      // exception that is itself an engine Error is added directly. Anything else is logged and
      // wrapped in a DataAdaptorError holding its message.
      if ((Object) ex instanceof InterviewSessionException) {
        result.copyAllFrom(((InterviewSessionException) (Object) ex).getResult());
      }

      if (ex instanceof TransactionError) {
        result.copyAllFrom(((TransactionError) ex).getResult());
      } else if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
        com.oracle.determinations.interview.engine.data.error.Error err =
            (com.oracle.determinations.interview.engine.data.error.Error) ex;
        result.addError(err);
      } else {
        logger.error("Error attempting to load checkpoint", ex);
        result.addError(new DataAdaptorError("Error attempting to load checkpoint ", ex.getMessage()));
      }
    }

    // The page is rendered before destroySessionContext, because rendering reads the application
    // context through the context field, which that method sets to null.
    Response errResponse = ErrorRenderer.renderError(requestURI, context.getApplicationContext(),
        request.getDeploymentNamespace(), this.contextCache.getContextPath(), result.getErrors());
    destroySessionContext();
    return errResponse;
  }


  @Override
  public boolean requiresInterview() {
    return false;
  }

  /**
   * The null check makes a second call do nothing once the context has been destroyed and cleared.
   */
  private void destroySessionContext() {
    if (this.context != null) {
      this.contextCache.destroySession(this.context);
      this.context = null;
    }
  }
}
