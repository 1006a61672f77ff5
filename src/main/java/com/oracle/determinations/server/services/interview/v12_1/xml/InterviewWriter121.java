/*
 * Serializes an interview screen and every control on it into XML through an
 * XMLStringBufferWriter, using only static methods and no shared state. writeScreen writes the
 * screen attributes, the progress stages, the custom properties and the screen-level errors, then
 * hands off to writeControls. writeControls sends each control to a writer chosen by its runtime
 * type. Container-like writers call writeControls again for their children, and explanation nodes
 * recurse through writeExplanationNode. Most element writers follow one order: base attributes
 * from getBaseAttrs, then properties, control-state rule, errors and warnings, then children.
 * Every openElement must be matched by a closeElement on the same writer.
 */
package com.oracle.determinations.server.services.interview.v12_1.xml;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.AttributeExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ConstantExpression;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelevanceEvalExpression;
import com.oracle.determinations.interview.engine.screens.ServerEvalExpression;
import com.oracle.determinations.interview.engine.screens.StateExpression;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.interview.LocalisedError;
import com.oracle.determinations.server.interview.LocalisedWarning;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ProgressScreen;
import com.oracle.determinations.server.interview.ProgressStage;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessXmlUtils11;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds no fields, so the only thing the methods share is the writer passed into each call.
 */
public final class InterviewWriter121
{
  /**
   * Writes a single goal-state element whose content is the goal's state and which has no
   * attributes.
   */
  public static void writeGoal ( XMLStringBufferWriter xw, InterviewGoal goal )
  {
    xw.writeElement( "goal-state", goal.getGoalState() );
  }

  /**
   * Writes the screen element with its children in a fixed order: progress, properties,
   * screen-level errors and warnings, then controls. navigationData is dereferenced directly, so
   * it must not be null. resultData may be null, in which case writeErrorsWarnings writes nothing.
   */
  public static void writeScreen ( XMLStringBufferWriter xw,
      InterviewScreen screen, NavigationData navigationData,
      TransactionResultData resultData )
  {
    XMLAttributes xmlAttrs = new XMLAttributes( 5 );
    xmlAttrs.add( "id", screen.getId() );
    xmlAttrs.add( "context-entity-id", screen.getContext().getEntityId() );
    xmlAttrs.add( "context-instance-id", screen.getContext().getInstanceName() );
    xmlAttrs.add( "title", screen.getTitle() );
    xmlAttrs.add( "is-automatic", screen.isAutomatic() );
    xmlAttrs.add( "screen-action", screen.getScreenAction().toString().toLowerCase() );

    // Each of these three navigation attributes is left out entirely when its value is null,
    // rather than written as an empty attribute.
    if ( navigationData.getBackButtonText() != null )
      xmlAttrs.add( "back-button-text", navigationData.getBackButtonText() );

    if ( navigationData.getSubmitButtonText() != null )
      xmlAttrs.add( "submit-button-text", navigationData.getSubmitButtonText() );

    if ( navigationData.getPreviousGoalState() != null )
      xmlAttrs.add( "previous-goal-state", navigationData.getPreviousGoalState() );

    xw.openElement( "screen", xmlAttrs );

    // The progress element is always written, even when there are no stages, so it can come out
    // empty.
    xw.openElement( "progress" );

    for ( ProgressStage stage : navigationData.getStages() )
      writeProgressStage( xw, stage );

    xw.closeElement( "progress" );

    writeCustomProperties( xw, screen.getProperties() );
    
    // Passing a null control id selects the errors and warnings that are not tied to any control,
    // which are the ones that belong at screen level.
    writeErrorsWarnings( xw, null, resultData );
    
    writeControls( xw, screen, resultData );

    xw.closeElement( "screen" );
  }

  public static void writeProgressStage ( XMLStringBufferWriter xw,
      ProgressStage stage )
  {
    XMLAttributes xmlAttrs = new XMLAttributes( 5 );
    xmlAttrs.add( "title", stage.getText() );
    xmlAttrs.add( "is-current", stage.isCurrent() );

    xw.openElement( "progress-stage", xmlAttrs );

    for ( ProgressScreen screen : stage.getScreens() )
      writeProgressScreen( xw, screen );

    xw.closeElement( "progress-stage" );
  }

  public static void writeProgressScreen ( XMLStringBufferWriter xw, ProgressScreen pScreen )
  {
    XMLAttributes xmlAttributes = new XMLAttributes( 5 );
    xmlAttributes.add( "id", pScreen.getScreenId() );
    xmlAttributes.add( "goal-state", pScreen.getGoalState() );
    xmlAttributes.add( "title", pScreen.getText() );
    xmlAttributes.add( "will-show", pScreen.willShow() );
    xmlAttributes.add( "visited", pScreen.isVisited() );
    xmlAttributes.add( "is-current", pScreen.isCurrent() );

    xw.writeElement( "progress-screen", xmlAttributes, null );
  }

