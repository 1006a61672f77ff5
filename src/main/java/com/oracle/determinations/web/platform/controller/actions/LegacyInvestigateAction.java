/*
 * Handles legacy investigate requests. A GET with a goal state and a screen id renders that
 * screen, and a GET with only a goal state redirects to the goal's next screen. A POST applies
 * entity add and delete actions, signature captures and attachment uploads, then submits the
 * screen. Both paths read the goal state and the screen id from the request URI's additional
 * parameters 0 and 1. The context's temporary submit data carries values, errors and pending
 * uploads from a POST to the following GET, which hands them to the renderer only when they belong
 * to the same screen.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttachmentsExceedLimitError;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.web.common.controller.ScreenController;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttachmentControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.templatingengine.ErrorRenderer;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.responses.ExternalRedirectResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.RedirectResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;

/**
 * Implementation of the InvestigateAction for legacy requests.
 */
final class LegacyInvestigateAction extends Action {

  /**
   * Takes the delegating InvestigateAction's cache, servlet context, request and interview
   * context, so this object works on the same session.
   */
  LegacyInvestigateAction(InvestigateAction action) {
    super(action.contextCache, action.servletCtx, action.request);
    this.context = action.context;
  }

  @Override
  public Response doGetResource() {

    URI requestURI = request.getInterviewRequestURI();

    // Parameter 0 holds the goal state; without it there is no goal to resolve.
    if (!requestURI.hasAdditionalParameter(0)) {
      throw new IllegalStateException(
          "To investigate a goal, the goal action needs to be told which one you're interested in, invalid request for '"
              + requestURI.toString() + "'");
    }

    String goalState = requestURI.getAdditionalParameter(0);

    InterviewSession session = context.getInterviewSession();

    InterviewGoal goal;
    try {
      // If the goal state points at a screen that no longer exists, the catch redirects to the
      // default goal with a null screen id. That GET then takes the goal-only branch and redirects
      // once more to a concrete screen.
      goal = InterviewGoal.getGoalFromState(session, goalState);
    } catch (ScreenNotFoundException ex) {
      // If screen can't be found, restart interview.
      LogManager.getLogger(getClass()).info("screen no longer exists, restarting...", ex);

      // The generated URI starts with the context path, and substring removes it so
      // fromWebDeterminationsURL parses a context-relative path, e.g. context path "/app" and
      // "/app/x" give "/x".
      String investigateUri = URIUtils
          .generateInvestigateURI(context, session.getDefaultGoal().getGoalState(), null)
          .substring(context.getContextPath().length());


      URI redirectURI = URI.fromWebDeterminationsURL(investigateUri, "",
          servletCtx.getConfigProvider().getDeployments().getNamespaces());
      return new RedirectResponse(context, redirectURI);

    }

    if (requestURI.hasAdditionalParameter(1)) {
      // We have goal state and a screen
      String screenId = requestURI.getAdditionalParameter(1);
      OPAExtendedProperties props = new OPAExtendedProperties();
      props.addProperty("goal-state", EncodingUtils.htmlEncode(goal.getGoalState()));

      // Cached submit data saved for a different screen is dropped, so one screen's errors and
      // values never show on another; data for this screen is kept and passed to renderScreen.
      if (context.getTempSubmitData() != null
          && !context.getTempSubmitData().getScreenId().equals(screenId)) {
        context.setTempSubmitData(null);
      }

      // Stop screens are marked as visited when displayed
      InterviewScreen screenInst = session.getScreenService().getScreen(screenId);
      // Other screens are marked visited only when a submit is accepted in doSubmit.
      if (screenInst.getScreenAction() == ScreenAction.STOP) {
        context.markVisitedScreen(screenId);
      }

      // The screen is rendered with the raw goal state from the URI, while props carry the
      // HTML-encoded state of the resolved goal.
      return ScreenController.renderScreen(screenId, goalState, context, requestURI,
          context.getTempSubmitData(), props);
    } else {
      // Only have goal. Redirect to url with next screen
      InterviewGoal next = session.next(goal);
      // The redirect includes both the next goal state and its screen id, so the following GET
      // takes the render branch.
      String investigateUri =
          URIUtils.generateInvestigateURI(context, next.getGoalState(), next.getScreen().getId())
              .substring(context.getContextPath().length());


      URI uri = URI.fromWebDeterminationsURL(investigateUri, "",
          servletCtx.getConfigProvider().getDeployments().getNamespaces());
      return new RedirectResponse(context, uri);

    }

  }

