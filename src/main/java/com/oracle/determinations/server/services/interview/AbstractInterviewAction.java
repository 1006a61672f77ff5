package com.oracle.determinations.server.services.interview;

import com.oracle.determinations.connector.core.CheckpointUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.LoadedCheckpoint;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.error.CheckpointRulebaseChangeWarning;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.NoActiveInterviewException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.instrumentation.InterviewContextStartNewSessionEvent;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base functionality for supporting interview actions.
 */
public abstract class AbstractInterviewAction extends AbstractServiceAction {

  protected InterviewContext context = null;
  private final String contextKey;


  /**
   * Constructor
   * 
   * @param service the service providing the action
   * @param name the action name
   * @param action the SOAPAction
   * @param elPrefix the element prefix
   */
  public AbstractInterviewAction(final NativeService service, final String name,
      final String action, final String elPrefix) {

    super(service, name, action, elPrefix);
    // The service name is part of the key, so each service keeps its own interview context within
    // the same servlet session.
    this.contextKey = "opa.ods." + service.getName() + "_INTERVIEW";
  }


  /**
   * The order is fixed: load the context, derive the language, check the request locale, process,
   * then store. The store happens only after processing succeeds, so a failed request leaves the
   * previously stored context attribute as it was.
   */
  @Override
  public final XMLStringBufferWriter process(final SOAPServiceRequest request) {

    if (requiresContext()) {
      this.context = getContext(request);
      // The session locale is normalised to underscores, so "en-US" becomes "en_US". The request
      // language is compared in that form.
      this.language = this.context.getInterviewSession().getLocale().replace('-', '_');
      
      String requestLanguage = request.getLanguage();
      // A request with no language skips the check. Any other mismatch is rejected before
      // processing.
      if(requestLanguage != null && !requestLanguage.equals(language)) {
        throw new SoapClientException("The locale specified in the request (" + 
            request.getLanguage() + ") must match the locale used to open the session (" +
            language + ")");
      }
    }

    final XMLStringBufferWriter xw = doProcessRequest(request);

    // An action that updates the session but does not require a context must set this.context
    // itself during processing, for example through createContext or restoreInterview. Otherwise
    // there is nothing to serialise here.
    if (updatesSession()) {
      // The session is serialised before it is stored again, so a clustered copy carries the state
      // left by this request.
      this.context.serialiseSession();
      request.setSessionAttribute(this.contextKey, this.context);
    }

    return xw;
  }


  /**
   * <p>
   * Process the request.
   * </p>
   * 
   * @param request the request
   * 
   * @return the result writer
   */
  protected abstract XMLStringBufferWriter doProcessRequest(
      final SOAPServiceRequest request);


  /**
   * <p>
   * Convenience method to determine if a interview action writes to the session context after
   * completion.
   * </p>
   * 
   * <p>
   * This influences how the request to update the session context in the service request is made
   * after processing has completed.
   * </p>
   * 
   * @return true if an update to the session context is required after processing, else false
   */
  protected abstract boolean updatesSession();


  /**
   * <p>
   * Does the specific interview action actually require that there is an interview session context
   * present with which the request should be processed.
   * </p>
   * 
   * @return true if the action requires an interview context, else false
   */
  protected abstract boolean requiresContext();


  /**
   * <p>
   * obtains the correct interview context
   * </p>
   * 
   * @param request the request
   * @return the interview context
   */
  protected InterviewContext getContext(final SOAPServiceRequest request) {

    // If no context is stored, NoActiveInterviewException is thrown. A stored context has its
    // transient session rebuilt here when clustering needs it.
    final InterviewContext interviewContext =
        (InterviewContext) request.getSessionAttribute(this.contextKey);
    if (interviewContext == null) {
      throw new NoActiveInterviewException(this.name);
    }
    interviewContext.deSerialiseSession(this.ctx);
    return interviewContext;
  }


