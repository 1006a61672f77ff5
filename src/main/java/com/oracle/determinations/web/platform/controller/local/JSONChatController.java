/*
 * Runs an interview session as a chat, one question at a time, and renders each step as JSON.
 * start, submit, undo and get all end in buildChatState. It walks the screens from a chat state's
 * starting goal, emits screen and control items, and stops at the first control that needs an
 * answer, recording that pending question in the JSONChatState; when the goal becomes known it
 * emits an end item instead. The context keeps a stack of chat states: submit applies an answer
 * inside an engine transaction and pushes a new state, while undo pops states and reverses the
 * answer each popped state was built on.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.SessionUtils;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.data.error.MissingAttachmentError;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.GroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.StateExpression;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;
import com.oracle.determinations.web.platform.util.MaskValidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static methods; all conversation state lives in the LocalSessionContext stack and in
 * the JSONChatState objects it holds, so callers must pass the same context for every call of one
 * conversation.
 */
public class JSONChatController {
  /**
   * Begins a conversation at the default goal's state; the state is pushed before it is built, so
   * the "position" written into the response already counts this first state.
   */
  public static JSONObject start(HttpServletRequest request, LocalSessionContext context) {
    JSONChatState startState = new JSONChatState(context.getInterviewSession().getDefaultGoal()
        .getGoalState());
    context.pushChatState(startState);
    JSONObject response = buildChatState(request, context, startState);

    return response;
  }

  /**
   * Rewinds the conversation to the requested position by popping states one at a time, for
   * example from position 5 to 3 takes two pops. After each pop the newly current state is the one
   * whose pending question was answered to create the popped state, so that question's change is
   * reversed. The result is rebuilt by get from whatever state is left on top.
   */
  public static JSONObject undo(HttpServletRequest request, LocalSessionContext context,
                                JSONObject data) {
    InterviewSession session = context.getInterviewSession();
    Session engineSession = session.getRuleSession();
    int position = data.getInt("position");

    // Positions below 1 are rejected before any state is popped or any engine data is changed.
    if (position < 1)
      throw new IllegalArgumentException("Position must be at least 1");

    while (position < context.chatGetPosition()) {
      context.popChatState();

      JSONChatState currentState = context.getCurrentChatState();

      // Engine events are cleared before each reversal, as submit does before it applies an
      // answer.
      session.clearAllEngineEvents();

      // Restores the attribute value that submit saved just before it wrote the answer.
      if (currentState.questionAttribute != null) {
        currentState.questionAttribute
            .setValue(currentState.questionInstance,
                      currentState.questionAttributeUndoValue);
      }
      else if (currentState.questionReferenceRelationship != null) {
        // Restores the full list of relationship targets that submit saved before replacing them.
        currentState.questionReferenceRelationship
            .setInstance(currentState.questionInstance,
                         currentState.questionReferenceRelationshipUndoValue);
      }
      else if (currentState.questionRelationship != null) {
        // A yes answer to an entity collect question created a child instance, which is deleted
        // here; a no answer marked containment complete, which is reset to false.
        if (currentState.questionRelationshipUndoInstance != null)
          engineSession.deleteEntityInstance(currentState.questionRelationshipUndoInstance);
        else
          currentState.questionInstance
              .markContainmentComplete(false, currentState.questionRelationship.getTargetEntity());
      }
      else if (currentState.questionUploadGroup != null) {
        // Only removes a file when the submit actually added one; a "no more files" answer changed
        // no uploads, so there is nothing to remove.
        if (currentState.questionUploadUndoItem)
          undoUpload(currentState);
      }

      // Rules are re-evaluated after every single reversal, so each later pop sees engine data
      // consistent with the earlier ones.
      engineSession.think();
    }

    return get(request, context);
  }

  /**
   * Removes the most recently appended upload, which is the one submit adds at the end of the
   * list, for example [a.pdf, b.pdf] becomes [a.pdf]. A copy is edited and written back. An empty
   * list is written back as null, and a null list leaves the uploads untouched.
   */
  private static void undoUpload(JSONChatState state) {
    List<UploadFile> currentUploads =
        state.questionInstance.getUploads(state.questionUploadGroup);
    ArrayList<UploadFile> newUploads = new ArrayList<>();

    if (currentUploads != null) {
      newUploads.addAll(currentUploads);
      if (newUploads.size() > 0)
        newUploads.remove(newUploads.size() - 1);
      else
        newUploads = null;

      state.questionInstance.setUploads(state.questionUploadGroup, newUploads);
    }
  }

  /**
   * Turns a year-span setting into an absolute year. "0" means the current year in the given time
   * zone. A value starting with + or - is an offset from that year, so with current year Y, "-10"
   * gives Y-10 and "+2" gives Y+2. Any other text is read as a literal year. Non-numeric text
   * makes parseInt throw, which submit reports as an unsupported value.
   */
  private static int dmyParseYear(String offset, TimeZone tz) {
    int baseYear = YearMonthDay.fromDate(new Date(), tz).getYear();

    if (offset.equals("0"))
      return baseYear;
    else if (offset.startsWith("+") || offset.startsWith("-"))
      return baseYear + Integer.parseInt(offset);
    else
      return Integer.parseInt(offset);
  }

  /**
   * Checks that a year lies within the span, inclusive at both ends, whichever order the two ends
   * are given in. With start "-100" and end "0", start is lower, so the year must lie in [Y-100,
   * Y]. With the ends swapped, the else branch checks the same range from the other side. Equal
   * ends allow only that one year.
   */
  private static boolean validateYearSpan(int year, String yearStart, String yearEnd,
                                          TimeZone tz) {
    int startYear = dmyParseYear(yearStart, tz);
    int endYear = dmyParseYear(yearEnd, tz);

    if (startYear < endYear) {
      if (year < startYear || year > endYear)
        return false;
    }
    else if (year > startYear || year < endYear) {
      return false;
    }

    return true;
  }