  /**
   * Recursion entry point for every control container, including the screen itself and nested
   * containers. The instanceof branches are tested top to bottom and the first match wins, so a
   * control whose class extends an earlier-tested type goes to that earlier writer. An
   * unrecognised control throws IllegalArgumentException after its earlier siblings have already
   * been written.
   */
  public static void writeControls ( XMLStringBufferWriter xw,
      InterviewControlContainer ctrlContainer, TransactionResultData resultData )
  {
    for ( InterviewControl ctrl : ctrlContainer.getControls() )
    {
      if ( ctrl instanceof InputInterviewControl )
        writeInputControl( xw, (InputInterviewControl) ctrl, resultData );

      else if ( ctrl instanceof LabelInterviewControl )
        writeLabelControl( xw, (LabelInterviewControl) ctrl );

      else if ( ctrl instanceof EntityCollectInterviewControl )
        writeEntityCollectControl( xw, (EntityCollectInterviewControl) ctrl, resultData );

      else if ( ctrl instanceof ExplanationInterviewControl )
        writeExplanationControl( xw, (ExplanationInterviewControl) ctrl );

      else if ( ctrl instanceof ImageInterviewControl )
        writeImageControl( xw, (ImageInterviewControl) ctrl );
      
      else if ( ctrl instanceof CaptchaInterviewControl )
        writeCaptchaControl( xw, (CaptchaInterviewControl) ctrl );
      
      else if ( ctrl instanceof ReferenceRelationshipInterviewControl )
        writeRefRelControl( xw, (ReferenceRelationshipInterviewControl) ctrl, resultData );
      
      else if ( ctrl instanceof EntityGroupInterviewControl )
        writeEntGroupControl( xw, (EntityGroupInterviewControl) ctrl, resultData );
      
      else if ( ctrl instanceof EntityInstanceInterviewControl )
        writeEntityInstanceControl( xw, (EntityInstanceInterviewControl) ctrl, resultData );
      
      else if ( ctrl instanceof ContainerInterviewControl )
        writeContainerControl( xw, (ContainerInterviewControl) ctrl, resultData );
      
      else if ( ctrl instanceof DocumentInterviewControl )
        writeDocumentControl( xw, (DocumentInterviewControl) ctrl );
      
      else if(ctrl instanceof AttachmentInterviewControl)
        writeAttachmentControl(xw, (AttachmentInterviewControl) ctrl); 

      else
        throw new IllegalArgumentException( "Can't write control " + ctrl );
    }
  }

  /**
   * Always writes files-to-upload as an empty element. It then lists one file element per existing
   * attachment, each carrying the attachment id and the file name.
   */
  public static void writeAttachmentControl ( XMLStringBufferWriter xw,
      AttachmentInterviewControl ctrl )
  {
	XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
    
    xw.openElement("attachment-control", xmlAttrs);
    
    writeCustomProperties( xw, ctrl.getProperties() );
    
    writeControlStateRule( xw, ctrl );
    
    xw.writeElement("files-to-upload");

    // With no attachments, existing-files is written as one empty element instead of an open and
    // close pair with nothing between them.
    if ( ctrl.getExistingAttachments().size() == 0 )
    {
      xw.writeElement( "existing-files" );
    }
    else
    {
      xw.openElement( "existing-files" );
      for ( UploadFile f : ctrl.getExistingAttachments() )
        xw.writeElement( "file", new String[]
        { "attachment-id", "file-name" }, new String[]
        { f.getId() + "", f.getFileName() } );
      xw.closeElement( "existing-files" );
    }
    
    xw.closeElement("attachment-control");
  }
  
  /**
   * Adds the form id and form type to the base attributes. It writes child elements only when
   * there is something to put in them.
   */
  public static void writeDocumentControl ( XMLStringBufferWriter xw,
      DocumentInterviewControl ctrl )
  {
    XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
    xmlAttrs.add("form-id", ctrl.getDocumentId());
    xmlAttrs.add("form-type", ctrl.getDocumentType());

    // writeControlStateRule writes nothing when the rule can't be evaluated client-side. If there
    // are also no properties, both children would be empty, so the element is written in one call
    // with empty content.
    if ( ctrl.getProperties().size() == 0 && !ctrl.getControlStateRule().canEvaluateClientSide() )
      xw.writeElement( "form-control", xmlAttrs, "" );
    else
    {
      xw.openElement( "form-control", xmlAttrs );
      writeCustomProperties( xw, ctrl.getProperties() );
      writeControlStateRule( xw, ctrl );
      xw.closeElement( "form-control" );
    }
  }
  
  /**
   * display-style is derived from a boolean: a horizontal layout gives "horizontal" and anything
   * else gives "vertical". Children are written recursively, with the container acting as the
   * control list.
   */
  private static void writeContainerControl ( XMLStringBufferWriter xw, ContainerInterviewControl ctrl,
      TransactionResultData data )
  {
    XMLAttributes xmlAttrs = getBaseAttrs(ctrl);
    xmlAttrs.add( "display-style", ctrl.isHorizontalLayout() ? "horizontal" : "vertical" );
    
    xw.openElement("container-control", xmlAttrs );
    
    writeCustomProperties( xw, ctrl.getProperties() );
    
    writeControlStateRule( xw, ctrl );
    
    writeControls( xw, ctrl, data );
    
    xw.closeElement("container-control");
  }
  
