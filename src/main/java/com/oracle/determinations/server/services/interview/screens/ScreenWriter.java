/*
 * Serialises an interview screen and its control tree to XML through an XmlStringWriter.
 * writeScreen is the only entry point. It stores the writer, session, error map and warning map in
 * fields, then writes the screen element and its error and warning lists. Each top-level control
 * goes through writeControl, which picks a per-type writer by instanceof. Container controls
 * recurse back into writeControl or writeDecisionNodeControl for their children. Data review and
 * folder children start a nested screen write on a fresh ScreenWriter, so the outer instance keeps
 * its own state.
 */
package com.oracle.determinations.server.services.interview.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.interview.engine.CommentaryService;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.local.AttributeGoal;
import com.oracle.determinations.interview.engine.local.ProceduralGoal;
import com.oracle.determinations.interview.engine.screens.AttributeDecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.CurrencyInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DataReviewInterviewControl;
import com.oracle.determinations.interview.engine.screens.DataReviewScreenInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DecisionReportInterviewControl;
import com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityDecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.FolderInterviewControl;
import com.oracle.determinations.interview.engine.screens.GoalInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipDecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.StatementInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.interview.util.TypedInputStream;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessXmlUtils10;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds per-call state in instance fields that every writeScreen call overwrites, so one instance
 * should not write two screens at the same time.
 */
public class ScreenWriter
{
  /**
   * Taken from the screen on each writeScreen call. Used to reach the commentary service and, for
   * user-set decision nodes, the screen service.
   */
  private InterviewSession session;
  private XmlStringWriter writer;
  /**
   * Maps a screen or control object to a List of errors. It is null when writeScreen received no
   * errors, and lookups are skipped in that case.
   */
  private Map controlErrors;
  /**
   * Maps a screen or control object to a List of Warning objects. It is null when no warnings were
   * supplied.
   */
  private Map controlWarnings;
  /**
   * When true, commentary is looked up for the screen and for each attribute input control.
   */
  private boolean includeCommentary;

  /**
   * Screen and writer must be non-null, otherwise IllegalArgumentException is thrown before
   * anything is written. Errors and warnings may be null or empty. Both cases leave the matching
   * map null, so no error or warning lists are written anywhere in the tree.
   */
  public void writeScreen(InterviewScreen screen, XmlStringWriter writer, List errors, List warnings,
    boolean includeCommentary)
  {
    if (screen == null)
      throw new IllegalArgumentException("screen cannot be null");

    if (writer == null)
      throw new IllegalArgumentException("writer cannot be null");

    this.writer = writer;
    session = screen.getInterviewSession();
    this.includeCommentary = includeCommentary;

    // Reset before mapping so that maps left from an earlier call on this instance cannot attach
    // to the new screen's controls.
    controlErrors = null;
    if (errors != null && errors.size() > 0)
      controlErrors = ScreenUtils.mapErrorsToScreenControls(screen, errors);

    controlWarnings = null;
    if (warnings != null && warnings.size() > 0)
      controlWarnings = ScreenUtils.mapWarningsToScreenControls(screen, warnings);

    // The name and value arrays are index-aligned: "type" takes the serialised screen type, and
    // "is-automatic" takes the boolean as "true" or "false".
    writer.openElement("screen", new String[]
    {"id", "name", "title", "context-entity-id", "context-instance-id", "type", "is-automatic"}, new String[]
    {screen.getId(), screen.getName(), screen.getTitle(), screen.getContext().getEntityId(),
            screen.getContext().getInstanceName(), ScreenUtils.getSerializedScreenType(screen.getScreenType()),
      Boolean.toString(screen.isAutomatic())});

    // The screen object itself is the key for screen-level errors, so these come before any
    // control output.
    writeErrorsForControl(screen);
    
    // write screen level warnings
    if (controlWarnings != null)
    {
      // Screen-level warnings are wrapped in a warning-list element. Input-control warnings are
      // written differently, as bare invalid-value-change elements.
      List warningsForCtrl = (List)controlWarnings.get(screen);
      if (warningsForCtrl != null && warningsForCtrl.size() > 0)
      {
        writer.openElement("warning-list");
        Iterator screenWarningsIt = warningsForCtrl.iterator();
        while (screenWarningsIt.hasNext())
        {
          Warning warning = (Warning)screenWarningsIt.next();
          writer.writeElement("warning", warning.getMessage());
        }
        writer.closeElement("warning-list");
      }
    }

    // write controls
    Iterator controlsIt = screen.getControls().iterator();
    // Each top-level control is written in the screen's list order. An unsupported control type
    // throws from writeControl and stops the output part-way through.
    while (controlsIt.hasNext())
    {
      InterviewControl control = (InterviewControl)controlsIt.next();
      writeControl(control);
    }
    // Screen properties come after all controls and before the optional commentary, so a reader
    // meets them last inside the screen element.
    AssessXmlUtils10.writeProperties(screen.getProperties(), writer);

    // The commentary target is "screen/" followed by the screen name. For a screen named "Income"
    // this gives "screen/Income".
    if (includeCommentary)
      writeCommentary("screen/" + screen.getName());

    writer.closeElement("screen");
  }