  /**
   * Applies an answer to the pending question of the top chat state. An id that does not match
   * that question changes nothing and returns the current screen with no errors. Validation and
   * engine failures are collected as errors and returned with the current screen. On success a new
   * state, starting at the goal where the question was asked, is pushed and built, with engine
   * warnings attached.
   */
  public static JSONObject submit(HttpServletRequest request, LocalSessionContext context,
                                  JSONObject data) {
    InterviewSession session = context.getInterviewSession();
    String id = data.getString("id");
    Object value = data.get("value");
    List<Warning> warnings = null;
    List<com.oracle.determinations.interview.engine.data.error.Error> errors = null;

    JSONChatState currentState = context.getCurrentChatState();
    JSONChatState nextState = null;

    try {
      if (id.equals(currentState.questionId)) {
        // The control id is the part after the last colon of the id built by idForControl, for
        // example "s3:c7" gives "c7".
        String controlId = id.substring(id.lastIndexOf(':') + 1);

        // Engine events are cleared before the answer is applied; engine errors and warnings are
        // read back from the session after think.
        session.clearAllEngineEvents();

        EntityInstance instance = currentState.questionInstance;
        Session engineSession = session.getRuleSession();
        // The goal and screen are rebuilt from the saved goal state so the control's current input
        // type, mask and options drive validation, not what the client sent.
        InterviewGoal goal = InterviewGoal.getGoalFromState(session,
                                                            currentState.questionGoalState);
        InterviewScreen screen = goal.getScreen();

        InterviewControl control = screen.findControl(controlId);

        if (currentState.questionAttribute != null) {
          Attribute attr = currentState.questionAttribute;
          Object engineValue = null;
          boolean engineValueValid = false;

          try {
            // A missing or JSON null value means uncertain. For API 12.2.15 and later, a mandatory
            // question then gets a MissingValueError, and that non-null errors list blocks the
            // write further down.
            if (value != null && value != JSONObject.NULL) {
              engineValue = JSONSessionData.attrValFromJSON(value, attr.getValueType(),
                                                            session.getRulebase().getTimeZone());
            }
            else {
              engineValue = Uncertain.INSTANCE;

              if (VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15") &&
                  currentState.questionMandatory) {
                errors = Arrays.asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                          new MissingValueError(attr, instance) });
              }
            }

            // Runs the attribute's own input validation first; a ValidationException jumps to the
            // catch below and becomes an AttributeValidationError.
            attr.checkInputValidation(engineValue);

            if (control instanceof TextInputInterviewControl) {
              TextInputInterviewControl tiic = (TextInputInterviewControl)control;

              // Only the "TextBox" and "masked" input types get extra text checks; any other text
              // input type passes straight on.
              switch (tiic.getInputType()) {
                case "TextBox": {
                  // JSON input will keep CR LF and some other control characters, but this isn't
                  // permitted in a text box.
                  if (engineValue instanceof String) {
                    String strValue = (String)engineValue;

                    // Any CR or LF anywhere rejects the value, for example "a\nb" produces an
                    // "Invalid value." error.
                    if (strValue.indexOf('\r') >= 0 || strValue.indexOf('\n') >= 0) {
                      errors = Arrays
                          .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                     new AttributeValidationError("Invalid value.",
                                                                  attr, instance, engineValue) });
                    }
                  }

                  break;
                }

                case "masked": {
                  // The client-side code should not produce input that does not match the mask.
                  // A direct, malicious call should be disallowed, however.
                  if (engineValue instanceof String) {
                    // The mask comes from the control template's "input-mask" property; with no
                    // mask set, any string passes this check.
                    String inputMask = (String)tiic.getControlTemplate().getControlProperty(
                                                                                        "input-mask", null);

                    if (inputMask != null) {
                      if (!MaskValidation.valueMatchesMask((String)engineValue, inputMask)) {
                        errors = Arrays
                            .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                       new AttributeValidationError("Invalid value.",
                                                                    attr, instance, engineValue) });
                      }
                    }
                  }

                  break;
                }
              }
            }

            if (control instanceof InputInterviewControl) {
              InputInterviewControl iic = (InputInterviewControl)control;

              // List options remain always fixed, however they might become invisible dynamically.
              // A direct, malicious call should be disallowed, however.
              if (iic.isListInputType() && iic.getCurrentListOptions() != null) {
                if (engineValue != Uncertain.INSTANCE) {
                  boolean optionFound = false;

                  for (ListOption option : iic.getAllListOptions()) {
                    if (option.isVisible() && option.getValue().equals(engineValue)) {
                      optionFound = true;
                    }
                  }

                  if (!optionFound) {
                    errors = Arrays
                        .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                   new AttributeValidationError("Invalid value.",
                                                                attr, instance, engineValue) });
                  }
                }
              }
              else if (control instanceof DateInputInterviewControl &&
                       engineValue instanceof YearMonthDay) {
                // Only the "dmy-inputs" style limits years; other date input types accept any year
                // that passed the attribute validation.
                DateInputInterviewControl diic = (DateInputInterviewControl)control;

                switch (diic.getInputType()) {
                case "dmy-inputs":
                  // The entered year is checked against the control's start and end settings, each
                  // resolved against the current year in the session time zone.
                  int year = ((YearMonthDay)engineValue).getYear();

                  if (!validateYearSpan(year, diic.getYearStart(), diic.getYearEnd(),
                                        session.getTimeZone())) {
                    errors = Arrays
                        .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                   new AttributeValidationError("Invalid value.",
                                                                attr, instance, engineValue) });
                  }
                }
              }
              else if (control instanceof DateTimeInputInterviewControl &&
                       engineValue instanceof Date) {
                // Only the "dmyhms-inputs" style limits years for date-time values.
                DateTimeInputInterviewControl dtiic = (DateTimeInputInterviewControl)control;

                switch (dtiic.getInputType()) {
                case "dmyhms-inputs":
                  // The date-time is placed in the rulebase time zone to read its year, while
                  // validateYearSpan resolves relative offsets with the session time zone.
                  Calendar gc =
                    new GregorianCalendar(instance.getEntity().getRulebase().getTimeZone());

                  gc.setTime((Date)engineValue);

                  int year = gc.get(Calendar.YEAR);

                  if (!validateYearSpan(year, dtiic.getYearStart(), dtiic.getYearEnd(),
                                        session.getTimeZone())) {
                    errors = Arrays
                        .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                   new AttributeValidationError("Invalid value.",
                                                                attr, instance, engineValue) });
                  }
                }
              }
            }

            // Reached only when no exception was thrown. The errors list may still be set by a
            // mandatory, newline, mask, option or year check, and the write below also requires it
            // to be null.
            engineValueValid = true;
          }
          catch (ValidationException ex) {
            // Keeps the engine's validation exception inside the error, so its details reach the
            // response.
            errors = Arrays
                .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                           new AttributeValidationError(ex, attr, instance, engineValue) });
          }
          catch (Exception ex) {
            // Exceptions that are already interview errors are passed through unchanged; anything
            // else, such as a failed JSON conversion, becomes a GenericError quoting the exception
            // message.
            if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
              errors = Arrays
                  .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                             (com.oracle.determinations.interview.engine.data.error.Error)ex });
            else
              errors = Arrays
                  .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                             new GenericError("Unsupported JSON value for attribute (" +
                                              ex.getMessage() + ")") });
          }

          // The value is written inside a transaction. Any engine error from think rolls the
          // change back, so a rejected answer leaves the session as it was. Only a commit marks
          // the question done and creates the next state.
          if (engineValueValid && errors == null) {
            try {
              engineSession.beginTransaction();
              // The prior value is captured before the write, so undo can restore exactly what the
              // attribute held when the question was asked.
              currentState.questionAttributeUndoValue = attr.getValue(instance);
              attr.setValue(instance, engineValue);
              engineSession.think();
              errors = session.getEngineErrors();
              warnings = session.getEngineWarnings();

              if (errors.size() > 0)
                engineSession.rollbackTransaction();
              else {
                engineSession.commitTransaction();
                // Recording the control id in stateItems marks the answered control as handled in
                // this state.
                currentState.stateItems.add(id);
                // The next state starts at the goal where the question was asked, so
                // buildChatState resumes from that screen and moves on to the next unhandled
                // control.
                nextState = new JSONChatState(currentState.questionGoalState);
              }
            }
            catch (Exception ex) {
              // A thrown exception still rolls back before it reaches the outer catch, where it
              // becomes an error entry.
              engineSession.rollbackTransaction();
              throw ex;
            }
          }
        }
        else if (currentState.questionReferenceRelationship != null) {
          // JSON null is treated like a missing value; with no value the target list stays empty
          // and all existing targets are cleared.
          if (value == JSONObject.NULL)
            value = null;

          // Accepts a single target id or an array of ids; any other type throws, and the outer
          // catch reports the message as a GenericError.
          if (value != null && !(value instanceof String) && !(value instanceof JSONArray))
            throw new IllegalArgumentException("Answers for relationship controls must be either "+
                                               "a string or an array of strings");

          // Each id is resolved to an instance of the relationship's target entity in the engine
          // session.
          ArrayList<EntityInstance> targetInstances = new ArrayList<>();

          if (value != null) {
            if (value instanceof String) {
              targetInstances.add(currentState.questionReferenceRelationship.getTargetEntity()
                  .getEntityInstance(engineSession, (String)value));
            }
            else {
              JSONArray items = (JSONArray)value;

              for (int idx = 0; idx < items.length(); idx++)
                targetInstances.add(currentState.questionReferenceRelationship.getTargetEntity()
                    .getEntityInstance(engineSession, items.getString(idx)));
            }
          }

          try {
            engineSession.beginTransaction();
            // All current targets are saved before they are replaced, so undo can reinstate the
            // whole previous set.
            currentState.questionReferenceRelationshipUndoValue =
              currentState.questionReferenceRelationship.getAllTargets(instance);
            currentState.questionReferenceRelationship
                .setInstance(currentState.questionInstance, targetInstances);
            engineSession.think();
            errors = session.getEngineErrors();
            warnings = session.getEngineWarnings();

           if (errors.size() > 0) {
              engineSession.rollbackTransaction();
            }
            else {
              engineSession.commitTransaction();
              currentState.stateItems.add(id);
              nextState = new JSONChatState(currentState.questionGoalState);
            }
          }
          catch (Exception ex) {
            // Rolls back only when a transaction is still open, which covers an exception thrown
            // before one was begun or after it ended.
            if (engineSession.hasActiveTransaction())
              engineSession.rollbackTransaction();

            throw ex;
          }
        }
        else if (currentState.questionRelationship != null) {
          // Answers an entity collect question. Only Boolean.TRUE means add one more instance;
          // every other value ends collection by marking containment complete for the target
          // entity.
          Entity targetEntity = currentState.questionRelationship.getTargetEntity();

          try {
            engineSession.beginTransaction();

            // The new child instance is created under the question instance and kept so that undo
            // can delete it.
            if (value == Boolean.TRUE) {
              currentState.questionRelationshipUndoInstance =
                engineSession.createEntityInstance(targetEntity, instance);
            }
            else {
              currentState.questionRelationshipUndoInstance = null;
              instance.markContainmentComplete(true, targetEntity);
            }

            engineSession.think();
            errors = session.getEngineErrors();
            warnings = session.getEngineWarnings();

            if (errors.size() > 0) {
              engineSession.rollbackTransaction();
            }
            else {
              engineSession.commitTransaction();

              // Only the "no more" answer marks the collect control as handled. After adding an
              // instance, the control stays open, so the next state walks the collect control
              // again.
              if (value != Boolean.TRUE)
                currentState.stateItems.add(id);

              nextState = new JSONChatState(currentState.questionGoalState);
            }
          }
          catch (Exception ex) {
            if (engineSession.hasActiveTransaction())
              engineSession.rollbackTransaction();

            throw ex;
          }
        }
        else if (currentState.questionUploadGroup != null) {
          // Accepts either an object with "name" and base64 "data", which adds one file, or
          // Boolean.FALSE, which declines further uploads. Anything else ends with a 400
          // HTTPResponseError, which the outer catch turns into an error entry.
          UploadGroup group = currentState.questionUploadGroup;
          UploadFile newUpload = null;
          boolean maxFilesReached = false;

          if (value instanceof JSONObject) {
            JSONObject attachment = (JSONObject)value;
            String fileName = attachment.optString("name", null);
            String base64Data = attachment.optString("data", null);

            if (fileName == null || base64Data == null)
              throw new HTTPResponseError("Invalid submit for upload control. Missing name and/or data", 400);

            try {
              newUpload = new UploadFile(Base64.decode(base64Data), fileName);
            }
            catch (InvalidBase64DataException ex) {
              throw new HTTPResponseError("Invalid base64 data for upload", 400);
            }

            // The extension is lowercased before the whitelist check, and a null whitelist accepts
            // any extension.
            String ext = newUpload.getFileExtension().toLowerCase();

            // Rejects the upload with a 400 error when a whitelist exists and the lowercased
            // extension is not in it.
            if (group.getExtWhiteList() != null && !group.getExtWhiteList().contains(ext))
              throw new HTTPResponseError("Unsupported file extension data for upload control", 400);
          }
          else if (value != Boolean.FALSE)
            throw new HTTPResponseError("Invalid submit for upload control", 400);

          List<UploadFile> currentUploads =
              currentState.questionInstance.getUploads(currentState.questionUploadGroup);

          // Declining is refused with a MissingAttachmentError only when the control is mandatory
          // and no file has been uploaded yet.
          if (currentState.questionMandatory && value == Boolean.FALSE &&
              (currentUploads == null || currentUploads.size() == 0)) {
            errors = Arrays
              .asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                         new MissingAttachmentError() });
          }

          // No engine transaction is used here. The new list is the current uploads plus the new
          // file at the end, and undoUpload relies on that order. questionUploadUndoItem records
          // whether a file was actually added.
          if (errors == null) {
            ArrayList<UploadFile> newUploads = new ArrayList<>();

            if (currentUploads != null)
              newUploads.addAll(currentUploads);

            if (newUpload != null)
              newUploads.add(newUpload);

            currentState.questionUploadUndoItem = newUpload != null;
            currentState.questionInstance.setUploads(currentState.questionUploadGroup, newUploads);

            // A positive maximum completes the control once the count reaches it exactly. For
            // example, with a maximum of 3 and two files present, a third upload completes it.
            // Declining completes it too; otherwise the same upload question is asked again in the
            // next state.
            int maxFiles = currentState.questionUploadGroup.getMaximumFiles();

            if (maxFiles > 0 && newUploads.size() == maxFiles)
              maxFilesReached = true;

            if (value == Boolean.FALSE || maxFilesReached)
              currentState.stateItems.add(id);

            nextState = new JSONChatState(currentState.questionGoalState);
          }
        }
      }
    }
    catch (Exception ex) {
      // Any failure, including one rethrown after a rollback, becomes a single error entry and
      // leaves nextState null.
      if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
        errors = Arrays.asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                 (com.oracle.determinations.interview.engine.data.error.Error)ex });
      else
        errors = Arrays.asList(new com.oracle.determinations.interview.engine.data.error.Error[] {
                                  new GenericError(ex.getMessage()) });
    }

    // On failure or a mismatched id, no state is pushed. The current state is rebuilt through get,
    // so the same question is shown again, with errors attached only when there are any.
    if (nextState == null) {
      // Submit failed.
      JSONObject currentScreenResponse = get(request, context);

      if (errors != null && errors.size() > 0)
        currentScreenResponse.put("errors", JSONDataWriter.writeErrors(context, errors));

      return currentScreenResponse;
    }

    // Pushed before building, so the response's position counts the new state.
    context.pushChatState(nextState);

    JSONObject result = buildChatState(request, context, nextState);

    if (warnings != null && warnings.size() > 0)
      result.put("warnings", JSONDataWriter.writeWarnings(context, warnings, null));

    return result;
  }

  /**
   * Rebuilds the top state's response from current engine data without changing the stack;
   * buildChatState clears and re-derives that state's pending question.
   */
  public static JSONObject get(HttpServletRequest request, LocalSessionContext context) {
    return buildChatState(request, context, context.getCurrentChatState());
  }

  /**
   * Adds a "properties" object only when the map has entries, so an empty map leaves the key
   * absent.
   */
  private static void addJSONObjectProperties(JSONObject obj, Map<String,String> properties) {
    if (properties.size() != 0) {
      JSONObject jsonProperties = new JSONObject();

      for (Map.Entry<String, String> entry : properties.entrySet())
        jsonProperties.put(entry.getKey(), entry.getValue());

      obj.put("properties", jsonProperties);
    }
  }

  /**
   * Every control item starts with its "kind" and the control's properties.
   */
  private static JSONObject buildControlObject(String kind, InterviewControl ctl) {
    JSONObject result = new JSONObject();
    result.put("kind", kind);
    addJSONObjectProperties(result, ctl.getProperties());
    return result;
  }

  /**
   * Ids have the form screen id, colon, control id; submit recovers the control id by splitting at
   * the last colon.
   */
  private static String idForControl(InterviewControl ctl) {
    return ctl.getScreen().getId() + ":" + ctl.getId();
  }

  /**
   * Climbs from the instance the control's context resolves to through its containing instances
   * until one belongs to the wanted entity. Reaching the global entity without a match raises a
   * 500 error.
   */
  private static EntityInstance findEntityInstance(EntityInstance questionInstance, Entity desiredEntity) {
    while (questionInstance.getEntity() != desiredEntity) {
      if (questionInstance.getEntity().isGlobal())
        throw new HTTPResponseError("Unexpected question entity", 500);

      questionInstance = questionInstance.getContainingEntityInstance();
    }

    return questionInstance;
  }

  /**
   * An uncertain choice is offered only on non-mandatory controls whose input type is one of the
   * six radio, listbox or button-group styles; every other input type gets no uncertain option.
   */
  private static boolean includeUncertainOption(InputInterviewControl iic) {
    if (iic.isMandatory())
      return false;
    else {
      switch (iic.getInputType()) {
      case "Radiobutton":
      case "Listbox":
      case "text-button-group":
      case "image-button-group":
      case "text-image-button-group":
      case "button-group":
        return true;
      default:
        return false;
      }
    }
  }

  /**
   * Walks controls depth-first and appends one JSON item per control. It returns true as soon as a
   * control needs an answer, after recording it as the pending question in currentState; that true
   * also stops every enclosing recursive call and the screen loop. It returns false when all
   * controls have been handled, and each control that falls through is added to stateItems at the
   * end of the loop.
   */
  private static boolean advanceControls(HttpServletRequest request,
                                         LocalSessionContext context,
                                         JSONChatState currentState,
                                         InterviewGoal goal,
                                         JSONArray items,
                                         List<InterviewControl> controls) {
    for (InterviewControl ctl : controls) {
      // Controls the context reports as completed are skipped entirely and produce no output.
      if (context.chatHasCompletedItem(idForControl(ctl)))
        continue;

      // Hidden controls produce no item but are still recorded as handled in this state.
      if (ctl.getControlState() == ControlState.HIDDEN) {
        currentState.stateItems.add(idForControl(ctl));
        continue;
      }

      if (ctl instanceof LabelInterviewControl) {
        LabelInterviewControl lic = (LabelInterviewControl)ctl;
        JSONObject label = buildControlObject("label", ctl);
        label.put("text", ctl.getText());
        label.put("style", lic.getTextStyle());
        items.put(label);
      }
      else if (ctl instanceof InputInterviewControl) {
        InputInterviewControl iic = (InputInterviewControl)ctl;
        Attribute attr = iic.getAttribute();
        // The question instance is the control's context instance, moved up to the instance that
        // owns the attribute.
        EntityInstance questionInstance =
          findEntityInstance(iic.getParent().getContext().findEntityInstance(context.getInterviewSession()),
                             attr.getEntity());
        boolean collectValue = !iic.isReadOnly();

        // Chat API versions before 12.2.15 do not support read-only mode.
        // Compatible behavior: skip read-only questions.
        if (collectValue || VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15")) {
          JSONObject input = buildControlObject("input", ctl);
          input.put("text", ctl.getText());
          // Only answerable inputs carry an id, and submit acts only on ids matching the pending
          // question.
          if (collectValue)
            input.put("id", idForControl(ctl));
          input.put("inputType", iic.getInputType());
          input.put("type", AttributeType.toString(attr.getValueType()));

          if (iic.getHintText() != null && iic.getHintText().length() > 0)
            input.put("hintText", iic.getHintText());

          HashSet<Object> validOptions = null;

          // Builds the visible option list. It drops an uncertain option the control may not
          // offer, an empty-string option on a mandatory control, invisible options, and options
          // whose value-visibility expression evaluates true. validOptions collects exactly the
          // values that were emitted.
          if (iic.isListInputType() && iic.getCurrentListOptions() != null) {
            JSONArray options = new JSONArray();
            validOptions = new HashSet<>();
            for (ListOption opt : iic.getCurrentListOptions()) {
              JSONObject item = new JSONObject();
              boolean isUncertainOption = opt.getValue() == Uncertain.INSTANCE;

              if ((isUncertainOption && !includeUncertainOption(iic)) ||
                  ("".equals(opt.getValue()) && iic.isMandatory()) ||
                  !opt.isVisible()) {
                continue;
              }

              Map<Object, StateExpression> visExpr = iic.getEnumValVisExpressions();
              if (visExpr.containsKey(opt.getValue())) {
                StateExpression expr = visExpr.get(opt.getValue());

                // If the expression evaluates as true continue and not add the enum
                if (expr.evaluate()) {
                  continue;
                }
              }

              validOptions.add(opt.getValue());

              // The uncertain option is sent as JSON null, matching submit, which reads null as
              // uncertain.
              if (opt.getValue() == Uncertain.INSTANCE)
                item.put("value", JSONObject.NULL);
              else
                item.put("value",
                         JSONSessionData
                             .attrValToJSON(opt.getValue(), attr.getValueType(),
                                            attr.getEntity().getRulebase().getTimeZone()));
              item.put("text", opt.getDisplayText());

              // For API 12.2.15 and later, enumeration values can carry checked and unchecked
              // images. An explicit URL wins over a file, and a file becomes a resource URI under
              // "images/" with the request's URL prefix.
              if (VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15") &&
                  attr.hasEnumeration()) {
                AttributeEnumeration attrEnum = attr.getEnumeration();
                EnumValue ev = attrEnum.getValue(opt.getValue());

                if (ev != null) {
                  String uncheckedImageURL = null;
                  String checkedImageURL = null;

                  if (ev.getUncheckedUrl() != null)
                    uncheckedImageURL = ev.getUncheckedUrl();
                  else if (ev.getUncheckedFile() != null)
                    uncheckedImageURL =
                        context.getURLPrefix(request) +
                        URIUtils.generateResourceUri(context, "images/" + ev.getUncheckedFile());

                  if (ev.getCheckedUrl() != null)
                    checkedImageURL = ev.getCheckedUrl();
                  else if (ev.getCheckedFile() != null)
                    checkedImageURL =
                        context.getURLPrefix(request) +
                        URIUtils.generateResourceUri(context, "images/" + ev.getCheckedFile());

                  if (uncheckedImageURL != null)
                    item.put("uncheckedImageURL", uncheckedImageURL);

                  if (checkedImageURL != null)
                    item.put("checkedImageURL", checkedImageURL);
                }
              }

              options.put(item);
            }

            input.put("options", options);
          }

          // Read-only inputs show the attribute's current value instead of asking for one.
          if (!collectValue) {
            Object value = attr.getValue(questionInstance);

            input.put("readOnly", true);
            input.put("value", JSONSessionData.attrValToJSON(value, attr.getValueType(),
                                                             attr.getEntity().getRulebase().getTimeZone()));
          }
          else {
            // Optional is the inverse of mandatory, so the client knows whether it may send a null
            // answer.
            input.put("optional", !iic.isMandatory());

            Object defaultValue = iic.getDefaultValue();

            // Chat API versions 12.2.15 and later use an already determined attribute value as
            // the default value. Unspecified or older client versions keep the control's default.
            if (VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15") &&
                !attr.isUnknown(questionInstance)) {
              defaultValue = attr.getValue(questionInstance);
            }

            // A default that is not among the emitted options is dropped, so the client never
            // preselects a filtered-out choice; an uncertain default is kept.
            if (defaultValue != null && defaultValue != Uncertain.INSTANCE && validOptions != null &&
                !validOptions.contains(defaultValue))
              defaultValue = null;

            // Value type 2: text attribute
            if (defaultValue == null && attr.getValueType() == AttributeType.TEXT && !input.has("options"))
              defaultValue = "";

            input.put("defaultValue",
                      JSONSessionData
                          .attrValToJSON(defaultValue, attr.getValueType(),
                                         attr.getEntity().getRulebase().getTimeZone()));
          }

          // The checkedbutton style gets both image URLs and the hide-caption flag for API 12.2.15
          // and later; the checked image is omitted when neither a URL nor a file is set.
          if (VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15") &&
              iic.getInputType().equals("checkedbutton")) {
            String uncheckedImgURL = iic.getUncheckedImageURL() != null ? iic.getUncheckedImageURL() :
                                                                          context.getURLPrefix(request) +
                                                                          URIUtils.generateResourceUri(context, "images/" +
                                                                                                                iic.getUncheckedImageFile());

            if (iic.getCheckedImageURL() != null) {
              input.put("checkedImageURL", iic.getCheckedImageURL());
            }
            else if (iic.getCheckedImageFile() != null) {
              input.put("checkedImageURL", context.getURLPrefix(request) +
                                           URIUtils.generateResourceUri(context, "images/" +
                                                                                 iic.getCheckedImageFile()));
            }

            input.put("uncheckedImageURL", uncheckedImgURL);
            input.put("hideCaption", iic.hideCaption());
          }

          items.put(input);

          // The first answerable input ends the walk. Its goal state, id, attribute, instance and
          // mandatory flag become the pending question that submit validates against.
          if (collectValue) {
            currentState.questionGoalState = goal.getGoalState();
            currentState.questionId = idForControl(ctl);
            currentState.questionAttribute = attr;
            currentState.questionInstance = questionInstance;
            currentState.questionMandatory = iic.isMandatory();
            return true;
          }
        }
        else
          continue;
      }
      else if (ctl instanceof ReferenceRelationshipInterviewControl &&
               VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15")) {
        // Relationship controls are handled only for API 12.2.15 and later; for older versions the
        // control goes on to the later branches.
        ReferenceRelationshipInterviewControl ric = (ReferenceRelationshipInterviewControl)ctl;
        boolean collectValue = !ric.isReadOnly();
        JSONObject input = buildControlObject("input", ctl);
        input.put("text", ctl.getText());
        if (collectValue)
          input.put("id", idForControl(ctl));
        input.put("inputType", ric.getDisplayStyle());
        input.put("type", "relationship");

        // An answerable relationship control is always marked not optional, while a read-only one
        // shows its currently set targets as the value.
        if (collectValue)
          input.put("optional", false);
        else {
          input.put("readOnly", true);

          JSONArray targets = new JSONArray();

          for (String target : ric.getAllSet())
            targets.put(target);

          input.put("value", targets);
        }

        // Options list every filtered target id with its caption; submit accepts these ids as a
        // string or an array.
        JSONArray options = new JSONArray();

        for (String target : ric.getAllFilteredTargets()) {
          JSONObject item = new JSONObject();
          options.put(item);
          item.put("value", target);
          item.put("text", ric.getCaptionForTarget(target));
        }

        input.put("options", options);

        items.put(input);

        // The pending relationship question is tied to the instance of the relationship's source
        // entity.
        if (collectValue) {
          Relationship relationship = ric.getRelationship();
          currentState.questionGoalState = goal.getGoalState();
          currentState.questionId = idForControl(ctl);
          currentState.questionReferenceRelationship = relationship;
          currentState.questionInstance =
              findEntityInstance(ric.getParent().getContext()
                                     .findEntityInstance(context.getInterviewSession()),
                                 relationship.getSourceEntity());
          return true;
        }
      }
      else if (ctl instanceof EntityCollectInterviewControl) {
        EntityCollectInterviewControl ecic = (EntityCollectInterviewControl)ctl;

        // Child controls are walked first, and any unanswered child becomes the question. Once
        // none remain, the collect item itself is always the pending question. Only a "no more"
        // answer in submit marks it completed, after which it is skipped.
        if (advanceControls(request, context, currentState, goal, items, ecic.getControls()))
          return true;

        JSONObject input = buildControlObject("collect", ctl);
        input.put("text", ecic.getAddInstanceButtonText());
        input.put("id", idForControl(ctl));
        items.put(input);

        Relationship relationship = ecic.getRelationship();
        currentState.questionGoalState = goal.getGoalState();
        currentState.questionId = idForControl(ctl);
        currentState.questionInstance =
            findEntityInstance(ecic.getParent().getContext().findEntityInstance(context.getInterviewSession()),
                               relationship.getSourceEntity());
        currentState.questionRelationship = relationship;
        return true;
      }
      else if (ctl instanceof SignatureInterviewControl) {
        JSONObject signature = buildControlObject("signature", ctl);
        signature.put("text", ctl.getText());
        items.put(signature);
      }
      else if (ctl instanceof DocumentInterviewControl) {
        DocumentInterviewControl docCtrl = (DocumentInterviewControl)ctl;
        JSONObject form = buildControlObject("form", ctl);
        form.put("text", ctl.getText());
        form.put("type", docCtrl.getDocumentType());
        form.put("filename", docCtrl.getDocumentFileName());
        form.put("url", context.getURLPrefix(request) +
                        URIUtils.generateDocumentUri(context, docCtrl.getDocumentId(),
                                                     docCtrl.getDocumentType(),
                                                     docCtrl.getDocumentDisposition(),
                                                     docCtrl.getDocumentFileName(),
                                                     DocGenUtils.toEntityInstanceName(docCtrl)));
        items.put(form);
      }
      else if (ctl instanceof AttachmentInterviewControl) {
        // Upload controls resolve their instance from the control's own context, moved up to the
        // entity that owns the upload group.
        AttachmentInterviewControl aic = (AttachmentInterviewControl)ctl;
        UploadGroup group = aic.getUploadGroup();
        EntityInstance questionInstance =
          findEntityInstance(aic.getContext().findEntityInstance(context.getInterviewSession()),
                             group.getEntity());

        JSONObject upload = buildControlObject("upload", aic);
        upload.put("text", ctl.getText());
        items.put(upload);

        // Older API versions only see a text item, and the control then counts as handled with no
        // question asked.
        if (VersionUtils.isVersionOrHigher(context.getChatApiVersion(), "12.2.15")) {
          // JSON Chat API 12.2.15 and later support read-only attachment controls
          boolean collectValue = !aic.isReadOnly();
          List<UploadFile> existingUploads = questionInstance.getUploads(group);
          upload.put("group", aic.getUploadGroupName());

          // A positive maximum is sent to the client, and reaching it turns the control read-only
          // for this build.
          if (aic.getMaxFiles() > 0) {
            upload.put("maxFiles", aic.getMaxFiles());

            if (existingUploads != null && existingUploads.size() == aic.getMaxFiles())
              collectValue = false;
          }

          if (aic.getExtWhitelist() != null) {
            JSONArray ext = new JSONArray();

            for (String e : aic.getExtWhitelist())
              ext.put(e);

            upload.put("extensions", ext);
          }

          // An answerable upload becomes the pending question; submit reads the group, instance
          // and mandatory flag recorded here.
          if (collectValue) {
            upload.put("id", idForControl(ctl));
            currentState.questionUploadGroup = group;
            currentState.questionGoalState = goal.getGoalState();
            currentState.questionId = idForControl(ctl);
            currentState.questionInstance = questionInstance;
            currentState.questionMandatory = aic.isMandatory();
            return true;
          }

          // Read-only uploads list each existing file name with a download URL for that file in
          // the group.
          upload.put("readOnly", true);
          JSONArray existingAttachments = new JSONArray();
          upload.put("value", existingAttachments);

          if (existingUploads != null) {
            for (UploadFile f : questionInstance.getUploads(group)) {
              JSONObject item = new JSONObject();
              existingAttachments.put(item);
              item.put("name", f.getFileName());
              item.put("url", context.getURLPrefix(request)
                  + URIUtils.generateAttachmentUri(context, aic.getContext(), group.getName(),
                  f.getId()));
            }
          }
        }
      } else if (ctl instanceof CaptchaInterviewControl) {
        CaptchaInterviewControl cic = (CaptchaInterviewControl) ctl;

        JSONObject captcha = buildControlObject("captcha", cic);
        captcha.put("text", ctl.getText());
        items.put(captcha);
      }
      else if (ctl instanceof ImageInterviewControl) {
        ImageInterviewControl iic = (ImageInterviewControl)ctl;
        JSONObject image = buildControlObject("image", ctl);

        // A named image file is served as a resource under "images/"; otherwise the control's own
        // URL is sent unchanged.
        if (iic.getImageFileName() != null) {
          image.put("url", context.getURLPrefix(request) +
                           URIUtils.generateResourceUri(context, "images/"+iic.getFileName()));
        }
        else {
          image.put("url", iic.getUrl());
        }

        image.put("text", iic.getText());
        items.put(image);
      }
      else if (ctl instanceof ExplanationInterviewControl) {
        ExplanationInterviewControl exp = (ExplanationInterviewControl)ctl;
        JSONObject explanation = buildControlObject("explanation", ctl);
        Attribute attr = exp.getAttribute();
        explanation.put("text", ctl.getText());
        explanation.put("value",
                        JSONSessionData
                        .attrValToJSON(exp.getValue(), attr.getValueType(),
                                       attr.getEntity().getRulebase().getTimeZone()));

        // The explanation's first child control is cast to a group and read as the root of the
        // reasoning tree.
        GroupInterviewControl expCtl = (GroupInterviewControl)exp.getControls().get(0);

        // Nested reasons become a "why" array, omitted when there are none.
        JSONArray children = extractExplanationNodes(expCtl);

        if (children.length() > 0)
          explanation.put("why", children);

        items.put(explanation);
      }
      else if (ctl instanceof GroupInterviewControl) {
        GroupInterviewControl group = (GroupInterviewControl)ctl;

        // Plain groups are walked in place, and a question found inside them ends the whole walk.
        if (advanceControls(request, context, currentState, goal, items, group.getControls()))
          return true;
      }
      else {
        // Any unrecognized control is still shown as an "unknown" item with its text, so it is
        // recorded as handled like the others.
        JSONObject label = buildControlObject("unknown", ctl);
        label.put("text", ctl.getText());
        items.put(label);
      }

      currentState.stateItems.add(idForControl(ctl));
    }

    return false;
  }

  /**
   * Converts each child control into a node holding its text. Explanation node children are walked
   * recursively into a nested "why" array, which is added only when non-empty.
   */
  private static JSONArray extractExplanationNodes(GroupInterviewControl parent) {
    JSONArray result = new JSONArray();

    for (InterviewControl ctl : parent.getControls()) {
      JSONObject node = new JSONObject();
      node.put("text", ctl.getText());
      result.put(node);

      if (ctl instanceof ExplanationNodeInterviewControl) {
        ExplanationNodeInterviewControl enic = (ExplanationNodeInterviewControl)ctl;

        JSONArray children = extractExplanationNodes(enic);

        if (children.length() > 0)
          node.put("why", children);
      }
    }

    return result;
  }

  /**
   * Clears the state's question and undo fields and its item list, then builds the response from
   * the state's starting goal. Each pass adds a screen header unless completed, walks the screen's
   * controls, and returns at the first pending question. Otherwise it runs a connector submit for
   * submit screens, emits an end item once the goal is known, or moves on to the next goal's
   * screen.
   */
  static JSONObject buildChatState(HttpServletRequest request,
                                   LocalSessionContext context,
                                   JSONChatState state) {
    InterviewSession session = context.getInterviewSession();
    // Building always starts from the state's starting goal, so already handled screens and
    // controls are passed over by the completed-item checks.
    InterviewGoal goal = InterviewGoal.getGoalFromState(session, state.startGoalState);
    InterviewScreen screen = goal.getScreen();

    // Begin new state.
    state.questionId = null;
    state.questionAttribute = null;
    state.questionReferenceRelationship = null;
    state.questionRelationship = null;
    state.questionAttributeUndoValue = null;
    state.questionReferenceRelationshipUndoValue = null;
    state.questionUploadGroup = null;
    state.stateItems.clear();

    JSONObject result = new JSONObject();
    JSONArray items = new JSONArray();

    // Every response carries the investigate URL and the context's current stack position, which
    // undo later accepts back.
    result.put("investigateUrl", context.getURLPrefix(request) + URIUtils.generateJSONChatInvestigateUri(context));
    result.put("position", context.chatGetPosition());
    result.put("items", items);

    while (true) {
      if (!context.chatHasCompletedItem(screen.getId())) {
        JSONObject screenItem = new JSONObject();
        screenItem.put("kind", "screen");
        addJSONObjectProperties(screenItem, screen.getProperties());
        screenItem.put("text", screen.getTitle());
        items.put(screenItem);
        state.stateItems.add(screen.getId());
      }

      // A true result means a question is pending, and the response ends with it as its last item.
      if (advanceControls(request, context, state, goal, items, screen.getControls()))
        return result;

      // All screen items have been processed. If the screen's action is submit, do a
      // connector submit.
      if (screen.getScreenAction() == ScreenAction.SUBMIT) {
        // A submit screen sends data through the connector only after all its controls are
        // handled.
        TransactionResult transaction = context.doConnectorSubmit(screen);

        if (!transaction.isSuccess()) {
          // On failure only the connector errors are returned, with no items, position or pending
          // question.
          return
              new JSONObject().put("errors", JSONDataWriter.writeErrors(context, transaction.getErrors()));
        }

        // The goal is re-read from its state so the known check below uses data as it stands after
        // the submit.
        goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goal.getGoalState());
      }

      // A known goal ends the conversation with an "end" item.
      if (goal.isKnown()) {
        JSONObject endItem = new JSONObject();
        endItem.put("kind", "end");
        items.put(endItem);
        return result;
      }

      goal = goal.getNextState(true);
      screen = goal.getScreen();
    }
  }

  /**
   * Always returns null and leaves the context unchanged.
   */
  public static JSONObject restart(LocalSessionContext context) {
    return null;
  }

  /**
   * Writes the whole rule session as JSON in the session's time zone. Attachments are included
   * only when the request's "includeAttachments" flag asks for them.
   */
  public static void exportSession(JSONWriter writer, WebDeterminationsServletRequest request, LocalSessionContext context, JSONObject jsonData) {
    InterviewSession session = context.getInterviewSession();
    boolean includeAttachments = jsonData.optBoolean("includeAttachments");
    SessionUtils.exportSessionJSON(writer, session.getRuleSession(), session.getTimeZone(), true, includeAttachments);
  }
}