  /**
   * Unlike the plain container, this writes errors and warnings keyed to the group's own id before
   * its child controls.
   */
  public static void writeEntGroupControl ( XMLStringBufferWriter xw,
      EntityGroupInterviewControl ctrl, TransactionResultData resultData )
  {
    XMLAttributes xmlAttrs = getBaseAttrs( ctrl );
    xmlAttrs.add( "entity-id", ctrl.getEntity().getName() );
    xmlAttrs.add( "display-style", InterviewXmlUtils121.getContainerDisplayType( ctrl.getDisplayStyle() ) );
    
    xw.openElement("entity-group-control", xmlAttrs );
    
    writeCustomProperties( xw, ctrl.getProperties() );
    
    writeControlStateRule( xw, ctrl );
    
    writeErrorsWarnings( xw, ctrl.getId(), resultData );
    
    writeControls( xw, ctrl, resultData );
    
    xw.closeElement("entity-group-control");
  }
  
  /**
   * Writes two lists: set-targets, the targets currently set, and possible-targets, the filtered
   * candidates. Each target is written as its own text content with a display-value caption. Both
   * list elements are always written, even when they are empty.
   */
  public static void writeRefRelControl ( XMLStringBufferWriter xw,
      ReferenceRelationshipInterviewControl ctrl, TransactionResultData resultData )
  {
    Relationship rel = ctrl.getRelationship();
    
    XMLAttributes xmlAttributes = getBaseAttrs( ctrl );
    xmlAttributes.add( "relationship-id", rel.getName() );
    xmlAttributes.add( "source-entity-id", rel.getSourceEntity().getName() );
    // The source instance comes from the control's context, while both entity ids come from the
    // relationship.
    xmlAttributes.add( "source-instance-id", ctrl.getContext().getInstanceName() );
    xmlAttributes.add( "target-entity-id", rel.getTargetEntity().getName() );
    xmlAttributes.add( "relationship-type",
        InterviewXmlUtils121.getRelationshipTypeString( rel.getRelationshipType() ) );
    // The control-type attribute is mapped from the control's display style through
    // InterviewXmlUtils121.getInputType.
    xmlAttributes.add( "control-type", InterviewXmlUtils121.getInputType( ctrl.getDisplayStyle() ) );

    xw.openElement( "reference-relationship-control", xmlAttributes );
    
    writeCustomProperties( xw, ctrl.getProperties() );

    writeControlStateRule( xw, ctrl );

    writeErrorsWarnings( xw, ctrl.getId(), resultData );

    xw.openElement( "set-targets" );

    for ( String target : ctrl.getAllSet() )
    {
      String displayStr = ctrl.getCaptionForTarget( target );
      xw.writeElement( "target", new String[]
      { "display-value" }, new String[]
      { displayStr }, target );
    }

    xw.closeElement( "set-targets" );

    xw.openElement( "possible-targets" );

    for ( String target : ctrl.getAllFilteredTargets() )
    {
      String displayStr = ctrl.getCaptionForTarget( target );
      xw.writeElement( "target", new String[]
      { "display-value" }, new String[]
      { displayStr }, target );
    }

    xw.closeElement( "possible-targets" );

    xw.closeElement( "reference-relationship-control" );
  }
  
  public static void writeCaptchaControl(XMLStringBufferWriter xw, CaptchaInterviewControl ctrl)
  {
    // Only the property count decides the compact form here. When there are no properties, neither
    // properties nor the control-state rule are written.
    if (ctrl.getProperties().size() == 0)
      xw.writeElement("captcha-control", getBaseAttrs(ctrl), "");
    else
    {
      xw.openElement("captcha-control", getBaseAttrs(ctrl));
      writeCustomProperties(xw, ctrl.getProperties());
      writeControlStateRule(xw, ctrl);
      xw.closeElement("captcha-control");
    }
  }

  /**
   * Writes the explained attribute's identity and context, then its value in the rulebase time
   * zone, then one explanation node per child. Each child is cast to
   * ExplanationNodeInterviewControl, so any other child type throws ClassCastException.
   */
  public static void writeExplanationControl ( XMLStringBufferWriter xw,
      ExplanationInterviewControl ctrl )
  {
    XMLAttributes xmlAttrs = getBaseAttrs( ctrl );
    xmlAttrs.add( "attribute-id", ctrl.getAttribute().getName() );
    xmlAttrs.add( "attribute-type", AssessXmlUtils11.getTypeString( ctrl.getAttribute().getValueType() ) );
    xmlAttrs.add( "context-entity-id", ctrl.getContext().getEntityId() );
    xmlAttrs.add( "context-instance-id", ctrl.getContext().getInstanceName() );
    
    xw.openElement( "explanation-control", xmlAttrs );
    
    writeCustomProperties( xw, ctrl.getProperties() );
    
    writeControlStateRule( xw, ctrl );

    AttributeValueXmlUtils.writeAttributeValue( ctrl.getValue(), ctrl.getAttribute().getValueType(), xw,
        getRbTimeZone( ctrl ) );
    
    for ( InterviewControl node : ctrl.getControls() )
      writeExplanationNode( xw, (ExplanationNodeInterviewControl) node );
    
    xw.closeElement( "explanation-control" );
  }
  