  /**
   * <p>
   * Create a new interview context, assigning it to the current servlet session.
   * </p>
   * 
   * @param request the request
   * @param rulebase the rulebase
   * @param locale the locale
   * @return an interview context
   */
  protected InterviewContext createContext(final SOAPServiceRequest request,
      final InterviewRulebase rulebase, final String locale) {

    // Any previous context is destroyed and removed before the servlet session is bounced. This
    // means its interview session is released rather than left behind.
    destroyContext(request);
    request.bounceSession();
    final DSServletContext servletContext = this.ctx;
    this.context = new InterviewContext(rulebase, locale, servletContext, service.getVersion());
    // The new context is serialised before it is stored, so the stored attribute already carries
    // clustering data.
    this.context.serialiseSession();
    InstrumentationUtils.log(context, this,
        new InterviewContextStartNewSessionEvent(context));
    request.setSessionAttribute(this.contextKey, this.context);
    return this.context;
  }


  /**
   * <p>
   * Destroy the existing interview context.
   * </p>
   * 
   * @param request the request
   */
  protected void destroyContext(final SOAPServiceRequest request) {

    final InterviewContext interviewContext =
        (InterviewContext) request.getSessionAttribute(this.contextKey);
    if (interviewContext != null) {
      interviewContext.destroy();
      request.removeSessionAttribute(this.contextKey);
    }
  }


  /**
   * <p>
   * Restore the interview.
   * </p>
   * 
   * @param request the request
   * @param rulebase the rulebase
   * @param locale the locale, may be null
   * @param snapshot a buffer containing the checkpoint
   * @return the restored state of the interview
   */
  protected RestoredSession restoreInterview(final SOAPServiceRequest request,
      final InterviewRulebase rulebase, final String locale, final ByteBuffer snapshot) {

    // The previous context is destroyed even if the restore below fails. A failed restore leaves
    // no stored context.
    destroyContext(request);
    request.bounceSession();
    final DSServletContext servletContext = this.ctx;
    RestoredSession restoredSession;

    try {
      final LoadedCheckpoint checkpoint =
          LoadedCheckpoint.load(new ByteBufferInputStream(snapshot),
              rulebase.getRulebase(), rulebase.getIgnoreStaleCheckpointData());

      final ArrayList<Warning> warnings = new ArrayList<>(1);

      // A null locale falls back to the rulebase default locale.
      final String sessionLocale = locale != null ? locale : rulebase.getDefaultLocale();
      final InterviewSession session = new InterviewSession(rulebase, sessionLocale,
          servletContext.getPluginRegistry(),
          servletContext.getConfigProvider().getRuntimeConfiguration(),
          checkpoint.getSessionData(), null);
      InterviewGoal goal;
      try {
        // If the checkpointed screen no longer exists, the interview resumes at the session's
        // default goal instead of failing.
        goal = InterviewGoal.getGoalFromState(session, checkpoint.getGoalState());
      } catch (final ScreenNotFoundException ex) {
        goal = session.getDefaultGoal();
      }

      // A checkpoint taken against a different rulebase still restores, but carries a warning.
      if (checkpoint.isRulebaseChanged()) {
        warnings.add(new CheckpointRulebaseChangeWarning());
      }

      JSONObject appData = null;
      if (checkpoint.getAppData() != null) {
        // Stored application data is upgraded before the context reads its keys.
        appData = CheckpointUtils.upgradeApplicationData(checkpoint.getAppData());
      }
      restoredSession = new RestoredSession(session, goal, warnings, appData);
      this.context = new InterviewContext(restoredSession, servletContext, service.getVersion());
      this.context.serialiseSession();
      request.setSessionAttribute(this.contextKey, this.context);
    } catch (final Exception ex) {
      final List<com.oracle.determinations.interview.engine.data.error.Error> errors =
          new ArrayList<>(1);
      // Session exceptions contribute all their errors, and Error instances are added as they are.
      // Anything else is wrapped in a SessionRestoreException.
      if (ex instanceof InterviewSessionException) {
        errors.addAll(((InterviewSessionException) ex).getResult().getErrors());
      } else if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
        errors.add((com.oracle.determinations.interview.engine.data.error.Error) ex);
      } else {
        errors.add(new SessionRestoreException(ex.getMessage(), ex));
      }
      restoredSession = new RestoredSession(errors, new ArrayList<Warning>(0));
    }
    return restoredSession;
  }

}