  /**
   * Turns a screen post into a redirect: back to the same URI to redisplay the screen, to the next
   * screen's investigate URI, or to the screen's own external URL.
   */
  @Override
  public Response doSubmit() {
    URI requestURI = request.getInterviewRequestURI();
    Response response = null;
    // A POST without a screen id is reported as not found instead of throwing
    // IllegalStateException as the GET does.
    if (!requestURI.hasAdditionalParameter(1)) {
      throw new FourOhFourError("Missing screen id in Investigate Post");
    }

    String goalState = requestURI.getAdditionalParameter(0);
    String screenId = requestURI.getAdditionalParameter(1);

    // A new map is built so that adding keys for cached or signature uploads does not add keys to
    // the request's upload map.
    Map<String, List<WebInterviewFileUpload>> unsubmittedUploads =
        new HashMap<String, List<WebInterviewFileUpload>>(request.getUploadMap());

    // Uploads cached after an earlier failed submit of this same screen are merged back in.
    // Controls with no new upload take the cached list, and the others get the cached files
    // appended, e.g. cached {A:[f1]} with request {A:[f2], B:[f3]} gives {A:[f2, f1], B:[f3]}.
    if (context.getTempSubmitData() != null
        && context.getTempSubmitData().getScreenId().equals(screenId)) {
      // reincorporate previously submitted, unsuccessful attachment uploads
      for (Map.Entry<String, List<WebInterviewFileUpload>> entry : context.getTempSubmitData()
          .getNewAttachments().entrySet()) {
        List<WebInterviewFileUpload> attachments = unsubmittedUploads.get(entry.getKey());
        if (attachments == null) {
          unsubmittedUploads.put(entry.getKey(), entry.getValue());
        } else {
          for (WebInterviewFileUpload file : entry.getValue()) {
            attachments.add(file);
          }
        }
      }
    }

    // Cleared before processing; it is set again only on an add or remove or on a failed submit,
    // so an accepted submit leaves no cache.
    context.setTempSubmitData(null);

    InterviewSession session = context.getInterviewSession();

    // Unlike the GET path, a missing screen is not caught here.
    InterviewGoal currentGoal = InterviewGoal.getGoalFromState(session, goalState);

    boolean isInstanceAdd = false, isInstanceRemove = false;

    Map<String, String> parameterMap = request.getSimplifiedParameterMap();

    // Additions and removals go into this copy while the loop iterates over and reads the original
    // keys.
    Map<String, String> modifiedParameterMap = new HashMap<String, String>(parameterMap);
    for (String key : parameterMap.keySet()) {

      if (key.startsWith("ADDACTION_")) {
        isInstanceAdd = true;
        // "ADDACTION_" is 10 characters, so "ADDACTION_c1" yields control id "c1"; the returned
        // pair is added to the parameters.
        String containmentRelCtrlId = key.substring(10);
        String[] parameterKeyValueToAdd =
            ScreenController.addEntityInstance(screenId, containmentRelCtrlId, parameterMap,
                context);
        modifiedParameterMap.put(parameterKeyValueToAdd[0], parameterKeyValueToAdd[1]);


      } else if (key.startsWith("DELETEACTION_")) {
        isInstanceRemove = true;
        // "DELETEACTION_" is 13 characters; a null key from deleteEntityInstance means no
        // parameter is removed.
        String entityInstCtrlId = key.substring(13);
        String parameterKeyToDelete =
            ScreenController.deleteEntityInstance(screenId, entityInstCtrlId, parameterMap,
                context);
        if (parameterKeyToDelete != null) {
          modifiedParameterMap.remove(parameterKeyToDelete);
        }

      } else if (key.startsWith("SIGNATURE")) {
        // Index 10 skips "SIGNATURE" plus one separator character, so "SIGNATURE_s1" yields
        // control id "s1".
        String signatureControlId = key.substring(10);
        String dataURL = parameterMap.get(key);
        // An empty value means nothing was drawn, and no upload is added.
        if (!dataURL.isEmpty()) {
          // strip the data URL prefix to get the base64 PNG payload
          String base64Png = dataURL.substring(22);

          // A decoding failure prints the stack trace and skips that signature, and the submit
          // continues without it.
          try {
            byte[] pngBytes = Base64.decode(base64Png);


            // The file name is built from the control id, e.g. "s1" gives "SIGNATURE_s1.png", and
            // a random UUID string is passed as the third argument.
            WebInterviewFileUpload fileUpload = new WebInterviewFileUpload(
                "SIGNATURE_" + signatureControlId + ".png", pngBytes, UUID.randomUUID().toString());

            List<WebInterviewFileUpload> attachmentsList = new ArrayList<WebInterviewFileUpload>();
            attachmentsList.add(fileUpload);
            // Any other uploads under that control id are replaced by the signature alone.
            unsubmittedUploads.put(signatureControlId, attachmentsList);
          } catch (Exception ex) {
            ex.printStackTrace();
          }

        }
      }
    }

    parameterMap = modifiedParameterMap;
    // When an instance is added or removed, the parameters and uploads are cached with empty error
    // and warning lists and the client is sent back to the same URI. The screen is therefore
    // redisplayed without being submitted.
    if (isInstanceAdd || isInstanceRemove) {
      // An instance was added or removed, we don't transition the screen
      OPAExtendedProperties props = new OPAExtendedProperties();
      props.addProperty("goal-state", EncodingUtils.htmlEncode(currentGoal.getGoalState()));
      URI uri = requestURI;
      context.setTempSubmitData(new SubmitDataCache(Collections.emptyList(),
          Collections.emptyList(), parameterMap, unsubmittedUploads, screenId));
      response = new RedirectResponse(context, uri);
    } else {

      // isDisplayNextScreen on the result decides between advancing and redisplaying the screen.
      SubmitScreenResults submitScreenResults = ScreenController.submitScreen(screenId, goalState,
          parameterMap, unsubmittedUploads, context);

      URI uri;

      if (submitScreenResults.isDisplayNextScreen()) {
        context.markVisitedScreen(screenId);
        InterviewScreen currentScreen = session.getScreenService().getScreen(screenId);
        String redirectURL = currentScreen.getSubmitRedirectURL();

        // This return comes before session.next and before the checkpoint step, so neither happens
        // for a screen with a submit redirect URL.
        if (redirectURL != null) {
          // The screen specifies a redirectURL. Redirect immediately to that url
          response = new ExternalRedirectResponse(redirectURL);
          return response;
        }

        // Submission accepted and the session can be advanced. This will determine the screen that
        // will be displayed next.
        InterviewGoal next = session.next(submitScreenResults.getScreenGoal());

        InterviewScreen nextScreen = next.getScreen();

        // If on submit, we want to checkpoint do it prior to loading next screen
        if (currentScreen.getCheckpointAfterSubmit()
            || (currentScreen.getScreenAction() == ScreenAction.SUBMIT
                && session.getRulebase().getCheckpointOnInterviewSubmit())) {
          // The checkpoint uses the goal resolved from the URI, not the goal in the submit
          // results.
          TransactionResult result = context.connectorCheckpointSession(currentGoal, false);
          if (!result.isSuccess()) {
            return ErrorRenderer.renderError(requestURI, context.getApplicationContext(),
                request.getDeploymentNamespace(), contextCache.getContextPath(),
                result.getErrors());
          }
        }

        String investigateUri =
            URIUtils.generateInvestigateURI(context, next.getGoalState(), nextScreen.getId())
                .substring(context.getContextPath().length());


        uri = URI.fromWebDeterminationsURL(investigateUri, "",
            servletCtx.getConfigProvider().getDeployments().getNamespaces());
      } else {
        // Submit failed, attempt should be retried. Redirect client to current screen url.

        uri = requestURI;

        // fill cache with attachments
        HashMap<String, List<WebInterviewFileUpload>> uploadCache = new HashMap<>();
        ArrayList<WebInterviewFileUpload> newFiles;
        HashSet<String> deleteIds;
        // For each attachment control, getAttachmentUpdates fills newFiles with that control's
        // pending uploads, which are then kept so the user does not have to upload them again.
        if (unsubmittedUploads.size() > 0) {
          for (AttachmentInterviewControl ctrl : submitScreenResults.getSubmittedScreen()
              .getAttachmentControls()) {
            deleteIds = new HashSet<String>();
            newFiles = new ArrayList<WebInterviewFileUpload>();
            AttachmentControl.getAttachmentUpdates(ctrl, parameterMap, unsubmittedUploads, newFiles,
                deleteIds);
            // A control whose files were refused, or any control when the total size was, keeps
            // none pending: the form lists only stored files, so a refused one could not be
            // removed and would fail every later submit.
            for (Object error : submitScreenResults.getErrors()) {
              // The submit errors are cast to the engine's Error type so each one can be tested
              // against this control.
              if (((com.oracle.determinations.interview.engine.data.error.Error) error).isRelated(ctrl)
                  || error instanceof AttachmentsExceedLimitError) {
                newFiles.clear();
              }
            }
            // Controls with no pending files are left out of the cache.
            if (newFiles.size() > 0) {
              uploadCache.put(ctrl.getId(), newFiles);
            }
          }
        }
        // The redirected GET of this same screen id hands these errors, warnings, values and
        // pending uploads to the renderer.
        context
            .setTempSubmitData(new SubmitDataCache(submitScreenResults.getErrors(),
                submitScreenResults.getWarnings(), parameterMap, uploadCache, screenId));
      }

      response = new RedirectResponse(context, uri);

    }

    return response;

  }

}