  /**
   * Walks from the control through its screen and interview session to the rulebase. Values are
   * then formatted in the rulebase's time zone rather than the server's.
   */
  public static TimeZone getRbTimeZone(InterviewControl ctrl)
  {
    return ctrl.getScreen().getInterviewSession().getRulebase().getRulebase().getTimeZone();
  }
  
  /**
   * Chooses the element name and attributes from the node's subtype, and throws
   * DeterminationsServerSerializationException for any other subtype. It then writes the attribute
   * value if there is one, and either a back-reference or the child nodes. Recursion depth follows
   * the depth of the explanation tree.
   */
  public static void writeExplanationNode( XMLStringBufferWriter xw, ExplanationNodeInterviewControl ctrl )
  {
    String nodeElName;
    XMLAttributes xmlAttrs = getBaseAttrs( ctrl );
    
    if ( ctrl instanceof AttributeExplanationNodeInterviewControl )
    {
      AttributeExplanationNodeInterviewControl attrNodeCtrl = (AttributeExplanationNodeInterviewControl) ctrl;
      
      nodeElName = "attribute-node";
      xmlAttrs.add( "attribute-id", attrNodeCtrl.getAttribute().getName() );
      xmlAttrs.add( "attribute-type", AssessXmlUtils11.getTypeString(
          attrNodeCtrl.getAttribute().getValueType() ) );
      xmlAttrs.add( "context-entity-id", ctrl.getContext().getEntityId() );
      xmlAttrs.add( "context-instance-id", ctrl.getContext().getInstanceName() );
    }
    else if ( ctrl instanceof EntityExplanationNodeInterviewControl )
    {
      nodeElName = "entity-node";
      xmlAttrs.add( "instance-id", ctrl.getContext().getInstanceName() );
    }
    else if ( ctrl instanceof RelationshipExplanationNodeInterviewControl )
    {
      RelationshipExplanationNodeInterviewControl relNodeCtrl = (RelationshipExplanationNodeInterviewControl) ctrl;
      
      nodeElName = "relationship-node";
      xmlAttrs.add( "relationship-id", relNodeCtrl.getRelationship().getName() );
      xmlAttrs.add( "relationship-type", InterviewXmlUtils121.getRelationshipTypeString(
          relNodeCtrl.getRelationship().getRelationshipType() ) );
      xmlAttrs.add( "source-entity-id", ctrl.getContext().getEntityId() );
      xmlAttrs.add( "source-instance-id", ctrl.getContext().getInstanceName() );
      xmlAttrs.add( "target-entity-id", relNodeCtrl.getRelationship().getTargetEntity().getName() );
      // Uncertainty is tested first and overrides known. For example, uncertain=true with
      // known=true gives "uncertain", and uncertain=false with known=false gives "unknown".
      String state;
      if ( relNodeCtrl.isUncertain() )
        state = "uncertain";
      else
        state = relNodeCtrl.isKnown() ? "known" : "unknown";
      xmlAttrs.add( "relationship-state", state );
    }
    else
      throw new DeterminationsServerSerializationException( "Can't write node: " + ctrl.getClass().getName() );
    
    // is-user-set and is-base-level are written only for attribute and relationship nodes, never
    // for entity nodes.
    if ( (ctrl instanceof AttributeExplanationNodeInterviewControl)
        || (ctrl instanceof RelationshipExplanationNodeInterviewControl) )
    {
      xmlAttrs.add( "is-user-set", ctrl.isUserSet() );
      xmlAttrs.add( "is-base-level", ctrl.isBaseLevel() );
    }
    
    xw.openElement( nodeElName, xmlAttrs );
    
    if ( ctrl instanceof AttributeExplanationNodeInterviewControl )
      AttributeValueXmlUtils.writeAttributeValue( ((AttributeExplanationNodeInterviewControl) ctrl).getValue(),
          ((AttributeExplanationNodeInterviewControl) ctrl).getAttribute().getValueType(), xw,
          getRbTimeZone( ctrl ) );
    
    // A node that was already proven elsewhere in the tree is written as a reference to the id of
    // that earlier node. Its subtree is not repeated, and this check takes precedence over writing
    // children.
    if ( ctrl.isAlreadyProven() )
      xw.writeElement( "already-proven-node", new String[]
      { "id" }, new String[]
      { ctrl.getReferenceNode().getId() }, "" );
    
    else if ( !ctrl.isLeaf() )
      for ( Object node : ctrl.getControls() )
        writeExplanationNode( xw, (ExplanationNodeInterviewControl) node );
    
    xw.closeElement( nodeElName );
  }
  