  /**
   * Writes a commentary element only when the service is enabled and has content for the target.
   * Otherwise it writes nothing at all.
   */
  private void writeCommentary(String target)
  {
    CommentaryService commentaryService = session.getCommentaryService();
    // Both checks must pass: an enabled service with no entry for this target writes nothing.
    if (commentaryService.isCommentaryEnabled() && commentaryService.hasCommentary(target))
    {
      TypedInputStream commentary = commentaryService.getCommentaryContent(target);
      String mimeType = commentary.getMimeType();
      InputStream commentaryContent = commentary.getContent();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        int b;
        // The stream is copied one byte at a time into memory until read returns -1. The whole
        // commentary is then held as bytes before any conversion.
        while ((b = commentaryContent.read()) != -1)
        {
          baos.write(b);
        }
      }
      catch (IOException ex)
      {
        // A read failure becomes DeterminationsServerException and the original IOException is not
        // attached. The finally block still closes the stream.
        throw new DeterminationsServerException("Error outputting document");
      }
      finally
      {
        try
        {
          // Closing happens whether the read succeeded or failed, so the service's stream is
          // always released here.
          commentaryContent.close();
        }
        catch (IOException ex)
        {
          // The content has already been read or the read has failed, so a close failure is ignored.
        }
      }
      String commentaryContentAsString;
      try
      {
        // The bytes are decoded as UTF-8. Every Java platform must support that charset, so the
        // catch below is not reached in practice.
        commentaryContentAsString = baos.toString("UTF-8");
      }
      catch (UnsupportedEncodingException ex)
      {
        // Wraps the checked exception so that the method does not need a throws clause.
        throw new RuntimeException(ex);
      }

      // The mime type from the service goes in the attribute, and the decoded text becomes the
      // element content.
      writer.writeElement("commentary", new String[]
        {"mime-type"}, new String[]
        {mimeType}, commentaryContentAsString);
    }
  }

  /**
   * Takes either a screen or a control as the map key. It writes an error-list only when the map
   * exists and holds a non-empty list for that key.
   */
  private void writeErrorsForControl(Object screenOrControl)
  {
    if (controlErrors != null)
    {
      List errorsForCtrl = (List)controlErrors.get(screenOrControl);
      if (errorsForCtrl != null && errorsForCtrl.size() > 0)
      {
        writer.openElement("error-list");
        Iterator screenErrorsIt = errorsForCtrl.iterator();
        while (screenErrorsIt.hasNext())
        {
          // The fully qualified name is needed because this Error type would otherwise clash with
          // java.lang.Error.
          com.oracle.determinations.interview.engine.data.error.Error err = (com.oracle.determinations.interview.engine.data.error.Error)screenErrorsIt.next();

          // get message to use
          String message;
          // Attribute validation errors use their user-defined message. Every other error uses
          // getMessage.
          if (!(err instanceof AttributeValidationError))
            message = err.getMessage();
          else
            message = ((AttributeValidationError)err).getUserDefinedMessage();

          writer.writeElement("error", message);
        }
        writer.closeElement("error-list");
      }
    }
  }

  /**
   * Builds the shared attributes first, then hands the two lists to a per-type writer that appends
   * its own attributes and opens the element.
   */
  private void writeControl(InterviewControl control)
  {
    Object[] commonAttrValues = getCommonControlAttributeValues(control);
    List attrNamesList = (List)commonAttrValues[0];
    List attrValuesList = (List)commonAttrValues[1];

    // The instanceof checks run in this order and the first match wins. A class that extends two
    // of these types is written by the earlier branch.
    if (control instanceof InputInterviewControl)
    {
      writeAttributeInputControl((InputInterviewControl)control, attrNamesList, attrValuesList);
    }
    else if (control instanceof ContainmentRelationshipInterviewControl)
    {
      writeContainmentRelationshipControl((ContainmentRelationshipInterviewControl)control, attrNamesList,
        attrValuesList);
    }
    else if (control instanceof ReferenceRelationshipInterviewControl)
    {
      writeReferenceRelationshipControl((ReferenceRelationshipInterviewControl)control, attrNamesList, attrValuesList);
    }
    else if (control instanceof LabelInterviewControl)
    {
      writeLabelControl((LabelInterviewControl)control, attrNamesList, attrValuesList);
    }
    else if (control instanceof GoalInterviewControl)
    {
      writeGoalControl((GoalInterviewControl)control, attrNamesList, attrValuesList);
    }
    else if (control instanceof DecisionReportInterviewControl)
    {
      writeDecisionReportControl((DecisionReportInterviewControl)control, attrNamesList, attrValuesList);
    }
    else if (control instanceof DataReviewInterviewControl)
    {
      writeDataReviewControl((DataReviewInterviewControl)control, attrNamesList, attrValuesList);
    }
    else if (control instanceof DocumentInterviewControl)
    {
      writeDocumentControl((DocumentInterviewControl)control, attrNamesList, attrValuesList);
    }
    else if (control instanceof RelationshipGroupInterviewControl)
    {
      writeRelationshipGroupControl((RelationshipGroupInterviewControl)control, attrNamesList, attrValuesList);
    }
    else
    {
      // Folder, data-review-screen and decision-report-node controls have no branch here. If they
      // do not also extend a listed type, they throw when they appear directly under a screen or
      // entity instance.
      throw new IllegalArgumentException("Unexpected control as immediate child of screen. Id: " + control.getId());
    }
  }

  /**
   * Returns two parallel ArrayLists: element 0 holds names and element 1 holds values. They are
   * fresh and mutable, so callers append to them. For example, a visible control with text "Name"
   * and no style or CSS gives [is-visible, caption, is-html] and ["true", "Name", "false"].
   */
  private Object[] getCommonControlAttributeValues(InterviewControl control)
  {
    // compose common control attributes
    List nameList = new ArrayList();
    List valList = new ArrayList();

    nameList.add("is-visible");
    valList.add(Boolean.toString(control.isVisible()));
    
    if (control.getText() != null)
    {
      nameList.add("caption");
      valList.add(control.getText());
    }
    if (control.getTextStyle() != null)
    {
      nameList.add("caption-style");
      valList.add(control.getTextStyle());
    }
    nameList.add("is-html");
    valList.add(Boolean.toString(control.isHTML()));
      
    if (control.getCSSClass() != null)
    {
      nameList.add("css-class");
      valList.add(control.getCSSClass());
    }
    if (control.getCSSStyle() != null)
    {
      nameList.add("css-style");
      valList.add(control.getCSSStyle());
    }
    
    // Callers must append to both lists in step. The writer pairs names and values by position, so
    // a missing add shifts every later attribute.
    return new Object[] {nameList, valList};
  }

  /**
   * Adds the attribute id and flags, then chooses the element name from the value type. The
   * element holds errors, warnings, current and default values, list options, properties and
   * optional commentary, in that order.
   */
  private void writeAttributeInputControl(InputInterviewControl inputControl, List attrNamesList, List attrValuesList)
  {
    // compose general attributes
    attrNamesList.add("attribute-id");
    attrValuesList.add(inputControl.getAttribute().getName());
    attrNamesList.add("is-mandatory");
    attrValuesList.add(Boolean.toString(inputControl.isMandatory()));
    attrNamesList.add("is-read-only");
    attrValuesList.add(Boolean.toString(inputControl.isReadOnly()));
    if (inputControl.getSelectionStyle() != null)
    {
      attrNamesList.add("selection-style");
      attrValuesList.add(inputControl.getSelectionStyle());
    }

    // compose specifics, keyed by attribute value type
    String controlName;
    // Each recognised value type gives its own element name. Date, date-time, time-of-day and text
    // controls also add type-specific attributes after the general ones.
    switch (inputControl.getValueType())
    {
      case 1:
        controlName = "boolean-control";
        StatementInputInterviewControl booleanControl = (StatementInputInterviewControl) inputControl;
        break;

      case 4:
        controlName = "number-control";
        break;

      case 8:
        controlName = "currency-control";
        CurrencyInputInterviewControl currencyControl = (CurrencyInputInterviewControl) inputControl;
        break;

      case 16:
        controlName = "date-control";
        DateInputInterviewControl dateControl = (DateInputInterviewControl) inputControl;
        // getInputStyle is added without a null check, unlike selection-style above.
        attrNamesList.add("input-style");
        attrValuesList.add(dateControl.getInputStyle());
        break;

      case 64:
        controlName = "datetime-control";
        DateTimeInputInterviewControl dateTimeControl = (DateTimeInputInterviewControl) inputControl;
        attrNamesList.add("input-style");
        attrValuesList.add(dateTimeControl.getInputStyle());
        attrNamesList.add("minute-increment");
        // Increments are written as decimal strings, so a minute increment of 15 becomes "15".
        attrValuesList.add(Integer.toString(dateTimeControl.getMinuteIncrement()));
        attrNamesList.add("second-increment");
        attrValuesList.add(Integer.toString(dateTimeControl.getSecondIncrement()));
        break;

      case -128:
        controlName = "time-of-day-control";
        TimeOfDayInputInterviewControl timeControl = (TimeOfDayInputInterviewControl)inputControl;
        attrNamesList.add("input-style");
        attrValuesList.add(timeControl.getInputStyle());
        attrNamesList.add("minute-increment");
        attrValuesList.add(Integer.toString(timeControl.getMinuteIncrement()));
        attrNamesList.add("second-increment");
        attrValuesList.add(Integer.toString(timeControl.getSecondIncrement()));
        break;

      case 2:
        controlName = "text-control";
        TextInputInterviewControl textControl = (TextInputInterviewControl) inputControl;
        // A text control with a line count of 3 gets line-count="3".
        attrNamesList.add("line-count");
        attrValuesList.add(Integer.toString(textControl.getLineCount()));
        break;

      // Any value type outside the listed cases stops the write with DeterminationsServerException
      // before the element is opened.
      default:
        throw new DeterminationsServerException("Unrecognised control type");
    }

    // The element name chosen in the switch is used again at the end to close it, so it must not
    // change in between.
    writer.openElement(controlName, attrNamesList, attrValuesList);

    // write control errors for attribute input control
    writeErrorsForControl(inputControl);
    // Warnings here are written straight inside the control element as invalid-value-change
    // elements, with no wrapping list.
    if (controlWarnings != null)
    {
      List warningsForCtrl = (List)controlWarnings.get(inputControl);
      if (warningsForCtrl != null && warningsForCtrl.size() > 0)
      {
        Iterator screenWarningsIt = warningsForCtrl.iterator();
        while (screenWarningsIt.hasNext())
        {
          Warning warning = (Warning)screenWarningsIt.next();
          writer.writeElement("invalid-value-change", warning.getMessage());
        }
      }
    }

    // write current value & default value
    writer.openElement("current-value");
    // Current and default values are both written with the control's value type, so the XML form
    // depends on the same code that chose the element.
    AssessXmlUtils10.writeAttributeValue(inputControl.getValue(), inputControl.getValueType(), writer);
    writer.closeElement("current-value");

    writer.openElement("default-value");
    AssessXmlUtils10.writeAttributeValue(inputControl.getDefaultValue(), inputControl.getValueType(), writer);
    writer.closeElement("default-value");

    // write list options
    List listOptions = inputControl.getListOptions();
    // The list-options wrapper is written only when there is at least one option, so a null or
    // empty list gives no element.
    if (listOptions != null && listOptions.size() > 0)
    {
      writer.openElement("list-options");
      for (int i = 0; i < listOptions.size(); i++)
      {
        ListOption opt = (ListOption)listOptions.get(i);
        writer.openElement("list-option", new String[]
          {"display-text", "is-visible"}, new String[]
          {opt.getDisplayText(), Boolean.toString(opt.isVisible())});

        // Each option's value is written inside its list-option element, using the control's value
        // type rather than the option's own type.
        AssessXmlUtils10.writeAttributeValue(opt.getValue(), inputControl.getValueType(), writer);
        writer.closeElement("list-option");
      }
      writer.closeElement("list-options");
    }

    AssessXmlUtils10.writeProperties(inputControl.getProperties(), writer);

    // The commentary target is "attribute/" followed by the bound attribute's name.
    if (includeCommentary)
      writeCommentary("attribute/" + inputControl.getAttribute().getName());

    writer.closeElement(controlName);
  }

  /**
   * A label has no type-specific attributes beyond the common ones.
   */
  private void writeLabelControl(LabelInterviewControl labelControl, List attrNamesList, List attrValuesList)
  {
    // write out label with any properties as child elements
    Map properties = labelControl.getProperties();
    // With properties, the label is opened and closed around them. Without properties, it is
    // written as one element with null content.
    if (properties.size() > 0)
    {
      writer.openElement("label-control", attrNamesList, attrValuesList);
      AssessXmlUtils10.writeProperties(properties, writer);
      writer.closeElement("label-control");
    }
    else
    {
      writer.writeElement("label-control", attrNamesList, attrValuesList, null);
    }
  }

  /**
   * Writes the group's source instance and, when a relationship is set, its id, target entity and
   * type. It then writes each child as an entity-instance-control. No error list is written for
   * this control.
   */
  private void writeRelationshipGroupControl(RelationshipGroupInterviewControl ctrl, List attrNamesList,
    List attrValuesList)
  {
    // add additional attributes
    attrNamesList.add("source-entity-id");
    attrValuesList.add(ctrl.getSource().getEntityId());
    attrNamesList.add("source-instance-id");
    attrValuesList.add(ctrl.getSource().getInstanceName());
    // Without a relationship, the relationship-id, target-entity-id and relationship-type
    // attributes are all left out.
    if (ctrl.getRelationship() != null)
    {
      Relationship relationship = ctrl.getRelationship();
      attrNamesList.add("relationship-id");
      attrValuesList.add(relationship.getName());
      attrNamesList.add("target-entity-id");
      attrValuesList.add(relationship.getTargetEntity().getName());
      attrNamesList.add("relationship-type");
      attrValuesList.add(serializeRelationshipType(relationship.getRelationshipType()));
    }

    // write out containing element
    writer.openElement("relationship-group-control", attrNamesList, attrValuesList);

    // write out child controls
    for (Object obj : ctrl.getControls())
    {
      // Every child is cast to EntityInstanceInterviewControl, so any other child type throws
      // ClassCastException. Each child gets its own fresh common attribute lists.
      Object[] commonAttrs = getCommonControlAttributeValues((EntityInstanceInterviewControl)obj);
      writeEntityInstanceControl((EntityInstanceInterviewControl)obj, (List)commonAttrs[0], (List)commonAttrs[1]);
    }

    writer.closeElement("relationship-group-control");
  }

  /**
   * Adds goal identity attributes, writes the goal-value element, then the properties.
   */
  private void writeGoalControl(GoalInterviewControl goalControl, List attrNamesList, List attrValuesList)
  {
    InterviewGoal goal = goalControl.getGoal();
    attrNamesList.add("goal-id");
    attrValuesList.add(goal.getId());
    attrNamesList.add("entity-id");
    attrValuesList.add(goal.getEntityInstanceIdentifier().getEntityId());
    attrNamesList.add("instance-id");
    attrValuesList.add(goal.getEntityInstanceIdentifier().getInstanceName());

    // Only attribute goals report a decision report: a procedural goal gets
    // has-decision-report="false" and no attribute-id.
    boolean hasDecisionReport = false;
    if (goal instanceof AttributeGoal)
    {
      hasDecisionReport = true;
      AttributeGoal attrGoal = (AttributeGoal)goal;
      attrNamesList.add("attribute-id");
      attrValuesList.add(attrGoal.getAttribute().getName());
    }
    attrNamesList.add("has-decision-report");
    attrValuesList.add(Boolean.toString(hasDecisionReport));
    attrNamesList.add("is-enabled");
    attrValuesList.add(Boolean.toString(goalControl.isEnabled()));
    attrNamesList.add("is-user-provided-caption-text");
    attrValuesList.add(Boolean.toString(goalControl.isUserProvidedCaptionText()));

    writer.openElement("goal-control", attrNamesList, attrValuesList);

    // write out the current goal value
    writer.openElement("goal-value");
    // For a goal that is neither an attribute goal nor a procedural goal, goal-value is written
    // empty.
    if (goal instanceof AttributeGoal)
    {
      AssessXmlUtils10.writeAttributeValue(goal.getValue(), ((AttributeGoal)goal).getAttribute().getValueType(), writer);
    }
    else if (goal instanceof ProceduralGoal)
    {
      // procedural goals are written as boolean values
      AssessXmlUtils10.writeAttributeValue(goal.getValue(), (byte) 1, writer);
    }
    writer.closeElement("goal-value");

    // write out any associated properties
    AssessXmlUtils10.writeProperties(goalControl.getProperties(), writer);
    
    writer.closeElement("goal-control");
  }

  /**
   * Writes the relationship metadata and any errors, then one entity-instance-control per target
   * instance, then the properties.
   */
  private void writeContainmentRelationshipControl(ContainmentRelationshipInterviewControl contRelControl,
                                     List attrNamesList, List attrValuesList)
  {
    // add more attributes
    Relationship relationship = contRelControl.getRelationship();
    attrNamesList.add("relationship-id");
    attrValuesList.add(relationship.getName());
    attrNamesList.add("source-entity-id");
    attrValuesList.add(contRelControl.getSource().getEntityId());
    attrNamesList.add("source-instance-id");
    attrValuesList.add(contRelControl.getSource().getInstanceName());
    attrNamesList.add("target-entity-id");
    attrValuesList.add(relationship.getTargetEntity().getName());
    attrNamesList.add("relationship-type");
    attrValuesList.add(serializeRelationshipType(relationship.getRelationshipType()));
    attrNamesList.add("display-style");
    attrValuesList.add(contRelControl.getDisplayStyle());

    // write out containing element
    writer.openElement("containment-relationship-control", attrNamesList, attrValuesList);

    // write out any errors on control
    writeErrorsForControl(contRelControl);
    
    // write out all the target instances
    List targets = contRelControl.getInstances();
    // When the control has no instances, this calls addNewInstance with the literal argument shown
    // and then reads the list again. This changes the control itself, and the output always has at
    // least one instance.
    if (targets.isEmpty())
    {
      contRelControl.addNewInstance("--BLANK--");
      targets = contRelControl.getInstances();
    }
    // Each target is written through writeEntityInstanceControl. That writes its sub-controls
    // through writeControl, so containment can nest to any depth.
    for (int i = 0; i < targets.size(); i++)
    {
      EntityInstanceInterviewControl target = (EntityInstanceInterviewControl)targets.get(i);
      Object[] targetAttributeData = getCommonControlAttributeValues(target);
      writeEntityInstanceControl(target, (List)targetAttributeData[0], (List)targetAttributeData[1]);
    }

    // write out any associated properties
    AssessXmlUtils10.writeProperties(contRelControl.getProperties(), writer);

    writer.closeElement("containment-relationship-control");
  }

  /**
   * Adds the instance's entity and instance ids, then writes each sub-control by recursing through
   * writeControl.
   */
  private void writeEntityInstanceControl(EntityInstanceInterviewControl entInstControl, List attrNamesList,
    List attrValuesList)
  {
    attrNamesList.add("entity-id");
    attrValuesList.add(entInstControl.getContext().getEntityId());
    attrNamesList.add("instance-id");
    attrValuesList.add(entInstControl.getContext().getInstanceName());
    writer.openElement("entity-instance-control", attrNamesList, attrValuesList);

    List subControls = entInstControl.getControls();
    for (int i = 0; i < subControls.size(); i++)
    {
      // Sub-controls must be types that writeControl accepts, or the write throws part-way through
      // the instance.
      writeControl((InterviewControl)subControls.get(i));
    }
    AssessXmlUtils10.writeProperties(entInstControl.getProperties(), writer);
    writer.closeElement("entity-instance-control");
  }

  /**
   * Writes the relationship metadata and errors, then the currently set targets and all possible
   * targets. Each target is written by instance name with its display value.
   */
  private void writeReferenceRelationshipControl(ReferenceRelationshipInterviewControl refRelControl,
                                     List attrNamesList, List attrValuesList)
  {
    // add more attributes
    Relationship relationship = refRelControl.getRelationship();
    attrNamesList.add("relationship-id");
    attrValuesList.add(relationship.getName());
    attrNamesList.add("source-entity-id");
    attrValuesList.add(refRelControl.getSource().getEntityId());
    attrNamesList.add("source-instance-id");
    attrValuesList.add(refRelControl.getSource().getInstanceName());
    attrNamesList.add("target-entity-id");
    attrValuesList.add(relationship.getTargetEntity().getName());
    attrNamesList.add("relationship-type");
    attrValuesList.add(serializeRelationshipType(relationship.getRelationshipType()));
    attrNamesList.add("display-style");
    attrValuesList.add(refRelControl.getDisplayStyle());

    // write out the containing element
    writer.openElement("reference-relationship-control", attrNamesList, attrValuesList);

    // write out any errors on control
    writeErrorsForControl(refRelControl);
    
    // write out the set targets and possible targets
    List setTargets = refRelControl.getAllSet();
    // Both lists hold instance name strings. The same name can appear in both, and it is then
    // written once under each wrapper.
    List possibleTargets = refRelControl.getAllPossibleTargets();
    // The set-targets and possible-targets wrappers are always written, even when the lists are
    // empty.
    writer.openElement("set-targets");
    for (int i = 0; i < setTargets.size(); i++)
    {
      String targetInstanceName = (String)setTargets.get(i);
      String displayValue = refRelControl.getDisplayValueForTarget(targetInstanceName);
      writer.writeElement("target", new String[]
        {"display-value"}, new String[]
        {displayValue}, targetInstanceName);
    }
    writer.closeElement("set-targets");
    writer.openElement("possible-targets");
    for (int i = 0; i < possibleTargets.size(); i++)
    {
      String targetInstanceName = (String)possibleTargets.get(i);
      String displayValue = refRelControl.getDisplayValueForTarget(targetInstanceName);
      writer.writeElement("target", new String[]
        {"display-value"}, new String[]
        {displayValue}, targetInstanceName);
    }
    writer.closeElement("possible-targets");

    // write out any associated properties
    AssessXmlUtils10.writeProperties(refRelControl.getProperties(), writer);

    writer.closeElement("reference-relationship-control");
  }

  /**
   * The two ignore flags become attributes. Top-level nodes are written recursively before the
   * properties.
   */
  private void writeDecisionReportControl(DecisionReportInterviewControl decRptControl, List attrNamesList,
                                          List attrValuesList)
  {
    // add extra attributes
    attrNamesList.add("ignore-silent");
    attrValuesList.add(Boolean.toString(decRptControl.ignoreSilent()));
    attrNamesList.add("ignore-invisible");
    attrValuesList.add(Boolean.toString(decRptControl.ignoreInvisible()));

    // write out containing element
    writer.openElement("decision-report-control", attrNamesList, attrValuesList);

    // write nodes at top level
    Iterator childNodeIt = decRptControl.getControls().iterator();
    while (childNodeIt.hasNext())
    {
      DecisionReportNodeInterviewControl node = (DecisionReportNodeInterviewControl)childNodeIt.next();
      writeDecisionNodeControl(node);
    }

    // write out any properties
    AssessXmlUtils10.writeProperties(decRptControl.getProperties(), writer);

    writer.closeElement("decision-report-control");
  }

  /**
   * Adds the common node attributes, then dispatches by node type. A node of any other type writes
   * nothing, and its children are skipped as well.
   */
  private void writeDecisionNodeControl(DecisionReportNodeInterviewControl node)
  {
    // add fields common to all node types
    Object[] commonAttrValues = getCommonControlAttributeValues(node);
    List attrNamesList = (List)commonAttrValues[0];
    List attrValuesList = (List)commonAttrValues[1];

    attrNamesList.add("id");
    attrValuesList.add(node.getId());
    attrNamesList.add("is-base-level");
    attrValuesList.add(Boolean.toString(node.isBaseLevel()));
    attrNamesList.add("is-user-set");
    attrValuesList.add(Boolean.toString(node.isUserSet()));
    attrNamesList.add("is-known");
    attrValuesList.add(Boolean.toString(node.isKnown()));


    // write node specific info, including containing element, any contained nodes
    if (node instanceof AttributeDecisionReportNodeInterviewControl)
    {
      // Attribute nodes recurse into their children through writeDecisionNodeControl, so a report
      // tree is written depth-first in list order.
      writeAttributeDecisionNodeControl((AttributeDecisionReportNodeInterviewControl)node, attrNamesList,
        attrValuesList);
    }
    else if (node instanceof RelationshipDecisionReportNodeInterviewControl)
    {
      writeRelationshipDecisionNodeControl((RelationshipDecisionReportNodeInterviewControl)node, attrNamesList,
        attrValuesList);
    }
    else if (node instanceof EntityDecisionReportNodeInterviewControl)
    {
      writeEntityInstanceDecisionNodeControl((EntityDecisionReportNodeInterviewControl)node, attrNamesList,
        attrValuesList);
    }
  }

  /**
   * Writes the attribute node's identity, an optional set-on-screen link and its value. It then
   * writes either an already-proven reference or the child nodes, and finally the properties.
   */
  private void writeAttributeDecisionNodeControl(AttributeDecisionReportNodeInterviewControl attrNode,
                                                 List attrNamesList, List attrValuesList)
  {
    // add extra attributes
    Attribute attribute = attrNode.getAttribute();
    InterviewEntityInstanceIdentifier context = attrNode.getContext();
    attrNamesList.add("attribute-id");
    attrValuesList.add(attribute.getName());
    attrNamesList.add("entity-id");
    attrValuesList.add(context.getEntityId());
    attrNamesList.add("instance-id");
    attrValuesList.add(context.getInstanceName());

    // write set-on-screen attribute
    if (attrNode.isUserSet())
    {
      // Only user-set nodes look for a screen. The first screen returned for the attribute and
      // context is used, and an empty array leaves set-on-screen out.
      InterviewScreen[] screensForAttr = session.getScreenService().getAllScreens(attribute, context);
      if (screensForAttr.length > 0)
      {
        InterviewScreen linkScreen = (InterviewScreen)screensForAttr[0];
        attrNamesList.add("set-on-screen");
        attrValuesList.add(linkScreen.getId());
      }
    }

    // write out containing element
    writer.openElement("attribute-node-control", attrNamesList, attrValuesList);

    writer.openElement("attribute-value");
    AssessXmlUtils10.writeAttributeValue(attrNode.getValue(), attribute.getValueType(), writer);
    writer.closeElement("attribute-value");
    
    // An already-proven node writes only a reference to the node that proved it, in place of its
    // children. This keeps the same subtree from being written twice.
    if (attrNode.isAlreadyProven())
    {
      writeAlreadyProvenDecisionNode(attrNode.getReferenceNode().getId());
    }
    else
    {
      // write child nodes
      Iterator childNodeIt = attrNode.getControls().iterator();
      while (childNodeIt.hasNext())
      {
        DecisionReportNodeInterviewControl node = (DecisionReportNodeInterviewControl)childNodeIt.next();
        writeDecisionNodeControl(node);
      }
    }

    // write any properties
    AssessXmlUtils10.writeProperties(attrNode.getProperties(), writer);

    writer.closeElement("attribute-node-control");
  }

  /**
   * Writes the same shape as an attribute node but for a relationship. The source instance id is
   * taken from the node's context.
   */
  private void writeRelationshipDecisionNodeControl(RelationshipDecisionReportNodeInterviewControl relNode,
                                                    List attrNamesList, List attrValuesList)
  {
    // add extra attributes
    Relationship relationship = relNode.getRelationship();
    InterviewEntityInstanceIdentifier context = relNode.getContext();
    attrNamesList.add("relationship-id");
    attrValuesList.add(relationship.getName());
    attrNamesList.add("source-entity-id");
    attrValuesList.add(relationship.getSourceEntity().getName());
    attrNamesList.add("target-entity-id");
    attrValuesList.add(relationship.getTargetEntity().getName());
    attrNamesList.add("relationship-type");
    attrValuesList.add(serializeRelationshipType(relationship.getRelationshipType()));
    attrNamesList.add("source-instance-id");
    // The source entity comes from the relationship definition, while the source instance comes
    // from the node context.
    attrValuesList.add(context.getInstanceName());

    // write set-on-screen attribute
    if (relNode.isUserSet())
    {
      InterviewScreen[] screensForRel = session.getScreenService().getAllScreens(relationship, context);
      if (screensForRel.length > 0)
      {
        InterviewScreen linkScreen = (InterviewScreen)screensForRel[0];
        attrNamesList.add("set-on-screen");
        attrValuesList.add(linkScreen.getId());
      }
    }

    // write out containing element
    writer.openElement("relationship-node-control", attrNamesList, attrValuesList);

    // An already-proven relationship node writes only the reference element. Child nodes and
    // properties are written in the other branch.
    if (relNode.isAlreadyProven())
    {
      writeAlreadyProvenDecisionNode(relNode.getReferenceNode().getId());
    }
    else
    {
      // write child nodes
      Iterator childNodeIt = relNode.getControls().iterator();
      while (childNodeIt.hasNext())
      {
        DecisionReportNodeInterviewControl node = (DecisionReportNodeInterviewControl)childNodeIt.next();
        writeDecisionNodeControl(node);
      }
      // write any properties
      AssessXmlUtils10.writeProperties(relNode.getProperties(), writer);
    }

    writer.closeElement("relationship-node-control");
  }

  /**
   * Entity nodes have no children here. They are written with their ids and, when present, their
   * properties.
   */
  private void writeEntityInstanceDecisionNodeControl(EntityDecisionReportNodeInterviewControl entInstNode,
                                                      List attrNamesList, List attrValuesList)
  {
    // add extra attributes
    InterviewEntityInstanceIdentifier context = entInstNode.getContext();
    attrNamesList.add("entity-id");
    attrValuesList.add(context.getEntityId());
    attrNamesList.add("instance-id");
    attrValuesList.add(context.getInstanceName());

    // write out containing element if required...
    Map properties = entInstNode.getProperties();
    // With no properties, a single element with null content is written instead of an open and
    // close pair.
    if (properties.size() > 0)
    {
      writer.openElement("entity-instance-node-control", attrNamesList, attrValuesList);
      AssessXmlUtils10.writeProperties(entInstNode.getProperties(), writer);
      writer.closeElement("entity-instance-node-control");
    }
    else
    {
      writer.writeElement("entity-instance-node-control", attrNamesList, attrValuesList, null);
    }
  }

  /**
   * The id points to the node that proved the value, so a reader can match it to that node's id
   * attribute elsewhere in the report.
   */
  private void writeAlreadyProvenDecisionNode(String nodeRefId)
  {
    writer.writeElement("already-proven-node", new String[]
      {"id"}, new String[]
      {nodeRefId}, null);
  }

  /**
   * The children must be data-review screens or folders. Each screen is written as a full nested
   * screen element.
   */
  private void writeDataReviewControl(DataReviewInterviewControl dataReviewControl, List attrNamesList,
    List attrValuesList)
  {
    writer.openElement("data-review-control", attrNamesList, attrValuesList);
    writeDataReviewOrFolderControlChildren(dataReviewControl.getControls());
    AssessXmlUtils10.writeProperties(dataReviewControl.getProperties(), writer);
    writer.closeElement("data-review-control");
  }

  /**
   * Folders are reached only through data-review children, so they build their own common
   * attributes instead of receiving them from writeControl.
   */
  private void writeFolderControl(FolderInterviewControl folderControl)
  {
    Object[] commonAttrValues = getCommonControlAttributeValues(folderControl);
    List attrNamesList = (List)commonAttrValues[0];
    List attrValuesList = (List)commonAttrValues[1];

    writer.openElement("folder-control", attrNamesList, attrValuesList);
    writeDataReviewOrFolderControlChildren(folderControl.getControls());
    AssessXmlUtils10.writeProperties(folderControl.getProperties(), writer);
    writer.closeElement("folder-control");
  }

  /**
   * Walks the children in order. A data-review screen becomes a nested screen element, a folder
   * recurses, and any other type throws IllegalArgumentException.
   */
  private void writeDataReviewOrFolderControlChildren(List childControls)
  {
    Iterator childControlsIt = childControls.iterator();
    while (childControlsIt.hasNext())
    {
      InterviewControl childControl = (InterviewControl)childControlsIt.next();
      if (childControl instanceof DataReviewScreenInterviewControl)
      {
        DataReviewScreenInterviewControl drScreenControl = (DataReviewScreenInterviewControl)childControl;
        InterviewScreen underlyingScreen = drScreenControl.getUnderlyingScreen();
        // A fresh writer is needed because writeScreen overwrites the fields. Reusing this
        // instance would set the error and warning maps to null for the rest of the outer screen.
        ScreenWriter screenWriter = new ScreenWriter();
        // Null errors and warnings mean the nested screen gets no error or warning lists, while
        // the commentary setting is carried down.
        screenWriter.writeScreen(underlyingScreen, writer, null, null, includeCommentary);
      }
      else if (childControl instanceof FolderInterviewControl)
      {
        FolderInterviewControl folderControl = (FolderInterviewControl)childControl;
        writeFolderControl(folderControl);
      }
      else
      {
        throw new IllegalArgumentException("Unexpected control type. Id: " + childControl.getId());
      }
    }
  }

  /**
   * Adds the document id to the common attributes. Properties decide whether a nested or a single
   * element is written.
   */
  private void writeDocumentControl(DocumentInterviewControl documentControl, List attrNamesList, List attrValuesList)
  {
    attrNamesList.add("document-id");
    attrValuesList.add(documentControl.getDocumentId());

    Map properties = documentControl.getProperties();
    if (properties.size() > 0)
    {
      writer.openElement("document-control", attrNamesList, attrValuesList);
      AssessXmlUtils10.writeProperties(documentControl.getProperties(), writer);
      writer.closeElement("document-control");
    }
    else
    {
      writer.writeElement("document-control", attrNamesList, attrValuesList, null);
    }
  }

  /**
   * Maps each of the four relationship types to its XML string, for example ONE_TO_MANY to
   * "OneToMany". Any other value throws IllegalArgumentException, and relType must be non-null
   * because equals is called on it.
   */
  private String serializeRelationshipType(final RelationshipType relType)
  {
    if (relType.equals(RelationshipType.ONE_TO_ONE))
      return "OneToOne";
    else if (relType.equals(RelationshipType.ONE_TO_MANY))
      return "OneToMany";
    else if (relType.equals(RelationshipType.MANY_TO_ONE))
      return "ManyToOne";
    else if (relType.equals(RelationshipType.MANY_TO_MANY))
      return "ManyToMany";
    else
      throw new IllegalArgumentException("Unrecognised relationship type " + relType.toString());
  }
}