  /**
   * Writes a containment relationship with its source, target and display style. It then adds
   * instances to the control itself before writing those instances as child controls.
   */
  public static void writeEntityCollectControl (XMLStringBufferWriter xw,
      EntityCollectInterviewControl ctrl, TransactionResultData resultData )
  {
    XMLAttributes xmlAttrs = getBaseAttrs( ctrl );
    xmlAttrs.add( "relationship-id", ctrl.getRelationship().getName() );
    xmlAttrs.add( "source-entity-id", ctrl.getContext().getEntityId() );
    xmlAttrs.add( "source-instance-id", ctrl.getContext().getInstanceName() );
    xmlAttrs.add( "target-entity-id", ctrl.getRelationship().getTargetEntity().getName() );
    xmlAttrs.add( "relationship-type", InterviewXmlUtils121.getRelationshipTypeString(
        ctrl.getRelationship().getRelationshipType() ) );
    xmlAttrs.add( "display-style", InterviewXmlUtils121.getContainerDisplayType( ctrl.getDisplayStyle() ) );
    // show-add-remove-controls is always written. The two button captions are added only when it
    // is true.
    xmlAttrs.add( "show-add-remove-controls", ctrl.showAddRemoveButtons() );
    if( ctrl.showAddRemoveButtons() ) 
    {
      xmlAttrs.add( "add-instance-caption", ctrl.getAddInstanceButtonText() );
      xmlAttrs.add( "remove-instance-caption", ctrl.getRemoveInstanceButtonText() );
    }

    xw.openElement( "containment-relationship-control", xmlAttrs );
    
    writeCustomProperties( xw, ctrl.getProperties() );
    
    writeControlStateRule( xw, ctrl );
    
    writeErrorsWarnings( xw, ctrl.getId(), resultData );
    
    // Both instance-adding calls must come before writeControls so the new instances are among the
    // children it writes. Because they change the control itself, this writer is not free of side
    // effects.
    ctrl.generateDefaultBlankInstances();
    
    // Always show one additional 'BLANK' control that allows a new instance to be added
    ctrl.addNewInstance( "--BLANK--" );
    
    writeControls( xw, ctrl, resultData );
    
    xw.closeElement( "containment-relationship-control" );
  }
  
  /**
   * Writes only the instance's context and its child controls. No properties, control-state rule
   * or errors are written for an entity instance.
   */
  public static void writeEntityInstanceControl( XMLStringBufferWriter xw,
      EntityInstanceInterviewControl ctrl, TransactionResultData data )
  {
    XMLAttributes xmlAttrs = getBaseAttrs( ctrl );
    xmlAttrs.add( "context-entity-id", ctrl.getContext().getEntityId() );
    xmlAttrs.add( "context-instance-id", ctrl.getContext().getInstanceName() );
    
    xw.openElement( "entity-instance-control", xmlAttrs );
    
    writeControls( xw, ctrl, data );
    
    xw.closeElement( "entity-instance-control" );
  }
  
  /**
   * Builds the element from the attribute's type. It adds optional hints, a regex and min/max
   * constraints, then writes properties, the rule, errors, the current value, an optional default
   * value and optional list options. Every value is formatted in the time zone of the rulebase
   * that owns the attribute's entity.
   */
  public static void writeInputControl (XMLStringBufferWriter xw,
      InputInterviewControl ctrl, TransactionResultData resultData)
  {
    XMLAttributes xmlAttrs = getBaseAttrs( ctrl );
    Attribute attr = ctrl.getAttribute();
    
    TimeZone rbTimeZone = attr.getEntity().getRulebase().getTimeZone();
    
    xmlAttrs.add( "attribute-id", attr.getName() );
    xmlAttrs.add( "attribute-type", AssessXmlUtils11.getTypeString( attr.getValueType() ) );
    xmlAttrs.add( "input-control-type", InterviewXmlUtils121.getInputType( ctrl.getInputType() ) );
    
    // Hint attributes are written only when non-empty, which relies on the hint getters returning
    // non-null strings.
    if ( ctrl.getHintText().length() > 0 )
      xmlAttrs.add( "hint-text", ctrl.getHintText() );
    
    if ( ctrl instanceof DateInputInterviewControl )
    {
      // The raw input type is compared here, not the string that getInputType mapped it to above.
      // The per-field hints are written only for the day-month-year input style.
      if ( ctrl.getInputType().equals( "dmy-inputs" ) )
      {
        DateInputInterviewControl dateCtrl = (DateInputInterviewControl) ctrl;
        if ( dateCtrl.getDayHintText().length() > 0 )
          xmlAttrs.add( "day-hint-text", dateCtrl.getDayHintText() );
        if ( dateCtrl.getMonthHintText().length() > 0 )
          xmlAttrs.add( "month-hint-text", dateCtrl.getMonthHintText() );
        if ( dateCtrl.getYearHintText().length() > 0 )
          xmlAttrs.add( "year-hint-text", dateCtrl.getYearHintText() );
      }
    }

    byte attrType = attr.getValueType();
    
    // 2 = text
    if ( (attrType == AttributeType.TEXT) && (attr.getRegExp() != null) )
      xmlAttrs.add( "input-regex", attr.getRegExp() );

    // 1 = boolean, 2 = text
    if ( !((attrType == AttributeType.BOOLEAN) || (attrType == AttributeType.TEXT)) )
    {
      // Each bound is written only when it is set. It is converted with toXmlString so it is
      // formatted the same way as the values themselves.
      if ( attr.getMaxValue() != null )
        xmlAttrs.add( "max-value", AttributeValueXmlUtils.toXmlString(
                attr.getMaxValue(), attrType, rbTimeZone ) );
      
      if ( attr.getMinValue() != null )
        xmlAttrs.add( "min-value", AttributeValueXmlUtils.toXmlString(
                attr.getMinValue(), attrType, rbTimeZone ) );
    }

    // 0xc = number or currency
    if ( ((attrType & AttributeType.NUMBER_OR_CURRENCY) != 0) && (attr.isIntegerOnly()) )
      xmlAttrs.add( "integer-input-only", true );
    
    // The element name comes from getElementForInput, which throws for value types it doesn't map,
    // before anything for this control has been written.
    String elName = getElementForInput( ctrl );
    
    xw.openElement( elName, xmlAttrs );
    
    writeCustomProperties( xw, ctrl.getProperties() );
    
    writeControlStateRule( xw, ctrl );
    
    writeErrorsWarnings( xw, ctrl.getId(), resultData );
    
    // current-value is always opened and closed, even around whatever writeAttributeValue produces
    // for an absent value.
    xw.openElement( "current-value" );
    
    AttributeValueXmlUtils.writeAttributeValue(
            ctrl.getValue(), attrType, xw, rbTimeZone );
    
    xw.closeElement( "current-value" );

    // default-value is written only when a default exists.
    if ( ctrl.getDefaultValue() != null )
    {
      xw.openElement( "default-value" );

      AttributeValueXmlUtils.writeAttributeValue( ctrl.getDefaultValue(), attrType, xw, rbTimeZone );

      xw.closeElement( "default-value" );
    }

    List<ListOption> listOpts = ctrl.getCurrentListOptions();
    // list-options is left out both when the list is null and when it is empty. Each option
    // carries its display text as an attribute and its value as content.
    if ( (listOpts != null) && (listOpts.size() > 0) )
    {
      xw.openElement( "list-options" );

      for ( ListOption opt : listOpts )
      {
        xw.openElement( "list-option", new String[]
        { "display-text" }, new String[]
        { opt.getDisplayText() } );

        AttributeValueXmlUtils.writeAttributeValue( opt.getValue(), attrType, xw, rbTimeZone );

        xw.closeElement( "list-option" );
      }

      xw.closeElement( "list-options" );
    }

    xw.closeElement( elName );
  }
  
  public static void writeLabelControl (XMLStringBufferWriter xw, LabelInterviewControl ctrl)
  {
    // Uses the same compact rule as the document control: a one-call element when there are no
    // properties and the rule can't be evaluated client-side.
    if (ctrl.getProperties().size() == 0 && !ctrl.getControlStateRule().canEvaluateClientSide())
      xw.writeElement("label-control", getBaseAttrs(ctrl), "");
    else
    {
      xw.openElement("label-control", getBaseAttrs(ctrl));
      writeCustomProperties(xw, ctrl.getProperties());
      writeControlStateRule(xw, ctrl);
      xw.closeElement("label-control");
    }
  }
  
  /**
   * Either references the image by URL or embeds the image file from the rulebase as base64
   * content. Both forms share the same base, alignment and height attributes.
   */
  public static void writeImageControl(XMLStringBufferWriter xw, ImageInterviewControl ctrl)
  {
    XMLAttributes xmlAttrs;
    ByteBuffer encodedImg;

    xmlAttrs = getBaseAttrs(ctrl);
    xmlAttrs.add("horizontal-align", ctrl.getHorizontalAlign().toString());
    xmlAttrs.add("height", ctrl.getControlHeight());

    // If we're just referencing an image path, just write it without embedding
    if (ctrl.getImageUrl() != null)
    {
      xmlAttrs.add("url", ctrl.getImageUrl());

      // In the URL form, only the property count decides whether the compact element is used.
      if (ctrl.getProperties().size() == 0)
        xw.writeElement("image-control", xmlAttrs, "");
      else
      {
        xw.openElement("image-control", xmlAttrs);
        writeCustomProperties(xw, ctrl.getProperties());
        writeControlStateRule(xw, ctrl);
        xw.closeElement("image-control");
      }
    }
    else
    {
      // The image is loaded before any element is opened. Any exception is rethrown as
      // DeterminationsServerSerializationException naming the file, so a failure leaves no
      // half-written image-control.
      try
      {
        InterviewRulebase rb = ctrl.getScreen().getInterviewSession().getRulebase();
        BufferedResource resource = rb.getImageFile(ctrl.getImageFileName());
        encodedImg = resource.getContentAsBuffer();
      }
      catch(Exception ex)
      {
        throw new DeterminationsServerSerializationException( "Could not retrieve image: " + ctrl.getImageFileName(), ex );
      }

      xw.openElement("image-control", xmlAttrs);
      writeCustomProperties(xw, ctrl.getProperties());
      writeControlStateRule(xw, ctrl);
      xw.openElement("image");
      // The image bytes become base64 text inside an image element, which follows the properties
      // and the control-state rule.
      xw.writeBase64Buffer(encodedImg);
      xw.closeElement("image");
      xw.closeElement("image-control");
    }
  }
  
  /**
   * Writes nothing when the rule can't be evaluated client-side. Otherwise it writes the default
   * state and a hide premise for every control. Reference-relationship controls also get a
   * read-only premise, and input controls get read-only and optional premises.
   */
  public static void writeControlStateRule(XMLStringBufferWriter xw,
          InterviewControl ctrl)
  {
    ControlStateRule rule = ctrl.getControlStateRule();
    
    if ( rule.canEvaluateClientSide() )
    {
      xw.openElement("control-state-rule", new String[]
      { "default-state" }, new String[]
      { InterviewXmlUtils121.getControlStateXml(rule.getDefaultState(), ctrl) } );
      
      writePremise( xw, "hide", rule.getHideIfExpression() );
      
      // Reference relationships are checked before inputs. Other control types get only the hide
      // premise.
      if ( ctrl instanceof ReferenceRelationshipInterviewControl )
      {
        writePremise( xw, "read-only", rule.getReadOnlyIfExpression() );
      }
      else if ( ctrl instanceof InputInterviewControl )
      {
        writePremise(xw, "read-only", rule.getReadOnlyIfExpression() );
        writePremise(xw, "optional", rule.getOptionalIfExpression() );
      }

      xw.closeElement( "control-state-rule" );
    }
  }
  
  public static void writePremise(XMLStringBufferWriter xw, String elName,
          StateExpression expr)
  {
    // Server-evaluated and relevance premises are not written
    if ( (expr instanceof ServerEvalExpression)
            || (expr instanceof RelevanceEvalExpression) )
      return;

    // Any expression other than the excluded kinds is written. A non-constant expression is cast
    // to ClientEvalExpression, so any other kind throws ClassCastException.
    xw.openElement( elName );
    
    if ( expr instanceof ConstantExpression )
    {
      // A constant expression is evaluated now, and only its true or false result is written.
      xw.writeElement( "constant-expression", new String[]
      { "result" }, new String[]
      { expr.evaluate() ? "true" : "false" } );
    }
    else
    {
      ClientEvalExpression boolExpr = (ClientEvalExpression) expr;
      Attribute exprAttr = boolExpr.getExpression().getAttribute();
      
      String exprElName;
      // The element name follows the attribute type. Any type sharing a bit with the
      // number-or-currency mask gives number-expression, text gives text-expression, and every
      // other type gives boolean-expression.
      if ((exprAttr.getValueType() & AttributeType.NUMBER_OR_CURRENCY) > 0 )
        exprElName = "number-expression";
      else if (exprAttr.getValueType() == AttributeType.TEXT)
        exprElName = "text-expression";
      else
        exprElName = "boolean-expression";
      
      XMLAttributes elAttrs = new XMLAttributes();
      elAttrs.add("expression-type", getExpressionTypeString(
              boolExpr.getExpression().getExprType()));
      // The control id and instance id come from the input control that supplies the attribute's
      // value, which ties the premise to a control on the screen.
      elAttrs.add("control-id", boolExpr.getAttributeInputControl().getId());
      elAttrs.add("attribute-id", exprAttr.getName());
      elAttrs.add("attribute-type", AssessXmlUtils11.getTypeString( exprAttr.getValueType()) );
      elAttrs.add("entity-id", exprAttr.getEntity().getName());
      elAttrs.add("instance-id", boolExpr.getAttributeInputControl().getContext().getInstanceName());
      elAttrs.add("expression-operator", getExpressionOpString(
            boolExpr.getExpression().getOp()));
      
      // If our attribute is boolean, just write one value element as
      // an attribute of exprElName (i.e. exprElName = "boolean-expression"),
      // otherwise write value sub-elements
      if ( exprAttr.getValueType() == AttributeType.BOOLEAN )
      {
        // Only the first value is used, unboxed as a Boolean. The list must therefore be
        // non-empty, and its first element must be a Boolean.
        elAttrs.add("value", ((Boolean) boolExpr.getExpression().getValues().get(0))
                ? "true" : "false" );

        xw.writeElement(exprElName, elAttrs);
      }
      else
      {
        xw.openElement(exprElName, elAttrs);
        
        // Writes one value element per expression value, each formatted with the attribute's
        // rulebase time zone.
        for ( Object val : boolExpr.getExpression().getValues() )
          xw.writeElement( "value", AttributeValueXmlUtils.toXmlString(
                  val, exprAttr.getValueType(), exprAttr.getEntity().getRulebase().getTimeZone() ) );
        
        xw.closeElement( exprElName );
      }
    }
    
    xw.closeElement( elName );
  }
  
  /**
   * Maps only IF and UNLESS. Any other type, including null, throws IllegalArgumentException.
   */
  public static String getExpressionTypeString(ExpressionType type)
  {
    if ( type == ExpressionType.IF )
      return "if";
    else if ( type == ExpressionType.UNLESS )
      return "unless";
    else
      throw new IllegalArgumentException( "Can't describe expression type: " + type );
  }

  /**
   * Maps the four supported operators to their names. Any other operator, including null, throws
   * IllegalArgumentException.
   */
  public static String getExpressionOpString(ExpressionOperator op)
  {
    if ( op == ExpressionOperator.EQUALS )
      return "equals";
    else if ( op == ExpressionOperator.NOT_EQUALS )
      return "not-equals";
    else if ((op == ExpressionOperator.IN))
      return "in";
    else if ((op == ExpressionOperator.NOT_IN))
      return "not-in";
    else
      throw new IllegalArgumentException( "Can't describe op: " + op );
  }

  /**
   * Does nothing when there is no result data. A null control id selects the errors and warnings
   * not tied to a control, and a non-null id selects that control's own. Errors are always written
   * before warnings.
   */
  public static void writeErrorsWarnings (XMLStringBufferWriter xw,
      String ctrlId, TransactionResultData resultData)
  {
    if(resultData == null)
      return;
    
    List<LocalisedError> errors = (ctrlId == null)
        ? resultData.getNonControlErrors() : resultData.getControlErrors( ctrlId );

    List<LocalisedWarning> warnings = (ctrlId == null)
        ? resultData.getNonControlWarnings() : resultData.getControlWarnings( ctrlId );

    writeErrorList(xw, errors);
    writeWarningList(xw, warnings);
  }
  
  /**
   * Writes warning-list only when the list is non-null and non-empty. Each warning carries its
   * code as an attribute and its message as content.
   */
  public static void writeWarningList(XMLStringBufferWriter xw,
      List<LocalisedWarning> warnings)
  {
    if ( warnings != null && warnings.size() > 0)
    {
      xw.openElement( "warning-list" );

      for(LocalisedWarning w : warnings )
        xw.writeElement( "warning", new String[]
        { "code" }, new String[]{ w.getCode() }, w.getMessage() );

      xw.closeElement( "warning-list" );
    }
  }
  
  /**
   * Works the same way as writeWarningList but for errors, so an empty error list produces no
   * element at all.
   */
  public static void writeErrorList(XMLStringBufferWriter xw,
          List<LocalisedError> errors )
  {
    if ( errors != null && errors.size() > 0)
    {
      xw.openElement( "error-list" );

      for(LocalisedError e : errors )
        xw.writeElement( "error", new String[]
        { "code" }, new String[]{ e.getCode() }, e.getMessage() );

      xw.closeElement( "error-list" );
    }
  }
  
  /**
   * props must not be null. Nothing is written when it is empty, and properties appear in the
   * map's iteration order.
   */
  public static void writeCustomProperties(XMLStringBufferWriter xw, Map<String, String> props)
  {
    if ( props.size() > 0 )
    {
      xw.openElement("properties");
      
      for ( Map.Entry<String, String> entry : props.entrySet() )
        xw.writeElement( "property",
                        new String[]{ "key" }, new String[]{ entry.getKey() },
                        entry.getValue() );
      
      xw.closeElement("properties");
    }
  }
  
  /**
   * Returns a new attribute set on each call, so callers can append their own attributes without
   * affecting another control. customRenderURL keeps its camel-case name and is added only when it
   * is non-null.
   */
  public static XMLAttributes getBaseAttrs(InterviewControl ctrl)
  {
    XMLAttributes attrs = new XMLAttributes();

    attrs.add("id", ctrl.getId());
    attrs.add("caption", ctrl.getText());
    attrs.add("control-state", InterviewXmlUtils121.getControlStateXml(ctrl.getControlState(), ctrl));
    attrs.add("width", ctrl.getControlWidth());

    if ( ctrl.getCustomRenderURL() != null )
      attrs.add( "customRenderURL", ctrl.getCustomRenderURL() );

    return attrs;
  }
  
  /**
   * Chooses the element name from the control's value type. Any value type without a case throws
   * IllegalArgumentException naming the control's class.
   */
  public static String getElementForInput(InputInterviewControl ctrl)
  {
    switch (ctrl.getValueType())
    {
      case AttributeType.BOOLEAN:
        return "boolean-control";
      case AttributeType.TEXT:
        return "text-control";
      case AttributeType.NUMBER:
        return "number-control";
      case AttributeType.CURRENCY:
        return "currency-control";
      case AttributeType.DATE:
        return "date-control";
      case AttributeType.DATETIME:
        return "datetime-control";
      case AttributeType.TIME_OF_DAY:
        return "time-of-day-control";
      default:
        throw new IllegalArgumentException("Unsupported control type: "
                + ctrl.getClass().getName());
    }
  }
}
